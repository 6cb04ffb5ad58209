/*
 * Runs the search flow against saved real stores and checks the per-store availability cards built
 * from cited retailer listings. One helper creates a profile from a geocoded address and three
 * picked stores, then searches. Another helper slices the visible text into one string per store
 * card. The tests cover a product listed at two of three stores, a query that no store lists, the
 * local-popularity link, and the demo path, which runs no live checks. Links are checked through
 * the intents that Robolectric records instead of launching a browser.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12 (and job 11's local-popularity link): live checks at the saved real stores. */
@RunWith(RobolectricTestRunner.class)
public class LiveAvailabilityTest {
    /** A new user saves CVS Pharmacy, Giant Food and Whole Foods Market near 8500 Georgia Ave, then searches. */
    private static Screen realProfileSearch(String query, String shown) {
        Screen ui = Screen.launch(MainActivity.class);
        ui.type("Street address", "8500 Georgia");
        ui.idle(350); // the suggestion debounce
        ui.waitFor("Select an address • results from U.S. Census Geocoder");
        ui.tap("8500 GEORGIA AVE, SILVER SPRING, MD, 20910");
        // Waiting on a store label makes sure the nearby list has loaded before any store is
        // tapped.
        ui.waitFor("Whole Foods Market  •  0.7 mi  •  about 4 min drive");
        ui.tap("CVS Pharmacy");
        ui.tap("Giant Food");
        ui.tap("Whole Foods Market");
        ui.type("First name", "Ana");
        ui.type("Last name", "Lee");
        ui.type("Email", "ana@example.org");
        ui.tap("CREATE PROFILE");
        // Dismisses the dialog shown after profile creation so the search screen can be reached.
        ui.tap("Got it");
        return Demo.search(ui, query, shown);
    }

    /** The texts of the store cards under "Real nearby retailer availability", one per card. */
    private static String[] storeCards(Screen ui) {
        String texts = ui.texts();
        // Text before the section heading belongs to other parts of the result screen and is
        // dropped.
        String section = texts.substring(texts.indexOf("Real nearby retailer availability"));
        // Each card ends with the same link label, so cutting at its last occurrence drops
        // whatever follows the final card, and the split then yields one piece per card. If the
        // heading or the label is absent, indexOf returns −1, substring throws, and the test
        // fails.
        return section.substring(0, section.lastIndexOf("Check this exact store online")).split("Check this exact store online");
    }

    @Test
    public void eachSavedStoreGetsItsCardFromTheCitedListingCheck() {
        Screen ui = realProfileSearch("Bounty", "CITED RETAILER CHECK • checked ");
        String[] cards = storeCards(ui);
        // Cards follow the saved stores in order of distance: 0.3, 0.5 and 0.7 mi.
        assertEquals(3, cards.length);
        assertTrue(cards[0], cards[0].contains("CVS Pharmacy • 0.3 mi\n8240 Georgia Ave, Silver Spring, MD, 20910\n"
                + "Exact product match: Bounty Select-A-Size Paper Towels, 6 Double Rolls (6 double rolls, UPC 037000746959)\n"
                + "Current cited price: $17.99\nAvailability: Limited in current cited listing\nCurrent stock reported by cited page: 3\n"));
        assertTrue(cards[1], cards[1].contains("Giant Food • 0.5 mi\n8750 Colesville Rd, Silver Spring, Maryland, 20910\n"
                + "Exact product match: Bounty Select-A-Size Paper Towels, 6 Double Rolls (6 double rolls, UPC 037000746959)\n"
                + "Current cited price: $15.99\nAvailability: Available in current cited listing\nCurrent stock reported by cited page: 12\n"));
        // The third store has no listing, so every field falls back to the cannot-be-confirmed
        // wording and its evidence line stays unverified.
        assertTrue(cards[2], cards[2].contains("Whole Foods Market • 0.7 mi\n833 Wayne Ave, Silver Spring, Maryland, 20910\n"
                + "Product match: Cannot be confirmed at this exact store\nPrice: Cannot be confirmed\nAvailability: Cannot be confirmed\n"
                + "Stock quantity: Cannot be confirmed\nWhole Foods Market has no shelf listing for Bounty Select-A-Size Paper Towels, 6 Double Rolls.\n"
                + "Retailer evidence not verified\n"));
        TextView lowStock = (TextView) Screen.find(ui.top(), "Current stock reported by cited page: 3");
        TextView plenty = (TextView) Screen.find(ui.top(), "Current stock reported by cited page: 12");
        assertEquals(Color.rgb(166, 28, 41), lowStock.getCurrentTextColor()); // coral: fewer than 5 on hand
        // Ample stock uses a different red, so the two cards can be told apart by color alone.
        assertEquals(Color.rgb(181, 30, 45), plenty.getCurrentTextColor());
        String texts = ui.texts();
        assertTrue(texts, texts.contains("Checked 3 retailers for \"Bounty\" near MD, 20910."));
        // Only the two stores with a listing contribute source lines.
        assertTrue(texts, texts.contains("Retailer source: CVS Pharmacy — Bounty Select-A-Size Paper Towels, 6 Double Rolls\n"
                + "Retailer source: Giant Food — Bounty Select-A-Size Paper Towels, 6 Double Rolls\nAccuracy notice: Available means"));

        // Each tap records a start intent whose data is that store's page for the exact product
        // code, not a general site.
        ui.tap("Open exact-store retailer source");
        assertEquals("https://local.justmypick.test/store/cvs-georgia-ave/item/037000746959",
                shadowOf(ui.activity).getNextStartedActivity().getDataString());
        ui.tap("Retailer source: Giant Food");
        assertEquals("https://local.justmypick.test/store/giant-colesville-rd/item/037000746959",
                shadowOf(ui.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void productNoStoreListsCannotBeConfirmedAnywhere() {
        Screen ui = realProfileSearch("zzqx", "AVAILABILITY CANNOT BE CONFIRMED • checked ");
        // With no listing anywhere, every card shows the full fallback block.
        for (String card : storeCards(ui)) {
            assertTrue(card, card.contains("Product match: Cannot be confirmed at this exact store\nPrice: Cannot be confirmed\n"
                    + "Availability: Cannot be confirmed\nStock quantity: Cannot be confirmed\n"));
            assertTrue(card, card.contains("Retailer evidence not verified"));
        }
        // The unverified evidence control is disabled, and no source line is rendered at all.
        assertFalse(Screen.find(ui.top(), "Retailer evidence not verified").isEnabled());
        assertFalse(ui.texts(), ui.texts().contains("Retailer source: "));
    }

    @Test
    public void savedStoresGiveCatalogRecordsLocalPopularityEvidenceThatLinksItsSource() {
        Screen ui = realProfileSearch("Bounty", "LOCAL POPULARITY • SILVER SPRING, MD");
        // Two of the three saved stores list the product, and the trailing arrow marks the line as
        // a link.
        assertTrue(ui.texts(), ui.texts().contains(
                "Local popularity evidence: Listed at 2 of your 3 saved stores: CVS Pharmacy, Giant Food.  ›"));
        ui.tap("Local popularity evidence: ");
        Intent opened = shadowOf(ui.activity).getNextStartedActivity();
        // The link opens a view of the product page keyed by the same product code used in the
        // store listings.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://local.justmypick.test/product/037000746959", opened.getDataString());
    }

    @Test
    public void demoStoresAreNeverCheckedLive() {
        // With only demo stores saved, the search shows no live-check progress and offers to find
        // real stores instead.
        Screen ui = Demo.search("Bounty", "No real nearby retailers are saved yet.");
        assertFalse(ui.texts(), ui.texts().contains("Checking current official retailer pages"));
        ui.tap("Find and save real nearby stores");
        assertTrue(ui.texts(), ui.texts().contains("Choose 3–5 nearby stores"));
    }
}
