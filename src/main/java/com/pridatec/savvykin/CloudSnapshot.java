/*
 * Rebuilds the cloud snapshot from the app state on top of the previously stored JSON. Items whose
 * product the state doesn't know are carried over first. Then one item is added per cart line,
 * reusing a previous item's fields when its id matches. Other top-level fields from the previous
 * document stay, while the shared scalars, items, Android blobs and store labels are overwritten
 * or filled in.
 */
package com.pridatec.savvykin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Builds the camelCase cloud document shared with iOS, keeping unknown items
// and fields from the previous document.
final class CloudSnapshot {
  static JSONObject encode(AppState state, String existingJson) throws Exception {
    JSONObject snapshot;
    try {
      snapshot = new JSONObject(existingJson);
    } catch (Exception unreadable) {
      snapshot = new JSONObject();
    }
    JSONArray previousItems = snapshot.optJSONArray("items");
    JSONArray items = new JSONArray();
    if (previousItems != null) {
      for (int index = 0; index < previousItems.length(); index++) {
        JSONObject item = previousItems.optJSONObject(index);
        // An item's product id is read from productId, falling back to id; entries that aren't
        // JSON objects are dropped.
        String productId = item == null ? null : item.optString("productId", item.optString("id", ""));
        if (item != null && !state.knownProduct(productId)) items.put(item);
      }
    }
    for (Models.CartLine line : state.cart.values()) {
      Models.Product product = state.product(line.productId);
      JSONObject item = null;
      if (previousItems != null) {
        for (int index = 0; index < previousItems.length(); index++) {
          JSONObject previous = previousItems.optJSONObject(index);
          String previousProductId = previous == null ? null
            : previous.optString("productId", previous.optString("id", ""));
          if (previous != null && line.productId.equals(previousProductId)) {
            // Copied through a string round trip so the edits below never alter the object still
            // held in previousItems.
            item = new JSONObject(previous.toString());
            break;
          }
        }
      }
      if (item == null) {
        // checked is overwritten right below; the other defaults only apply when no previous item
        // matched this line.
        item = new JSONObject()
          .put("id", line.productId)
          .put("productId", line.productId)
          .put("name", product.displayName())
          .put("checked", false)
          .put("priceSource", "demonstration");
      }
      item.put("quantity", line.quantity)
        .put("checked", state.checkedItems.contains(line.productId));
      ManualItems.Item manual = state.manualItems.get(line.productId);
      if (manual != null) {
        item.put("name", manual.name)
          .put("priceSource", "manual");
        // Manual items keep only id, so later encodes match them through the id fallback.
        item.remove("productId");
        JSONObject iosPrices = new JSONObject();
        for (java.util.Map.Entry<String, Long> price : manual.prices.entrySet()) iosPrices.put(price.getKey(), price.getValue());
        item.put("iosManualPricesV1", iosPrices);
        // Removing the field when the selected store has no price stops a stale value from the
        // previous document surviving.
        Long price = manual.priceFor(state.selectedStoreId);
        // Only the selected store's price is written as the item's unit price.
        if (price == null) item.remove("unitPriceCents");
        else item.put("unitPriceCents", price.longValue());
      }
      items.put(item);
    }
    // The budget is stored in cents, so 45.5 becomes 4550 after rounding.
    snapshot.put("schemaVersion", 1)
      .put("budgetCents", Math.round(state.budget * 100.0))
      .put("selectedStoreId", state.selectedStoreId)
      .put("comparisonStoreId", state.comparisonStoreId)
      .put("items", items);
    // Keep Android's saved lists and manual items alongside the iOS fields.
    snapshot.put("androidSavedListsV1", state.preferenceString("saved_lists_v1", ""));
    snapshot.put("androidManualItemsV1", ManualItems.encode(state.manualItems));
    JSONObject storeNames = snapshot.optJSONObject("iosStoreNamesV1");
    if (storeNames == null) storeNames = new JSONObject();
    for (String storeId : new String[] { state.selectedStoreId, state.comparisonStoreId }) {
      // Existing labels are left untouched; only missing ones are filled in.
      if (!storeNames.has(storeId)) storeNames.put(storeId, state.store(storeId).shortName);
    }
    snapshot.put("iosStoreNamesV1", storeNames);
    // An existing savedLists array is kept as it is.
    if (!snapshot.has("savedLists")) snapshot.put("savedLists", new JSONArray());
    return snapshot;
  }
}
