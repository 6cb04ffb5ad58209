package com.pridatec.savvykin;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int CREAM = Color.rgb(255, 248, 236);
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int CORAL = Color.rgb(166, 28, 41);

    private static final class RetailerStatusCard {
        final NearbyStoreClient.StoreResult store;
        final LinearLayout container;
        final TextView product;
        final TextView price;
        final TextView availability;
        final TextView stock;
        final TextView evidence;
        final Button source;

        RetailerStatusCard(NearbyStoreClient.StoreResult store, LinearLayout container, TextView product,
                           TextView price, TextView availability, TextView stock, TextView evidence,
                           Button source) {
            this.store = store;
            this.container = container;
            this.product = product;
            this.price = price;
            this.availability = availability;
            this.stock = stock;
            this.evidence = evidence;
            this.source = source;
        }
    }

    private AppState state;
    private FrameLayout contentHost;
    private LinearLayout nav;
    private LinearLayout root;
    private View statusBarScrim;
    private View keyboardSpacer;
    private int activeTab;
    private boolean onboardingVisible;
    private TextView nearbyStoreStatus;
    private Button nearbySearchButton;
    private LinearLayout nearbyStoreResults;
    private TextView nearbyStoreAttribution;
    private long nearbySearchStartedAt;
    private final List<CheckBox> nearbyStoreChecks = new ArrayList<>();
    private int nearbyRadiusMiles = 25;
    private int nearbyStoreDisplayLimit = 10;
    private List<NearbyStoreClient.StoreResult> lastNearbyStoreSuggestions = new ArrayList<>();
    private final List<String> nearbySelectedStoreIds = new ArrayList<>();

    private void handleNearbySearch(List<NearbyStoreClient.StoreResult> stores, double lat,
                                    double lon, String error) {
        // The callback can arrive after the activity is closing or before the nearby views exist,
        // so it does nothing in either case.
        if (isFinishing() || isDestroyed() || nearbyStoreStatus == null
                || nearbyStoreResults == null) return;
        // The button is re-enabled before the error and empty checks, so every outcome of a search
        // leaves it usable again.
        if (nearbySearchButton != null) {
            nearbySearchButton.setEnabled(true);
            nearbySearchButton.setText("FIND THE NEAREST STORES");
        }
        if (NearbyStoreClient.validCoordinate(lat, lon)) {
            // SharedPreferences cannot store a double, so the coordinates are kept as their raw
            // 64-bit patterns and must be read back with Double.longBitsToDouble. They are saved
            // even when the search reports an error.
            state.prefs.edit()
                    .putLong("profile_home_lat_bits", Double.doubleToRawLongBits(lat))
                    .putLong("profile_home_lon_bits", Double.doubleToRawLongBits(lon))
                    .apply();
        }
        // On error the earlier result list and selections stay on screen; only the status line
        // changes.
        if (error != null) {
            nearbyStoreStatus.setText(error);
            nearbyStoreStatus.setTextColor(CORAL);
            return;
        }
        if (stores.isEmpty()) {
            lastNearbyStoreSuggestions = new ArrayList<>();
            nearbyStoreStatus.setText("No supported retailers were listed within "
                    + nearbyRadiusMiles + " miles. Try a larger radius or a more complete address.");
            nearbyStoreStatus.setTextColor(CORAL);
            nearbyStoreResults.removeAllViews();
            nearbyStoreChecks.clear();
            return;
        }
        lastNearbyStoreSuggestions = new ArrayList<>(stores);
        // A start time of zero or less means no timing was recorded, and the suffix is left out.
        // For example, a start 2300 ms earlier gives " in 2.3 sec".
        double seconds = nearbySearchStartedAt <= 0L ? 0
                : (System.currentTimeMillis() - nearbySearchStartedAt) / 1000.0;
        String responseTime = seconds > 0 ? String.format(Locale.US, " in %.1f sec", seconds) : "";
        showNearbyStoreResultCount(stores, responseTime);
        if (nearbyStoreAttribution != null) {
            nearbyStoreAttribution.setText("Free OpenStreetMap directory • "
                    + "© OpenStreetMap contributors; details may be incomplete");
            nearbyStoreAttribution.setOnClickListener(view ->
                    openWebUrl("https://www.openstreetmap.org/copyright"));
        }
        renderNearbyStoreSuggestions(stores, false);
    }

    private void setNearbySearchBusy(String message) {
        if (nearbyStoreStatus == null) return;
        nearbyStoreStatus.setText(message);
        nearbyStoreStatus.setTextColor(MUTED);
    }

    private void showNearbyStoreResultCount(List<NearbyStoreClient.StoreResult> stores,
                                            String responseTime) {
        if (nearbyStoreStatus == null) return;
        // With a limit of 10 and 14 stores this reads "Showing 10 of 14 found"; when nothing is
        // hidden the "of … found" part is left out.
        int shown = Math.min(nearbyStoreDisplayLimit, stores.size());
        String suffix = stores.size() > shown ? " of " + stores.size() + " found" : "";
        nearbyStoreStatus.setText("Showing " + shown + suffix + " closest listed stores"
                + responseTime + " • choose 3–5 to save");
        nearbyStoreStatus.setTextColor(MOSS);
    }

    private void renderNearbyStoreSuggestions(List<NearbyStoreClient.StoreResult> stores,
                                              boolean expanded) {
        // Checkbox state is copied into nearbySelectedStoreIds before the views are removed, so
        // choices made on the old list survive a re-render.
        for (CheckBox previous : nearbyStoreChecks) {
            if (!(previous.getTag() instanceof NearbyStoreClient.StoreResult)) continue;
            String id = ((NearbyStoreClient.StoreResult) previous.getTag()).sourceId;
            if (previous.isChecked() && !nearbySelectedStoreIds.contains(id)) {
                nearbySelectedStoreIds.add(id);
            } else if (!previous.isChecked()) {
                nearbySelectedStoreIds.remove(id);
            }
        }
        nearbyStoreResults.removeAllViews();
        nearbyStoreChecks.clear();
        // When expanded, every store is shown and marked selected, not only the first
        // nearbyStoreDisplayLimit.
        int shown = expanded ? stores.size() : Math.min(nearbyStoreDisplayLimit, stores.size());
        for (int i = 0; i < shown; i++) {
            NearbyStoreClient.StoreResult store = stores.get(i);
            CheckBox item = new CheckBox(this);
            String distance = store.miles < 0.1 ? "under 0.1 mi"
                    : String.format(Locale.US, "%.1f mi", store.miles);
            item.setText(store.name + "  •  " + distance + "  •  "
                    + (store.driveMinutes == null ? "drive time unavailable"
                    : "about " + store.driveMinutes + " min drive") + "\n" + store.address
                    + "\n" + store.hours + "\n" + store.provider + " • "
                    + store.travelMetric);
            item.setTextColor(INK);
            item.setTextSize(14);
            item.setPadding(0, dp(5), 0, dp(5));
            item.setTag(store);
            if (expanded && !nearbySelectedStoreIds.contains(store.sourceId)) {
                nearbySelectedStoreIds.add(store.sourceId);
            }
            // The checked state is set before the listener is attached, so this initial value does
            // not run the listener.
            item.setChecked(expanded || nearbySelectedStoreIds.contains(store.sourceId));
            // Keeps the id list in step with each tap, so it stays free of duplicates.
            item.setOnCheckedChangeListener((buttonView, checked) -> {
                if (checked && !nearbySelectedStoreIds.contains(store.sourceId)) {
                    nearbySelectedStoreIds.add(store.sourceId);
                } else if (!checked) {
                    nearbySelectedStoreIds.remove(store.sourceId);
                }
            });
            nearbyStoreChecks.add(item);
            nearbyStoreResults.addView(item);
            if (!store.websiteUrl.isEmpty()) {
                Button websiteButton = secondaryButton(
                        "VIEW RETAILER WEBSITE IN JUSTMYPICK");
                websiteButton.setOnClickListener(view -> openRetailerWebsiteInApp(store));
                nearbyStoreResults.addView(websiteButton);
            }
        }
    }

    private JSONArray checkedNearbyStoreValues() {
        syncNearbySelectedStoreIds();
        JSONArray selected = new JSONArray();
        // Candidates come from the full last result list, including stores beyond the display
        // limit. Only when that list is empty are the rendered checkboxes used instead.
        List<NearbyStoreClient.StoreResult> candidates = new ArrayList<>();
        if (lastNearbyStoreSuggestions.isEmpty()) {
            for (CheckBox check : nearbyStoreChecks) {
                if (check.getTag() instanceof NearbyStoreClient.StoreResult) {
                    candidates.add((NearbyStoreClient.StoreResult) check.getTag());
                }
            }
        } else {
            candidates.addAll(lastNearbyStoreSuggestions);
        }
        // Candidate order decides which stores are kept, and at most 5 are saved. Selected ids
        // that are not among the candidates are dropped.
        for (NearbyStoreClient.StoreResult store : candidates) {
            if (!nearbySelectedStoreIds.contains(store.sourceId)) continue;
            selected.put(store.toPersistenceJson());
            if (selected.length() == 5) break;
        }
        return selected;
    }

    /**
     * Applies the same rule as the start of renderNearbyStoreSuggestions: a checked box adds its
     * id once and an unchecked box removes it.
     */
    private void syncNearbySelectedStoreIds() {
        for (CheckBox check : nearbyStoreChecks) {
            if (!(check.getTag() instanceof NearbyStoreClient.StoreResult)) continue;
            String id = ((NearbyStoreClient.StoreResult) check.getTag()).sourceId;
            if (check.isChecked() && !nearbySelectedStoreIds.contains(id)) {
                nearbySelectedStoreIds.add(id);
            } else if (!check.isChecked()) {
                nearbySelectedStoreIds.remove(id);
            }
        }
    }

    private List<NearbyStoreClient.StoreResult> savedNearbyStores() throws JSONException {
        List<NearbyStoreClient.StoreResult> stores = new ArrayList<>();
        // Entries whose sourceId starts with "google:" are never returned, and array slots that
        // are not objects are skipped.
        try {
            JSONArray values = new JSONArray(state.preferenceString("selected_nearby_stores", "[]"));
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                if (value != null) {
                    NearbyStoreClient.StoreResult store = NearbyStoreClient.StoreResult.fromJson(value);
                    if (!store.sourceId.startsWith("google:")) stores.add(store);
                }
            }
        } catch (Exception ignored) {
            // Unreadable saved data leaves only the stores read so far.
        }
        return stores;
    }

    private List<NearbyStoreClient.StoreResult> realSavedNearbyStores() throws JSONException {
        List<NearbyStoreClient.StoreResult> result = new ArrayList<>();
        for (NearbyStoreClient.StoreResult store : savedNearbyStores()) {
            // Stores with a "demo:" id are left out, and the result is capped at 5.
            if (store.sourceId.startsWith("demo:")) continue;
            result.add(store);
            if (result.size() == 5) break;
        }
        return result;
    }

    /**
     * Precedence is a store recognized from the label, then the fallback if it names a sample
     * store, then the first sample store. That last step needs SampleData.STORES to be non-empty.
     */
    private String demoPriceStoreId(String label, String fallback) {
        String recognized = recognizedDemoStoreId(label);
        if (!recognized.isEmpty()) return recognized;
        for (Models.Store store : SampleData.STORES) if (store.id.equals(fallback)) return fallback;
        return SampleData.STORES.get(0).id;
    }

    private String recognizedDemoStoreId(String label) {
        // Lowercases the text and strips straight and curly apostrophes on both sides, so an
        // apostrophe variant of a name still matches. A null label counts as blank.
        String value = label == null ? "" : label.toLowerCase(Locale.US)
                .replace("'", "").replace("’", "");
        if (value.trim().isEmpty()) return "";
        for (Models.Store store : SampleData.STORES) {
            String shortName = store.shortName.toLowerCase(Locale.US).replace("'", "")
                    .replace("’", "");
            String fullName = store.name.toLowerCase(Locale.US).replace("'", "")
                    .replace("’", "");
            // Matching works in both directions, so a partial label such as a short fragment can
            // match. The first store in SampleData order wins.
            if (value.contains(shortName) || shortName.contains(value)
                    || value.contains(fullName) || fullName.contains(value)) return store.id;
        }
        return "";
    }

    private NearbyStoreClient.StoreResult activeSavedStore() throws JSONException {
        List<NearbyStoreClient.StoreResult> saved = savedNearbyStores();
        if (saved.isEmpty()) return null;
        // If the remembered id is missing from the saved list, the first saved store is used.
        // Returns null only when nothing is saved.
        String savedId = state.preferenceString("selected_nearby_store_id", saved.get(0).sourceId);
        for (NearbyStoreClient.StoreResult store : saved)
            if (store.sourceId.equals(savedId)) return store;
        return saved.get(0);
    }

    private String retailerDescriptor(NearbyStoreClient.StoreResult store) {
        // "Address not listed" is replaced by coordinates with 5 decimals, for example
        // "coordinates 40.71280, -74.00600".
        String place = store.address.equals("Address not listed")
                ? String.format(Locale.US, "coordinates %.5f, %.5f", store.latitude,
                store.longitude)
                : store.address;
        return store.name + " at " + place;
    }

    /**
     * Every field starts as unconfirmed and the source button starts disabled. Only
     * applyRetailerAvailability with an exact match enables it.
     */
    private RetailerStatusCard retailerStatusCard(NearbyStoreClient.StoreResult store, String item) {
        LinearLayout card = card();
        card.addView(text(store.name + " • " + String.format(Locale.US, "%.1f mi",
                store.miles), 18, INK, true));
        card.addView(text(store.address, 12, MUTED, false));
        TextView product = text("Product match: Checking current listing…", 13, MUTED, true);
        TextView price = text("Price: Cannot be confirmed yet", 13, MUTED, false);
        TextView availability = text("Availability: Cannot be confirmed yet", 15, MUTED, true);
        TextView stock = text("Stock quantity: Cannot be confirmed yet", 13, MUTED, false);
        TextView evidence = text("Only an exact product and exact branch match can change this status.", 11, MUTED, false);
        card.addView(product);
        card.addView(price);
        card.addView(availability);
        card.addView(stock);
        card.addView(evidence);
        Button source = secondaryButton("Retailer evidence not verified");
        source.setEnabled(false);
        card.addView(source);
        if (!store.websiteUrl.isEmpty()) {
            Button website = secondaryButton("View retailer website in JustMyPick");
            website.setOnClickListener(view -> openRetailerWebsiteInApp(store));
            card.addView(website);
        }
        Button direct = secondaryButton("Check this exact store online");
        direct.setOnClickListener(view -> {
            String query = item + " " + store.name + " " + store.address
                    + " price availability";
            // The query is URL-encoded, so spaces and symbols in the store name or address cannot
            // break the URL.
            openInAppWebPage("https://www.google.com/search?q=" + Uri.encode(query),
                    store.name + " product search");
        });
        card.addView(direct);
        return new RetailerStatusCard(store, card, product, price, availability, stock,
                evidence, source);
    }

    private void applyRetailerAvailability(RetailerStatusCard status, String searchText, boolean openNow) {
        RetailAvailabilityParser.Check check = RetailAvailabilityParser.parse(searchText, openNow);
        status.product.setText(check.exact
                ? "Exact product match: " + check.product
                : "Product match: Cannot be confirmed at this exact store");
        status.product.setTextColor(check.exact ? MOSS : MUTED);
        // Without an exact product and branch match, nothing from the parsed text is shown apart
        // from its evidence note.
        if (!check.exact) {
            setUnconfirmedRetailerAvailability(status, check.evidence.isEmpty()
                    ? "The product, package, or exact branch could not be verified."
                    : check.evidence);
            return;
        }
        if (!check.price.isEmpty()) {
            status.price.setText("Current cited price: " + check.price);
            status.price.setTextColor(INK);
        } else {
            status.price.setText("Price: Cannot be confirmed");
            status.price.setTextColor(MUTED);
        }
        // Any availability value other than these three is shown as unconfirmed.
        if (check.availability.equals("AVAILABLE")) {
            status.availability.setText("Availability: Available in current cited listing");
            status.availability.setTextColor(MOSS);
        } else if (check.availability.equals("UNAVAILABLE")) {
            status.availability.setText("Availability: Unavailable in current cited listing");
            status.availability.setTextColor(CORAL);
        } else if (check.availability.equals("LIMITED")) {
            status.availability.setText("Availability: Limited in current cited listing");
            status.availability.setTextColor(CORAL);
        } else {
            status.availability.setText("Availability: Cannot be confirmed");
            status.availability.setTextColor(MUTED);
        }
        if (check.stockCount != null) {
            int stock = check.stockCount;
            status.stock.setText("Current stock reported by cited page: " + stock);
            // A stock of fewer than 5 is shown in bold coral; for example, 4 is bold coral and 5
            // is normal moss.
            status.stock.setTextColor(stock < 5 ? CORAL : MOSS);
            status.stock.setTypeface(null, stock < 5 ? Typeface.BOLD : Typeface.NORMAL);
        } else {
            status.stock.setText("Stock quantity: Cannot be confirmed");
            status.stock.setTextColor(MUTED);
        }
        status.evidence.setText(check.evidence.isEmpty()
                ? "Recheck in the retailer app before traveling."
                : check.evidence);
        status.source.setText("Open exact-store retailer source");
        status.source.setEnabled(true);
        status.source.setOnClickListener(view -> openWebUrl(check.sourceUrl));
    }

    /**
     * The product line is left alone, and the caller sets it. The click listener is cleared so an
     * earlier source URL cannot be opened.
     */
    private void setUnconfirmedRetailerAvailability(RetailerStatusCard status, String reason) {
        status.price.setText("Price: Cannot be confirmed");
        status.price.setTextColor(MUTED);
        status.availability.setText("Availability: Cannot be confirmed");
        status.availability.setTextColor(MUTED);
        status.stock.setText("Stock quantity: Cannot be confirmed");
        status.stock.setTextColor(MUTED);
        status.evidence.setText(reason);
        status.source.setText("Retailer evidence not verified");
        status.source.setEnabled(false);
        status.source.setOnClickListener(null);
    }


    private void saveDemoNearbyStores() {
        JSONArray selected = new JSONArray();
        // Saves at most the first 4 sample stores with "demo:" ids and 0,0 coordinates, replacing
        // any saved selection. realSavedNearbyStores skips these.
        for (int i = 0; i < Math.min(4, SampleData.STORES.size()); i++) {
            Models.Store store = SampleData.STORES.get(i);
            selected.put(new NearbyStoreClient.StoreResult("demo:" + store.id, store.shortName,
                    store.address, store.hours + " • demo location", 0, 0, store.miles).toJson());
        }
        state.prefs.edit().putString("selected_nearby_stores", selected.toString()).apply();
    }
    /**
     * Rebuilds the whole layout on each call. The scrim and keyboard spacer start at zero height
     * until insets arrive, and contentHost takes all remaining height through weight 1.
     */
    private void showMain(int tab) throws JSONException {
        if (isFinishing() || isDestroyed()) return;
        onboardingVisible = false;
        activeTab = tab;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(premiumBackground());
        statusBarScrim = new View(this);
        statusBarScrim.setBackgroundColor(MOSS);
        root.addView(statusBarScrim, new LinearLayout.LayoutParams(-1, 0));
        contentHost = new FrameLayout(this);
        root.addView(contentHost, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = bottomNavigation();
        root.addView(nav, new LinearLayout.LayoutParams(-1, dp(78)));
        keyboardSpacer = new View(this);
        keyboardSpacer.setBackgroundColor(CREAM);
        root.addView(keyboardSpacer, new LinearLayout.LayoutParams(-1, 0));
        // The root must be the content view before applySystemBarInsets, so its inset request
        // reaches an attached view.
        setContentView(root);
        applySystemBarInsets();
        renderTab();
    }

    private void renderTab() throws JSONException {
        contentHost.removeAllViews();
        switch (activeTab) {
            case 1: showCart(); break;
            case 2: showCompare(); break;
            case 3: showProfile(); break;
            // Tab 0 and any unknown index both show the shop.
            default: showShop(""); break;
        }
        updateNav();
    }

    private LinearLayout bottomNavigation() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(5), dp(7), dp(5), dp(9));
        panel.setBackgroundColor(Color.WHITE);
        panel.setElevation(dp(14));
        String[] labels = NavigationModel.MAIN_LABELS;
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            Button navButton = new Button(this);
            navButton.setTag(i);
            String label = labels[i];
            // The cart count is read only when the bar is built, so the label shows the count at
            // the time showMain ran.
            if (i == 1 && state.cartCount() > 0) label += "\n" + state.cartCount();
            navButton.setText(label);
            navButton.setTextSize(11);
            navButton.setAllCaps(false);
            navButton.setGravity(Gravity.CENTER);
            navButton.setPadding(dp(2), 0, dp(2), 0);
            navButton.setBackgroundColor(Color.TRANSPARENT);
            navButton.setOnClickListener(v -> {
                try {
                    activeTab = index;
                    renderTab();
                } catch (JSONException exception) {
                    // A click listener cannot throw a checked exception, so the JSON error is
                    // rethrown unchecked.
                    throw new RuntimeException(exception);
                }
            });
            panel.addView(navButton, new LinearLayout.LayoutParams(0, -1, 1));
        }
        return panel;
    }

    private void applySystemBarInsets() {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int sideInset = 0, bottomInset = 0, keyboardInset = 0, topInset = 0;
            // From API 30, display cutouts are counted with the system bars, and the keyboard
            // height is measured separately.
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                topInset = bars.top;
                sideInset = Math.max(bars.left, bars.right);
                bottomInset = bars.bottom;
                android.graphics.Insets ime = insets.getInsets(WindowInsets.Type.ime());
                int imeBottom = ime.bottom;
                // The keyboard inset is capped at 74% of screen height and reduced by the bottom
                // bar it overlaps. On a 2400 px screen the cap is 1776; a 900 px keyboard over a
                // 48 px bar gives a spacer of 852.
                int maxKeyboard = Math.round(metrics.heightPixels * 0.74f);
                keyboardInset = Math.max(0, Math.min(imeBottom, maxKeyboard) - bottomInset);
            } else if (Build.VERSION.SDK_INT >= 20) {
                topInset = insets.getSystemWindowInsetTop();
                sideInset = Math.max(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetRight());
                bottomInset = insets.getSystemWindowInsetBottom();
            } else {
                // Below API 20 no insets are available, so a 24dp status bar is assumed on screens
                // at least 1600 px tall.
                topInset = metrics.heightPixels >= 1600 ? dp(24) : 0;
            }
            int resolvedTopInset = topInset;
            int resolvedSideInset = sideInset;
            int resolvedKeyboardInset = keyboardInset;
            statusBarScrim.getLayoutParams().height = resolvedTopInset;
            statusBarScrim.setLayoutParams(statusBarScrim.getLayoutParams());
            contentHost.setPadding(resolvedSideInset, 0, resolvedSideInset, 0);
            // This repeats the bar's own 5/7/5/9 dp padding and adds the side inset, so the
            // buttons clear cutouts without losing their spacing.
            nav.setPadding(resolvedSideInset + dp(5), dp(7), resolvedSideInset + dp(5), dp(9));
            keyboardSpacer.getLayoutParams().height = resolvedKeyboardInset;
            keyboardSpacer.setLayoutParams(keyboardSpacer.getLayoutParams());
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        root.requestApplyInsets();
    }

}
