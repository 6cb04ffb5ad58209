package com.pridatec.savvykin;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Test
    public void splashGivesWayToOnboardingForANewUser() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String splash = texts(activity.getWindow().getDecorView());
        assertTrue(splash, splash.contains("Version 0.38-debug | Build 38"));
        assertTrue(splash, !splash.contains("Your shopper profile"));
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        String onboarding = texts(activity.getWindow().getDecorView());
        assertTrue(onboarding, onboarding.contains("Your shopper profile"));
        assertTrue(onboarding, onboarding.contains("FIND THE NEAREST STORES"));
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }
}
