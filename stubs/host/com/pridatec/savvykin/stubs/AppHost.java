// The start: runs MainActivity in Robolectric, its host here, against the local stand-in server
// (StubHost sets that up). It lets the splash pass, carries out the user's input given in the
// system property app.input, then saves what the screen shows as a PNG (Robolectric's native
// graphics) and prints the texts on it.
//
// app.input holds steps separated by ';': "tap LABEL", "type HINT=TEXT", "pick ITEM" (a spinner's
// choice), "wait MILLIS" (lets background work post back) or "see TEXT" (waits until the text shows).
// Before the launch the host's media player is told about the app's res/raw sounds, so they play.
package com.pridatec.savvykin.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.pridatec.savvykin.MainActivity;
import com.pridatec.savvykin.R;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        for (Field raw : R.raw.class.getFields()) {
            int id = raw.getInt(null);
            try (AudioInputStream sound = AudioSystem.getAudioInputStream(new BufferedInputStream(
                    RuntimeEnvironment.getApplication().getResources().openRawResource(id)))) {
                int millis = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + RuntimeEnvironment.getApplication().getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo(millis, 0));
            }
        }
        Screen screen = Screen.launch(MainActivity.class);
        for (String step : System.getProperty("app.input", "").split(";")) {
            step = step.trim();
            if (step.startsWith("tap ")) screen.tap(step.substring(4));
            else if (step.startsWith("type ")) screen.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else if (step.startsWith("pick ")) screen.pick(step.substring(5));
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
