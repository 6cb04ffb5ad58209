// The start: runs MainActivity in Robolectric, its host here, against the local stand-in server
// (StubHost sets that up). It lets the splash pass, carries out the user's input given in the
// system property app.input, then saves what the screen shows as a PNG (Robolectric's native
// graphics) and prints the texts on it.
//
// app.input holds steps separated by ';': "tap LABEL", "type HINT=TEXT", "wait MILLIS" (lets
// background work post back) or "see TEXT" (waits until the text shows).
package com.pridatec.savvykin.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.pridatec.savvykin.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws IOException {
        Screen screen = Screen.launch(MainActivity.class);
        for (String step : System.getProperty("app.input", "").split(";")) {
            step = step.trim();
            if (step.startsWith("tap ")) screen.tap(step.substring(4));
            else if (step.startsWith("type ")) screen.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else if (step.startsWith("wait ")) screen.idle(Long.parseLong(step.substring(5)));
            else if (step.startsWith("see ")) screen.waitFor(step.substring(4));
        }
        screen.idle(100);
        View top = screen.top();
        Bitmap shot = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(shot));
        File png = new File(System.getProperty("app.screenshot", "target/justmypick-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath() + "\n----- texts on screen -----\n" + screen.texts());
    }
}
