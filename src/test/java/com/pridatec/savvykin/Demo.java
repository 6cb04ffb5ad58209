package com.pridatec.savvykin;

import static org.junit.Assert.assertTrue;

import com.pridatec.savvykin.stubs.Screen;

/** The tests' shared steps through the demo: its profile and stores, with the retailer notice acknowledged. */
final class Demo {
    private Demo() {}

    /** Launches the app and opens the demo's Shop tab. */
    static Screen shop() {
        return shop(Screen.launch(MainActivity.class));
    }

    /** Opens the demo's Shop tab on a launched screen. */
    static Screen shop(Screen ui) {
        ui.tap("Explore the demo catalog");
        ui.tap("Got it");
        return ui;
    }

    /** The demo's Shop tab searched for the query, once the text shows. */
    static Screen search(String query, String shown) {
        return search(shop(), query, shown);
    }

    /** Searches the query on the Shop tab and waits until the text shows. */
    static Screen search(Screen ui, String query, String shown) {
        ui.type("Product name or UPC", query);
        ui.tap("Search");
        ui.waitFor(shown);
        return ui;
    }

    /** From the Shop tab: adds the first prototype card for each query to the list. */
    static Screen add(Screen ui, String... queries) {
        for (String query : queries) {
            ui.type("Product name or UPC", query);
            ui.press("Search");
            ui.press("Add to list");
        }
        return ui;
    }

    /** Asserts that the texts hold the parts in this order. */
    static void assertInOrder(String texts, String... parts) {
        int at = -1;
        for (String part : parts) {
            int next = texts.indexOf(part, at + 1);
            assertTrue("expected " + part + " after position " + at + "\n" + texts, next > at);
            at = next;
        }
    }
}
