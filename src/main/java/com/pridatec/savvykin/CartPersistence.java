/*
 * Saves the cart as a versioned string of the form "v1;id:qty;…" and rebuilds it. By default, only
 * ids found in SampleData.PRODUCTS are restored.
 */
package com.pridatec.savvykin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

final class CartPersistence {
  static boolean knownProduct(String productId) {
    if (productId == null) return false;
    for (Models.Product product : SampleData.PRODUCTS) {
      if (product.id.equals(productId)) return true;
    }
    return false;
  }

  /**
   * Skips ids outside the 1–128 character pattern and non-positive quantities, and caps quantities
   * at 99. For example, {a:3, b:150} gives "v1;a:3;b:99", and an empty cart gives "v1".
   */
  static String encode(Map<String, Models.CartLine> cart) {
    StringBuilder encoded = new StringBuilder("v1");
    for (Models.CartLine line : cart.values()) {
      if (line.productId == null || !line.productId.matches("[A-Za-z0-9_-]{1,128}")
          || line.quantity <= 0) continue;
      encoded.append(';').append(line.productId).append(':')
          .append(Math.min(99, line.quantity));
    }
    return encoded.toString();
  }

  static Map<String, Models.CartLine> decode(String raw) {
    return decode(raw, CartPersistence::knownProduct);
  }

  /**
   * Returns an empty map if the input is null, longer than 160,000 characters, or missing the v1
   * header. Entries with unknown ids are skipped, as are repeated ids (the first one wins) and
   * quantities that are non-numeric or outside 1–99. LinkedHashMap keeps the encoded order.
   */
  static Map<String, Models.CartLine> decode(String raw, Predicate<String> knownProduct) {
    Map<String, Models.CartLine> restored = new LinkedHashMap<>();
    if (raw == null || raw.length() > 160_000) return restored;
    String[] parts = raw.split(";", -1);
    if (parts.length == 0 || !parts[0].equals("v1")) return restored;
    for (int i = 1; i < parts.length; i++) {
      String[] fields = parts[i].split(":", -1);
      if (fields.length != 2 || !knownProduct.test(fields[0])
          || restored.containsKey(fields[0])) continue;
      try {
        int quantity = Integer.parseInt(fields[1]);
        if (quantity > 0 && quantity <= 99) {
          restored.put(fields[0], new Models.CartLine(fields[0], quantity));
        }
      } catch (NumberFormatException ignored) {}
    }
    return restored;
  }
}
