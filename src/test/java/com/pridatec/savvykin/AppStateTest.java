/*
 * Checks AppState against the SharedPreferences file it keeps, under Robolectric so a real Context
 * and preferences exist. Most tests build an AppState and act on it. They then either read the
 * preferences directly or build a second AppState from the same context to prove a value survives
 * a reload. Seeding the file through prefs() shows how stored text, numbers and junk are parsed,
 * and which values are read at call time. Limits are probed on both sides of each bound, and
 * rejected calls must leave memory and storage unchanged.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    /**
     * A fixed millisecond clock value used as the trial start, so trial assertions never depend on
     * the real clock.
     */
    private static final long START = 1_700_000_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the file by name to seed values or inspect writes without going through AppState. The
     * tests assume AppState uses this same name and private mode.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("savvykin_state_v1", Context.MODE_PRIVATE);
    }

    @Test
    public void saveBudgetRoundsPersistsAndRejectsOutOfRangeValues() {
        AppState state = new AppState(context);
        // Each rejected value must throw before changing anything. 0.004 is under one cent,
        // 1,000,000.01 is one cent over the top, and NaN is not a number.
        assertThrows(IllegalArgumentException.class, () -> state.saveBudget(0.004));
        assertThrows(IllegalArgumentException.class, () -> state.saveBudget(1_000_000.01));
        assertThrows(IllegalArgumentException.class, () -> state.saveBudget(Double.NaN));
        // After the three failures the default of 200 remains, budgetSaved stays false and no key
        // is written.
        assertEquals(200.0, state.budget, 0.0);
        assertFalse(state.budgetSaved);
        assertFalse(prefs().contains("shopping_budget"));

        // 12.346 is stored rounded to two places as 12.35, and a fresh AppState reads back the
        // same value and flag.
        state.saveBudget(12.346);
        assertEquals(12.35, state.budget, 0.0);
        assertTrue(state.budgetSaved);
        AppState reloaded = new AppState(context);
        assertEquals(12.35, reloaded.budget, 0.0);
        assertTrue(reloaded.budgetSaved);
        // Exactly 1,000,000 is accepted, so the upper bound is inclusive.
        state.saveBudget(1_000_000);
        assertEquals(1_000_000.0, new AppState(context).budget, 0.0);
    }

    @Test
    public void storedBudgetLoadsAsNumberOrTextAndFallsBackWhenInvalid() {
        assertFalse(new AppState(context).budgetSaved);
        // 45.5 is exact as a float, so widening it to a double gives exactly 45.5 and the 0.0
        // delta can hold.
        prefs().edit().putFloat("shopping_budget", 45.5f).commit();
        AppState fromNumber = new AppState(context);
        assertEquals(45.5, fromNumber.budget, 0.0);
        assertTrue(fromNumber.budgetSaved);

        // Text is trimmed and rounded to cents. Anything unparseable, above 1,000,000, zero,
        // infinite or of a non-numeric type falls back to the default 200.
        assertEquals(80.13, AppState.parseBudgetValue(" 80.126 "), 0.0);
        assertEquals(200.0, AppState.parseBudgetValue("abc"), 0.0);
        assertEquals(200.0, AppState.parseBudgetValue("1000000.5"), 0.0);
        assertEquals(200.0, AppState.parseBudgetValue(0), 0.0);
        assertEquals(200.0, AppState.parseBudgetValue(Double.POSITIVE_INFINITY), 0.0);
        assertEquals(200.0, AppState.parseBudgetValue(Boolean.TRUE), 0.0);
    }

    @Test
    public void trialStartsOnceAndRunsForFourteenDaysFromStart() {
        AppState state = new AppState(context);
        assertFalse(state.trialActive(START));
        assertFalse(state.trialExpired(START));
        // A start time of 0 is refused and leaves the trial available.
        assertFalse(state.startTrial(0));
        assertTrue(state.canStartTrial());

        assertTrue(state.startTrial(START));
        assertFalse(state.canStartTrial());
        // Only the first successful start counts. A later call returns false and keeps START.
        assertFalse(state.startTrial(START + DAY));
        assertTrue(state.trialActive(START));
        assertTrue(state.hasPremium(START));
        // The window runs from START inclusive to START + 14 days exclusive. One millisecond
        // before the end is still active, and the end itself is expired.
        assertTrue(state.trialActive(START + 14 * DAY - 1));
        assertFalse(state.trialActive(START + 14 * DAY));
        assertTrue(state.trialExpired(START + 14 * DAY));
        // A clock earlier than the stored start counts as expired rather than active.
        assertFalse(state.trialActive(START - 1));
        assertTrue(state.trialExpired(START - 1));
    }

    @Test
    public void trialDaysRemainingRoundsUpWithFloorOfOne() {
        AppState state = new AppState(context);
        assertEquals(0, state.trialDaysRemaining(START));
        state.startTrial(START);
        assertEquals(14, state.trialDaysRemaining(START));
        // At 12.5 days elapsed, 1.5 days remain, which rounds up to 2. With one millisecond left
        // the result is still 1.
        assertEquals(2, state.trialDaysRemaining(START + 12 * DAY + DAY / 2));
        assertEquals(1, state.trialDaysRemaining(START + 14 * DAY - 1));
        assertEquals(0, state.trialDaysRemaining(START + 14 * DAY));
        // Before the start, as at the end, the result is 0.
        assertEquals(0, state.trialDaysRemaining(START - 1));
    }

    @Test
    public void trialStartStoredAsTextStillCountsButJunkDoesNot() {
        // The start is stored here as decimal text, and AppState must still parse it as a
        // millisecond time.
        prefs().edit().putString("trial_started_at", String.valueOf(START)).commit();
        AppState state = new AppState(context);
        assertFalse(state.canStartTrial());
        assertTrue(state.trialActive(START + DAY));

        // The same AppState instance is reused after this edit. So the trial start is read from
        // preferences on each call, and unparseable text counts as no trial.
        prefs().edit().putString("trial_started_at", "soon").commit();
        assertTrue(state.canStartTrial());
        assertFalse(state.trialActive(START + DAY));
    }

    @Test
    public void subscriptionComparesMillisecondClockWithExpiryInSeconds() {
        AppState state = new AppState(context);
        // 2,000,000 seconds equals the millisecond clock value 2,000,000,000.
        state.premiumExpiresAtSeconds = 2_000_000L;
        // Without playPremium the subscription is inactive, even well before expiry.
        assertFalse(state.subscriptionActive(1_000_000_000L));
        state.playPremium = true;
        assertTrue(state.subscriptionActive(1_999_999_999L));
        assertTrue(state.hasPremium(1_999_999_999L));
        // At exactly the expiry instant, both the subscription and premium end.
        assertFalse(state.subscriptionActive(2_000_000_000L));
        assertFalse(state.hasPremium(2_000_000_000L));
    }

    @Test
    public void quantitiesStayBetweenOneAndNinetyNineAndRemovalUnchecks() {
        AppState state = new AppState(context);
        // An id missing from the catalog is ignored and adds no line.
        state.add("not-in-catalog");
        assertTrue(state.cart.isEmpty());
        // One hundred adds stop at the cap of 99.
        for (int i = 0; i < 100; i++) state.add("milk-gallon");
        assertEquals(99, state.cart.get("milk-gallon").quantity);
        // Adding Integer.MAX_VALUE to 99 must clamp rather than overflow to a negative quantity.
        state.changeQuantity("milk-gallon", Integer.MAX_VALUE);
        assertEquals(99, state.cart.get("milk-gallon").quantity);
        // 99 − 98 = 1, the lowest quantity that keeps the line.
        state.changeQuantity("milk-gallon", -98);
        assertEquals(1, state.cart.get("milk-gallon").quantity);
        state.add("eggs-dozen");
        state.add("eggs-dozen");
        // cartCount sums quantities: 1 milk + 2 eggs = 3.
        assertEquals(3, state.cartCount());

        state.checkedItems.add("milk-gallon");
        // A change that takes the quantity below 1 removes the line and its checked mark.
        // Integer.MIN_VALUE also checks that the sum does not wrap.
        state.changeQuantity("milk-gallon", Integer.MIN_VALUE);
        assertFalse(state.cart.containsKey("milk-gallon"));
        assertFalse(state.checkedItems.contains("milk-gallon"));
        // Changing an absent line does not recreate it.
        state.changeQuantity("milk-gallon", 5);
        assertFalse(state.cart.containsKey("milk-gallon"));
    }

    @Test
    public void cartCheckedItemsAndStoresReloadFromPreferences() {
        AppState state = new AppState(context);
        state.add("milk-gallon");
        state.add("eggs-dozen");
        state.add("eggs-dozen");
        state.checkedItems.add("eggs-dozen");
        state.selectedStoreId = "walmart";
        // persistCart saves the cart and the selected store. The raw edit then overwrites the
        // semicolon-separated checked list and sets an invalid comparison store id.
        state.persistCart();
        prefs().edit().putString("checked_items_v1", "eggs-dozen;ghost")
                .putString("comparison_store_id", "bad id!").commit();

        AppState reloaded = new AppState(context);
        // Lines reload in insertion order with their quantities.
        assertEquals("[milk-gallon, eggs-dozen]", reloaded.cart.keySet().toString());
        assertEquals(2, reloaded.cart.get("eggs-dozen").quantity);
        // The unknown id ghost is dropped, and the invalid comparison id falls back to my-store.
        assertEquals(Collections.singleton("eggs-dozen"), reloaded.checkedItems);
        assertEquals("walmart", reloaded.selectedStoreId);
        assertEquals("my-store", reloaded.comparisonStoreId);

        // remove also unchecks the line and persists at once, as the fresh AppState below shows.
        reloaded.remove("eggs-dozen");
        assertTrue(reloaded.checkedItems.isEmpty());
        assertEquals("[milk-gallon]", new AppState(context).cart.keySet().toString());
    }

    @Test
    public void summaryTaxesOnlyNonGroceryAndCountsUnavailableLines() {
        AppState state = new AppState(context);
        state.add("milk-gallon");
        state.add("milk-gallon");
        state.add("brawny-6");
        state.add("clorox-wipes-300");
        state.add("coca-cola-12");
        // With the Walmart prices from the saved-list test, 2 × 3.62 + 10.98 = 18.22. Only the
        // 10.98 line is taxed: 10.98 × 0.06 = 0.6588, which rounds to 0.66, for a total of 18.88.
        Models.CartSummary summary = state.summary("walmart");
        assertEquals("Walmart", summary.store.shortName);
        assertEquals(18.22, summary.subtotal, 0.0);
        assertEquals(0.66, summary.tax, 0.0);
        assertEquals(18.88, summary.total, 0.0);
        // The wipes and the cola have no Walmart price, giving two unavailable lines.
        assertEquals(2, summary.unavailable);
    }

    @Test
    public void storeNameComesFromCatalogThenSavedLabelThenId() {
        AppState state = new AppState(context);
        // Catalog stores keep their catalog name. An unknown but valid id becomes readable text,
        // so corner-shop gives Corner shop.
        assertEquals("Target", state.store("target").shortName);
        assertEquals("Corner shop", state.store("corner-shop").shortName);
        // An invalid id maps to the my-store fallback and its own name.
        Models.Store invalid = state.store("bad id!");
        assertEquals("my-store", invalid.id);
        assertEquals("My store", invalid.shortName);
        // Labels are read on lookup, so the existing state sees them. A saved label wins over the
        // id and gets its first letter capitalized, while an empty one yields My store.
        prefs().edit().putString("store_label_corner-shop", "joe's deli")
                .putString("store_label_blank", "").commit();
        assertEquals("Joe's deli", state.store("corner-shop").shortName);
        assertEquals("My store", state.store("blank").shortName);
    }

    @Test
    public void addManualUsesValidStoreAndStopsAtItemLimit() {
        AppState state = new AppState(context);
        state.selectedStoreId = "bad id!";
        // The selected store is invalid, so the manual item is filed under my-store. 250L is the
        // price in cents.
        String id = state.addManual("Bread", 250L);
        assertTrue(id.startsWith("manual-"));
        assertEquals("my-store", state.manualItems.get(id).storeId);
        assertEquals(1, state.cart.get(id).quantity);
        // A cart holding only manual items has no demo items, and adding a catalog product changes
        // that.
        assertFalse(state.hasDemoItems());
        state.add("milk-gallon");
        assertTrue(state.hasDemoItems());
        // The new manual item is already persisted.
        assertTrue(new AppState(context).manualItems.containsKey(id));

        // Fills manualItems to exactly 1,000 directly. The next addManual must fail and leave both
        // the item map and the two-line cart as they were.
        for (int i = state.manualItems.size(); i < 1_000; i++)
            state.manualItems.put("m" + i, new ManualItems.Item("m" + i, "Item", null, "giant"));
        assertThrows(IllegalStateException.class, () -> state.addManual("One more", null));
        assertEquals(1_000, state.manualItems.size());
        assertEquals(2, state.cart.size());
    }

    @Test
    public void saveCurrentListKeepsNewestFiftyEntries() {
        AppState state = new AppState(context);
        // An empty cart cannot be saved.
        assertFalse(state.saveCurrentList(1));
        state.add("milk-gallon");
        // After 51 saves only 50 remain, newest first, each starting with its timestamp and a bar.
        // The entry saved at time 1 is the one dropped.
        for (long now = 1; now <= 51; now++) assertTrue(state.saveCurrentList(now));
        String[] entries = state.preferenceString("saved_lists_v1", "").split("\n");
        assertEquals(50, entries.length);
        assertTrue(entries[0].startsWith("51|"));
        assertTrue(entries[49].startsWith("2|"));
        assertEquals(50, state.savedLists().size());
    }

    @Test
    public void savedListKeepsItsOwnManualDefinitionsAndPricesWithTax() {
        AppState state = new AppState(context);
        String bread = state.addManual("Bread", 250L);
        state.add("milk-gallon");
        state.add("milk-gallon");
        state.add("brawny-6");
        assertTrue(state.saveCurrentList(START));
        // The bread definition is deleted from the live state, so the receipt must rely on the
        // copy saved with the list.
        state.remove(bread);
        state.manualItems.clear();

        List<Models.Receipt> lists = state.savedLists();
        assertEquals(1, lists.size());
        Models.Receipt receipt = lists.get(0);
        // No store was chosen, so the list falls under the default giant.
        assertEquals("giant", receipt.storeId);
        assertEquals("Giant", receipt.storeName);
        assertEquals(3, receipt.lines.size());
        assertEquals(bread, receipt.lines.get(0).productId);
        assertEquals(2.50, receipt.lines.get(0).unitPrice, 0.0);
        // 2.50 + 2 × 4.19 (untaxed groceries) + 11.99 × 1.06 = 23.5894
        assertEquals(23.59, receipt.total, 0.0);
    }

    @Test
    public void savedListsSkipBadEntriesAndPriceUnavailableLinesAtZero() {
        AppState state = new AppState(context);
        state.selectedStoreId = "walmart";
        String bread = state.addManual("Bread", 250L);
        // Seeds three newline-separated entries: one stamped 0, one junk line and one valid
        // Walmart list. Only the last survives.
        prefs().edit().putString("saved_lists_v1", "0|giant|v1;milk-gallon:1\njunk\n"
                + "5|walmart|v1;milk-gallon:2;brawny-6:1;clorox-wipes-300:1;" + bread + ":1").commit();
        List<Models.Receipt> lists = state.savedLists();
        assertEquals(1, lists.size());
        assertEquals("walmart", lists.get(0).storeId);
        assertEquals(4, lists.get(0).lines.size());
        // The wipes are unavailable at Walmart, so that line is priced 0 and adds nothing.
        assertEquals(0.0, lists.get(0).lines.get(2).unitPrice, 0.0);
        // Without definitions the current manual items apply: 2 × 3.62 + 10.98 × 1.06 + 2.50.
        assertEquals(21.38, lists.get(0).total, 0.0);

        // Appends 16 characters until the text is longer than 8,388,608. Reading an oversized
        // stored value must throw instead of parsing.
        StringBuilder huge = new StringBuilder();
        while (huge.length() <= 8_388_608) huge.append("0123456789abcdef");
        prefs().edit().putString("saved_lists_v1", huge.toString()).commit();
        assertThrows(IllegalStateException.class, state::savedLists);
    }

    @Test
    public void restoreCloudRejectsOutOfBoundsDataBeforeWritingAnything() {
        AppState state = new AppState(context);
        Map<String, ManualItems.Item> tooManyItems = new LinkedHashMap<>();
        Map<String, Models.CartLine> tooManyLines = new LinkedHashMap<>();
        // i runs from 0 through 1,000, giving 1,001 entries, one over each limit.
        for (int i = 0; i <= 1_000; i++) {
            tooManyItems.put("m" + i, new ManualItems.Item("m" + i, "Item", null, "giant"));
            tooManyLines.put("m" + i, new Models.CartLine("m" + i, 1));
        }
        Map<String, ManualItems.Item> none = new LinkedHashMap<>();
        Map<String, Models.CartLine> empty = new LinkedHashMap<>();
        Set<String> noChecks = new HashSet<>();
        Map<String, String> noLabels = new LinkedHashMap<>();
        // The saved-list text is 8,388,609 characters, one over its limit, and the owner is 129
        // characters, one over its limit.
        String hugeSaved = new String(new char[8_388_609]);
        String longOwner = new String(new char[129]).replace('\0', 'a');

        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(tooManyItems, empty,
                noChecks, 100, "giant", "target", "", "owner", 1, "{}", noLabels));
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, tooManyLines,
                noChecks, 100, "giant", "target", "", "owner", 1, "{}", noLabels));
        // Budgets are given in cents here, and 0 and 100,000,001 fall outside the accepted range.
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, empty,
                noChecks, 0, "giant", "target", "", "owner", 1, "{}", noLabels));
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, empty,
                noChecks, 100_000_001, "giant", "target", "", "owner", 1, "{}", noLabels));
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, empty,
                noChecks, 100, "giant", "target", hugeSaved, "owner", 1, "{}", noLabels));
        // A negative revision and an owner containing a slash are rejected too.
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, empty,
                noChecks, 100, "giant", "target", "", "owner", -1, "{}", noLabels));
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, empty,
                noChecks, 100, "giant", "target", "", "bad/owner", 1, "{}", noLabels));
        assertThrows(IllegalArgumentException.class, () -> state.restoreCloud(none, empty,
                noChecks, 100, "giant", "target", "", longOwner, 1, "{}", noLabels));
        // Every rejection happens before any write, so storage is still empty and the budget is
        // still the default.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(200.0, state.budget, 0.0);

        // The largest accepted values pass: 100,000,000 cents, a 128-character owner and revision
        // 0. The budget becomes 1,000,000.00.
        assertTrue(state.restoreCloud(none, empty, noChecks, 100_000_000, "giant", "target",
                "", longOwner.substring(1), 0, "{}", noLabels));
        assertEquals(1_000_000.0, state.budget, 0.0);
    }

    @Test
    public void restoreCloudReplacesStateKeepsCheckedCartLinesAndValidLabels() {
        AppState state = new AppState(context);
        state.add("eggs-dozen");
        Map<String, ManualItems.Item> definitions = new LinkedHashMap<>();
        definitions.put("manual-a", new ManualItems.Item("manual-a", "Bread", 250L, "corner-shop"));
        Map<String, Models.CartLine> restored = new LinkedHashMap<>();
        restored.put("milk-gallon", new Models.CartLine("milk-gallon", 2));
        restored.put("manual-a", new Models.CartLine("manual-a", 1));
        // ghost is checked but is not in the restored cart.
        Set<String> checked = new HashSet<>(java.util.Arrays.asList("milk-gallon", "ghost"));
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("corner-shop", "Corner Deli");
        labels.put("bad key!", "Bad");
        labels.put("blank", "");
        labels.put("wordy", new String(new char[81]).replace('\0', 'w'));

        // The comparison id is invalid. The labels include an invalid key, an empty value and an
        // 81-character value.
        assertTrue(state.restoreCloud(definitions, restored, checked, 1234, "corner-shop",
                "bad id!", "", "user_1", 7, "{\"schemaVersion\":1}", labels));
        // The caller's checked set is left at two entries. Only the stored set drops ghost.
        assertEquals(2, checked.size());
        // Revision and snapshot are stored under keys that end with the owner.
        assertEquals(7L, prefs().getLong("cloud_revision_user_1", -1));
        assertEquals("{\"schemaVersion\":1}", prefs().getString("cloud_snapshot_user_1", ""));
        // Empty labels and labels longer than 80 characters are not stored.
        assertFalse(prefs().contains("store_label_blank"));
        assertFalse(prefs().contains("store_label_wordy"));

        // Each assertion runs on both the live state and a fresh load, so memory and storage must
        // agree. The eggs are gone, showing the cart is replaced, and 1234 cents becomes 12.34.
        for (AppState loaded : new AppState[] {state, new AppState(context)}) {
            assertEquals("[milk-gallon, manual-a]", loaded.cart.keySet().toString());
            assertEquals(Collections.singleton("milk-gallon"), loaded.checkedItems);
            assertEquals(12.34, loaded.budget, 0.0);
            assertTrue(loaded.budgetSaved);
            assertEquals("corner-shop", loaded.selectedStoreId);
            assertEquals("my-store", loaded.comparisonStoreId);
            assertEquals("Bread", loaded.manualItems.get("manual-a").name);
            assertEquals("Corner Deli", loaded.store("corner-shop").shortName);
        }
    }

    @Test
    public void clearLocalDataResetsStateOnboardingAndTrial() {
        AppState state = new AppState(context);
        state.finishOnboarding();
        state.startTrial(START);
        state.saveBudget(50);
        state.add("milk-gallon");
        state.checkedItems.add("milk-gallon");
        state.selectedStoreId = "walmart";
        state.playPremium = true;

        // clearLocalData removes every preference key, including onboarding and trial. It also
        // resets the fields to their defaults, with giant and target as the default stores.
        assertTrue(state.clearLocalData());
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(state.onboarded());
        assertTrue(state.canStartTrial());
        assertTrue(state.cart.isEmpty() && state.checkedItems.isEmpty());
        assertEquals(200.0, state.budget, 0.0);
        assertFalse(state.budgetSaved);
        assertFalse(state.playPremium);
        assertEquals("giant", state.selectedStoreId);
        assertEquals("target", state.comparisonStoreId);
    }
}
