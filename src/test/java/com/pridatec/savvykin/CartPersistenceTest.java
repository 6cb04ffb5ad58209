package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class CartPersistenceTest {
    @Test
    public void decodeKeepsOnlyValidKnownFirstLines() {
        Map<String, Models.CartLine> cart = CartPersistence.decode(
                "v1;a:3;a:5;b:0;c:100;d:x;e:2:1;unknown:4;f:99", id -> !id.equals("unknown"));
        assertEquals("[a, f]", cart.keySet().toString());
        assertEquals(3, cart.get("a").quantity);
        assertEquals(99, cart.get("f").quantity);
        assertTrue(CartPersistence.decode("v2;a:1", id -> true).isEmpty());
        assertTrue(CartPersistence.decode(null, id -> true).isEmpty());
    }

    @Test
    public void encodeClampsQuantityAndDropsUnsafeIds() {
        Map<String, Models.CartLine> cart = new LinkedHashMap<>();
        cart.put("a", new Models.CartLine("a", 150));
        cart.put("b;c", new Models.CartLine("b;c", 1));
        cart.put("d", new Models.CartLine("d", 0));
        assertEquals("v1;a:99", CartPersistence.encode(cart));
    }
}
