/*
 * Robolectric UI tests that drive the Shop tab through the Screen helper. They tap views by their
 * label, wait for texts, and then check the joined on-screen text or count views found by content
 * description. The tests cover the department grid switching between 8 and 26 entries, and the
 * starting-point chips and brand picks shown once a department is chosen. They also check that an
 * item without a promotion-ready image stays out of promoted places, and that the 20-item savings
 * list re-sorts through its spinner. Each test builds its own screen with Demo.shop().
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import com.pridatec.savvykin.stubs.Screen;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 and 14: browsing the Shop tab of the demo catalog before any search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /** Shown views whose content description starts with the prefix. */
    private static List<View> described(View view, String prefix, List<View> out) {
        // String.valueOf turns a missing description into the text "null", so views without one
        // cannot match these prefixes. Matches are appended in the order Screen.all yields them.
        for (View shown : Screen.all(view, View.class)) if (String.valueOf(shown.getContentDescription()).startsWith(prefix)) out.add(shown);
        // Returns the caller's list, so a call can pass a new list inline and read its size
        // directly.
        return out;
    }

    /**
     * Collects every amount written as "$<digits and dots> estimate" plus a newline, in screen
     * order. For example, "$3.49 estimate\n$2 estimate\n" gives [3.49, 2.0]. Because the pattern
     * needs the trailing newline, an estimate at the very end of the text without one is not
     * counted.
     */
    private static List<Double> estimates(String texts) {
        List<Double> prices = new ArrayList<>();
        Matcher price = Pattern.compile("\\$([0-9.]+) estimate\n").matcher(texts);
        while (price.find()) prices.add(Double.parseDouble(price.group(1)));
        return prices;
    }

    @Test
    public void departmentsOpenInSimpleOrAdvancedModeWithChipsAndPopularBrandPicks() {
        Screen ui = Demo.shop();
        // Passing ui.texts() as the message prints the whole screen text when the assertion fails.
        assertTrue(ui.texts(), ui.texts().contains("Simple view: 8 easy groups for faster shopping."));
        // Departments are counted by the "Start shopping in " description prefix, so the count
        // follows the grid mode rather than the visible labels.
        assertEquals(8, described(ui.top(), "Start shopping in ", new ArrayList<>()).size());
        ui.tap("Advanced (26)");
        assertTrue(ui.texts(), ui.texts().contains("Detailed view: all 26 departments for a more precise starting point."));
        assertEquals(26, described(ui.top(), "Start shopping in ", new ArrayList<>()).size());

        // Switching back checks that the toggle works both ways and that the grid returns to 8
        // entries.
        ui.tap("Simple");
        assertEquals(8, described(ui.top(), "Start shopping in ", new ArrayList<>()).size());

        ui.tap("🍎  Fresh Food");
        // Both waits come before texts() is captured, so the assertions below read the screen
        // after the department's results have appeared.
        ui.waitFor("Popular in Fresh Food • Silver Spring, MD");
        ui.waitFor("Organic Whole Milk");
        String texts = ui.texts();
        assertTrue(texts, texts.contains("POPULAR STARTING POINTS IN FRESH FOOD\n"));
        // The three starting points must appear as consecutive lines in exactly this order.
        assertTrue(texts, texts.contains("Bananas\nMilk\nChicken breast\n"));
        assertTrue(texts, texts.contains("POPULAR BRAND PICKS FOR SILVER SPRING, MD"));
        assertTrue(texts, texts.contains("Tyson Boneless Skinless Chicken Breasts"));
        assertTrue(texts, texts.contains("Plain Non-Fat Greek Yogurt"));
        assertFalse(texts, texts.contains("Large White Eggs, Grade A")); // unknown brand, community photo

        // Tapping a starting-point chip runs a search, yet the department header, results and
        // chips must all stay on screen.
        ui.tap("Milk");
        ui.waitFor("1 product matched \"Milk\" in the JustMyPick local catalog.");
        texts = ui.texts();
        assertTrue(texts, texts.contains("Popular in Fresh Food • Silver Spring, MD"));
        assertTrue(texts, texts.contains("Organic Whole Milk"));
        assertTrue(texts, texts.contains("Bananas\nMilk\nChicken breast\n"));
    }

    @Test
    public void departmentSearchPromotesOnlyRecognizedBrandsWithAuthorizedImages() {
        Screen ui = Demo.shop();
        ui.tap("Advanced (26)");
        ui.tap("🥛  Dairy & Eggs");
        ui.tap("Eggs");
        ui.waitFor("1 product matched \"Eggs\" in the JustMyPick local catalog.");
        // The wait matches the full notice text, so any change to its wording breaks this test.
        ui.waitFor("No authorized presentation-ready popular-brand image was supplied for this category result. Unknown brands and community-contributed photos are intentionally excluded from promoted positions; try a specific brand or barcode search.");
        // The same egg product that is kept out of the brand picks must not be promoted by the
        // department search either.
        assertFalse(ui.texts(), ui.texts().contains("Large White Eggs, Grade A"));
    }

    @Test
    public void savingsSpotlightShowsTwentyPicksInSevenSortsAndOpensSavingsAndHistory() {
        Screen ui = Demo.shop();
        assertTrue(ui.texts(), ui.texts().contains("20 MOST-POPULAR-BRAND SAVINGS & PICKS"));
        // The default order must already show all twenty estimates before any sorting is applied.
        assertEquals(20, estimates(ui.texts()).size());
        // The spinner is reached as the parent of the view showing its current "Recommended"
        // choice, so the cast relies on that view being the spinner's direct child.
        Spinner sort = (Spinner) Screen.find(ui.top(), "Recommended").getParent();
        assertEquals(7, sort.getCount());
        assertEquals("Price: Low to High", sort.getItemAtPosition(1));
        // Index 1 is the ascending price sort checked above, and idle(100) gives the list time to
        // rebuild.
        sort.setSelection(1);
        ui.idle(100);
        List<Double> prices = estimates(ui.texts());
        assertEquals(20, prices.size());
        // List.sort(null) uses the natural Double order, so equality proves the shown prices never
        // decrease. For example, [1.5, 2.0, 2.0] passes and [2.0, 1.5] fails.
        List<Double> ascending = new ArrayList<>(prices);
        ascending.sort(null);
        assertEquals(ascending, prices);

        // The button must open a page that combines store coupons with saved shopping-list
        // history.
        ui.tap("VIEW ALL SAVINGS & HISTORY");
        String texts = ui.texts();
        assertTrue(texts, texts.contains("Savings & history"));
        assertTrue(texts, texts.contains("Coupons at Giant"));
        assertTrue(texts, texts.contains("Saved shopping-list history"));
    }
}
