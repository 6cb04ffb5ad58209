/*
 * Holds two fixed, read-only catalogues of shopping departments: a coarse one of eight groups and
 * a finer one of twenty-six departments. Each entry carries a display symbol, a name, a
 * space-separated search string and exactly three popular searches. Entries are built once in
 * static initialisers through the short factory d and exposed through the list accessors. named
 * looks an entry up by exact name, checking the coarse list before the fine one.
 */
package com.pridatec.savvykin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ShoppingDepartment {
    /**
     * Display marker, usually a single emoji but not always, as the text "21+" in the beer, wine
     * and spirits entry shows.
     */
    final String symbol;
    final String name;
    /**
     * Holds space-separated keywords rather than a phrase. A coarse group's string joins terms
     * that the finer departments spread over several entries, such as pantry, beverages and
     * drinks.
     */
    final String searchQuery;
    final List<String> popularSearches;

    private ShoppingDepartment(String symbol, String name, String searchQuery, String... popularSearches) {
        this.symbol   = symbol;
        this.name     = name;
        this.searchQuery    = searchQuery;
        // Wrapped so callers cannot add, remove or replace items. Arrays.asList keeps the varargs
        // array as its backing store, and d hands that array straight through.
        this.popularSearches = Collections.unmodifiableList(Arrays.asList(popularSearches));
    }

    private static ShoppingDepartment d(String sym, String name, String searchQuery, String... popularSearches) {
        return new ShoppingDepartment(sym, name, searchQuery, popularSearches);
    }

    /**
     * Eight coarse groups whose popular searches repeat items from the finer list; for example,
     * Bananas, Milk and Chicken breast reappear under Fresh Produce, Dairy & Eggs and Meat &
     * Seafood.
     */
    private static final List<ShoppingDepartment> SIMPLE_GROUPS = Collections.unmodifiableList(Arrays.asList(
            d("🍎", "Fresh Food", "fresh produce meat seafood dairy eggs bakery deli", "Bananas", "Milk", "Chicken breast"),
            d("🥫", "Pantry & Drinks", "pantry beverages drinks", "Rice", "Soda", "Bottled water"),
            d("❄", "Frozen, Snacks & Breakfast", "frozen foods snacks candy breakfast cereal", "Frozen pizza", "Potato chips", "Breakfast cereal"),
            d("🏠", "Household & Cleaning", "household essentials cleaning supplies paper plastic products", "Laundry detergent", "Dish soap", "Paper towels"),
            d("❤", "Personal Care & Health", "personal care health wellness pharmacy beauty products", "Toothpaste", "Pain reliever", "Shampoo"),
            d("👶", "Baby & Pet", "baby care pet care", "Diapers", "Dog food", "Cat litter"),
            d("🔨", "Home & Hardware", "home kitchen home improvement hardware", "Batteries", "Light bulbs", "Storage containers"),
            d("✨", "Specialty & Convenience", "international organic natural convenience grab and go floral beer wine spirits", "Ramen", "Organic milk", "Energy drinks")
    ));

    /**
     * Twenty-six finer departments, and the list keeps this order, so any caller iterating it sees
     * the departments in this sequence.
     */
    private static final List<ShoppingDepartment> ADVANCED_DEPARTMENTS = Collections.unmodifiableList(Arrays.asList(
            d("🍎", "Fresh Produce", "fresh fruit vegetables", "Bananas", "Apples", "Avocados"),
            d("🥩", "Meat & Seafood", "meat seafood", "Chicken breast", "Ground beef", "Salmon"),
            d("🥛", "Dairy & Eggs", "dairy eggs", "Milk", "Eggs", "Yogurt"),
            d("🥖", "Bakery", "bakery bread", "Sandwich bread", "Tortillas", "Bagels"),
            d("🥪", "Deli & Prepared Foods", "deli prepared foods", "Rotisserie chicken", "Deli turkey", "Hummus"),
            d("🥫", "Pantry", "pantry staples", "Rice", "Pasta", "Canned beans"),
            d("❄", "Frozen Foods", "frozen foods", "Frozen pizza", "Frozen vegetables", "Ice cream"),
            d("🥤", "Beverages", "beverages drinks", "Bottled water", "Soda", "Orange juice"),
            d("🍿", "Snacks & Candy", "snacks candy", "Potato chips", "Granola bars", "Cookies"),
            d("🥣", "Breakfast & Cereal", "breakfast cereal", "Breakfast cereal", "Oatmeal", "Pancake mix"),
            d("🌎", "International Foods", "international foods", "Ramen", "Soy sauce", "Salsa"),
            d("🌿", "Organic & Natural", "organic natural foods", "Organic bananas", "Organic milk", "Organic eggs"),
            d("🏠", "Household Essentials", "household essentials", "Trash bags", "Laundry detergent", "Food storage bags"),
            d("✨", "Cleaning Supplies", "cleaning supplies", "Dish soap", "Disinfecting wipes", "All-purpose cleaner"),
            d("🧻", "Paper & Plastic", "paper plastic products", "Toilet paper", "Paper towels", "Facial tissues"),
            d("🧴", "Personal Care", "personal care", "Toothpaste", "Body wash", "Deodorant"),
            d("❤", "Health & Wellness", "health wellness", "Vitamins", "Allergy relief", "First aid"),
            d("💊", "Pharmacy", "pharmacy essentials", "Pain reliever", "Cough medicine", "Bandages"),
            d("💄", "Beauty", "beauty products", "Shampoo", "Facial cleanser", "Mascara"),
            d("👶", "Baby", "baby care", "Diapers", "Baby wipes", "Baby formula"),
            d("🐾", "Pet Care", "pet care", "Dog food", "Cat litter", "Pet treats"),
            d("🌸", "Floral", "flowers floral", "Roses", "Flower bouquet", "Houseplants"),
            d("🍳", "Home & Kitchen", "home kitchen", "Aluminum foil", "Cookware", "Storage containers"),
            d("🔨", "Home Improvement & Hardware", "home improvement hardware", "Light bulbs", "Batteries", "Air filters"),
            d("⚡", "Convenience & Grab-and-Go", "convenience grab and go", "Energy drinks", "Bottled water", "Potato chips"),
            d("21+", "Beer, Wine & Spirits", "beer wine spirits", "Beer", "Red wine", "Sparkling wine")
    ));

    static List<ShoppingDepartment> simpleGroups() { return SIMPLE_GROUPS; }
    static List<ShoppingDepartment> advanced() { return ADVANCED_DEPARTMENTS; }
    /**
     * Returns the same list as advanced, so the eight coarse groups are not in it even though
     * named can find them.
     */
    static List<ShoppingDepartment> all() { return ADVANCED_DEPARTMENTS; }

    /**
     * Does a linear, case-sensitive match on the exact name and returns the first hit. The coarse
     * list is searched first, so a name added to both lists would resolve to the coarse entry. An
     * unknown name or null yields null, since no entry name is null and equals(null) is false.
     */
    static ShoppingDepartment named(String name) {
        for (ShoppingDepartment d : SIMPLE_GROUPS) if (d.name.equals(name)) return d;
        for (ShoppingDepartment d : ADVANCED_DEPARTMENTS) if (d.name.equals(name)) return d;
        return null;
    }
}
