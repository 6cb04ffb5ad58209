/*
 * Drives the list screen of a Robolectric-hosted activity through the Screen helper, which taps,
 * types and reads the visible text back as one string. Tests start either from the quick-start
 * list or from the demo shop with catalog items added. They then assert on totals, the item
 * counter, toasts and field errors. Taxable items carry 6% tax and grocery items none, so each
 * expected dollar figure can be traced by hand from the unit prices.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import com.pridatec.savvykin.stubs.Screen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21, 22 and 24: the List tab's custom items, the list against the budget, saved lists. */
@RunWith(RobolectricTestRunner.class)
public class ListTabTest {
    /**
     * Opens the add form and submits it. The form stays open when validation fails, so callers
     * then check either the field error or whether a dialog remains.
     */
    private static void addCustomItem(Screen ui, String name, String price) {
        ui.tap("+ Add an item");
        ui.type("Item name", name);
        ui.type("Unit price", price);
        ui.press("Add item");
    }

    @Test
    public void job21_customItemIsAddedAndEditedOnTheList() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Start a list now");
        addCustomItem(ui, "Oat milk", "3.49");
        // A null dialog means the form closed, which happens only after the input was accepted.
        assertNull(Screen.dialog());
        assertEquals("Added to your list ✓", ShadowToast.getTextOfLatestToast());
        String list = ui.texts();
        assertTrue(list, list.contains("Oat milk\nYour item · User-entered price"));
        assertTrue(list, list.contains("$3.49 • User-entered price"));
        // The tab label counts units on the list and reads "1 items", with no singular form.
        assertTrue(list, list.contains("LIST\n1 items"));

        ui.tap("Edit item & price");
        assertTrue(ui.texts(), ui.texts().startsWith("Edit your item"));
        // The edit form prefills the stored price and labels the field with the store, here the
        // placeholder store of a list started without a profile.
        assertEquals("3.49", ((EditText) Screen.find(ui.top(), "Unit price at My store")).getText().toString());
        ui.type("Item name", "Oat milk 2L");
        ui.type("Unit price at", "4.25");
        ui.press("Save changes");
        assertNull(Screen.dialog());
        list = ui.texts();
        assertTrue(list, list.contains("Oat milk 2L\nYour item"));
        assertTrue(list, list.contains("$4.25 • User-entered price"));
        // With one item at $4.25 and no budget entered, the estimate is compared against the
        // default $200.00 budget.
        assertTrue(list, list.contains("Budget $200.00 • Estimated total $4.25"));
    }

    @Test
    public void job21_badPricesAndNamesKeepTheFormOpenWithTheErrorOnTheField() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Start a list now");
        // 1.234 has three decimals, so the error is set on the price field itself.
        addCustomItem(ui, "Oat milk", "1.234");
        assertEquals("Use at most two decimal places", String.valueOf(((EditText) Screen.find(ui.top(), "Unit price")).getError()));
        // A negative price gets a different message, and that message is set on the name field
        // rather than the price field.
        ui.type("Unit price", "-1");
        ui.press("Add item");
        assertEquals("Enter a name and a valid non-negative price", String.valueOf(((EditText) Screen.find(ui.top(), "Item name")).getError()));
        ui.type("Item name", " ");
        ui.type("Unit price", "2");
        ui.press("Add item");
        // A blank name is refused as well, so the add form is still on top.
        assertTrue(ui.texts(), ui.texts().startsWith("Add to your list"));
        ui.press("Cancel");
        assertTrue(ui.texts(), ui.texts().contains("Your shopping list is ready"));

        // An empty price is allowed and produces an unpriced entry rather than an error.
        addCustomItem(ui, "Oat milk", "");
        assertTrue(ui.texts(), ui.texts().contains("No price entered for this store"));
        ui.tap("Edit item & price");
        // A stray letter makes the edit form refuse the price and stay open.
        ui.type("Unit price at", "4.2x");
        ui.press("Save changes");
        assertEquals("Enter a valid price with at most two decimal places",
                String.valueOf(((EditText) Screen.find(ui.top(), "Unit price at")).getError()));
        assertTrue(ui.texts(), ui.texts().startsWith("Edit your item"));
    }

    @Test
    public void job22_listAgainstBudgetChecksOffChangesQuantitiesRemovesAndTotalsWithTax() {
        // The paper towels at $11.99 are taxed and the milk at $4.19 is not: subtotal 16.18, tax
        // 0.06 × 11.99 = 0.7194, rounded to 0.72, grand total 16.90, leaving 200 − 16.90 = 183.10.
        Screen ui = Demo.add(Demo.shop(), "Brawny", "milk");
        ui.press("LIST");
        String list = ui.texts();
        assertTrue(list, list.contains("Brawny 3-Ply Tear-A-Square Paper Towels\n6 double rolls"));
        assertTrue(list, list.contains("Giant Vitamin D Whole Milk"));
        assertTrue(list, list.contains("You still have $183.10\nBudget $200.00 • Estimated total $16.90"));
        assertTrue(list, list.contains("Subtotal\n$16.18\nEstimated tax\n$0.72\nGrand total\n$16.90"));
        assertTrue(list, list.contains("LIST\n2 items"));

        // Both presses act on the first row, the towels. Checking the row off leaves the totals
        // unchanged, while + raises its quantity to 2, so the line shows 2 × 11.99 = 23.98.
        ui.press("Picked up");
        ui.press("+");
        list = ui.texts();
        assertTrue(((CheckBox) Screen.button(ui.top(), "Picked up")).isChecked());
        assertTrue(list, list.contains("$23.98 • Aisle 12 • Shelf B\n−\n  2  \n+"));
        // Subtotal 23.98 + 4.19 = 28.17, tax 0.06 × 23.98 = 1.4388, rounded to 1.44, for a total
        // of 29.61; the counter now counts 3 units.
        assertTrue(list, list.contains("Subtotal\n$28.17\nEstimated tax\n$1.44\nGrand total\n$29.61"));
        assertTrue(list, list.contains("You still have $170.39"));
        assertTrue(list, list.contains("LIST\n3 items"));

        // − returns the quantity to 1, which restores the 16.90 total.
        ui.press("−");
        assertTrue(ui.texts(), ui.texts().contains("Grand total\n$16.90"));
        assertTrue(ui.texts(), ui.texts().contains("LIST\n2 items"));
        // Removing the first row leaves only the untaxed milk, so tax is $0.00 and 200 − 4.19 =
        // 195.81 remains.
        ui.press("Remove");
        list = ui.texts();
        assertFalse(list, list.contains("Brawny"));
        assertTrue(list, list.contains("Subtotal\n$4.19\nEstimated tax\n$0.00\nGrand total\n$4.19"));
        assertTrue(list, list.contains("You still have $195.81"));
        assertTrue(list, list.contains("LIST\n1 items"));
    }

    @Test
    public void job22_aListAboveTheBudgetShowsTheOverspend() {
        Screen ui = Demo.shop();
        ui.type("Budget", "10");
        ui.press("Set budget");
        Demo.add(ui, "Brawny");
        ui.press("LIST");
        // 11.99 plus 6% tax is 12.7094, shown as 12.71, which exceeds the $10 budget by 2.71.
        assertTrue(ui.texts(), ui.texts().contains("Over budget by $2.71\nBudget $10.00 • Estimated total $12.71"));
    }

    @Test
    public void job24_savedListShowsInHistoryWithCouponsAndIsUsedToday() {
        Screen ui = Demo.add(Demo.shop(), "Brawny");
        ui.press("LIST");
        addCustomItem(ui, "Oat milk", "3.49");
        // The saved snapshot holds the taxed towels (12.71) and the untaxed custom item (3.49),
        // 16.20 in all. The test then empties the live list so that the later reload is visible.
        ui.press("Save this shopping list");
        assertEquals("Shopping list saved to your list history.", ShadowToast.getTextOfLatestToast());
        ui.press("Remove");
        ui.press("Remove");
        assertTrue(ui.texts(), ui.texts().contains("Your shopping list is ready"));

        ui.press("SHOP");
        ui.tap("VIEW ALL SAVINGS & HISTORY");
        String savings = ui.texts();
        assertTrue(savings, savings.contains("Savings & history"));
        assertTrue(savings, savings.contains("Coupons at Giant"));
        assertTrue(savings, savings.contains("$2 off household care"));
        assertTrue(savings, savings.contains("$1 off Starbucks coffee"));
        assertFalse(savings, savings.contains("$5 gift card offer"));
        // The history entry includes the save time, so a pattern checks its shape (short month,
        // day, year, time) instead of a fixed string.
        assertTrue(savings, savings.matches("(?s).*Giant • [A-Z][a-z]{2} \\d{1,2}, \\d{4} at [^\n]+\n2 items • \\$16\\.20\nUse this list today.*"));

        // Loading the saved list restores both rows and the custom item's user-entered price, and
        // makes the save button available again.
        ui.tap("Use this list today");
        assertEquals("Previous list loaded for today.", ShadowToast.getTextOfLatestToast());
        String list = ui.texts();
        assertTrue(list, list.contains("Your shopping list"));
        assertTrue(list, list.contains("Brawny 3-Ply Tear-A-Square Paper Towels"));
        assertTrue(list, list.contains("Oat milk\nYour item · User-entered price"));
        assertTrue(list, list.contains("$3.49 • User-entered price"));
        assertTrue(list, list.contains("LIST\n2 items"));
        assertNotNull(Screen.button(ui.top(), "Save this shopping list"));
    }
}
