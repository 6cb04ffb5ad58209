/*
 * Searches the Shop tab against the demo catalog and checks the result cards. spinnerShowing picks
 * a spinner by its selected label, because the screen may hold several spinners. One test runs a
 * name search, re-sorts it, opens a product source as a view intent and reruns as a barcode
 * search. The others cover a query with no match, sample-data cards whose Add to list updates the
 * List tab, and a card not sold at the selected store, whose add button is disabled.
 */
package com.pridatec.savvykin;

import static com.pridatec.savvykin.Demo.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 15: product search on the Shop tab, with the demo catalog's stores. */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {
    private static Spinner spinnerShowing(View view, String selected) {
        // Returns the first spinner whose selected item text equals the label, or null when none
        // does.
        for (Spinner spinner : Screen.all(view, Spinner.class)) if (String.valueOf(spinner.getSelectedItem()).equals(selected)) return spinner;
        return null;
    }

    @Test
    public void searchByNameListsCatalogRecordsThatSortOpenTheirSourceAndCompareTheExactBarcode() {
        Screen ui = Demo.search("dairy", "3 products matched \"dairy\"");
        assertInOrder(ui.texts(), "Real internet product records",
                "Plain Non-Fat Greek Yogurt", "Organic Whole Milk", "Large White Eggs, Grade A");

        // Position 3 of the sort spinner is the newest-updates order, which reverses the three
        // dairy records here.
        spinnerShowing(ui.top(), "Local relevance / recommended").setSelection(3); // Newest Catalog Updates
        ui.idle(100);
        assertInOrder(ui.texts(), "Newest Catalog Updates",
                "Large White Eggs, Grade A", "Organic Whole Milk", "Plain Non-Fat Greek Yogurt");

        ui.tap("Open product source");
        // Robolectric records started activities instead of launching them, so the source link is
        // read back as an intent.
        Intent source = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, source.getAction());
        assertEquals("https://local.justmypick.test/product/612345000128", source.getDataString());

        ui.tap("Compare this exact barcode at saved stores");
        // The barcode search reports one match and says no saved stores were sent, so no local
        // popularity line appears.
        ui.waitFor("1 product matched \"612345000128\" in the JustMyPick local catalog. No saved stores were sent, so no local popularity signal is shown for Silver Spring, MD.");
        String barcodePage = ui.texts();
        assertTrue(barcodePage, barcodePage.contains("Checking this exact barcode at your saved stores…"));
        assertTrue(barcodePage, barcodePage.contains("Barcode/GTIN: 612345000128"));
        // Only the product with that barcode remains; the other dairy records are gone.
        assertFalse(barcodePage, barcodePage.contains("Organic Whole Milk"));
    }

    @Test
    public void searchWithoutCatalogMatchSaysNoRecordWasFound() {
        Screen ui = Demo.search("zzqx", "No internet catalog match was found.");
        String texts = ui.texts();
        assertTrue(texts, texts.contains("No internet catalog match was found. Try a brand plus product name, or enter the UPC barcode."));
        assertTrue(texts, texts.contains("No product in the JustMyPick local catalog matched \"zzqx\"."));
        assertFalse(texts, texts.contains("Prototype comparison examples"));
    }

    @Test
    public void sampleDataQueryShowsPrototypeCardsAndAddToListAddsTheProduct() {
        Screen ui = Demo.search("paper towels", "Prototype comparison examples • not live");
        assertInOrder(ui.texts(), "Prototype comparison examples • not live",
                "Brawny 3-Ply Tear-A-Square Paper Towels", "$11.99  estimated in store", "Add to list");

        ui.tap("Add to list");
        // The toast states that no purchase was made and gives the amount left after the item's
        // price.
        assertEquals("Brawny added to your list — no purchase made • $187.29 left", ShadowToast.getTextOfLatestToast());
        // The LIST tab label now counts one item.
        assertTrue(ui.texts(), ui.texts().contains("LIST\n1 items"));
        ui.tap("LIST");
        assertTrue(ui.texts(), ui.texts().contains("Brawny 3-Ply Tear-A-Square Paper Towels"));
    }

    @Test
    public void prototypeNotSoldAtTheSelectedStoreCannotBeAdded() {
        Screen ui = Demo.search("paper towels", "Prototype comparison examples • not live");
        // The button is looked up inside the card that carries the not-available label, so it is
        // that card's own Add to list.
        View notSold = Screen.find(ui.top(), "NOT AVAILABLE AT GIANT");
        Button add = (Button) Screen.find((View) notSold.getParent(), "Add to list");
        assertFalse(add.isEnabled());
    }
}
