/*
 * Runs the demo through Robolectric to check that full-list comparison stays behind Premium. One
 * test starts the trial from the upsell and then checks totals and per-item savings for two store
 * pairs. The other puts an expired trial start time in preferences before launch and checks that
 * everything stays locked.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Spinner;
import org.robolectric.RuntimeEnvironment;
import com.pridatec.savvykin.stubs.Screen;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the Compare tab, locked behind Premium, then the whole-list comparison of two stores. */
@RunWith(RobolectricTestRunner.class)
public class CompareTabTest {
    @Test
    public void job25_upsellUntilTheTrialStartsThenTwoStoresAreComparedItemByItem() {
        // The list holds two demo products, so the comparison shows two per-item rows and one
        // total for each store.
        Screen ui = Demo.add(Demo.shop(), "Brawny", "milk");
        ui.press("LIST");
        ui.press("Compare this entire list");
        String upsell = ui.texts();
        assertTrue(upsell, upsell.contains("PREMIUM\nFull-list store comparison"));
        assertTrue(upsell, upsell.contains("Compare complete lists"));
        // Before the trial, only the upsell shows, with no item-by-item rows.
        assertFalse(upsell, upsell.contains("Item-by-item difference"));

        ui.press("Start 14-Day Free Trial");
        assertTrue(ui.texts(), ui.texts().contains("JustMyPick Premium"));
        ui.press("Start 14-Day Free Trial");
        assertEquals("Premium trial started.", ShadowToast.getTextOfLatestToast());
        ui.press("Back");
        String compare = ui.texts();
        assertTrue(compare, compare.contains("Compare two store lists"));
        assertTrue(compare, compare.contains("Main store\nGiant • 1280 East-West Hwy, Silver Spring, MD\nComparison store\nTarget • 12000 Cherry Hill Rd"));
        // The difference between the totals: 16.90 − 15.37 = 1.53 in favour of the comparison
        // store.
        assertTrue(compare, compare.contains("Target saves $1.53\nGiant\n$16.90\nTarget\n$15.37"));
        // The first product's saving: 11.99 − 10.74 = 1.25.
        assertTrue(compare, compare.contains("Giant: $11.99 • stock 9 • Aisle 12\nTarget: $10.74 • stock 4 • Aisle E18\nSave $1.25 at Target"));
        assertTrue(compare, compare.contains("Save $0.20 at Target"));

        List<Spinner> spinners = Screen.all(ui.activity.getWindow().getDecorView(), Spinner.class);
        // The second spinner picks the comparison store; its third entry switches to the store
        // checked below.
        spinners.get(1).setSelection(2);
        // Idling lets the list redraw for the new selection before its text is read.
        ui.idle(0);
        compare = ui.texts();
        assertTrue(compare, compare.contains("Comparison store\nSafeway • 116 University Blvd W"));
        // Now the main store wins: 17.73 − 16.90 = 0.83.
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
        ui.press("COMPARE");
        assertTrue(ui.texts(), ui.texts().contains("Full-list store comparison"));
        assertFalse(ui.texts(), ui.texts().contains("Compare two store lists"));
        ui.press("See Premium options");
        String premium = ui.texts();
        assertTrue(premium, premium.contains("Your local trial has ended"));
        assertFalse(premium, premium.contains("Start 14-Day Free Trial"));
        ui.press("PROFILE");
        assertTrue(ui.texts(), ui.texts().contains("Membership\nFree plan • trial ended"));
        // No dialog is left open after an ended trial.
        assertNull(Screen.dialog());
    }
}
