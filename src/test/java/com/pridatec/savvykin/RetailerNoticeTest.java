/*
 * Enters the demo catalog from a fresh launch and expects the shop greeting plus the notice about
 * paying the retailer directly. After "Got it", a trip to LIST and back to SHOP must show the shop
 * again, not the profile screen, and no dialog.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetailerNoticeTest {
    @Test
    public void demoLandsOnShopWhichStaysAndShowsTheNoticeOnceUntilGotIt() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Explore the demo catalog");
        ui.idle(100);
        assertTrue(ui.texts(), ui.texts().contains("HI DEMO!"));
        assertTrue(ui.texts(), ui.texts().contains("pay the retailer directly"));
        ui.tap("Got it");
        assertNull(Screen.dialog());
        ui.tap("LIST");
        ui.tap("SHOP");
        ui.idle(100);
        assertTrue(ui.texts(), ui.texts().contains("HI DEMO!"));
        assertFalse(ui.texts(), ui.texts().contains("Your shopper profile"));
        assertNull(Screen.dialog());
    }
}
