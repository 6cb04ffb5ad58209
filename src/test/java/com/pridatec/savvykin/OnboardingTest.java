/*
 * Drives the first-run screens through Robolectric. It covers geocoded address suggestions, the
 * nearby-store search with its radius and count spinners, profile creation and validation, quick
 * start, the demo profile, and the in-app retailer page. The helpers at the bottom fill the
 * address form, run the store search, read fields and check boxes from the activity window, and
 * check that store labels are sorted by miles within the radius. Steps that load results end with
 * waitFor on the expected text, after an idle wherever a debounce must elapse first.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.pridatec.savvykin.stubs.Screen;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Onboarding: address suggestions, nearby stores, the profile, quick start and demo, retailer pages. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * The street line used for the store search; findStores supplies the city, state and ZIP.
     */
    private static final String HOME = "8500 Georgia Ave";

    // Job 3
    @Test
    public void typedStreetGetsSuggestionsAndTappingOneFillsTheAddressAndFindsStores() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.type("Street address", "85 Georgia");
        // The 350 ms idle lets the suggestion debounce fire before the test waits for results.
        ui.idle(350);
        ui.waitFor("Select an address • results from U.S. Census Geocoder");
        // The suggestions offer several house numbers on the street, not just one.
        assertTrue(ui.texts(), ui.texts().contains("8515 GEORGIA AVE, SILVER SPRING, MD, 20910"));
        ui.tap("8500 GEORGIA AVE, SILVER SPRING");
        // Choosing a suggestion splits it into the street, city, state and ZIP fields and hides
        // the list.
        assertEquals("8500 GEORGIA AVE", field(ui, "Street address"));
        assertEquals("SILVER SPRING", field(ui, "City"));
        assertEquals("MD", field(ui, "State"));
        assertEquals("20910", field(ui, "ZIP code"));
        assertFalse(ui.texts(), ui.texts().contains("Select an address"));
        // Selecting an address also starts the store search without a tap on the find button.
        ui.waitFor("closest listed stores");
    }

    @Test
    public void shortOrUnmatchedStreetGivesNoSuggestions() {
        Screen ui = Screen.launch(MainActivity.class);
        // Input this short produces no lookup at all, so even the progress text does not appear.
        ui.type("Street address", "850");
        ui.idle(350);
        assertFalse(ui.texts(), ui.texts().contains("Finding address matches"));
        ui.type("Street address", "9999 Nowhere Rd");
        ui.idle(350);
        ui.waitFor("No address match yet. Keep typing the street, city, state, and ZIP.");
    }

    // Job 4
    @Test
    public void findsTheNearestStoresWithinTheRadiusSortedByMilesShowing10Or20() {
        Screen ui = Screen.launch(MainActivity.class);
        findStores(ui);
        // The default settings show 10 of the 14 stores found within 25 miles, nearest first.
        assertTrue(ui.texts(), ui.texts().contains("Showing 10 of 14 found closest listed stores"));
        List<CheckBox> stores = storeChecks(ui);
        assertEquals(10, stores.size());
        assertTrue(stores.get(0).getText().toString(), stores.get(0).getText().toString().startsWith("CVS Pharmacy  •  0.3 mi  •  about 3 min drive"));
        assertSortedWithin(stores, 25);
        // Changing the count shows more of the results without a tap on find.
        select(ui, 1, 1); // "20 stores"
        assertTrue(ui.texts(), ui.texts().contains("Showing 14 closest listed stores"));
        assertEquals(14, storeChecks(ui).size());
        // After the radius changes, a new search returns 8 stores, all within 5 miles.
        select(ui, 0, 1); // "5 miles"
        ui.tap("FIND THE NEAREST STORES");
        ui.waitFor("Showing 8 closest listed stores");
        assertEquals(8, storeChecks(ui).size());
        assertSortedWithin(storeChecks(ui), 5);
    }

    @Test
    public void emptyUnknownOrStorelessAddressesGiveTheirMessages() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("FIND THE NEAREST STORES");
        // An empty form is stopped before any lookup, with both a toast and an inline hint.
        assertEquals("Enter your home address, city, state, and ZIP.", ShadowToast.getTextOfLatestToast());
        assertTrue(ui.texts(), ui.texts().contains("Enter your home address, then search for store suggestions."));
        fillAddress(ui, "1100 Congress Ave", "Austin", "TX", "78701");
        ui.tap("FIND THE NEAREST STORES");
        // A geocoded address with no supported retailers nearby gives the radius hint and no store
        // boxes; an address that cannot be found gives a different message.
        ui.waitFor("No supported retailers were listed within 25 miles. Try a larger radius or a more complete address.");
        assertEquals(0, storeChecks(ui).size());
        fillAddress(ui, "9999 Nowhere Rd", "Nowhere", "TX", "78701");
        ui.tap("FIND THE NEAREST STORES");
        ui.waitFor("That home address was not found.");
    }

    // Job 5
    @Test
    public void createProfileWithThreeStoresSavesItAndOpensTheMainScreen() {
        Screen ui = Screen.launch(MainActivity.class);
        findStores(ui);
        // Picks the three nearest stores, the minimum the profile accepts.
        for (int i = 0; i < 3; i++) storeChecks(ui).get(i).performClick();
        ui.type("First name", "Ana");
        ui.type("Last name", "Lee");
        ui.type("Email", "ana@example.com");
        ui.type("Phone number", "301-555-0100");
        ui.tap("CREATE PROFILE");
        assertEquals("Profile saved ✓ Your selected nearby stores are ready.", ShadowToast.getTextOfLatestToast());
        // The main screen greets the user by first name in capitals and lists the chosen stores
        // with their distances.
        assertTrue(ui.texts(), ui.texts().contains("HI ANA!"));
        assertTrue(ui.texts(), ui.texts().contains("CVS Pharmacy • 0.3 mi"));
        assertFalse(ui.texts(), ui.texts().contains("Your shopper profile"));
        ui.tap("Got it");
        ui.tap("PROFILE");
        String profile = ui.texts();
        assertTrue(profile, profile.contains("Ana Lee\nana@example.com\n301-555-0100\n8500 Georgia Ave, Silver Spring, MD, 20910"));
        assertTrue(profile, profile.contains("CVS Pharmacy • 0.3 mi") && profile.contains("Giant Food • 0.5 mi") && profile.contains("Whole Foods Market • 0.7 mi"));
    }

    @Test
    public void profileValidationRefusesAndFocusesTheFirstFailure() {
        Screen ui = Screen.launch(MainActivity.class);
        findStores(ui);
        ui.tap("CREATE PROFILE");
        // Store selection is checked before any of the fields.
        assertEquals("Search, then choose between 3 and 5 suggested stores.", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) storeChecks(ui).get(i).performClick();
        ui.type("Email", "ana@");
        ui.tap("CREATE PROFILE");
        // The invalid email is not reported yet because the missing first name comes first, and
        // focus moves to that field.
        assertEquals("Enter your first name.", ShadowToast.getTextOfLatestToast());
        assertFocused(ui, "First name");
        ui.type("First name", "Ana");
        ui.type("Last name", "Lee");
        ui.tap("CREATE PROFILE");
        assertEquals("Enter a valid email address so JustMyPick can confirm your account.", ShadowToast.getTextOfLatestToast());
        assertFocused(ui, "Email");
        ui.type("Email", "ana@example.com");
        // Clearing the city and cutting the ZIP to four digits fails the address check, and focus
        // goes to the city as the first bad field.
        ui.type("City", "");
        ui.type("ZIP code", "2091");
        ui.tap("CREATE PROFILE");
        assertEquals("Enter the city, state, and a valid ZIP code.", ShadowToast.getTextOfLatestToast());
        assertFocused(ui, "City");
        // After every failure the onboarding form stays on screen.
        assertTrue(ui.texts(), ui.texts().contains("Your shopper profile"));
    }

    // Job 6
    @Test
    public void startAListNowOpensTheListTab() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Start a list now");
        // Quick start skips profile creation entirely.
        assertTrue(ui.texts(), ui.texts().contains("Your shopping list\nYour items, prices and budget"));
        assertFalse(ui.texts(), ui.texts().contains("Your shopper profile"));
    }

    @Test
    public void exploreTheDemoSavesADemoProfileAndStores() {
        Screen ui = Screen.launch(MainActivity.class);
        ui.tap("Explore the demo catalog");
        // Gives posted work 100 ms to run before the dialog is dismissed.
        ui.idle(100);
        ui.tap("Got it");
        ui.tap("PROFILE");
        String profile = ui.texts();
        // The demo profile uses fixed sample contact details and four sample stores with their
        // distances.
        assertTrue(profile, profile.contains("Demo Shopper\nshopper@example.com\n(301) 555-0147\n100 Sample St, Silver Spring, MD, 20910"));
        for (String store : new String[] {"Giant • 6.0 mi", "Target • 7.0 mi", "Safeway • 4.8 mi", "ALDI • 5.4 mi"}) {
            assertTrue(profile, profile.contains(store));
        }
    }

    // Job 7
    @Test
    public void retailerWebsiteOpensInsideTheAppAndClosesAndAttributionOpensOpenStreetMap() {
        Screen ui = Screen.launch(MainActivity.class);
        findStores(ui);
        ui.tap("VIEW RETAILER WEBSITE IN JUSTMYPICK");
        // The dialog title names the first store and its address, and its WebView loads that
        // store's page.
        assertTrue(ui.texts(), ui.texts().startsWith("CVS Pharmacy • select 8240 Georgia Ave, Silver Spring, MD, 20910"));
        WebView web = Screen.all(Screen.dialog().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://local.justmypick.test/store/cvs-georgia-ave", shadowOf(web).getLastLoadedUrl());
        ui.tap("CLOSE");
        assertNull(Screen.dialog());
        ui.tap("Free OpenStreetMap directory");
        // The attribution link leaves the app through an ACTION_VIEW intent, which Robolectric
        // records instead of starting.
        Intent browser = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.openstreetmap.org/copyright", browser.getDataString());
    }

    // ----- tiny helpers -----

    private static void fillAddress(Screen ui, String street, String city, String state, String zip) {
        ui.type("Street address", street);
        ui.type("City", city);
        ui.type("State", state);
        ui.type("ZIP code", zip);
    }

    /**
     * Searches from the fixed home address and returns once the result summary has rendered.
     */
    private static void findStores(Screen ui) {
        fillAddress(ui, HOME, "Silver Spring", "MD", "20910");
        ui.tap("FIND THE NEAREST STORES");
        ui.waitFor("closest listed stores");
    }

    private static String field(Screen ui, String hint) {
        // Searches the activity's own window rather than ui.top().
        return ((EditText) Screen.find(ui.activity.getWindow().getDecorView(), hint)).getText().toString();
    }

    private static void assertFocused(Screen ui, String hint) {
        assertTrue(hint, Screen.find(ui.activity.getWindow().getDecorView(), hint).isFocused());
    }

    private static void select(Screen ui, int spinner, int position) {
        // Spinner 0 is the radius and spinner 1 the store count; the 100 ms idle lets the work
        // posted by the selection run.
        Screen.all(ui.activity.getWindow().getDecorView(), Spinner.class).get(spinner).setSelection(position);
        ui.idle(100);
    }

    private static List<CheckBox> storeChecks(Screen ui) {
        // Every check box in the window is returned, so this relies on the store list holding the
        // only check boxes on the onboarding screen.
        return Screen.all(ui.activity.getWindow().getDecorView(), CheckBox.class);
    }

    private static void assertSortedWithin(List<CheckBox> stores, double radius) {
        double previous = 0;
        for (CheckBox store : stores) {
            String text = store.getText().toString();
            // The pattern keeps the number between the first two-space bullet and " mi": a label
            // containing "  •  0.3 mi  •  about 3 min drive" yields 0.3. A label without that
            // shape fails to parse and throws.
            double miles = Double.parseDouble(text.replaceFirst("(?s)^.*?  •  ([0-9.]+) mi.*$", "$1"));
            // Miles must never decrease or exceed the radius; starting from 0 lets the first store
            // be at any distance.
            assertTrue(text, miles >= previous && miles <= radius);
            previous = miles;
        }
    }
}
