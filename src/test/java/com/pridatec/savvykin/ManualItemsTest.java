/*
 * Unit-tests the line-based text format that stores user-entered list items, and the Item value
 * type behind it. After a "v1" header, each record is one line: id, encoded name, price in cents,
 * current store, and a comma list of store:cents quotes. Decoding skips bad lines but throws on a
 * wrong header or oversized input. The Item constructor and withPrice enforce the field limits
 * that keep the format unambiguous.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class ManualItemsTest {
    private static String repeat(String text, int times) {
        // A new char array is all '\0', so replacing each one with the text repeats it the given
        // number of times; 0 gives an empty string.
        return new String(new char[times]).replace("\0", text);
    }

    @Test
    public void encodeWritesDocumentedLineAndRoundTripsAwkwardNamesAndQuotes() {
        Map<String, ManualItems.Item> items = new LinkedHashMap<>();
        items.put("a1", new ManualItems.Item("a1", "Milk", 199L, "s1"));
        // Milk at 199 cents at store s1 encodes to one line whose last field repeats that price as
        // the s1 quote.
        assertEquals("v1\na1|TWlsaw==|199|s1|s1:199", ManualItems.encode(items));

        // The name contains both the field separator and a newline, and withPrice moves the item
        // to store s2 with no price. The round trip must therefore keep the name intact and carry
        // a null current price.
        ManualItems.Item odd = new ManualItems.Item("b2", "Tea | green\nloose", 300L, "s1")
                .withPrice("Tea | green\nloose", "s2", null);
        items.put("b2", odd);
        Map<String, ManualItems.Item> decoded = ManualItems.decode(ManualItems.encode(items));
        assertEquals("[a1, b2]", decoded.keySet().toString());
        ManualItems.Item tea = decoded.get("b2");
        assertEquals("Tea | green\nloose", tea.name);
        assertEquals("s2", tea.storeId);
        assertNull(tea.priceCents);
        // The quotes survive the round trip unchanged.
        assertEquals(odd.prices, tea.prices);
    }

    @Test
    public void decodeSkipsMalformedLinesAndKeepsFirstDuplicate() {
        String milk = "TWlsaw==";
        // After the valid first a1 line, each line breaks one rule: a repeated id, only three
        // fields, a name that is not valid encoding, a non-numeric price, a quote without a colon,
        // an id with a hyphen, and a negative price. The last line has an empty price and no quote
        // field.
        String text = "v1\n"
                + "a1|" + milk + "|199|s1|s1:199\n"
                + "a1|" + "T3RoZXI=" + "|50|s1|\n"
                + "b2|" + milk + "|199\n"
                + "c3|%%%|199|s1|\n"
                + "d4|" + milk + "|abc|s1|\n"
                + "e5|" + milk + "|199|s1|s2\n"
                + "milk-gallon|" + milk + "|199|s1|\n"
                + "f6|" + milk + "|-1|s1|\n"
                + "g7|" + milk + "||s1";
        Map<String, ManualItems.Item> items = ManualItems.decode(text);
        // Only the first a1 and the four-field g7 survive, so a missing quote field is allowed but
        // a three-field line is not.
        assertEquals("[a1, g7]", items.keySet().toString());
        assertEquals("Milk", items.get("a1").name);
        assertTrue(items.get("g7").prices.isEmpty());
    }

    @Test
    public void decodedLinePriceOverridesQuoteForItsOwnStore() {
        // x1 carries 500 on its own line but quotes 100 for the same store, while y2 has no line
        // price.
        Map<String, ManualItems.Item> items = ManualItems.decode(
                "v1\nx1|TWlsaw==|500|s1|s1:100,s2:200\ny2|TWlsaw==||s1|s1:100,s2:200");
        ManualItems.Item priced = items.get("x1");
        assertEquals("s1", priced.storeId);
        // The line price for the current store replaces its quote (500, not 100), and other stores
        // keep their quotes.
        assertEquals(Long.valueOf(500), priced.priceFor("s1"));
        assertEquals(Long.valueOf(200), priced.priceFor("s2"));
        ManualItems.Item unpriced = items.get("y2");
        assertEquals("s1", unpriced.storeId);
        // An empty line price clears the current store's quote too, so s1 reads null even though
        // 100 was quoted.
        assertNull(unpriced.priceFor("s1"));
        assertEquals(Long.valueOf(200), unpriced.priceFor("s2"));
    }

    @Test
    public void decodeAndEncodeEnforceHeaderSizeAndItemLimits() {
        // Null and empty input decode to an empty map rather than throwing.
        assertTrue(ManualItems.decode(null).isEmpty());
        assertTrue(ManualItems.decode("").isEmpty());
        // An unknown header version is an error, not a silent empty result.
        assertThrows(IllegalArgumentException.class, () -> ManualItems.decode("v2\na|TQ==|1|s|"));
        assertThrows(IllegalArgumentException.class,
                () -> ManualItems.decode("v1" + repeat("\n", ManualItems.MAX_ENCODED_CHARS)));
        // A thousand malformed lines are skipped without error, but one more line throws. The
        // limit therefore counts lines, whether or not they decode.
        assertTrue(ManualItems.decode("v1" + repeat("\nz", 1_000)).isEmpty());
        assertThrows(IllegalArgumentException.class,
                () -> ManualItems.decode("v1" + repeat("\nz", 1_001)));

        Map<String, ManualItems.Item> items = new LinkedHashMap<>();
        for (int i = 0; i < 1_000; i++) items.put("m" + i, new ManualItems.Item("m" + i, "Item", 1L, "s"));
        assertEquals(1_000, ManualItems.decode(ManualItems.encode(items)).size());
        items.put("extra", new ManualItems.Item("extra", "Item", 1L, "s"));
        // encode throws once the map holds more than 1,000 items, matching the count that decode
        // accepts.
        assertThrows(IllegalArgumentException.class, () -> ManualItems.encode(items));
    }

    @Test
    public void itemRejectsBadIdNameStoreAndPriceAndCapsQuotesAtTwenty() {
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("milk-gallon", "Milk", 1L, "s"));
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("a b", "Milk", 1L, "s"));
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("a", "   ", 1L, "s"));
        // After trimming, 200 characters are too many; the 199 in the next block are accepted.
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("a", " " + repeat("n", 200), 1L, "s"));
        // A colon in a store id is refused, since the quote list uses the colon to separate store
        // and price.
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("a", "Milk", 1L, "s:1"));
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("a", "Milk", -1L, "s"));
        // Prices run from 0 to 100,000,000 cents inclusive, and null means unpriced.
        assertThrows(IllegalArgumentException.class, () -> new ManualItems.Item("a", "Milk", 100_000_001L, "s"));
        assertEquals(Long.valueOf(100_000_000L), new ManualItems.Item("a", "Milk", 100_000_000L, "s").priceCents);
        assertEquals(repeat("n", 199), new ManualItems.Item("a", " " + repeat("n", 199), null, "s").name);

        ManualItems.Item item = new ManualItems.Item("a", "Milk", 1L, "s0");
        // Store s0 plus s1 through s19 makes twenty quotes, which is the cap.
        for (int i = 1; i < 20; i++) item = item.withPrice("Milk", "s" + i, (long) i);
        assertEquals(20, item.prices.size());
        ManualItems.Item full = item;
        assertThrows(IllegalArgumentException.class, () -> full.withPrice("Milk", "s20", 5L));
        // Passing a null price removes that store's quote, which frees a slot below the cap.
        ManualItems.Item cleared = full.withPrice("Milk", "s3", null);
        assertFalse(cleared.prices.containsKey("s3"));
        assertEquals(19, cleared.prices.size());
    }

    @Test
    public void productConvertsCentsAndFallsBackToOneUnpricedOffer() {
        ManualItems.Item item = new ManualItems.Item("a", "Milk", 199L, "s1").withPrice("Milk", "s2", 5L);
        Models.Product product = item.product();
        assertEquals(Models.TaxCategory.GROCERY, product.taxCategory);
        // Cents become dollars: 199 gives 1.99 at the current store, and 5 gives 0.05 at the
        // quoted one.
        assertEquals(1.99, product.offer("s1").inStorePrice, 0.0);
        assertEquals(0.05, product.offer("s2").inStorePrice, 0.0);
        assertTrue(product.offer("s1").available());

        // With no price and no quotes, the product still gets one offer for its current store,
        // marked unavailable.
        Models.Product unpriced = new ManualItems.Item("b", "Eggs", null, "s1").product();
        assertEquals(1, unpriced.offers.size());
        assertNull(unpriced.offer("s1").inStorePrice);
        assertFalse(unpriced.offer("s1").available());
    }
}
