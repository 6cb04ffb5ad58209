/*
 * AppState keeps the shopping app's working state in memory (cart lines, user-entered items,
 * checked marks, budget, chosen stores, premium flags) and mirrors most of it to one private
 * SharedPreferences file. The constructor loads and validates each stored key. Cart edits change
 * the maps and then call persistCart, which writes asynchronously. Budget, saved lists, cloud
 * restore and full reset commit synchronously and report failure. Onboarding and trial flags are
 * read from preferences on every call and never cached, and saved lists live in one
 * newline-separated string with the newest entry first.
 */
package com.pridatec.savvykin;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Collections and fields are package-visible and mutable, so code that changes cart, manualItems
 * or checkedItems directly must call persistCart afterwards, or preferences fall out of step.
 */
final class AppState {
    /**
     * 14 days in milliseconds, 1,209,600,000.
     */
    static final long TRIAL_DURATION_MS = 14L * 24L * 60L * 60L * 1000L;

    private static final String PREFS = "savvykin_state_v1", ONBOARDED = "onboarded",
            TRIAL_STARTED = "trial_started_at";
    final SharedPreferences prefs;
    /**
     * Premium fields are not loaded from or written to preferences here; premiumExpiresAtSeconds
     * is in seconds while the trial methods take milliseconds.
     */
    boolean playPremium;
    long premiumExpiresAtSeconds;
    String premiumSource = "";
    /**
     * Meant to hold only ids that are also cart keys; the constructor, changeQuantity, remove and
     * restoreCloud each drop ids that leave the cart.
     */
    final Set<String> checkedItems = new HashSet<>();
    double budget = 200.0;
    boolean budgetSaved;
    /**
     * Linked maps keep insertion order, so encoded snapshots and on-screen order follow the order
     * items were added.
     */
    final Map<String, ManualItems.Item> manualItems = new LinkedHashMap<>();
    final Map<String, Models.CartLine> cart = new LinkedHashMap<>();
    String selectedStoreId = "giant", comparisonStoreId = "target";

    AppState(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read through getAll because the budget may be stored as a number or as a string;
        // parseBudgetValue accepts both.
        Object rawBudget = prefs.getAll().get("shopping_budget");
        budget = parseBudgetValue(rawBudget);
        // A key that is present but unparseable still counts as saved, because parseBudgetValue
        // returns the 200.0 default.
        budgetSaved = rawBudget != null && budget > 0;
        selectedStoreId = validStore(preferenceString("selected_store_id", "giant"));
        comparisonStoreId = validStore(preferenceString("comparison_store_id", "target"));
        manualItems.putAll(ManualItems.decode(preferenceString("manual_items_v1", "")));
        // Manual items must be loaded first: knownProduct consults manualItems, so cart lines for
        // manual items would otherwise be dropped as unknown.
        cart.putAll(CartPersistence.decode(preferenceString("cart_v1", ""), this::knownProduct));
        // Splitting an empty string yields one empty id, which is never a cart key, so no stray
        // mark is added.
        for (String id : preferenceString("checked_items_v1", "").split(";"))
            if (cart.containsKey(id)) checkedItems.add(id);
    }

    void saveBudget(double value) {
        // Rejects NaN, infinities, values that round to zero or below, and anything above one
        // million.
        if (!Double.isFinite(value) || MoneyMath.round(value) <= 0 || value > 1_000_000)
            throw new IllegalArgumentException("Budget must be between 0.01 and 1,000,000.");
        double rounded = MoneyMath.round(value);
        // commit is synchronous; on failure the old budget is written back, memory keeps the old
        // value, and the caller gets an exception.
        if (!prefs.edit().putString("shopping_budget",
                String.format(Locale.US, "%.2f", rounded)).commit()) {
            prefs.edit().putString("shopping_budget",
                    String.format(Locale.US, "%.2f", budget)).commit();
            throw new IllegalStateException("The budget could not be saved.");
        }
        budget = rounded; budgetSaved = true;
    }

    boolean onboarded() { return preferenceBoolean(ONBOARDED, false); }

    void finishOnboarding() { prefs.edit().putBoolean(ONBOARDED, true).apply(); }

    void restartOnboarding() { prefs.edit().putBoolean(ONBOARDED, false).apply(); }

    boolean canStartTrial() { return preferenceLong(TRIAL_STARTED, 0) == 0; }

    /**
     * A trial can start only once, because the start time stays set until clearLocalData wipes all
     * keys.
     */
    boolean startTrial(long now) {
        if (now <= 0 || !canStartTrial()) return false;
        prefs.edit().putLong(TRIAL_STARTED, now).apply(); return true;
    }

    boolean trialActive(long now) {
        long started = preferenceLong(TRIAL_STARTED, 0);
        // The active window is [started, started + 14 days); a clock set before the start time
        // counts as inactive.
        return started > 0 && now >= started && now - started < TRIAL_DURATION_MS;
    }

    int trialDaysRemaining(long now) {
        long started = preferenceLong(TRIAL_STARTED, 0);
        if (started == 0 || now < started) return 0;
        long left = started + TRIAL_DURATION_MS - now;
        // Partial days round up, so 1.5 days left shows 2, and even 1 ms left shows 1.
        return left <= 0 ? 0 : Math.max(1, (int) Math.ceil(left / 86_400_000.0));
    }

    boolean trialExpired(long now) {
        // Also true when now is earlier than the start time, since trialActive is false then.
        return preferenceLong(TRIAL_STARTED, 0) > 0 && !trialActive(now);
    }

    boolean subscriptionActive(long now) {
        // Converts milliseconds to seconds before comparing with the stored expiry.
        return playPremium && now / 1000 < premiumExpiresAtSeconds;
    }

    boolean hasPremium(long now) { return subscriptionActive(now) || trialActive(now); }

    String preferenceString(String key, String fallback) {
        // A key that holds a value of another type returns the fallback instead of throwing.
        Object value = prefs.getAll().get(key); return value instanceof String ? (String) value : fallback;
    }

    boolean preferenceBoolean(String key, boolean fallback) {
        Object value = prefs.getAll().get(key); return value instanceof Boolean ? (Boolean) value : fallback;
    }

    private long preferenceLong(String key, long fallback) {
        Object value = prefs.getAll().get(key);
        // Accepts both numeric values and numeric strings, so a long written as text still reads
        // back.
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try { return Long.parseLong((String) value); } catch (NumberFormatException ignored) {}
        }
        return fallback;
    }

    /**
     * Examples: " 45.5 " parses to 45.5; "abc", null, NaN, 0 and 2,000,000 all return 200.0.
     */
    static double parseBudgetValue(Object value) {
        double parsed;
        if (value instanceof Number) parsed = ((Number) value).doubleValue();
        else if (value instanceof String) {
            try { parsed = Double.parseDouble(((String) value).trim()); }
            catch (NumberFormatException ignored) { return 200.0; }
        } else return 200.0;
        return Double.isFinite(parsed) && parsed > 0 && parsed <= 1_000_000
                ? MoneyMath.round(parsed) : 200.0;
    }

    void add(String productId) {
        // Ids that are neither manual items nor catalog products are ignored silently.
        if (!knownProduct(productId)) return;
        Models.CartLine line = cart.get(productId);
        if (line == null) cart.put(productId, new Models.CartLine(productId, 1));
        else line.quantity = Math.min(99, line.quantity + 1);
        persistCart();
    }

    void changeQuantity(String productId, int delta) {
        Models.CartLine line = cart.get(productId);
        if (line == null) return;
        // Summing as long keeps a huge delta from wrapping; with quantity 3 and delta -5 the
        // result -2 removes the line and its checked mark, and 98 + 10 is capped at 99.
        long updated = line.quantity + (long) delta;
        if (updated <= 0) { cart.remove(productId); checkedItems.remove(productId); }
        else line.quantity = (int) Math.min(99, updated);
        persistCart();
    }

    boolean restoreCloud(Map<String, ManualItems.Item> definitions,
            Map<String, Models.CartLine> restored, Set<String> checked,
            long budgetCents, String store, String compare, String saved,
            String owner, long revision, String raw, Map<String, String> labels) {
        // budgetCents from 1 to 100,000,000 matches the 0.01 to 1,000,000 budget range; owner is
        // restricted because it becomes part of key names.
        if (definitions.size() > ManualItems.MAX_ITEMS || restored.size() > 1_000 || budgetCents <= 0
                || budgetCents > 100_000_000 || saved.length() > 8_388_608
                || revision < 0 || !owner.matches("[A-Za-z0-9_-]{1,128}"))
            throw new IllegalArgumentException("Backup data exceeds the supported bounds.");
        String manualSnapshot = ManualItems.encode(definitions);
        String cartSnapshot = CartPersistence.encode(restored);
        // Copies the caller's set, then keeps only ids present in the restored cart.
        Set<String> validChecked = new HashSet<>(checked);
        validChecked.retainAll(restored.keySet());
        Map<String, Object> updates = new LinkedHashMap<>();
        updates.put("manual_items_v1", manualSnapshot);
        updates.put("cart_v1", cartSnapshot);
        updates.put("checked_items_v1", String.join(";", validChecked));
        // Cents become a two-decimal string, so 1999 is stored as "19.99".
        updates.put("shopping_budget",
                String.format(Locale.US, "%.2f", budgetCents / 100.0));
        updates.put("selected_store_id", validStore(store));
        updates.put("comparison_store_id", validStore(compare));
        updates.put("saved_lists_v1", saved);
        updates.put("cloud_revision_" + owner, revision);
        updates.put("cloud_snapshot_" + owner, raw);
        // Labels with bad keys, empty text or more than 80 characters are skipped, not rejected.
        for (Map.Entry<String,String> label : labels.entrySet())
            if (label.getKey().matches("[A-Za-z0-9_-]{1,128}")
                    && !label.getValue().isEmpty() && label.getValue().length() <= 80)
                updates.put("store_label_" + label.getKey(), label.getValue());
        // Snapshot taken before editing so the rollback below can restore each touched key.
        Map<String,?> previous = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String,Object> entry : updates.entrySet())
            putPreference(editor, entry.getKey(), entry.getValue());
        // Memory changes only after the commit succeeds, so a failed restore leaves the in-memory
        // state untouched.
        if (editor.commit()) {
            manualItems.clear(); manualItems.putAll(definitions);
            cart.clear(); cart.putAll(restored);
            checkedItems.clear(); checkedItems.addAll(validChecked);
            budget = budgetCents / 100.0; budgetSaved = true;
            selectedStoreId = validStore(store); comparisonStoreId = validStore(compare);
            return true;
        }
        // Commit failed: restore the keys touched above to their earlier values.
        SharedPreferences.Editor rollback = prefs.edit();
        // Keys that did not exist before are removed rather than left with the new value; the
        // rollback's own result is not checked.
        for (String key : updates.keySet()) {
            if (previous.containsKey(key)) putPreference(rollback, key, previous.get(key));
            else rollback.remove(key);
        }
        rollback.commit();
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void putPreference(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof String) editor.putString(key, (String) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else if (value instanceof Set) editor.putStringSet(key, (Set<String>) value);
        else if (value == null) editor.remove(key);
    }

    boolean clearLocalData() {
        // Clearing wipes every key, including onboarding and trial start, so a new trial can start
        // afterwards.
        if (!prefs.edit().clear().commit()) return false;
        cart.clear(); manualItems.clear(); checkedItems.clear(); playPremium = false;
        premiumSource = ""; budget = 200.0; budgetSaved = false;
        selectedStoreId = "giant"; comparisonStoreId = "target"; return true;
    }

    boolean knownProduct(String id) {
        // True for user-entered items or ids the catalog recognises.
        return manualItems.containsKey(id) || CartPersistence.knownProduct(id);
    }

    Models.Product product(String id) {
        ManualItems.Item manual = manualItems.get(id);
        // Manual definitions win over catalog data for the same id.
        return manual == null ? SampleData.product(id) : manual.product();
    }

    String addManual(String name, Long price) {
        if (manualItems.size() >= ManualItems.MAX_ITEMS)
            throw new IllegalStateException("Your item limit is reached. Export and clear older data first.");
        // Random ids keep manual items from colliding with catalog ids or with each other; the
        // item is tied to the currently selected store.
        String id = "manual-" + UUID.randomUUID();
        manualItems.put(id, new ManualItems.Item(id, name, price, validStore(selectedStoreId)));
        add(id); return id;
    }

    boolean hasDemoItems() {
        // True if any cart line is a catalog product.
        for (String id : cart.keySet()) if (CartPersistence.knownProduct(id)) return true;
        return false;
    }

    void remove(String id) { cart.remove(id); checkedItems.remove(id); persistCart(); }

    /**
     * Store ids are normalised first so an invalid id is never written.
     */
    void persistCart() {
        selectedStoreId = validStore(selectedStoreId);
        comparisonStoreId = validStore(comparisonStoreId);
        prefs.edit().putString("cart_v1", CartPersistence.encode(cart))
                .putString("manual_items_v1", ManualItems.encode(manualItems))
                .putString("checked_items_v1", String.join(";", checkedItems))
                .putString("selected_store_id", selectedStoreId)
                .putString("comparison_store_id", comparisonStoreId).apply();
    }

    private static String validStore(String id) {
        // Anything that fails the pattern, including null or empty, becomes "my-store".
        return id != null && id.matches("[A-Za-z0-9_-]{1,128}") ? id : "my-store";
    }

    Models.Store store(String id) {
        id = validStore(id);
        for (Models.Store store : SampleData.STORES) if (store.id.equals(id)) return store;
        // Without a stored label the id is used with dashes as spaces, so "corner-shop" becomes
        // "Corner shop" after capitalisation.
        String label = preferenceString("store_label_" + id, id.replace('-', ' '));
        if (label.isEmpty()) label = "My store";
        label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        return new Models.Store(id, label, label, "No retailer branch selected", "Hours not provided", 0, 0);
    }

    boolean saveCurrentList(long now) {
        if (cart.isEmpty()) return false;
        String existing = preferenceString("saved_lists_v1", "");
        Map<String, ManualItems.Item> definitions = new LinkedHashMap<>();
        for (String id : cart.keySet()) if (manualItems.containsKey(id))
            definitions.put(id, manualItems.get(id));
        String encodedDefinitions = Base64.getEncoder().encodeToString(
                ManualItems.encode(definitions).getBytes(StandardCharsets.UTF_8));
        // Entry layout is time|store|cart|definitions; definitions are Base64 so their text cannot
        // contain the '|' or newline separators.
        String entry = now + "|" + validStore(selectedStoreId) + "|"
                + CartPersistence.encode(cart) + "|" + encodedDefinitions;
        if (entry.length() > 8_388_608) return false;
        // The new entry goes first and up to 49 older non-empty ones follow, so at most 50 are
        // kept; older ones stop being appended once the text would exceed 8,388,608 characters.
        String[] old = existing.split("\\n");
        StringBuilder builder = new StringBuilder(entry);
        for (int index = 0; index < old.length && index < 49; index++) {
            if (old[index].isEmpty()) continue;
            if (builder.length() + old[index].length() + 1 > 8_388_608) break;
            builder.append('\n').append(old[index]);
        }
        return prefs.edit().putString("saved_lists_v1", builder.toString()).commit();
    }

    List<Models.Receipt> savedLists() {
        List<Models.Receipt> result = new ArrayList<>();
        String stored = preferenceString("saved_lists_v1", "");
        if (stored.length() > 8_388_608)
            throw new IllegalStateException("Saved-list data exceeds supported size. Restore a backup.");
        for (String encoded : stored.split("\\n")) {
            if (result.size() >= 50) break;
            try {
                // Limit 4 keeps the Base64 field whole; three-field entries fall back to the
                // current manual items.
                String[] parts = encoded.split("\\|", 4);
                if (parts.length != 3 && parts.length != 4) continue;
                long timestamp = Long.parseLong(parts[0]);
                if (timestamp <= 0) continue;
                String id = validStore(parts[1]);
                Map<String, ManualItems.Item> definitions = parts.length == 4
                        ? ManualItems.decode(new String(
                        Base64.getDecoder().decode(parts[3]), StandardCharsets.UTF_8)) : manualItems;
                List<Models.ReceiptLine> lines = new ArrayList<>(); double total = 0;
                // Lines whose product is in neither the saved definitions nor the catalog are
                // dropped.
                for (Models.CartLine item : CartPersistence.decode(parts[2],
                        productId -> definitions.containsKey(productId)
                                || CartPersistence.knownProduct(productId)).values()) {
                    Models.Product product = definitions.containsKey(item.productId)
                            ? definitions.get(item.productId).product() : SampleData.product(item.productId);
                    Models.Offer offer = product.offer(id);
                    // Unavailable offers price at zero but still appear as lines.
                    double price = offer != null && offer.available() ? offer.inStorePrice : 0.0;
                    // Totals include tax, so 2 × 3.00 at a 0.06 rate adds 6.36.
                    total += item.quantity * price * (MoneyMath.taxRate(product.taxCategory) + 1);
                    lines.add(new Models.ReceiptLine(item.productId, product.displayName(),
                            product.pack, item.quantity, price));
                }
                if (!lines.isEmpty()) result.add(new Models.Receipt(id, store(id).shortName,
                        new SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.US).format(new Date(timestamp)),
                        MoneyMath.round(total), lines, definitions));
            } catch (RuntimeException ignored) {}
        }
        return result;
    }

    /**
     * Counts units, not lines: two lines of 3 and 2 give 5.
     */
    int cartCount() { int count = 0; for (Models.CartLine line : cart.values()) count += line.quantity; return count; }

    Models.CartSummary summary(String storeId) {
        Models.Store store = store(storeId);
        double subtotal = 0.0, tax = 0.0; int unavailable = 0;
        for (Models.CartLine line : cart.values()) {
            Models.Product product = product(line.productId);
            Models.Offer offer = product.offer(storeId);
            // Counts lines, not units; an unavailable line adds nothing to subtotal or tax.
            if (offer == null || !offer.available()) { unavailable++; continue; }
            double lineSubtotal = offer.inStorePrice * line.quantity;
            // Tax is accumulated per line because each product may have its own tax category.
            subtotal += lineSubtotal; tax += lineSubtotal * MoneyMath.taxRate(product.taxCategory);
        }
        return new Models.CartSummary(store, subtotal, tax, unavailable);
    }
}
