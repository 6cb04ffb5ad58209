/*
 * Runs onboarding in MainActivity, picks an address from the lookup and chooses three nearby
 * stores, then checks the Profile tab. The test checks the saved summary, the membership line,
 * store distances and drive times, and a sound switch that keeps its state across tabs. It also
 * checks the retailer website dialog with its WebView and editing the profile through the
 * onboarding form. Finally, Restart onboarding must make a fresh launch open onboarding again,
 * without the tab bar.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Switch;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 26: the Profile tab for a shopper who saved real nearby stores. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {
    @Test
    public void job26_profileSummarySoundMembershipStoresWebsitesUpdateAndRestart() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.type("First name", "Rita");
        ui.type("Last name", "Moreno");
        ui.type("Email", "rita.moreno@example.com");
        ui.type("Phone number", "(301) 555-0100");
        ui.type("Street address", "8500 Georgia");
        // Lets 400 ms pass after typing so the address lookup runs, then waits for its
        // suggestions.
        ui.idle(400);
        ui.waitFor("Select an address");
        ui.tap("8500 GEORGIA AVE");
        ui.waitFor("closest listed stores");
        // Tapping a store name selects it; three stores are chosen here.
        for (String store : new String[] {"Giant Food", "Safeway", "Target"}) ui.tap(store);
        ui.press("CREATE PROFILE");
        ui.tap("Got it");

        ui.press("PROFILE");
        String profile = ui.texts();
        assertTrue(profile, profile.contains("Profile saved ✓\nRita Moreno\nrita.moreno@example.com\n(301) 555-0100\n"
                + "8500 GEORGIA AVE, SILVER SPRING, MD, 20910\nLast saved "));
        assertTrue(profile, profile.contains("Membership\nFree plan • trial available"));
        // Each store line gives distance and drive time, with the store's address on the next
        // line.
        assertTrue(profile, profile.contains("Giant Food • 0.5 mi • about 4 min drive\n8750 Colesville Rd, Silver Spring, Maryland, 20910"));
        assertTrue(profile, profile.contains("Safeway • 1.8 mi • about 7 min drive"));
        assertTrue(profile, profile.contains("Target • 2.6 mi • about 9 min drive"));

        Switch sound = (Switch) Screen.button(ui.top(), "Optional celebration sounds");
        assertFalse(sound.isChecked());
        // The switch must still be on after leaving the tab and coming back.
        sound.performClick();
        ui.press("SHOP");
        ui.press("PROFILE");
        assertTrue(((Switch) Screen.button(ui.top(), "Optional celebration sounds")).isChecked());

        ui.press("View retailer website in JustMyPick");
        assertTrue(ui.texts(), ui.texts().startsWith("Giant Food • select 8750 Colesville Rd"));
        // Robolectric's shadow records the last URL passed to the WebView, so the store page can
        // be checked without loading it.
        WebView page = Screen.all(ui.top(), WebView.class).get(0);
        assertEquals("https://local.justmypick.test/store/giant-colesville-rd", shadowOf(page).getLastLoadedUrl());
        ui.press("CLOSE");
        assertNull(Screen.dialog());

        ui.press("Update profile and nearby stores");
        String onboarding = ui.texts();
        // The onboarding form comes back filled with the saved values, so only the email is
        // changed.
        assertTrue(onboarding, onboarding.contains("Your shopper profile\nRita\nMoreno\nrita.moreno@example.com"));
        assertTrue(onboarding, onboarding.contains("Your saved store suggestions\nGiant Food"));
        ui.type("Email", "rita.m@example.com");
        ui.press("SAVE PROFILE");
        ui.press("PROFILE");
        assertTrue(ui.texts(), ui.texts().contains("Rita Moreno\nrita.m@example.com"));

        ui.press("Restart onboarding");
        assertTrue(ui.texts(), ui.texts().contains("Your shopper profile"));
        // A second launch checks that the restart was stored and not only shown: it opens on
        // onboarding, with no Shop and List tab bar.
        Screen relaunched = Screen.launch(MainActivity.class);
        assertTrue(relaunched.texts(), relaunched.texts().contains("Your shopper profile"));
        assertFalse(relaunched.texts(), relaunched.texts().contains("\nSHOP\nLIST\n"));
    }
}
