package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
    /** Taps the first shown button whose label (first line) is exactly this, in the dialog first. */
    private static void press(Screen ui, String label) {
        View button = button(ui.top(), label);
        if (button == null) button = button(ui.activity.getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label + "\n" + ui.texts());
        button.performClick();
        ui.idle(0);
    }

    private static View button(View view, String label) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().split("\n")[0].equals(label)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** Demo profile, notice acknowledged, and the first prototype card for each query added to the list. */
    private static Screen demoWith(String... queries) {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Explore the demo catalog");
        ui.tap("Got it");
        for (String query : queries) {
            ui.type("Product name or UPC", query);
            press(ui, "Search");
            press(ui, "Add to list");
        }
        return ui;
    }

    private static void addCustomItem(Screen ui, String name, String price) {
        ui.tap("+ Add an item");
        ui.type("Item name", name);
        ui.type("Unit price", price);
        press(ui, "Add item");
    }

    @Test
    public void job21_customItemIsAddedAndEditedOnTheList() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Start a list now");
        addCustomItem(ui, "Oat milk", "3.49");
        assertNull(Screen.dialog());
        assertEquals("Added to your list ✓", ShadowToast.getTextOfLatestToast());
        String list = ui.texts();
        assertTrue(list, list.contains("Oat milk\nYour item · User-entered price"));
        assertTrue(list, list.contains("$3.49 • User-entered price"));
        assertTrue(list, list.contains("LIST\n1 items"));

        ui.tap("Edit item & price");
        assertTrue(ui.texts(), ui.texts().startsWith("Edit your item"));
        assertEquals("3.49", ((EditText) Screen.find(ui.top(), "Unit price at My store")).getText().toString());
        ui.type("Item name", "Oat milk 2L");
        ui.type("Unit price at", "4.25");
        press(ui, "Save changes");
        assertNull(Screen.dialog());
        list = ui.texts();
        assertTrue(list, list.contains("Oat milk 2L\nYour item"));
        assertTrue(list, list.contains("$4.25 • User-entered price"));
        assertTrue(list, list.contains("Budget $200.00 • Estimated total $4.25"));
    }

    @Test
    public void job21_badPricesAndNamesKeepTheFormOpenWithTheErrorOnTheField() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Start a list now");
        addCustomItem(ui, "Oat milk", "1.234");
        assertEquals("Use at most two decimal places", String.valueOf(((EditText) Screen.find(ui.top(), "Unit price")).getError()));
        ui.type("Unit price", "-1");
        press(ui, "Add item");
        assertEquals("Enter a name and a valid non-negative price", String.valueOf(((EditText) Screen.find(ui.top(), "Item name")).getError()));
        ui.type("Item name", " ");
        ui.type("Unit price", "2");
        press(ui, "Add item");
        assertTrue(ui.texts(), ui.texts().startsWith("Add to your list"));
        press(ui, "Cancel");
        assertTrue(ui.texts(), ui.texts().contains("Your shopping list is ready"));

        addCustomItem(ui, "Oat milk", "");
        assertTrue(ui.texts(), ui.texts().contains("No price entered for this store"));
        ui.tap("Edit item & price");
        ui.type("Unit price at", "4.2x");
        press(ui, "Save changes");
        assertEquals("Enter a valid price with at most two decimal places",
                String.valueOf(((EditText) Screen.find(ui.top(), "Unit price at")).getError()));
        assertTrue(ui.texts(), ui.texts().startsWith("Edit your item"));
    }

    @Test
    public void job22_listAgainstBudgetChecksOffChangesQuantitiesRemovesAndTotalsWithTax() {
        Screen ui = demoWith("Brawny", "milk");
        press(ui, "LIST");
        String list = ui.texts();
        assertTrue(list, list.contains("Brawny 3-Ply Tear-A-Square Paper Towels\n6 double rolls"));
        assertTrue(list, list.contains("Giant Vitamin D Whole Milk"));
        assertTrue(list, list.contains("You still have $183.10\nBudget $200.00 • Estimated total $16.90"));
        assertTrue(list, list.contains("Subtotal\n$16.18\nEstimated tax\n$0.72\nGrand total\n$16.90"));
        assertTrue(list, list.contains("LIST\n2 items"));

        press(ui, "Picked up");
        press(ui, "+");
        list = ui.texts();
        assertTrue(((CheckBox) button(ui.top(), "Picked up")).isChecked());
        assertTrue(list, list.contains("$23.98 • Aisle 12 • Shelf B\n−\n  2  \n+"));
        assertTrue(list, list.contains("Subtotal\n$28.17\nEstimated tax\n$1.44\nGrand total\n$29.61"));
        assertTrue(list, list.contains("You still have $170.39"));
        assertTrue(list, list.contains("LIST\n3 items"));

        press(ui, "−");
        assertTrue(ui.texts(), ui.texts().contains("Grand total\n$16.90"));
        assertTrue(ui.texts(), ui.texts().contains("LIST\n2 items"));
        press(ui, "Remove");
        list = ui.texts();
        assertFalse(list, list.contains("Brawny"));
        assertTrue(list, list.contains("Subtotal\n$4.19\nEstimated tax\n$0.00\nGrand total\n$4.19"));
        assertTrue(list, list.contains("You still have $195.81"));
        assertTrue(list, list.contains("LIST\n1 items"));
    }

    @Test
    public void job22_aListAboveTheBudgetShowsTheOverspend() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Explore the demo catalog");
        ui.tap("Got it");
        ui.type("Budget", "10");
        press(ui, "Set budget");
        ui.type("Product name or UPC", "Brawny");
        press(ui, "Search");
        press(ui, "Add to list");
        press(ui, "LIST");
        assertTrue(ui.texts(), ui.texts().contains("Over budget by $2.71\nBudget $10.00 • Estimated total $12.71"));
    }

    @Test
    public void job24_savedListShowsInHistoryWithCouponsAndIsUsedToday() {
        Screen ui = demoWith("Brawny");
        press(ui, "LIST");
        addCustomItem(ui, "Oat milk", "3.49");
        press(ui, "Save this shopping list");
        assertEquals("Shopping list saved to your list history.", ShadowToast.getTextOfLatestToast());
        press(ui, "Remove");
        press(ui, "Remove");
        assertTrue(ui.texts(), ui.texts().contains("Your shopping list is ready"));

        press(ui, "SHOP");
        ui.tap("VIEW ALL SAVINGS & HISTORY");
        String savings = ui.texts();
        assertTrue(savings, savings.contains("Savings & history"));
        assertTrue(savings, savings.contains("Coupons at Giant"));
        assertTrue(savings, savings.contains("$2 off household care"));
        assertTrue(savings, savings.contains("$1 off Starbucks coffee"));
        assertFalse(savings, savings.contains("$5 gift card offer"));
        assertTrue(savings, savings.matches("(?s).*Giant • [A-Z][a-z]{2} \\d{1,2}, \\d{4} at [^\n]+\n2 items • \\$16\\.20\nUse this list today.*"));

        ui.tap("Use this list today");
        assertEquals("Previous list loaded for today.", ShadowToast.getTextOfLatestToast());
        String list = ui.texts();
        assertTrue(list, list.contains("Your shopping list"));
        assertTrue(list, list.contains("Brawny 3-Ply Tear-A-Square Paper Towels"));
        assertTrue(list, list.contains("Oat milk\nYour item · User-entered price"));
        assertTrue(list, list.contains("$3.49 • User-entered price"));
        assertTrue(list, list.contains("LIST\n2 items"));
        assertNotNull(button(ui.top(), "Save this shopping list"));
    }
}
