/*
 * Checks how CloudSnapshot.encode builds the cloud JSON from an AppState while merging a previous
 * snapshot string. Each test fills the shared state, then encodes and reads back fields: unknown
 * items and top-level keys are carried over, cart lines are refreshed from the state, and prices
 * and budget are converted to cents.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudSnapshotTest {
    /**
     * A fresh test instance per test method gives each test its own state built on the Robolectric
     * application.
     */
    private final AppState state = new AppState(RuntimeEnvironment.getApplication());

    @Test
    public void encodeKeepsUnknownItemsAndFieldsAndRefreshesCartLines() throws Exception {
        state.add("milk-gallon");
        state.add("milk-gallon");
        state.checkedItems.add("milk-gallon");
        String previous = new JSONObject()
                .put("iosOnly", 5)
                .put("savedLists", new JSONArray().put("ios list"))
                .put("iosStoreNamesV1", new JSONObject().put("giant", "My Giant"))
                .put("items", new JSONArray()
                        .put(new JSONObject().put("productId", "milk-gallon").put("quantity", 9)
                                .put("checked", false).put("note", "keep me"))
                        .put(new JSONObject().put("id", "ios-kiwi").put("name", "Kiwi"))
                        .put(new JSONObject().put("productId", "eggs-dozen").put("quantity", 1))
                        .put(JSONObject.NULL))
                .toString();

        // The cart holds milk with quantity 2 and checked, while the previous snapshot says 9 and
        // unchecked, so the state's values must win and the milk's note must be kept.
        JSONObject snapshot = CloudSnapshot.encode(state, previous);
        JSONArray items = snapshot.getJSONArray("items");
        // Two items remain: the kiwi with no productId is kept, while eggs, which are not in the
        // cart, and the JSON null entry are dropped.
        assertEquals(2, items.length());
        // Kept items come first and the refreshed cart lines after them.
        assertEquals("ios-kiwi", items.getJSONObject(0).getString("id"));
        JSONObject milk = items.getJSONObject(1);
        assertEquals("keep me", milk.getString("note"));
        assertEquals(2, milk.getInt("quantity"));
        assertTrue(milk.getBoolean("checked"));
        assertEquals(5, snapshot.getInt("iosOnly"));
        assertEquals("ios list", snapshot.getJSONArray("savedLists").getString(0));
        assertEquals("My Giant", snapshot.getJSONObject("iosStoreNamesV1").getString("giant"));
        // The user's name for the first store is kept, and a missing store name is added.
        assertEquals("Target", snapshot.getJSONObject("iosStoreNamesV1").getString("target"));
        assertEquals(1, snapshot.getInt("schemaVersion"));
    }

    @Test
    public void encodeWritesManualItemsWithPricesForTheSelectedStoreOnly() throws Exception {
        ManualItems.Item bread = new ManualItems.Item("manual-1", "Bread", 250L, "giant")
                .withPrice("Bread", "target", 300L);
        state.manualItems.put(bread.id, bread);
        state.add(bread.id);
        state.selectedStoreId = "target";
        JSONObject first = CloudSnapshot.encode(state, "{}");
        JSONObject item = first.getJSONArray("items").getJSONObject(0);
        assertEquals("manual-1", item.getString("id"));
        assertFalse(item.has("productId"));
        assertEquals("Bread", item.getString("name"));
        assertEquals("manual", item.getString("priceSource"));
        // With the second store selected, its 300-cent price is written, not the 250 for the first
        // store.
        assertEquals(300L, item.getLong("unitPriceCents"));
        assertEquals(250L, item.getJSONObject("iosManualPricesV1").getLong("giant"));
        assertEquals("Bread", ManualItems.decode(first.getString("androidManualItemsV1")).get("manual-1").name);

        state.selectedStoreId = "walmart";
        JSONArray again = CloudSnapshot.encode(state, first.toString()).getJSONArray("items");
        // Re-encoding over the first snapshot does not duplicate the manual item.
        assertEquals(1, again.length());
        // The newly selected store has no price for the item, so unitPriceCents is omitted.
        assertFalse(again.getJSONObject(0).has("unitPriceCents"));
    }

    @Test
    public void encodeRoundsBudgetToCentsAndStartsFreshFromUnreadableJson() throws Exception {
        // 1.15 × 100 is 114.99999999999999, so truncating would give 114.
        state.saveBudget(1.15);
        state.add("eggs-dozen");
        state.comparisonStoreId = "corner-shop";
        state.saveCurrentList(1_700_000_000_000L);
        // Unparseable previous JSON makes encode start from an empty snapshot.
        JSONObject snapshot = CloudSnapshot.encode(state, "not json");
        assertEquals(115L, snapshot.getLong("budgetCents"));
        assertEquals("corner-shop", snapshot.getString("comparisonStoreId"));
        assertEquals("Corner shop", snapshot.getJSONObject("iosStoreNamesV1").getString("corner-shop"));
        assertEquals(state.preferenceString("saved_lists_v1", ""), snapshot.getString("androidSavedListsV1"));
        // A list saved on this device goes only into androidSavedListsV1, leaving savedLists
        // empty.
        assertEquals(0, snapshot.getJSONArray("savedLists").length());
        JSONObject eggs = snapshot.getJSONArray("items").getJSONObject(0);
        assertEquals("eggs-dozen", eggs.getString("productId"));
        assertEquals("demonstration", eggs.getString("priceSource"));
        assertFalse(eggs.getBoolean("checked"));
    }
}
