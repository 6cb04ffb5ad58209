/*
 * Launches the main activity with no saved user and checks that the splash screen appears first
 * and then hands over to onboarding. The test advances the main looper by 650 ms so that the
 * splash's delayed switch gets to run.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Test
    public void splashGivesWayToOnboardingForANewUser() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String splash = Screen.texts(activity.getWindow().getDecorView());
        assertTrue(splash, splash.contains("Version 0.38-debug | Build 38"));
        assertFalse(splash, splash.contains("Your shopper profile"));
        // Without this step the delayed callback never runs, and the onboarding text would not
        // appear.
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        String onboarding = Screen.texts(activity.getWindow().getDecorView());
        assertTrue(onboarding, onboarding.contains("Your shopper profile"));
        assertTrue(onboarding, onboarding.contains("FIND THE NEAREST STORES"));
    }
}
