/*
 * Launches MainActivity over seeded SharedPreferences and advances the main looper 650 ms to pass
 * the splash. It checks that an onboarded user reaches the greeting and that the bottom buttons
 * keep their spacing above inset bars. It also checks that unreadable stored items open the safe
 * startup page, whose retry recreates the activity and whose reset clears them.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import com.pridatec.savvykin.stubs.Screen;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Launch for an onboarded user (the new user is in MainActivityLaunchTest) and the safe startup page. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    // Job 1
    @Test
    public void splashGivesWayToTheMainScreenForAnOnboardedUser() {
        // Preferences are written before the activity is built, so it reads them at launch; with
        // onboarded true the profile screen is skipped.
        prefs().edit().putBoolean("onboarded", true).putString("profile_first_name", "Ana").commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // The version line is shown during the splash, before the greeting.
        assertTrue(texts(app), texts(app).contains("Version 0.38-debug | Build 38"));
        assertFalse(texts(app), texts(app).contains("HI ANA!"));
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        assertTrue(texts(app), texts(app).contains("HI ANA!"));
        assertFalse(texts(app), texts(app).contains("Your shopper profile"));
    }

    // Job 1: the bottom buttons keep their 9 dp above a 48 px navigation bar, then above a 300 px
    // keyboard over it.
    @Test
    public void bottomButtonsStayAboveTheNavigationBarAndTheKeyboard() {
        prefs().edit().putBoolean("onboarded", true).putString("profile_first_name", "Ana").commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        View shop = Screen.find(app.get().getWindow().getDecorView(), "SHOP");
        View nav = (View) shop.getParent(), root = (View) nav.getParent();
        // 9 dp in pixels; at density 1.0 this is 9, so the first check expects 57.
        int spacing = Math.round(9 * app.get().getResources().getDisplayMetrics().density);
        WindowInsets.Builder insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48));
        root.dispatchApplyWindowInsets(insets.build());
        ShadowLooper.idleMainLooper();
        // shop.getBottom() is relative to nav and nav.getTop() to root, so this is the gap between
        // SHOP's bottom and the root's bottom edge.
        assertEquals(48 + spacing, root.getHeight() - nav.getTop() - shop.getBottom());
        // The same builder keeps the 48 px bar; the expected 300 + spacing shows the keyboard
        // inset takes the bar's place rather than adding to it.
        root.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        ShadowLooper.idleMainLooper();
        assertEquals(300 + spacing, root.getHeight() - nav.getTop() - shop.getBottom());
    }

    // Job 2
    @Test
    public void corruptStoredItemsOpenRecoveryWhereRetryRecreatesAndResetClearsLocalData() {
        // A stored item list the app cannot read; the recovery page names IllegalArgumentException
        // as its reference.
        prefs().edit().putBoolean("onboarded", true).putString("manual_items_v1", "v9\ncorrupt").commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        assertTrue(texts(app), texts(app).contains("JustMyPick safe startup"));
        assertTrue(texts(app), texts(app).contains("Recovery reference: IllegalArgumentException"));
        Activity first = app.get();
        tap(app, "Retry opening JustMyPick");
        // Retry must bring up a new activity instance, which opens on the safe startup page again
        // while the data stays corrupt.
        assertTrue(app.get() != first);
        assertTrue(texts(app), texts(app).contains("JustMyPick safe startup"));
        tap(app, "Reset JustMyPick local setup and retry");
        assertTrue(texts(app), texts(app).contains("Your shopper profile"));
        assertFalse(prefs().contains("manual_items_v1"));
    }

    private static SharedPreferences prefs() {
        // Must be the preference file the app uses, or the seeded values would not reach it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("savvykin_state_v1", Context.MODE_PRIVATE);
    }

    private static String texts(ActivityController<MainActivity> app) {
        return Screen.texts(app.get().getWindow().getDecorView());
    }

    /** Taps, lets the activity be recreated, and lets the new one's splash pass. */
    private static void tap(ActivityController<MainActivity> app, String label) {
        View button = Screen.find(app.get().getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("nothing labelled " + label + "\n" + texts(app));
        button.performClick();
        // The first idle runs what the click posted, such as a recreation; the second lets the new
        // activity's splash pass.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
    }
}
