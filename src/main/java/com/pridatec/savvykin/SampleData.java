/*
 * Holds a fixed in-memory catalog of stores, products with their per-store offers, detail records
 * keyed by product id, coupons and a short purchase history, plus lookup and search helpers over
 * them. Static fields initialize top to bottom, and HISTORY is built by history(), which calls
 * receipt(), product() and store(). STORES and PRODUCTS must therefore stay declared above it, or
 * those scans would hit a null list and class initialization would fail. Lookups by id never
 * return null: store() and product() fall back to the first list entry, and details(String) falls
 * back to a placeholder record. Offers and receipts refer to stores by the id strings in STORES,
 * such as "giant".
 */
package com.pridatec.savvykin;

import com.pridatec.savvykin.Models.Coupon;
import com.pridatec.savvykin.Models.Offer;
import com.pridatec.savvykin.Models.Product;
import com.pridatec.savvykin.Models.ProductDetails;
import com.pridatec.savvykin.Models.Receipt;
import com.pridatec.savvykin.Models.ReceiptLine;
import com.pridatec.savvykin.Models.Store;
import com.pridatec.savvykin.Models.TaxCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static holder only: final blocks subclassing and the private constructor at the bottom blocks
 * instantiation.
 */
final class SampleData {

    /**
     * Arrays.asList gives a fixed-size list, so set works but add or remove throws
     * UnsupportedOperationException. Ids must be unique because store() returns the first match.
     * The first entry is also the fallback store() returns for an unknown id, so reordering
     * changes which store an unknown id resolves to.
     */
    static final List<Store> STORES = Arrays.asList(
            new Store("giant", "Giant Food — Downtown", "Giant", "1280 East-West Hwy, Silver Spring, MD", "6 AM–11 PM", 6.0, 9),
            new Store("target", "Target — Silver Spring", "Target", "12000 Cherry Hill Rd, Silver Spring, MD", "8 AM–10 PM", 7.0, 12),
            new Store("safeway", "Safeway — Piney Branch", "Safeway", "116 University Blvd W, Silver Spring, MD", "6 AM–12 AM", 4.8, 10),
            new Store("aldi", "ALDI — White Oak", "ALDI", "11215 New Hampshire Ave, Silver Spring, MD", "9 AM–8 PM", 5.4, 11),
            new Store("walmart", "Walmart — Riggs Road", "Walmart", "3100 Easton Blvd, Hyattsville, MD", "6 AM–11 PM", 8.1, 16),
            new Store("costco", "Costco — Wheaton", "Costco", "11160 Veirs Mill Rd, Wheaton, MD", "10 AM–8:30 PM", 7.5, 15)
    );

    /**
     * Kept in the order that productsFor() returns matches, and product() falls back to the first
     * entry. The first eleven products list one offer per store in STORES order, with both prices
     * null and stock 0 or null for stores that have no price. The later products list only the
     * stores that give a price.
     */
    static final List<Product> PRODUCTS = Arrays.asList(
            new Product("brawny-6", "paper towels", "Brawny", "3-Ply Tear-A-Square Paper Towels",
                    "6 double rolls", 6, "roll", "456 sheets • 76 sheets per roll", 4.85, 93, TaxCategory.HOUSEHOLD, false,
                    offer("giant", 11.99, 12.49, 9, "Aisle 12", "Shelf B", "$2 digital coupon"),
                    offer("target", 10.74, 10.99, 4, "Aisle E18", "Shelf 3", null),
                    offer("safeway", 12.49, 12.99, 6, "Aisle 10", "Shelf A", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 10.98, 11.24, 12, "Aisle Z7", "Section 4", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("brawny-4", "paper towels", "Brawny", "3-Ply Tear-A-Square Paper Towels",
                    "4 double rolls", 4, "roll", "304 sheets • 76 sheets per roll", 4.74, 93, TaxCategory.HOUSEHOLD, false,
                    offer("giant", 9.99, 10.29, 3, "Aisle 12", "Shelf B", null),
                    offer("target", 9.49, 9.99, 8, "Aisle E18", "Shelf 2", null),
                    offer("safeway", 10.49, 10.99, 4, "Aisle 10", "Shelf A", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 9.28, 9.68, 7, "Aisle Z7", "Section 4", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("brawny-2-triple", "paper towels", "Brawny", "3-Ply Tear-A-Square Paper Towels",
                    "2 triple rolls", 2, "roll", "3-ply • quarter, half and full sheets", 4.77, 92, TaxCategory.HOUSEHOLD, false,
                    offer("giant", 7.99, 8.29, 2, "Aisle 12", "Top shelf", null),
                    offer("target", 7.49, 7.79, 5, "Aisle E18", "Top shelf", null),
                    offer("safeway", 8.49, 8.79, 3, "Aisle 10", "Shelf A", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 7.28, 7.58, 6, "Aisle Z7", "Section 4", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("bounty-6", "paper towels", "Bounty", "Select-A-Size Paper Towels",
                    "6 triple rolls", 6, "roll", "738 sheets • 123 sheets per roll", 4.51, 96, TaxCategory.HOUSEHOLD, true,
                    offer("giant", 20.99, 21.49, 11, "Aisle 12", "Shelf C", null),
                    offer("target", 20.49, 20.99, 7, "Aisle E18", "Shelf 4", null),
                    offer("safeway", 21.99, 22.49, 5, "Aisle 10", "Shelf B", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 19.94, 20.44, 15, "Aisle Z7", "Section 3", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("viva-6", "paper towels", "Viva", "Signature Cloth Paper Towels",
                    "6 double rolls", 6, "roll", "516 sheets • 86 sheets per roll • 232.2 sq ft", 4.52, 91, TaxCategory.HOUSEHOLD, true,
                    offer("giant", 12.79, 13.29, 5, "Aisle 12", "Shelf C", null),
                    offer("target", 11.89, 12.19, 3, "Aisle E18", "Shelf 4", null),
                    offer("safeway", 13.29, 13.79, 8, "Aisle 10", "Shelf C", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 11.58, 11.98, 9, "Aisle Z7", "Section 3", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("sparkle-6", "paper towels", "Sparkle", "Pick-A-Size Paper Towels",
                    "6 double rolls", 6, "roll", "660 sheets • 110 sheets per roll • 2-ply", 4.75, 83, TaxCategory.HOUSEHOLD, true,
                    offer("giant", 8.49, 8.99, 7, "Aisle 12", "Shelf A", null),
                    offer("target", 7.99, 8.49, 9, "Aisle E18", "Shelf 1", null),
                    offer("safeway", 8.99, 9.49, 5, "Aisle 10", "Shelf A", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 7.74, 7.98, 13, "Aisle Z7", "Section 2", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("kirkland-12", "paper towels", "Kirkland Signature", "Create-A-Size Paper Towels",
                    "12 rolls", 12, "roll", "1,920 sheets • 160 sheets per roll • 1,026 sq ft", 0.0, 94, TaxCategory.HOUSEHOLD, true,
                    offer("giant", null, null, 0, null, null, null),
                    offer("target", null, null, 0, null, null, null),
                    offer("safeway", null, null, 0, null, null, null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", null, null, 0, null, null, null),
                    offer("costco", 22.99, 24.99, 18, "Aisle 326", "Pallet", null)),
            new Product("milk-gallon", "milk", "Giant", "Vitamin D Whole Milk",
                    "1 gallon", 128, "fl oz", "128 fl oz • 1 gallon", 3.3, 88, TaxCategory.GROCERY, false,
                    offer("giant", 4.19, 4.39, 21, "Dairy", "Case 2", null),
                    offer("target", 3.99, 4.19, 12, "Aisle G32", "Cooler", null),
                    offer("safeway", 4.49, 4.69, 14, "Dairy", "Case 4", null),
                    offer("aldi", 3.55, null, 16, "Aisle 1", "Cooler", null),
                    offer("walmart", 3.62, 3.82, 24, "Aisle A28", "Cooler", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("eggs-dozen", "eggs", "Nature's Promise", "Cage-Free Large Brown Grade A Eggs",
                    "12 count", 12, "egg", "24 oz (680 g) • 1 dozen", 0.0, 90, TaxCategory.GROCERY, false,
                    offer("giant", 4.69, 4.89, 18, "Dairy", "Case 5", null),
                    offer("target", 4.29, 4.49, 9, "Aisle G31", "Cooler", null),
                    offer("safeway", 4.99, 5.19, 11, "Dairy", "Case 6", null),
                    offer("aldi", 3.79, null, 20, "Aisle 1", "Cooler", null),
                    offer("walmart", 3.98, 4.18, 22, "Aisle A27", "Cooler", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("coffee-12", "coffee", "Starbucks", "Pike Place Ground Coffee",
                    "12 oz bag", 12, "oz", "12 oz", 4.7, 92, TaxCategory.GROCERY, false,
                    offer("giant", 10.99, 11.49, 8, "Aisle 6", "Shelf D", "$1 off with loyalty"),
                    offer("target", 9.99, 10.49, 6, "Aisle G18", "Shelf 3", null),
                    offer("safeway", 11.49, 11.99, 5, "Aisle 5", "Shelf C", null),
                    offer("aldi", null, null, 0, null, null, null),
                    offer("walmart", 9.74, 9.98, 10, "Aisle A13", "Section 2", null),
                    offer("costco", null, null, 0, null, null, null)),
            new Product("clorox-wipes-300", "cleaning supplies", "Clorox", "Disinfecting Wipes Variety Pack",
                    "4 pack / 300 wipes", 300, "wipe", "2 Crisp Lemon + 2 Fresh Scent canisters", 4.81, 95, TaxCategory.HOUSEHOLD, false,
                    offer("giant", null, null, null, null, null, null),
                    offer("target", 16.69, 16.69, null, "Cleaning Supplies", "Location varies", "Public Target listing • verify current price"),
                    offer("safeway", null, null, null, null, null, null),
                    offer("aldi", null, null, null, null, null, null),
                    offer("walmart", 28.35, 28.35, 0, null, null, null),
                    offer("costco", null, null, null, null, null, null)),
            new Product("coca-cola-12", "beverages", "Coca-Cola", "Original Taste Soda",
                    "12 cans / 12 fl oz", 144, "fl oz", "144 fl oz total", 4.72, 92, TaxCategory.GROCERY, false,
                    offer("target", 8.89, 8.89, null, "Beverages", "Location varies", "Buy-multiple offer listed • verify terms")),
            new Product("pepsi-12", "beverages", "Pepsi", "Cola Soda",
                    "12 cans / 12 fl oz", 144, "fl oz", "144 fl oz total", 4.76, 92, TaxCategory.GROCERY, false,
                    offer("target", 8.39, 8.39, null, "Beverages", "Location varies", "Buy-multiple offer listed • verify terms")),
            new Product("cheerios-18", "breakfast cereal", "Cheerios", "Original Whole Grain Oat Cereal",
                    "18 oz family size", 18, "oz", "18 oz box • 13 servings", 4.68, 94, TaxCategory.GROCERY, false,
                    offer("target", 4.79, 4.79, null, "Breakfast & Cereal", "Location varies", "New lower price listed • verify current price")),
            new Product("lays-classic-8", "snacks", "Lay's", "Classic Potato Chips",
                    "8 oz bag", 8, "oz", "8 oz", 4.70, 90, TaxCategory.GROCERY, false,
                    offer("target", 2.89, 2.89, null, "Snacks", "Location varies", "New lower price listed • verify current price")),
            new Product("dove-body-wash-20", "personal care", "Dove", "Deep Moisture Body Wash",
                    "20 fl oz bottle", 20, "fl oz", "20 fl oz", 4.71, 93, TaxCategory.HOUSEHOLD, false,
                    offer("target", 8.99, 8.99, null, "Personal Care", "Location varies", "Gift-card offer listed • verify terms")),
            new Product("colgate-total-2", "personal care", "Colgate", "Total Active Prevention Clean Mint Toothpaste",
                    "2 pack / 5.1 oz each", 10.2, "oz", "10.2 oz total", 4.25, 89, TaxCategory.HOUSEHOLD, false,
                    offer("target", 7.99, 7.99, null, "Oral Care", "Location varies", "Gift-card offer listed • verify terms")),
            new Product("pampers-swaddlers-104", "baby care", "Pampers", "Swaddlers 360 Disposable Diapers Size 4",
                    "104 count", 104, "diaper", "Size 4 • 22–37 lb", 4.81, 95, TaxCategory.HOUSEHOLD, false,
                    offer("target", 41.99, 41.99, null, "Baby", "Location varies", "Deal listed • verify terms")),
            new Product("tyson-chicken-40", "meat seafood", "Tyson", "Boneless Skinless Chicken Breasts",
                    "40 oz resealable bag", 40, "oz", "2.5 lb / 40 oz", 3.88, 82, TaxCategory.GROCERY, false,
                    offer("target", 11.99, 11.99, null, "Frozen Foods", "Location varies", null)),
            new Product("quaker-oats-42", "breakfast cereal", "Quaker", "Old Fashioned Oats",
                    "42 oz canister", 42, "oz", "42 oz • 30 servings", 4.52, 91, TaxCategory.GROCERY, false,
                    offer("target", 5.49, 5.49, null, "Breakfast & Cereal", "Location varies", null)),
            new Product("dawn-ultra-7", "cleaning supplies", "Dawn", "Ultra Dishwashing Liquid Original",
                    "7.5 fl oz bottle", 7.5, "fl oz", "7.5 fl oz", 4.40, 90, TaxCategory.HOUSEHOLD, false,
                    offer("target", 1.29, 1.29, null, "Dish Soaps", "Location varies", null))
    );

    /**
     * Built after PRODUCTS by the no-argument details(). Every product id in PRODUCTS has an
     * entry, so the placeholder in details(String) only appears for ids outside the catalog.
     */
    static final Map<String, ProductDetails> DETAILS = details();
    /**
     * Each coupon begins with a store id string from STORES; like the other lists, this one is
     * fixed-size.
     */
    static final List<Coupon> COUPONS = Arrays.asList(
            new Coupon("giant", "$2 off household care", "Clip in the retailer loyalty account before checkout.", "Expires Sunday"),
            new Coupon("giant", "$1 off Starbucks coffee", "One qualifying 10–18 oz bag; loyalty account required.", "Expires in 3 days"),
            new Coupon("target", "$5 gift card offer", "With qualifying household essentials purchase.", "Expires Saturday")
    );
    /**
     * Must stay below STORES and PRODUCTS, because history() resolves every receipt line through
     * product() and store(), which scan those lists while static initialization is still running.
     */
    static final List<Receipt> HISTORY = history();

    /**
     * Linear scan with equals, so the match is exact and case-sensitive. An unknown id returns
     * STORES.get(0) instead of null, and so does a null id, since equals(null) is false. For
     * example, store("xyz") silently yields the first store, so callers cannot tell a miss from a
     * hit.
     */
    static Store store(String id) {
        for (Store s : STORES) if (s.id.equals(id)) return s;
        return STORES.get(0);
    }

    /**
     * Same contract as store(): an exact, case-sensitive id match, with PRODUCTS.get(0) returned
     * for an unknown or null id. Callers such as receipt() therefore never get null, but they may
     * silently get the first product.
     */
    static Product product(String id) {
        for (Product p : PRODUCTS) if (p.id.equals(id)) return p;
        return PRODUCTS.get(0);
    }

    /**
     * A missing key, including null (which LinkedHashMap accepts as a lookup key), yields a newly
     * built placeholder on each call. Two calls for the same unknown id therefore return different
     * objects, and callers should not compare results by identity.
     */
    static ProductDetails details(String id) {
        ProductDetails d = DETAILS.get(id);
        return d == null ? new ProductDetails("Not published", "Not published", "See package", "See package", "No current source rating", "Source unavailable", "", "Not verified") : d;
    }

    static List<Product> productsFor(String query) {
        // A null query is treated like an empty one. Trimming plus root-locale lowercasing make
        // the match case-insensitive without locale-specific rules such as the Turkish dotted i.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Product> out = new ArrayList<>();
        for (Product product : PRODUCTS) {
            // The search text is brand, name, family and pack, joined with single spaces and
            // lowercased the same way as the query; no other product field is searched.
            String haystack = (product.brand + " " + product.name + " " + product.family + " " + product.pack).toLowerCase(Locale.ROOT);
            // An empty or null query matches every product, so the whole catalog comes back in
            // PRODUCTS order. Otherwise the trimmed query is first tried as one substring. With
            // search text "red paper towels", for instance, "paper towels" matches here, but "red
            // towels" does not.
            boolean matches = q.isEmpty() || haystack.contains(q);
            // Also match on any query word of three or more characters
            if (!matches && !q.isEmpty()) {
                // Runs only when the whole query missed. A word counts when it appears anywhere in
                // the search text, even inside another word, so "cola" also hits "coca-cola". With
                // the text "red paper towels", "blue towels" matches on "towels", but "of ab"
                // matches nothing because both of its words are shorter than three characters.
                for (String word : q.split("\\s+")) {
                    if (word.length() >= 3 && haystack.contains(word)) {
                        matches = true;
                        break;
                    }
                }
            }
            // Each product is added at most once, because the word loop breaks on the first hit.
            if (matches) out.add(product);
        }
        // A new list is returned on each call; it is empty, not null, when nothing matches.
        return out;
    }

    /**
     * Three receipts, kept in the order they are added. Each total argument is stored as given;
     * receipt() does not sum the line amounts.
     */
    private static List<Receipt> history() {
        List<Receipt> list = new ArrayList<>();
        // After the store id, date and total, the varargs are read in triples of product id,
        // quantity and amount. Quantities must be int literals and amounts double literals,
        // because receipt() casts them to Integer and Double.
        list.add(receipt("giant", "Jul 11, 2026", 36.77,
                "brawny-6", 1, 10.99, "milk-gallon", 2, 4.09, "eggs-dozen", 1, 4.39, "coffee-12", 1, 10.49));
        list.add(receipt("target", "Jul 5, 2026", 32.25,
                "brawny-6", 1, 10.49, "milk-gallon", 2, 3.89, "eggs-dozen", 1, 4.19, "coffee-12", 1, 9.79));
        list.add(receipt("giant", "Jul 4, 2026", 33.15,
                "brawny-6", 1, 10.49, "milk-gallon", 2, 3.99, "eggs-dozen", 1, 4.19, "coffee-12", 1, 10.29));
        return list;
    }

    /**
     * LinkedHashMap keeps insertion order, so iterating DETAILS follows this put order, and a
     * repeated key would replace the earlier record. Keys must match product ids exactly, because
     * details(String) looks records up by id.
     */
    private static Map<String, ProductDetails> details() {
        Map<String, ProductDetails> m = new LinkedHashMap<>();
        // Arguments follow the eight-string helper's order: item code, barcode, quantity, measure,
        // rating evidence, source name, source link and verification date. All of them are kept as
        // display strings.
        m.put("brawny-6", details("Kroger GTIN 0004200044588", "0004200044588",
                "6 double rolls / 456 sheets", "76 3-ply sheets per roll",
                "4.85/5 from 247 Kroger ratings", "Kroger + Brawny",
                "https://www.kroger.com/p/brawny-tear-a-square-paper-towel-double-rolls/0004200044588", "Aug 27, 2026"));
        m.put("brawny-4", details("Kroger GTIN 0004200044579", "0004200044579",
                "4 double rolls / 304 sheets", "76 3-ply sheets per roll",
                "4.74/5 from 439+ Kroger ratings", "Kroger + Brawny",
                "https://www.kroger.com/p/brawny-tear-a-square-3-ply-paper-towel-double-rolls/0004200044579", "Aug 27, 2026"));
        m.put("brawny-2-triple", details("Kroger GTIN 0004200044576", "0004200044576",
                "2 triple rolls", "3-ply; quarter, half and full sheets",
                "4.77/5 from 469 Kroger ratings", "Kroger + Brawny",
                "https://www.kroger.com/p/brawny-tear-a-square-3-ply-paper-towel-triple-rolls/0004200044576", "Aug 27, 2026"));
        m.put("bounty-6", details("Kroger GTIN 0003077216020", "0003077216020",
                "6 triple rolls / 738 sheets", "123 sheets per roll",
                "4.51/5 from 5,547 Kroger ratings", "Kroger + Bounty",
                "https://www.kroger.com/p/bounty-paper-towels-select-a-size-white-6-triple-rolls/0003077216020", "Aug 27, 2026"));
        m.put("viva-6", details("Kroger GTIN 0003600056532", "0003600056532",
                "6 double rolls / 516 sheets", "86 sheets per roll / 232.2 sq ft",
                "4.52/5 from 3,300+ Kroger ratings", "Kroger + Viva",
                "https://www.kroger.com/p/product/0003600056532", "Aug 27, 2026"));
        m.put("sparkle-6", details("Kroger GTIN 0003040022238", "0003040022238",
                "6 double rolls / 660 sheets", "110 2-ply sheets per roll",
                "4.75/5 from 14,815 Kroger ratings", "Kroger + Sparkle",
                "https://www.kroger.com/p/sparkle-pick-a-size-paper-towels-double-roll-everyday-paper-towel/0003040022238", "Aug 27, 2026"));
        m.put("kirkland-12", details("Costco item 512599", "096619512591",
                "12 rolls / 1,920 sheets", "160 2-ply sheets per roll / 1,026 sq ft",
                "No rating published on the cited Costco page", "Costco",
                "https://www.costco.com/p/-/kirkland-signature-paper-towels-2-ply-160-sheets-12-individually-wrapped-rolls/100234271", "Aug 27, 2026"));
        // The barcode slot holds explanatory text here instead of digits, so consumers must not
        // parse that field as a number.
        m.put("milk-gallon", details("Giant item 58049", "Not published by Giant",
                "1 gallon / 16 servings", "128 fl oz",
                "3.3/5 from 8 Giant reviews", "Giant Food",
                "https://giantfood.com/groceries/product/giant-vitamin-d-whole-milk-1-gallon/58049", "Aug 27, 2026"));
        m.put("eggs-dozen", details("Nature's Promise label record", "688267538230",
                "12 large eggs", "Net wt 24 oz (680 g)",
                "No current retailer rating cited", "Giant Food + product label database",
                "https://giantfood.com/groceries/dairy-eggs/eggs.html", "Aug 27, 2026"));
        m.put("coffee-12", details("Target TCIN 12954151", "762111795755",
                "1 bag", "Net wt 12 oz (340 g)",
                "Rating varies by retailer; verify on the linked listing", "Starbucks / retailer product record",
                "https://www.target.com/p/-/A-12954151", "Aug 27, 2026"));
        m.put("clorox-wipes-300", details("Target TCIN 50501481 / DPCI 003-05-0470", "044600311623",
                "4 canisters / 300 wipes", "2 Crisp Lemon + 2 Fresh Scent canisters",
                "4.81/5 from 38,679 Target ratings when checked", "Target + Clorox; supplied clear package image",
                "https://www.target.com/p/-/A-50501481", "Aug 30, 2026"));
        m.put("coca-cola-12", details("Target TCIN 12953464", "049000028904",
                "12 cans", "12 fl oz each / 144 fl oz total",
                "4.72/5 from 31,478 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-12953464", "Aug 30, 2026"));
        m.put("pepsi-12", details("Target TCIN 13044177 / DPCI 271-20-0269", "012000809941",
                "12 cans", "12 fl oz each / 144 fl oz total",
                "4.76/5 from 2,843 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-13044177", "Aug 30, 2026"));
        m.put("cheerios-18", details("Target TCIN 81875238", "016000170032",
                "1 family-size box", "18 oz / 13 servings",
                "4.68/5 from 16,116 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-81875238", "Aug 30, 2026"));
        m.put("lays-classic-8", details("Target TCIN 47085532", "028400199148",
                "1 bag", "8 oz",
                "4.70/5 from 4,343 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-47085532", "Aug 30, 2026"));
        m.put("dove-body-wash-20", details("Target TCIN 11695274 / DPCI 049-00-0749", "011111124257",
                "1 bottle", "20 fl oz",
                "4.71/5 from 8,299 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-11695274", "Aug 30, 2026"));
        m.put("colgate-total-2", details("Target TCIN 52514623 / DPCI 049-09-2056", "827854002031",
                "2 tubes", "5.1 oz each / 10.2 oz total",
                "4.25/5 from 1,543 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-52514623", "Aug 30, 2026"));
        m.put("pampers-swaddlers-104", details("Target TCIN 90470672 / DPCI 007-02-1701", "030772133507",
                "104 diapers", "Size 4 / 22–37 lb",
                "4.81/5 from 6,662 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-90470672", "Aug 30, 2026"));
        m.put("tyson-chicken-40", details("Target TCIN 78823452", "023700162205",
                "1 resealable bag", "2.5 lb / 40 oz",
                "3.88/5 from 357 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-78823452", "Aug 30, 2026"));
        m.put("quaker-oats-42", details("Target TCIN 13331320 / DPCI 231-14-0222", "030000010402",
                "1 canister", "42 oz / 30 servings",
                "4.52/5 from 2,121 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-13331320", "Aug 30, 2026"));
        m.put("dawn-ultra-7", details("Target TCIN 87877054 / DPCI 003-06-0029", "030772081242",
                "1 bottle", "7.5 fl oz",
                "4.40/5 from 35,506 Target ratings when checked", "Target",
                "https://www.target.com/p/-/A-87877054", "Aug 30, 2026"));
        return m;
    }

    /**
     * Takes boxed Double and Integer so that null can be passed for a missing price or stock
     * count. It forwards its arguments to the Offer constructor unchanged and in the same order.
     */
    private static Offer offer(String storeId, Double inStorePrice, Double onlinePrice, Integer stock, String aisle, String shelf, String promotion) {
        return new Offer(storeId, inStorePrice, onlinePrice, stock, aisle, shelf, promotion);
    }

    /**
     * This overload differs from the lookup details(String) and the map builder details() only in
     * its number of parameters. It forwards its eight strings in order.
     */
    private static ProductDetails details(String itemCode, String barcode, String quantity, String weightOrMeasure,
            String ratingEvidence, String sourceName, String sourceUrl, String verifiedOn) {
        return new ProductDetails(itemCode, barcode, quantity, weightOrMeasure, ratingEvidence, sourceName, sourceUrl, verifiedOn);
    }

    /**
     * Walks data three slots at a time. A length that is not a multiple of three throws
     * ArrayIndexOutOfBoundsException. A quantity not boxed as Integer, or an amount not boxed as
     * Double, throws ClassCastException; for example, a price written as 4 instead of 4.0 boxes to
     * Integer and fails the cast.
     */
    private static Receipt receipt(String storeId, String date, double total, Object... data) {
        List<ReceiptLine> lines = new ArrayList<>();
        for (int i = 0; i < data.length; i += 3) {
            // An unknown product id falls back to the first catalog product through product(). The
            // line then silently takes that product's id, display name and pack, not the mistyped
            // id.
            Product p = product((String) data[i]);
            lines.add(new ReceiptLine(p.id, p.displayName(), p.pack, (Integer) data[i + 1], (Double) data[i + 2]));
        }
        // The name comes from store(storeId). An unknown store id therefore keeps its own id on
        // the receipt but is paired with the first store's name.
        return new Receipt(storeId, store(storeId).shortName, date, total, lines);
    }

    private SampleData() {}
}
