package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import org.robolectric.RuntimeEnvironment;
import com.pridatec.savvykin.stubs.Screen;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the Compare tab, locked behind Premium, then the whole-list comparison of two stores. */
@RunWith(RobolectricTestRunner.class)
public class CompareTabTest {
    /** Taps the first shown button whose label (first line) is exactly this, in the dialog first. */
    private static void press(Screen ui, String label) {
        List<View> found = new ArrayList<>();
        collect(ui.top(), Button.class, label, found);
        if (found.isEmpty()) collect(ui.activity.getWindow().getDecorView(), Button.class, label, found);
        if (found.isEmpty()) throw new AssertionError("no button " + label + "\n" + ui.texts());
        found.get(0).performClick();
        ui.idle(0);
    }

    private static void collect(View view, Class<?> type, String label, List<View> out) {
        if (type.isInstance(view) && view.isShown() && (label == null
                || ((Button) view).getText().toString().split("\n")[0].equals(label))) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), type, label, out);
    }

    @Test
    public void job25_upsellUntilTheTrialStartsThenTwoStoresAreComparedItemByItem() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Explore the demo catalog");
        ui.tap("Got it");
        for (String query : new String[] {"Brawny", "milk"}) {
            ui.type("Product name or UPC", query);
            press(ui, "Search");
            press(ui, "Add to list");
        }
        press(ui, "LIST");
        press(ui, "Compare this entire list");
        String upsell = ui.texts();
        assertTrue(upsell, upsell.contains("PREMIUM\nFull-list store comparison"));
        assertTrue(upsell, upsell.contains("Compare complete lists"));
        assertFalse(upsell, upsell.contains("Item-by-item difference"));

        press(ui, "Start 14-Day Free Trial");
        assertTrue(ui.texts(), ui.texts().contains("JustMyPick Premium"));
        press(ui, "Start 14-Day Free Trial");
        assertEquals("Premium trial started.", ShadowToast.getTextOfLatestToast());
        press(ui, "Back");
        String compare = ui.texts();
        assertTrue(compare, compare.contains("Compare two store lists"));
        assertTrue(compare, compare.contains("Main store\nGiant • 1280 East-West Hwy, Silver Spring, MD\nComparison store\nTarget • 12000 Cherry Hill Rd"));
        assertTrue(compare, compare.contains("Target saves $1.53\nGiant\n$16.90\nTarget\n$15.37"));
        assertTrue(compare, compare.contains("Giant: $11.99 • stock 9 • Aisle 12\nTarget: $10.74 • stock 4 • Aisle E18\nSave $1.25 at Target"));
        assertTrue(compare, compare.contains("Save $0.20 at Target"));

        List<View> spinners = new ArrayList<>();
        collect(ui.activity.getWindow().getDecorView(), Spinner.class, null, spinners);
        ((Spinner) spinners.get(1)).setSelection(2);
        ui.idle(0);
        compare = ui.texts();
        assertTrue(compare, compare.contains("Comparison store\nSafeway • 116 University Blvd W"));
        assertTrue(compare, compare.contains("Giant saves $0.83\nGiant\n$16.90\nSafeway\n$17.73"));
        assertTrue(compare, compare.contains("Safeway: $12.49 • stock 6 • Aisle 10\nSave $0.50 at Giant"));
        assertTrue(compare, compare.contains("Save $0.30 at Giant"));
    }

    @Test
    public void job25_anEndedTrialKeepsTheComparisonLocked() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("savvykin_state_v1", Context.MODE_PRIVATE).edit()
                .putLong("trial_started_at", System.currentTimeMillis() - AppState.TRIAL_DURATION_MS - 60_000).commit();
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Start a list now");
        press(ui, "COMPARE");
        assertTrue(ui.texts(), ui.texts().contains("Full-list store comparison"));
        assertFalse(ui.texts(), ui.texts().contains("Compare two store lists"));
        press(ui, "See Premium options");
        String premium = ui.texts();
        assertTrue(premium, premium.contains("Your local trial has ended"));
        assertFalse(premium, premium.contains("Start 14-Day Free Trial"));
        press(ui, "PROFILE");
        assertTrue(ui.texts(), ui.texts().contains("Membership\nFree plan • trial ended"));
        assertNull(Screen.dialog());
    }
}
