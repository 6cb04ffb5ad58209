// Small tables behind JustMyPick's local stand-in server: products (with barcodes and per-retailer
// shelf listings), home addresses with coordinates, and stores around Silver Spring, MD, plus the
// word matching and haversine distance that every endpoint uses to search them.
package com.pridatec.savvykin.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds fixed, read-only tables of products, home addresses and stores, and answers lookups and
 * searches over them. Text searches pass both the query and each row's searchableText through
 * words, which lower-cases, splits on anything but letters and digits, maps address words to their
 * abbreviations and drops plural endings, so both sides are compared in the same form.
 * searchProducts counts query terms found with containsTerm and ranks by that count, and
 * searchAddresses scores whole-word and prefix hits. chainOf maps store names onto the CHAINS keys
 * that index each Product's listings, and haversineMeters measures the distance between two
 * coordinates.
 */
public final class StubTables {
    private StubTables() {}

    /** The https host this server answers for product images, product pages and store pages. */
    public static final String MEDIA_HOST = "local.justmypick.test";

    // ----- products -----

    public static final class Product {
        public final String barcode, brand, name, quantity, categories, ingredients, allergens, nutritionGrade;
        public final boolean food, authorizedImage;
        public final int color;
        public final long lastModified;
        /** Lower-case retailer chain key → listing at that chain. */
        public final Map<String, Listing> listings = new LinkedHashMap<>();

        Product(String barcode, String brand, String name, String quantity, String categories, String ingredients,
                String allergens, String nutritionGrade, boolean food, boolean authorizedImage, int color,
                long lastModified, String listingText) {
            this.barcode = barcode; this.brand = brand; this.name = name; this.quantity = quantity;
            this.categories = categories; this.ingredients = ingredients; this.allergens = allergens;
            this.nutritionGrade = nutritionGrade; this.food = food; this.authorizedImage = authorizedImage;
            this.color = color; this.lastModified = lastModified;
            // "giant=15.99/12; harris teeter=16.99/8": chain=price/stock on hand.
            for (String part : listingText.split(";")) {
                // Each part is chain=price/stock, so "giant=15.99/12" becomes Listing("giant",
                // 15.99, 12); a part without exactly one "=" is skipped, while a missing "/" or a
                // number that does not parse throws from the constructor.
                String[] keyValue = part.trim().split("=");
                if (keyValue.length != 2) continue;
                String[] priceStock = keyValue[1].split("/");
                listings.put(keyValue[0].trim(), new Listing(keyValue[0].trim(), Double.parseDouble(priceStock[0]),
                        Integer.parseInt(priceStock[1])));
            }
        }

        public String displayName() { return brand + " " + name; }
        public String imageUrl() { return "https://" + MEDIA_HOST + "/images/" + barcode + ".png"; }
        public String pageUrl() { return "https://" + MEDIA_HOST + "/product/" + barcode; }
        String searchableText() { return brand + " " + name + " " + categories + " " + quantity; }
    }

    public static final class Listing {
        public final String chain;
        public final double price;
        public final int stock;
        Listing(String chain, double price, int stock) { this.chain = chain; this.price = price; this.stock = stock; }
        /**
         * A stock of 0 or less gives UNAVAILABLE, 1 to 4 gives LIMITED, and 5 or more gives
         * AVAILABLE; for example, walgreens=17.49/0 is UNAVAILABLE and cvs=17.99/3 is LIMITED.
         */
        public String availability() { return stock <= 0 ? "UNAVAILABLE" : stock < 5 ? "LIMITED" : "AVAILABLE"; }
    }

    private static final long T0 = 1_735_689_600L; // 2025-01-01T00:00:00Z, base for last_modified_t

    public static final List<Product> PRODUCTS = Collections.unmodifiableList(Arrays.asList(
        new Product("037000746959", "Bounty", "Select-A-Size Paper Towels, 6 Double Rolls", "6 double rolls",
            "Household essentials, Paper & plastic products, Paper towels", "", "", "", false, true, 0x2E7DD7, T0 + 86_400L * 3,
            "giant=15.99/12; safeway=16.49/4; target=14.99/25; walmart=13.97/40; cvs=17.99/3; walgreens=17.49/0; harris teeter=16.99/8"),
        new Product("037000127321", "Tide", "Original Liquid Laundry Detergent", "92 fl oz",
            "Household essentials, Cleaning supplies, Laundry detergent", "", "", "", false, true, 0xF26B1D, T0 + 86_400L * 10,
            "giant=14.99/9; safeway=15.49/6; target=13.99/18; walmart=12.97/33; cvs=16.99/2; wegmans=14.49/11; harris teeter=15.29/5"),
        new Product("037000973089", "Dawn", "Ultra Dishwashing Liquid Dish Soap, Original Scent", "19.4 fl oz",
            "Cleaning supplies, Dish soap, Dishwashing liquid", "", "", "", false, true, 0x1565C0, T0 + 86_400L * 17,
            "giant=3.99/22; safeway=4.29/15; target=3.79/30; walmart=3.47/48; cvs=4.79/7; wegmans=3.89/20"),
        new Product("016000275256", "Cheerios", "Toasted Whole Grain Oat Cereal", "18 oz",
            "Breakfast, Breakfast cereal, Cereals, Whole grain",
            "Whole grain oats, corn starch, sugar, salt, tripotassium phosphate, vitamin E (mixed tocopherols) added to preserve freshness.",
            "", "A", true, true, 0xF7C600, T0 + 86_400L * 21,
            "giant=5.49/14; safeway=5.99/10; target=4.99/21; walmart=4.58/35; wegmans=5.29/16; harris teeter=5.79/6; lotte=6.49/3"),
        new Product("049000000443", "Coca-Cola", "Classic Soda, 12 Pack Cans", "12 x 12 fl oz",
            "Beverages, Drinks, Soda, Carbonated drinks",
            "Carbonated water, high fructose corn syrup, caramel color, phosphoric acid, natural flavors, caffeine.",
            "", "E", true, true, 0xE41E2B, T0 + 86_400L * 25,
            "giant=8.99/30; safeway=9.49/20; target=8.79/26; walmart=7.98/60; cvs=9.99/12; walgreens=9.79/8; wegmans=8.49/24; harris teeter=9.29/10; lotte=9.99/6; h mart=9.49/4"),
        new Product("028400000086", "Lay's", "Classic Potato Chips", "8 oz",
            "Snacks, Potato chips, Salty snacks",
            "Potatoes, vegetable oil (canola, corn, soybean, and/or sunflower oil), salt.",
            "", "D", true, true, 0xFFD100, T0 + 86_400L * 30,
            "giant=4.99/18; safeway=5.29/11; target=4.79/20; walmart=4.28/42; cvs=5.49/5; walgreens=5.29/0"),
        new Product("013000000468", "Heinz", "Tomato Ketchup", "32 oz",
            "Pantry, Condiments, Ketchup",
            "Tomato concentrate from red ripe tomatoes, distilled vinegar, high fructose corn syrup, corn syrup, salt, spice, onion powder, natural flavoring.",
            "", "D", true, true, 0xC8102E, T0 + 86_400L * 34,
            "giant=4.79/16; safeway=4.99/9; target=4.49/14; walmart=3.98/38; wegmans=4.29/13"),
        new Product("021000658831", "Kraft", "Original Macaroni & Cheese Dinner", "7.25 oz",
            "Pantry, Pasta dishes, Macaroni and cheese, Boxed dinners",
            "Enriched macaroni (wheat flour, durum wheat flour, niacin, iron, thiamin mononitrate, riboflavin, folic acid), cheese sauce mix (whey, milkfat, milk protein concentrate, salt, sodium triphosphate, citric acid, lactic acid, enzymes, cheese culture).",
            "milk, wheat", "C", true, true, 0x0057B8, T0 + 86_400L * 40,
            "giant=1.49/40; safeway=1.69/25; target=1.29/36; walmart=1.12/80; cvs=1.99/10; harris teeter=1.59/12"),
        new Product("818290011220", "Chobani", "Plain Non-Fat Greek Yogurt", "32 oz",
            "Dairy, Yogurt, Greek yogurt", "Cultured nonfat milk.", "milk", "A", true, true, 0x0B2D5B, T0 + 86_400L * 44,
            "giant=6.49/10; safeway=6.99/7; whole foods=6.79/9; target=5.99/12; walmart=5.48/20; wegmans=5.99/15; harris teeter=6.79/4"),
        new Product("742365263408", "Horizon", "Organic Whole Milk", "0.5 gal (64 fl oz)",
            "Dairy, Milk, Organic milk", "Grade A organic whole milk, vitamin D3.", "milk", "B", true, true, 0x5B9BD5, T0 + 86_400L * 47,
            "giant=5.99/8; safeway=6.29/6; whole foods=5.79/14; target=5.49/10; walmart=5.12/16; wegmans=5.69/9; harris teeter=6.19/3"),
        new Product("048500012222", "Tropicana", "Pure Premium Orange Juice, No Pulp", "52 fl oz",
            "Beverages, Juice, Orange juice", "100% pure squeezed pasteurized orange juice.", "", "C", true, true, 0xF58220, T0 + 86_400L * 52,
            "giant=4.99/12; safeway=5.49/8; target=4.69/15; walmart=4.24/22; wegmans=4.79/10; cvs=5.99/4"),
        new Product("076808080056", "Barilla", "Spaghetti", "16 oz",
            "Pantry, Pasta, Spaghetti",
            "Semolina (wheat), durum wheat flour, niacin, iron (ferrous sulfate), thiamine mononitrate, riboflavin, folic acid.",
            "wheat", "A", true, true, 0x1C4FA0, T0 + 86_400L * 58,
            "giant=1.99/50; safeway=2.29/30; target=1.79/40; walmart=1.56/75; wegmans=1.89/44; lotte=2.19/12; h mart=2.29/10"),
        new Product("051500255162", "Jif", "Creamy Peanut Butter", "16 oz",
            "Pantry, Spreads, Peanut butter",
            "Made from roasted peanuts and sugar, contains 2% or less of: molasses, fully hydrogenated vegetable oils (rapeseed and soybean), mono and diglycerides, salt.",
            "peanuts", "C", true, true, 0xA0522D, T0 + 86_400L * 63,
            "giant=3.49/20; safeway=3.79/14; target=3.29/18; walmart=2.92/45; cvs=4.29/6; wegmans=3.39/12"),
        new Product("035000000767", "Colgate", "Cavity Protection Toothpaste with Fluoride", "6 oz",
            "Personal care, Oral care, Toothpaste", "", "", "", false, true, 0xD6001C, T0 + 86_400L * 66,
            "giant=2.99/15; safeway=3.19/10; cvs=3.99/25; walgreens=3.79/20; target=2.79/30; walmart=2.47/55"),
        new Product("300450449061", "Tylenol", "Extra Strength Caplets, 500 mg", "100 caplets",
            "Pharmacy, Health & wellness, Pain reliever, Acetaminophen", "", "", "", false, true, 0xB71C1C, T0 + 86_400L * 70,
            "cvs=13.99/14; walgreens=13.79/9; giant=12.99/6; safeway=13.49/4; target=11.99/12; walmart=10.97/20; harris teeter=13.29/2"),
        new Product("037000865407", "Pampers", "Swaddlers Diapers, Size 1", "84 diapers",
            "Baby care, Diapers", "", "", "", false, true, 0x00A3AD, T0 + 86_400L * 75,
            "target=27.99/9; walmart=26.97/14; cvs=31.99/2; walgreens=30.99/3; giant=29.99/5"),
        new Product("017800126342", "Purina", "Dog Chow Complete Adult Dry Dog Food", "18.5 lb",
            "Pet care, Dog food, Dry dog food", "", "", "", false, true, 0xE31837, T0 + 86_400L * 80,
            "walmart=18.98/12; target=19.99/7; giant=21.49/4; safeway=21.99/3"),
        new Product("612345000128", "Sunny Meadow", "Large White Eggs, Grade A", "12 eggs",
            "Dairy, Eggs, Fresh eggs", "Eggs.", "eggs", "", true, false, 0xF5DEB3, T0 + 86_400L * 84,
            "giant=3.29/24; safeway=3.49/18; aldi=2.45/30; lotte=3.19/12; h mart=3.29/10; trader joe=2.99/20")
    ));

    public static Product productByBarcode(String code) {
        for (Product product : PRODUCTS) if (product.barcode.equals(code)) return product;
        return null;
    }

    /**
     * Products for a query. An 8–14 digit query is an exact barcode lookup. Otherwise a product
     * matches when it holds every query word ("bounty paper towels") or when one of its category
     * phrases is wholly named in the query (a department browse such as "dairy eggs" or "baby care
     * pet care"); those come first, most words matched first. Only when nothing matches that way
     * are products holding some of the words returned.
     */
    public static List<Product> searchProducts(String query, boolean foodOnly, boolean nonFoodOnly) {
        String q = query == null ? "" : query.trim();
        List<Product> out = new ArrayList<>();
        if (q.matches("\\d{8,14}")) {
            for (Product product : PRODUCTS) if (sameBarcode(product.barcode, q)) out.add(product);
            return filterKind(out, foodOnly, nonFoodOnly);
        }
        // Query words are de-duplicated in order, with stop words and one-letter words already
        // removed, so "the paper paper towels" becomes [paper, towel].
        List<String> terms = new ArrayList<>(new LinkedHashSet<>(words(q, true)));
        if (terms.isEmpty()) return out;
        Map<Product, Integer> matched = new HashMap<>();
        Map<Product, Integer> categories = new HashMap<>();
        List<Product> partial = new ArrayList<>();
        for (Product product : filterKind(PRODUCTS, foodOnly, nonFoodOnly)) {
            List<String> tokens = words(product.searchableText(), false);
            int count = 0;
            for (String term : terms) if (containsTerm(tokens, term)) count++;
            int named = 0;
            for (String phrase : product.categories.split(",")) {
                List<String> phraseWords = words(phrase, true);
                if (!phraseWords.isEmpty() && terms.containsAll(phraseWords)) named++;
            }
            matched.put(product, count);
            categories.put(product, named);
            // For "dairy eggs" the terms are [dairy, egg]: the eggs product holds both words and
            // names two category phrases, while the yogurt product gets in with one word because
            // its "Dairy" phrase is wholly named.
            if (count == terms.size() || named > 0) out.add(product);
            else if (count > 0) partial.add(product);
        }
        if (out.isEmpty()) out = partial;
        out.sort((a, b) -> {
            int byWords = Integer.compare(matched.get(b), matched.get(a));
            return byWords != 0 ? byWords : Integer.compare(categories.get(b), categories.get(a));
        });
        return out;
    }

    /** UPC-A and EAN-13 forms of the same code (a leading zero) count as the same barcode. */
    static boolean sameBarcode(String stored, String asked) {
        // "037000746959" and "37000746959" both reduce to "37000746959" and so match; a code made
        // only of zeros reduces to "0" rather than to an empty string.
        return stripZeros(stored).equals(stripZeros(asked));
    }

    private static String stripZeros(String code) {
        String value = code.replaceFirst("^0+", "");
        return value.isEmpty() ? "0" : value;
    }

    private static List<Product> filterKind(List<Product> products, boolean foodOnly, boolean nonFoodOnly) {
        List<Product> out = new ArrayList<>();
        for (Product product : products) {
            if (foodOnly && !product.food) continue;
            if (nonFoodOnly && product.food) continue;
            out.add(product);
        }
        return out;
    }

    // ----- home addresses -----

    public static final class Address {
        public final String number, street, city, state, zip;
        public final double lat, lon;
        Address(String number, String street, String city, String state, String zip, double lat, double lon) {
            this.number = number; this.street = street; this.city = city; this.state = state; this.zip = zip;
            this.lat = lat; this.lon = lon;
        }
        /** Census style: "8500 GEORGIA AVE, SILVER SPRING, MD, 20910". */
        public String matched() { return (number + " " + street + ", " + city + ", " + state + ", " + zip).toUpperCase(Locale.US); }
        public String display() { return number + " " + street + ", " + city + ", " + stateName(state) + ", " + zip + ", United States"; }
        String searchableText() { return number + " " + street + " " + city + " " + state + " " + stateName(state) + " " + zip; }
    }

    public static final List<Address> ADDRESSES = Collections.unmodifiableList(Arrays.asList(
        new Address("8500", "Georgia Ave", "Silver Spring", "MD", "20910", 38.99350, -77.02680),
        new Address("8515", "Georgia Ave", "Silver Spring", "MD", "20910", 38.99478, -77.02651),
        new Address("8401", "Colesville Rd", "Silver Spring", "MD", "20910", 38.99024, -77.02180),
        new Address("1000", "Wayne Ave", "Silver Spring", "MD", "20910", 38.99293, -77.01844),
        new Address("920", "Thayer Ave", "Silver Spring", "MD", "20910", 38.99551, -77.01211),
        new Address("8700", "Flower Ave", "Silver Spring", "MD", "20901", 38.99552, -76.99708),
        new Address("10900", "Columbia Pike", "Silver Spring", "MD", "20901", 39.03859, -76.96878),
        new Address("2400", "University Blvd W", "Wheaton", "MD", "20902", 39.03492, -77.05757),
        new Address("101", "N Market St", "Frederick", "MD", "21701", 39.41430, -77.41050),
        new Address("200", "S Sixth St", "Springfield", "IL", "62701", 39.79900, -89.65000),
        new Address("1100", "Congress Ave", "Austin", "TX", "78701", 30.27470, -97.74040)
    ));

    /**
     * Addresses for typed text, best first. Every query word must be the start of a word of the
     * address ("85 geo" finds 8500 and 8515 Georgia Ave); whole-word hits rank higher. Common
     * abbreviations (Street/St, Avenue/Ave, Maryland/MD …) are treated alike.
     */
    public static List<Address> searchAddresses(String query) {
        List<String> terms = words(query, false);
        List<Address> out = new ArrayList<>();
        if (terms.isEmpty()) return out;
        Map<Address, Integer> scores = new HashMap<>();
        for (Address address : ADDRESSES) {
            List<String> tokens = words(address.searchableText(), false);
            int score = 0;
            boolean all = true;
            for (String term : terms) {
                if (tokens.contains(term)) score += 2;
                else if (tokens.stream().anyMatch(token -> token.startsWith(term))) score += 1;
                else { all = false; break; }
            }
            if (all) { scores.put(address, score); out.add(address); }
        }
        out.sort((a, b) -> Integer.compare(scores.get(b), scores.get(a)));
        return out;
    }

    static String stateName(String code) {
        switch (code) {
            case "MD": return "Maryland";
            case "DC": return "District of Columbia";
            case "VA": return "Virginia";
            case "IL": return "Illinois";
            case "TX": return "Texas";
            default: return code;
        }
    }

    // ----- stores -----

    public static final class Store {
        public final String id, osmType, name, kindKey, kindValue, houseNumber, street, city, state, postcode, hours;
        public final long osmId, placeId;
        public final double lat, lon;
        Store(String id, String osmType, long osmId, String name, String kind, String houseNumber, String street,
              String city, String state, String postcode, double lat, double lon, String hours) {
            // The place id keeps only the last eight digits of the OSM id and adds 300,000,000, so
            // 5_101_000_001 becomes 301_000_001 and 610_200_002 becomes 310_200_002.
            this.id = id; this.osmType = osmType; this.osmId = osmId; this.placeId = 300_000_000L + osmId % 100_000_000L;
            this.name = name; this.kindKey = kind.split("=")[0]; this.kindValue = kind.split("=")[1];
            this.houseNumber = houseNumber; this.street = street; this.city = city; this.state = state;
            this.postcode = postcode; this.lat = lat; this.lon = lon; this.hours = hours;
        }
        /** The same text NearbyStoreClient builds from the addr:* tags. */
        public String address() { return houseNumber + " " + street + ", " + city + ", " + state + ", " + postcode; }
        public String pageUrl() { return "https://" + MEDIA_HOST + "/store/" + id; }
        public String chain() { return chainOf(name); }
        public Map<String, String> tags() {
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put("name", name);
            tags.put(kindKey, kindValue);
            tags.put("addr:housenumber", houseNumber);
            tags.put("addr:street", street);
            tags.put("addr:city", city);
            tags.put("addr:state", state);
            tags.put("addr:postcode", postcode);
            tags.put("opening_hours", hours);
            tags.put("website", pageUrl());
            return tags;
        }
    }

    public static final List<Store> STORES = Collections.unmodifiableList(Arrays.asList(
        new Store("cvs-georgia-ave", "node", 5_101_000_001L, "CVS Pharmacy", "amenity=pharmacy", "8240", "Georgia Ave",
            "Silver Spring", "MD", "20910", 38.98941, -77.02871, "Mo-Su 07:00-22:00"),
        new Store("giant-colesville-rd", "way", 610_200_002L, "Giant Food", "shop=supermarket", "8750", "Colesville Rd",
            "Silver Spring", "MD", "20910", 38.99905, -77.02081, "Mo-Su 06:00-23:00"),
        new Store("whole-foods-wayne-ave", "way", 610_200_003L, "Whole Foods Market", "shop=supermarket", "833", "Wayne Ave",
            "Silver Spring", "MD", "20910", 38.99003, -77.01453, "Mo-Su 08:00-22:00"),
        new Store("safeway-georgia-ave", "way", 610_200_004L, "Safeway", "shop=supermarket", "9100", "Georgia Ave",
            "Silver Spring", "MD", "20910", 39.01609, -77.04358, "Mo-Su 06:00-24:00"),
        new Store("target-east-west-hwy", "way", 610_200_005L, "Target", "shop=department_store", "4501", "East West Hwy",
            "Bethesda", "MD", "20814", 38.98061, -77.07236, "Mo-Su 08:00-22:00"),
        new Store("lotte-university-blvd", "node", 5_101_000_006L, "Lotte Plaza Market", "shop=supermarket", "1301", "University Blvd E",
            "Adelphi", "MD", "20783", 39.01959, -76.96866, "Mo-Su 08:00-22:00"),
        new Store("aldi-new-hampshire-ave", "node", 5_101_000_007L, "ALDI", "shop=supermarket", "11160", "New Hampshire Ave",
            "Silver Spring", "MD", "20904", 39.05070, -77.00001, "Mo-Su 09:00-20:00"),
        new Store("h-mart-connecticut-ave", "node", 5_101_000_008L, "H Mart", "shop=supermarket", "10400", "Connecticut Ave",
            "Kensington", "MD", "20895", 39.02683, -77.10108, "Mo-Su 08:00-22:00"),
        new Store("walgreens-rhode-island-ave", "node", 5_101_000_009L, "Walgreens", "amenity=pharmacy", "1901", "Rhode Island Ave NE",
            "Washington", "DC", "20018", 38.91179, -76.98853, "Mo-Su 08:00-22:00"),
        new Store("walmart-annapolis-rd", "way", 610_200_010L, "Walmart Supercenter", "shop=department_store", "9200", "Annapolis Rd",
            "Lanham", "MD", "20706", 38.99350, -76.88135, "Mo-Su 06:00-23:00"),
        new Store("costco-connecticut-ave", "way", 610_200_011L, "Costco Wholesale", "shop=wholesale", "13650", "Connecticut Ave",
            "Silver Spring", "MD", "20906", 39.11062, -77.08165, "Mo-Fr 10:00-20:30; Sa 09:30-18:00; Su 10:00-18:00"),
        new Store("wegmans-river-rd", "way", 610_200_012L, "Wegmans", "shop=supermarket", "10101", "River Rd",
            "Potomac", "MD", "20854", 39.02876, -77.19611, "Mo-Su 06:00-24:00"),
        new Store("harris-teeter-columbia-pike", "node", 5_101_000_013L, "Harris Teeter", "shop=supermarket", "6399", "Columbia Pike",
            "Falls Church", "VA", "22041", 38.83034, -77.14801, "Mo-Su 06:00-23:00"),
        new Store("trader-joes-century-blvd", "node", 5_101_000_014L, "Trader Joe's", "shop=supermarket", "19771", "Century Blvd",
            "Germantown", "MD", "20874", 39.16771, -77.25095, "Mo-Su 08:00-21:00"),
        new Store("giant-north-market-st", "way", 610_200_015L, "Giant Food", "shop=supermarket", "600", "N Market St",
            "Frederick", "MD", "21701", 39.41531, -77.40311, "Mo-Su 06:00-23:00")
    ));

    public static Store storeById(String id) {
        for (Store store : STORES) if (store.id.equals(id)) return store;
        return null;
    }

    /** Listing chain key for a store or retailer name ("Giant Food" → "giant"), or "" when none. */
    public static String chainOf(String storeName) {
        // Padding both sides with spaces makes a chain match only on whole words: "Trader Joe's"
        // becomes " trader joe " (the apostrophe is dropped and the plural ending is stripped) and
        // contains " trader joe ". The first key in CHAINS order that matches wins.
        String name = " " + String.join(" ", words(storeName, false)) + " ";
        for (String chain : CHAINS) {
            if (name.contains(" " + String.join(" ", words(chain, false)) + " ")) return chain;
        }
        return "";
    }

    /** A chain key as shoppers see it: the name of its first store in the table ("cvs" → "CVS Pharmacy"). */
    public static String chainName(String chain) {
        for (Store store : STORES) if (store.chain().equals(chain)) return store.name;
        return chain;
    }

    /** The chain keys used in the listing tables above. */
    private static final String[] CHAINS = {
        "giant", "cvs", "whole foods", "safeway", "target", "lotte", "aldi", "h mart", "walgreens", "walmart",
        "costco", "wegmans", "harris teeter", "trader joe"
    };

    // ----- text and distance helpers -----

    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
        "and", "or", "the", "of", "for", "with", "in", "to", "at", "product", "item"));

    private static final Map<String, String> ABBREVIATIONS = new HashMap<>();
    static {
        String[][] pairs = {
            {"street", "st"}, {"avenue", "ave"}, {"av", "ave"}, {"road", "rd"}, {"drive", "dr"}, {"boulevard", "blvd"},
            {"lane", "ln"}, {"court", "ct"}, {"place", "pl"}, {"parkway", "pkwy"}, {"highway", "hwy"}, {"pike", "pike"},
            {"north", "n"}, {"south", "s"}, {"east", "e"}, {"west", "w"}, {"northeast", "ne"}, {"northwest", "nw"},
            {"maryland", "md"}, {"virginia", "va"}, {"illinois", "il"}, {"texas", "tx"}, {"sixth", "6th"}};
        for (String[] pair : pairs) ABBREVIATIONS.put(pair[0], pair[1]);
    }

    /**
     * Lower-case words of a text: punctuation splits words, plural endings are dropped
     * ("towels" → "towel", "batteries" → "battery") and address words are abbreviated.
     */
    public static List<String> words(String text, boolean dropStopWords) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String raw : text.toLowerCase(Locale.US).replace("'", "").split("[^a-z0-9]+")) {
            if (raw.isEmpty()) continue;
            String word = ABBREVIATIONS.getOrDefault(raw, raw);
            word = singular(word);
            if (dropStopWords && (word.length() < 2 || STOP_WORDS.contains(word))) continue;
            out.add(word);
        }
        return out;
    }

    private static String singular(String word) {
        if (word.length() > 4 && word.endsWith("ies")) return word.substring(0, word.length() - 3) + "y";
        // Words longer than four letters that end in "ies" become "y", so "batteries" becomes
        // "battery". Otherwise a final "s" is dropped only from words of four or more letters that
        // do not end in "ss" and are not digits followed by "s", so "glass", "bus" and "90s" are
        // kept as they are.
        if (word.length() > 3 && word.endsWith("s") && !word.endsWith("ss") && !word.matches("\\d+s")) return word.substring(0, word.length() - 1);
        return word;
    }

    /** A whole-word hit, or a word that starts with a term of four or more letters ("dish" → "dishwashing"). */
    static boolean containsTerm(List<String> tokens, String term) {
        for (String token : tokens) {
            if (token.equals(term) || (term.length() >= 4 && token.startsWith(term))) return true;
        }
        return false;
    }

    public static double haversineMeters(double aLat, double aLon, double bLat, double bLon) {
        double dLat = Math.toRadians(bLat - aLat), dLon = Math.toRadians(bLon - aLon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6_371_008.8 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    public static double haversineMiles(double aLat, double aLon, double bLat, double bLon) {
        return haversineMeters(aLat, aLon, bLat, bLon) / 1609.344;
    }
}
