/*
 * Reads labeled lines such as "STORE:", "MATCH:", "PRODUCT:" and "SOURCE:" from a text response
 * and turns them into Check records. blocks cuts a response into one chunk per store, and parse
 * reads one chunk's labels. A check counts as exact only when the match is EXACT, the product is
 * confirmed and the source is an absolute http or https URL. Otherwise price, availability and
 * stock are blanked.
 */
package com.pridatec.savvykin;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class RetailAvailabilityParser {
    private RetailAvailabilityParser() {}

    static final class Check {
        final boolean exact;
        final String product, price, availability, evidence, sourceUrl;
        final Integer stockCount;

        Check(boolean exact, String product, String price, String availability, Integer stockCount, String evidence, String sourceUrl) {
            this.exact = exact; this.product = product; this.price = price; this.availability = availability;
            this.stockCount = stockCount; this.evidence = evidence; this.sourceUrl = sourceUrl;
        }
    }

    /**
     * Splits the structured response into per-store blocks, each starting with a "STORE:" line.
     */
    static List<String> blocks(String answer) {
        List<String> result = new ArrayList<>();
        if (answer == null || answer.trim().isEmpty()) return result;
        // The lookahead split keeps each "STORE:" heading on its own piece. (?im) makes ^ match at
        // every line start, case-insensitively, and text before the first STORE line is discarded
        // by the filter below.
        String[] rawBlocks = answer.replace("\r", "").split("(?im)(?=^STORE:\\s*)");
        for (String raw : rawBlocks) {
            String block = raw.trim();
            if (block.toUpperCase(Locale.US).startsWith("STORE:")) result.add(block);
        }
        return result;
    }

    static Check parse(String text, boolean hasExternalSources) {
        if (!hasExternalSources || text == null || text.trim().isEmpty()) {
            // Without external sources or text, the result is a fixed non-exact check with UNKNOWN
            // availability.
            return new Check(false, "", "", "UNKNOWN", null, "No current cited retailer page confirmed this item at this exact location.", "");
        }
        String match = value(text, "MATCH").toUpperCase(Locale.US);
        String product = value(text, "PRODUCT");
        String price = value(text, "PRICE");
        String availability = value(text, "AVAILABILITY").toUpperCase(Locale.US);
        String stock = value(text, "STOCK");
        String evidence = value(text, "EVIDENCE");
        String sourceUrl = safeSourceUrl(value(text, "SOURCE"));

        // Each of the four conditions must hold. Example: MATCH: EXACT with a product but SOURCE:
        // CANNOT BE CONFIRMED gives an empty sourceUrl, so the check is not exact.
        boolean exact = match.equals("EXACT") && !product.isEmpty() && !product.equalsIgnoreCase("NOT CONFIRMED") && !sourceUrl.isEmpty();
        if (!exact) {
            // A withheld match keeps its explanation but drops price and availability.
            if (match.equals("EXACT") && sourceUrl.isEmpty()) {
                evidence = "The response did not provide a usable per-store retailer source URL, so this match was withheld.";
            }
            return new Check(false, product, "", "UNKNOWN", null, evidence, "");
        }

        // Any availability other than the three recognized words becomes UNKNOWN.
        String normalizedAvailability = availability.equals("AVAILABLE") || availability.equals("UNAVAILABLE") || availability.equals("LIMITED")
                ? availability : "UNKNOWN";
        Integer count = null;
        // Only 1–7 plain digits are parsed, which always fits in an int; "12 left" or "many"
        // leaves the count null.
        if (stock.matches("\\d{1,7}")) {
            try { count = Integer.parseInt(stock); } catch (NumberFormatException ignored) {}
        }
        if (price.equalsIgnoreCase("CANNOT BE CONFIRMED")) price = "";
        return new Check(true, product, price, normalizedAvailability, count, evidence, sourceUrl);
    }

    /**
     * Accepts only URIs with an http or https scheme and a host. Relative or malformed text
     * returns empty, including strings that make URI.create throw IllegalArgumentException.
     */
    private static String safeSourceUrl(String candidate) {
        if (candidate.isEmpty() || candidate.equalsIgnoreCase("CANNOT BE CONFIRMED")) return "";
        try {
            URI uri = URI.create(candidate);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) return "";
            if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return "";
            return uri.toString();
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    /**
     * Returns the text after the first line whose trimmed, upper-cased start equals "LABEL:". For
     * example, "price: $3.49" yields "$3.49". A missing label yields empty.
     */
    private static String value(String text, String label) {
        String wanted = label.toUpperCase(Locale.US) + ":";
        for (String line : text.replace("\r", "").split("\n")) {
            String trimmed = line.trim();
            if (trimmed.toUpperCase(Locale.US).startsWith(wanted)) return trimmed.substring(wanted.length()).trim();
        }
        return "";
    }
}
