/*
 * Checks the parser that reads a store availability reply made of KEY: value lines. blocks splits
 * the reply into one block for each line that starts with a store key, in any case, and drops any
 * text before the first such line. parse reads one block into a Check. With external sources on,
 * it keeps price, availability and stock only for an exact match with a confirmed product and an
 * http or https source that has a host. Otherwise these fall back to empty, UNKNOWN and null, with
 * evidence explaining why. With external sources off, or for a blank reply, the result is unknown.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class RetailAvailabilityParserTest {
    /**
     * A valid https source line, appended to replies that should be accepted.
     */
    private static final String SOURCE = "SOURCE: https://shop.example/item/1";

    @Test
    public void blocksStartAtEachStoreLineIgnoringCaseAndPreamble() {
        List<String> blocks = RetailAvailabilityParser.blocks(
                "Here is what I found.\r\nSTORE: Giant\r\nMATCH: EXACT\nNote: RESTORE: later\n"
                        + "store: Target\nMATCH: NONE\n");
        assertEquals(2, blocks.size());
        // Blocks are trimmed and rejoined with LF, and the preamble line is dropped.
        assertEquals("STORE: Giant\nMATCH: EXACT\nNote: RESTORE: later", blocks.get(0));
        assertEquals("store: Target\nMATCH: NONE", blocks.get(1));
        // Text with no store line, blank text and null all give an empty list.
        assertTrue(RetailAvailabilityParser.blocks("No store lines here").isEmpty());
        assertTrue(RetailAvailabilityParser.blocks("  ").isEmpty());
        assertTrue(RetailAvailabilityParser.blocks(null).isEmpty());
    }

    @Test
    public void exactMatchKeepsDetailsAndNormalizesAvailabilityStockAndPrice() {
        RetailAvailabilityParser.Check check = RetailAvailabilityParser.parse(
                "match: exact\nProduct: Dawn Ultra 7.5 oz\nPRODUCT: Other\nPRICE: $1.29\n"
                        + "AVAILABILITY: limited\nSTOCK: 12\nEVIDENCE: Shelf page\n" + SOURCE, true);
        assertTrue(check.exact);
        assertEquals("Dawn Ultra 7.5 oz", check.product);
        assertEquals("$1.29", check.price);
        // Availability values are upper-cased.
        assertEquals("LIMITED", check.availability);
        assertEquals(Integer.valueOf(12), check.stockCount);
        assertEquals("Shelf page", check.evidence);
        assertEquals("https://shop.example/item/1", check.sourceUrl);

        RetailAvailabilityParser.Check vague = RetailAvailabilityParser.parse(
                "MATCH: EXACT\nPRODUCT: Dawn\nPRICE: Cannot be confirmed\nAVAILABILITY: in stock\n"
                        + "STOCK: 12345678\n" + SOURCE, true);
        assertTrue(vague.exact);
        assertEquals("", vague.price);
        assertEquals("UNKNOWN", vague.availability);
        assertNull(vague.stockCount);
        assertNull(RetailAvailabilityParser.parse(
                "MATCH: EXACT\nPRODUCT: Dawn\nSTOCK: -3\n" + SOURCE, true).stockCount);
    }

    @Test
    public void exactMatchWithoutUsableHttpSourceIsWithheld() {
        // Each source fails in a different way: wrong scheme, no scheme, empty host, placeholder
        // text, and a space in the host.
        for (String source : new String[] {"ftp://shop.example/a", "shop.example/a", "https:///a",
                "CANNOT BE CONFIRMED", "http://bad host/a"}) {
            RetailAvailabilityParser.Check check = RetailAvailabilityParser.parse(
                    "MATCH: EXACT\nPRODUCT: Dawn\nPRICE: $1.29\nAVAILABILITY: AVAILABLE\nSTOCK: 3\n"
                            + "EVIDENCE: Seen\nSOURCE: " + source, true);
            // A rejected source downgrades an exact match: the product name stays, but price,
            // availability, stock and source are cleared and the evidence explains why.
            assertFalse(source, check.exact);
            assertEquals("Dawn", check.product);
            assertEquals("", check.price);
            assertEquals("UNKNOWN", check.availability);
            assertNull(check.stockCount);
            assertEquals("", check.sourceUrl);
            assertTrue(check.evidence.startsWith("The response did not provide a usable"));
        }
        // A SOURCE line is kept even when price, availability and stock are absent.
        assertEquals("https://shop.example/item/1", RetailAvailabilityParser.parse(
                "MATCH: EXACT\nPRODUCT: Dawn\nSOURCE: https://shop.example/item/1", true).sourceUrl);
    }

    @Test
    public void otherMatchesAndUnconfirmedProductsAreNotExactAndKeepEvidence() {
        RetailAvailabilityParser.Check partial = RetailAvailabilityParser.parse(
                "MATCH: SIMILAR\nPRODUCT: Dawn\nPRICE: $1.29\nAVAILABILITY: AVAILABLE\nEVIDENCE: Close\n" + SOURCE, true);
        // A non-exact match keeps its evidence but loses its price and availability.
        assertFalse(partial.exact);
        assertEquals("Close", partial.evidence);
        assertEquals("", partial.price);
        assertEquals("UNKNOWN", partial.availability);
        // A product marked not confirmed cancels an EXACT match.
        RetailAvailabilityParser.Check unconfirmed = RetailAvailabilityParser.parse(
                "MATCH: EXACT\nPRODUCT: not confirmed\nEVIDENCE: Nothing\n" + SOURCE, true);
        assertFalse(unconfirmed.exact);
        assertEquals("Nothing", unconfirmed.evidence);
    }

    @Test
    public void withoutExternalSourcesTheResultIsAlwaysUnknown() {
        String text = "MATCH: EXACT\nPRODUCT: Dawn\nPRICE: $1.29\nAVAILABILITY: AVAILABLE\n" + SOURCE;
        // With external sources off, even a well-formed exact reply is ignored, and a blank reply
        // gives the same unknown result.
        for (RetailAvailabilityParser.Check check : new RetailAvailabilityParser.Check[] {
                RetailAvailabilityParser.parse(text, false), RetailAvailabilityParser.parse(" ", true)}) {
            assertFalse(check.exact);
            assertEquals("", check.product);
            assertEquals("UNKNOWN", check.availability);
            assertEquals("", check.sourceUrl);
            assertTrue(check.evidence.startsWith("No current cited retailer page"));
        }
    }
}
