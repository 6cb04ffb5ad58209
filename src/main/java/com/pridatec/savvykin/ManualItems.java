/*
 * Converts user-entered items to and from a line-based text format, validating each item as it is
 * built. encode writes a v1 header and then one line per item; decode reverses this, skipping any
 * line that fails to parse or validate. Item is immutable: withPrice returns a new Item over a
 * copied quote map, and product() turns an item into a Models.Product.
 */
package com.pridatec.savvykin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ManualItems {
  static final int MAX_ITEMS = 1_000;
  /**
   * Length limit in chars for both encode and decode: 8 * 1024 * 1024 = 8,388,608.
   */
  static final int MAX_ENCODED_CHARS = 8 * 1024 * 1024;

  static String encode(Map<String, Item> items) {
    if (items.size() > MAX_ITEMS) throw new IllegalArgumentException("Too many saved custom item definitions.");
    StringBuilder out = new StringBuilder("v1");
    for (Item item : items.values()) {
      out.append('\n').append(item.id).append('|')
        .append(Base64.getEncoder().encodeToString(item.name.getBytes(StandardCharsets.UTF_8))).append('|')
        .append(item.priceCents == null ? "" : item.priceCents).append('|').append(item.storeId).append('|');
      boolean first = true;
      for (Map.Entry<String, Long> price : item.prices.entrySet()) {
        if (!first) out.append(',');
        first = false;
        out.append(price.getKey()).append(':').append(price.getValue());
      }
    }
    if (out.length() > MAX_ENCODED_CHARS) throw new IllegalArgumentException("Custom item data is too large to save.");
    return out.toString();
  }

  static Map<String, Item> decode(String text) {
    Map<String, Item> items = new LinkedHashMap<>();
    if (text == null || text.isEmpty()) return items;
    if (text.length() > MAX_ENCODED_CHARS) throw new IllegalArgumentException("Saved item data is too large; restore from a backup.");
    // split drops trailing empty strings, so a final newline adds no line.
    String[] lines = text.split("\n");
    if (!lines[0].equals("v1")) throw new IllegalArgumentException("Saved items require a newer app version.");
    // Counts the header and malformed lines too, so at most 1,001 lines pass.
    if (lines.length > MAX_ITEMS + 1) throw new IllegalArgumentException("Saved items exceed the supported limit.");
    for (int i = 1; i < lines.length; i++) {
      try {
        String[] parts = lines[i].split("\\|", -1);
        // Four fields are also accepted; a line with any other count is skipped.
        if (parts.length != 4 && parts.length != 5) continue;
        String name = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Long price = parts[2].isEmpty() ? null : Long.valueOf(parts[2]);
        Item item = new Item(parts[0], name, price, parts[3]);
        if (parts.length == 5 && !parts[4].isEmpty()) {
          for (String entry : parts[4].split(",")) {
            String[] quote = entry.split(":", -1);
            if (quote.length != 2) throw new IllegalArgumentException();
            item = item.withPrice(name, quote[0], Long.valueOf(quote[1]));
          }
        }
        // Applied last, so the primary store and price override a same-store quote and become
        // storeId and priceCents again; a null price removes that store's quote.
        item = item.withPrice(name, parts[3], price);
        // On duplicate ids the first line wins.
        items.putIfAbsent(item.id, item);
      } catch (RuntimeException ignored) {}
    }
    return items;
  }

  static final class Item {
    final String id;
    final String name;
    final String storeId;
    final Long priceCents;
    final Map<String, Long> prices;

    Item(String id, String name, Long priceCents, String storeId) {
      this(id, name, priceCents, storeId, new LinkedHashMap<>());
    }

    private Item(String id, String name, Long priceCents, String storeId, Map<String, Long> existing) {
      // Also refused when CartPersistence.knownProduct returns true for the id.
      if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}") || CartPersistence.knownProduct(id)) {
        throw new IllegalArgumentException("Invalid custom item ID.");
      }
      // The 200 limit counts the untrimmed name, which is then stored trimmed.
      if (name == null || name.trim().isEmpty() || name.length() > 200) {
        throw new IllegalArgumentException("Use an item name up to 200 characters.");
      }
      if (storeId == null || !storeId.matches("[A-Za-z0-9_-]{1,128}")) {
        throw new IllegalArgumentException("Invalid store ID.");
      }
      validPrice(priceCents);
      this.id = id;
      this.name = name.trim();
      this.storeId = storeId;
      this.priceCents = priceCents;
      // The source map is copied, so older items keep their quotes; the 20-quote limit is checked
      // after this store's update.
      Map<String, Long> copy = new LinkedHashMap<>(existing);
      if (priceCents == null) copy.remove(storeId); else copy.put(storeId, priceCents);
      if (copy.size() > 20) throw new IllegalArgumentException("An item supports up to 20 store quotes.");
      prices = Collections.unmodifiableMap(copy);
    }

    private static void validPrice(Long priceCents) {
      // Allows 0 to 100,000,000 cents inclusive, or null.
      if (priceCents != null && (priceCents < 0 || priceCents > 100_000_000L)) {
        throw new IllegalArgumentException("Invalid item price.");
      }
    }

    /**
     * The given name and store replace the current ones; id stays fixed.
     */
    Item withPrice(String name, String storeId, Long priceCents) {
      return new Item(id, name, priceCents, storeId, prices);
    }

    Long priceFor(String storeId) {
      return prices.get(storeId);
    }

    Models.Product product() {
      List<Models.Offer> offers = new ArrayList<>();
      for (Map.Entry<String, Long> quote : prices.entrySet()) {
        // Cents become currency units, e.g. 250 becomes 2.5.
        offers.add(new Models.Offer(
          quote.getKey(), quote.getValue().longValue() / 100.0, null, null,
          "User-entered price", "Tax not included", null
        ));
      }
      // Without quotes, one offer with a null price is made for the primary store.
      if (offers.isEmpty()) {
        offers.add(new Models.Offer(
          storeId, null, null, null, "Price not entered", "Tax not included", null
        ));
      }
      return new Models.Product(
        id, "My items", "", name, "Your item", 1.0, "item", "",
        0.0, 0, Models.TaxCategory.GROCERY, false, offers.toArray(new Models.Offer[0])
      );
    }
  }
}
