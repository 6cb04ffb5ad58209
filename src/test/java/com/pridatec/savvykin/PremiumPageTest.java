/*
 * Drives the Premium page, opened from the Profile tab of the demo shop, and checks what each
 * button shows or toasts while the billing client reports no paid purchase. premiumFromProfile
 * builds the screen. toastAfter clears Robolectric's toast record before each press, so a null
 * result means the press showed no toast. The @After hook resets the test purchases so entries set
 * in one test cannot reach the next. The first test walks through status, restore, plans, promo
 * codes, trial and Back; the second feeds pending and purchased Premium purchases and checks that
 * neither grants Premium.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pridatec.savvykin.stubs.Screen;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 27: the Premium page, with the billing stand-in answering unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumPageTest {
    /**
     * Exact toast text that the plan, redemption and purchase-option buttons must show; every such
     * press must make no charge.
     */
    private static final String PURCHASES_DISABLED = "Purchases are disabled until the store products and secure server"
            + " verification are configured and tested. No charge was made.";

    private static Screen premiumFromProfile() {
        Screen ui = Demo.shop();
        ui.press("PROFILE");
        ui.press("Explore Premium");
        ui.idle(0);
        return ui;
    }

    private static String toastAfter(Screen ui, String label) {
        // Reset first so getTextOfLatestToast returns null when the press shows no toast, rather
        // than a toast left over from an earlier press.
        ShadowToast.reset();
        ui.press(label);
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void noTestPurchases() {
        // Called with no purchases, so the pending and purchased entries set in the second test
        // are not reported to any later test.
        BillingClient.setPurchasesForTest();
    }

    @Test
    public void job27_premiumStatusTrialRestoreSubscribePromoCodesAndBack() {
        Screen ui = premiumFromProfile();
        String page = ui.texts();
        assertTrue(page, page.contains("JustMyPick Premium"));
        assertTrue(page, page.contains("Your access\n14 days free"));

        // With no purchases, restore must show no toast and must leave the access line at the
        // 14-day free offer.
        assertNull(toastAfter(ui, "Restore Google Play purchase"));
        assertTrue(ui.texts(), ui.texts().contains("Your access\n14 days free"));
        assertEquals(PURCHASES_DISABLED, toastAfter(ui, "View monthly plan in Google Play"));
        assertEquals(PURCHASES_DISABLED, toastAfter(ui, "View annual plan in Google Play"));

        // The code is typed in lower case and comes back upper-cased in the redemption heading.
        ui.type("Promo code", "gbd100sk");
        ui.press("Continue to Google Play redemption");
        assertTrue(ui.texts(), ui.texts().startsWith("Redeem GBD100SK with Google Play"));
        assertEquals(PURCHASES_DISABLED, toastAfter(ui, "Continue"));
        ui.type("Promo code", "GBD50");
        ui.press("Continue to Google Play redemption");
        // This code leads to a different screen that asks for a Play offer, and its
        // purchase-options button still makes no charge.
        assertTrue(ui.texts(), ui.texts().startsWith("GBD50 needs a Play offer"));
        assertEquals(PURCHASES_DISABLED, toastAfter(ui, "Open purchase options"));
        ui.type("Promo code", "SAVE10");
        ((EditText) Screen.find(ui.top(), "SAVE10")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ui.idle(0);
        assertEquals("That promotion is not configured for this build.", ShadowToast.getTextOfLatestToast());
        assertNull(Screen.dialog());

        // Starting the trial collects no payment: the page switches to a trial-active line with 14
        // days left and hides both the trial button and the Play management link.
        assertEquals("Premium trial started.", toastAfter(ui, "Start 14-Day Free Trial"));
        page = ui.texts();
        assertTrue(page, page.contains("Free Premium trial active\n14 day(s) remaining • no payment collected"));
        assertFalse(page, page.contains("Start 14-Day Free Trial"));
        assertFalse(page, page.contains("Manage in Google Play"));

        // Back returns to the Profile tab, whose membership line and link now reflect the running
        // trial.
        ui.press("Back");
        page = ui.texts();
        assertTrue(page, page.contains("Your JustMyPick"));
        assertTrue(page, page.contains("Membership\nPremium trial • 14 day(s) remaining"));
        assertTrue(page, page.contains("View Premium details"));
    }

    @Test
    public void job27_aPlayPurchaseTheServerHasNotVerifiedGrantsNoPremium() {
        Screen ui = premiumFromProfile();
        // A pending purchase of the Premium product must not unlock anything and gets its own
        // toast.
        BillingClient.setPurchasesForTest(new Purchase(Collections.singletonList(BillingManager.PREMIUM_ID),
                Purchase.PurchaseState.PENDING, "pending-token", false));
        assertEquals("Payment is pending. Premium will activate only after Google Play confirms payment and the server verifies it.",
                toastAfter(ui, "Restore Google Play purchase"));
        // A PURCHASED state is still held back until the server verifies it, so restore reports it
        // as awaiting verification.
        BillingClient.setPurchasesForTest(new Purchase(Collections.singletonList(BillingManager.PREMIUM_ID),
                Purchase.PurchaseState.PURCHASED, "purchased-token", false));
        assertEquals("Purchase is awaiting secure verification. Restore purchases after the account service is available.",
                toastAfter(ui, "Restore Google Play purchase"));
        // After both restores, the page and the Profile membership line still show the free plan
        // with the trial unused.
        assertTrue(ui.texts(), ui.texts().contains("Your access\n14 days free"));
        ui.press("Back");
        assertTrue(ui.texts(), ui.texts().contains("Membership\nFree plan • trial available"));
    }
}
