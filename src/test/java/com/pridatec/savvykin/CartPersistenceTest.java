/*
 * Plain JUnit tests of CartPersistence's text format: a "v1" header, then semicolon-separated
 * id:quantity entries. Decoding is checked against an id predicate and encoding against a map of
 * cart lines. The tests pin which entries survive, the 1..99 quantity range, the header check and
 * the input length cap.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class CartPersistenceTest {
    @Test
    public void decodeKeepsOnlyValidKnownFirstLines() {
        // Only a:3 and f:99 survive. The repeated a keeps its first value, b:0 and c:100 fall
        // outside 1..99, d:x is not a number, e:2:1 has an extra field, and unknown fails the
        // predicate.
        Map<String, Models.CartLine> cart = CartPersistence.decode(
                "v1;a:3;a:5;b:0;c:100;d:x;e:2:1;unknown:4;f:99", id -> !id.equals("unknown"));
        assertEquals("[a, f]", cart.keySet().toString());
        assertEquals(3, cart.get("a").quantity);
        assertEquals(99, cart.get("f").quantity);
        // Any header other than v1 empties the whole result, and so does null text.
        assertTrue(CartPersistence.decode("v2;a:1", id -> true).isEmpty());
        assertTrue(CartPersistence.decode(null, id -> true).isEmpty());
    }

    @Test
    public void encodeClampsQuantityAndDropsUnsafeIds() {
        Map<String, Models.CartLine> cart = new LinkedHashMap<>();
        cart.put("a", new Models.CartLine("a", 150));
        cart.put("b;c", new Models.CartLine("b;c", 1));
        cart.put("d", new Models.CartLine("d", 0));
        // Quantity 150 is clamped to 99, while the id containing the ';' separator and the
        // zero-quantity line are both dropped.
        assertEquals("v1;a:99", CartPersistence.encode(cart));
    }

    @Test
    public void decodeRejectsTextLongerThanTheCap() {
        String line = "v1;milk-gallon:2";
        // Padding with semicolons makes the text exactly 160,000 characters. Empty entries are
        // skipped, so the one real line still decodes, but a single extra character rejects
        // everything.
        String atCap = line + new String(new char[160_000 - line.length()]).replace('\0', ';');
        assertEquals(2, CartPersistence.decode(atCap, id -> true).get("milk-gallon").quantity);
        assertTrue(CartPersistence.decode(atCap + ";", id -> true).isEmpty());
    }

    @Test
    public void defaultDecodeKeepsOnlyCatalogProducts() {
        // The one-argument decode checks ids against the catalog, so manual-1 is dropped, and
        // knownProduct(null) is false.
        Map<String, Models.CartLine> cart = CartPersistence.decode("v1;manual-1:2;milk-gallon:3");
        assertEquals("[milk-gallon]", cart.keySet().toString());
        assertFalse(CartPersistence.knownProduct(null));
    }
}
