/*
 * Drives the demo shop's plan card. Choosing the second saved retailer must update the address and
 * drive time and survive a tab switch. Saving a budget must play the sound only once the profile
 * switch is on, and an over-limit budget must be refused.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import com.pridatec.savvykin.stubs.Screen;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Shop's plan card: the active saved retailer and the budget. */
@RunWith(RobolectricTestRunner.class)
public class ShopPlanTest {
    // Job 9
    @Test
    public void choosingAnotherSavedRetailerShowsItsAddressAndDriveAndStaysChosen() {
        Screen ui = Demo.shop();
        assertTrue(ui.texts(), ui.texts().contains("1280 East-West Hwy, Silver Spring, MD • about 17 min drive"));
        // Index 1 is the second saved retailer; the demo starts on the first, whose address line
        // is checked above.
        storePicker(ui).setSelection(1);
        ui.idle(100);
        assertEquals("Target • 7.0 mi", storePicker(ui).getSelectedItem());
        assertTrue(ui.texts(), ui.texts().contains("12000 Cherry Hill Rd, Silver Spring, MD • about 19 min drive"));
        ui.tap("LIST");
        ui.tap("SHOP");
        assertEquals("Target • 7.0 mi", storePicker(ui).getSelectedItem());
        assertFalse(ui.texts(), ui.texts().contains("1280 East-West Hwy"));
    }

    // Job 10
    @Test
    public void setBudgetSavesItAndPlaysTheSoundOnlyWithTheProfileSwitchOn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Gives the sound resource an 800 ms duration and no preparation delay, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.pridatec.savvykin/" + R.raw.money_sound_effect),
                new ShadowMediaPlayer.MediaInfo(800, 0));
        // Every MediaPlayer made from here on adds its shadow to the list that started() scans.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Screen ui = Demo.shop();
        ui.type("Budget", "75");
        ui.tap("Set budget");
        assertEquals("Budget saved ✓", ShadowToast.getTextOfLatestToast());
        assertTrue(ui.texts(), ui.texts().contains("Saved ✓\nRemaining: $75.00"));
        // With the switch off, saving a budget starts no player.
        assertEquals(0, started(players));
        ui.tap("PROFILE");
        ui.tap("Optional celebration sounds");
        ui.tap("SHOP");
        ui.type("Budget", "80");
        ui.tap("Set budget");
        assertTrue(ui.texts(), ui.texts().contains("Saved ✓\nRemaining: $80.00"));
        assertEquals(1, started(players));
    }

    @Test
    public void outOfRangeBudgetIsRefusedWithAMessage() {
        Screen ui = Demo.shop();
        // One cent over the $1,000,000 limit named in the message.
        ui.type("Budget", "1000000.01");
        ui.tap("Set budget");
        assertEquals("Enter a budget from $0.01 to $1,000,000 with at most two decimal places.", ShadowToast.getTextOfLatestToast());
        // The demo's $200.00 budget is kept and the button still reads Set budget.
        assertTrue(ui.texts(), ui.texts().contains("Set budget\nRemaining: $200.00"));
    }

    private static int started(List<ShadowMediaPlayer> players) {
        int count = 0;
        for (ShadowMediaPlayer player : players) if (player.getState() == ShadowMediaPlayer.State.STARTED) count++;
        return count;
    }

    /** The spinner whose choices are the saved retailers ("Name • 6.0 mi"). */
    private static Spinner storePicker(Screen ui) {
        for (Spinner spinner : Screen.all(ui.activity.getWindow().getDecorView(), Spinner.class)) {
            // Only a retailer choice such as "Target • 7.0 mi" matches; the first spinner that
            // matches is returned, null if none.
            if (String.valueOf(spinner.getSelectedItem()).matches(".+ • \\d+\\.\\d mi")) return spinner;
        }
        return null;
    }
}
