package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Switch;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 26: the Profile tab for a shopper who saved real nearby stores. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    /** The first shown view of this type whose text (first line) is exactly the label, in the dialog first. */
    private static <T extends View> T exact(Screen ui, Class<T> type, String label) {
        View found = exact(ui.top(), type, label);
        if (found == null) found = exact(ui.activity.getWindow().getDecorView(), type, label);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " " + label + "\n" + ui.texts());
        return type.cast(found);
    }

    private static View exact(View view, Class<?> type, String label) {
        if (type.isInstance(view) && view.isShown() && (label == null
                || ((Button) view).getText().toString().split("\n")[0].equals(label))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = exact(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    private static void press(Screen ui, String label) {
        exact(ui, Button.class, label).performClick();
        ui.idle(0);
    }

    @Test
    public void job26_profileSummarySoundMembershipStoresWebsitesUpdateAndRestart() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.type("First name", "Rita");
        ui.type("Last name", "Moreno");
        ui.type("Email", "rita.moreno@example.com");
        ui.type("Phone number", "(301) 555-0100");
        ui.type("Street address", "8500 Georgia");
        ui.idle(400);
        ui.waitFor("Select an address");
        ui.tap("8500 GEORGIA AVE");
        ui.waitFor("closest listed stores");
        for (String store : new String[] {"Giant Food", "Safeway", "Target"}) ui.tap(store);
        press(ui, "CREATE PROFILE");
        ui.tap("Got it");

        press(ui, "PROFILE");
        String profile = ui.texts();
        assertTrue(profile, profile.contains("Profile saved ✓\nRita Moreno\nrita.moreno@example.com\n(301) 555-0100\n"
                + "8500 GEORGIA AVE, SILVER SPRING, MD, 20910\nLast saved "));
        assertTrue(profile, profile.contains("Membership\nFree plan • trial available"));
        assertTrue(profile, profile.contains("Giant Food • 0.5 mi • about 4 min drive\n8750 Colesville Rd, Silver Spring, Maryland, 20910"));
        assertTrue(profile, profile.contains("Safeway • 1.8 mi • about 7 min drive"));
        assertTrue(profile, profile.contains("Target • 2.6 mi • about 9 min drive"));

        Switch sound = exact(ui, Switch.class, "Optional celebration sounds");
        assertFalse(sound.isChecked());
        sound.performClick();
        press(ui, "SHOP");
        press(ui, "PROFILE");
        assertTrue(exact(ui, Switch.class, "Optional celebration sounds").isChecked());

        press(ui, "View retailer website in JustMyPick");
        assertTrue(ui.texts(), ui.texts().startsWith("Giant Food • select 8750 Colesville Rd"));
        WebView page = (WebView) exact(ui.top(), WebView.class, null);
        assertEquals("https://local.justmypick.test/store/giant-colesville-rd", shadowOf(page).getLastLoadedUrl());
        press(ui, "CLOSE");
        assertNull(Screen.dialog());

        press(ui, "Update profile and nearby stores");
        String onboarding = ui.texts();
        assertTrue(onboarding, onboarding.contains("Your shopper profile\nRita\nMoreno\nrita.moreno@example.com"));
        assertTrue(onboarding, onboarding.contains("Your saved store suggestions\nGiant Food"));
        ui.type("Email", "rita.m@example.com");
        press(ui, "SAVE PROFILE");
        press(ui, "PROFILE");
        assertTrue(ui.texts(), ui.texts().contains("Rita Moreno\nrita.m@example.com"));

        press(ui, "Restart onboarding");
        assertTrue(ui.texts(), ui.texts().contains("Your shopper profile"));
        Screen relaunched = Screen.launch(MainActivity.class);
        assertTrue(relaunched.texts(), relaunched.texts().contains("Your shopper profile"));
        assertFalse(relaunched.texts(), relaunched.texts().contains("\nSHOP\nLIST\n"));
    }
}
