package com.pridatec.savvykin;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int GOLD = Color.rgb(245, 190, 50);
    private static final int CORAL = Color.rgb(166, 28, 41);
    private static final int PALE_SUN = Color.rgb(255, 244, 211);

    private AppState state;
    private int activeTab = 0;
    private int catalogRequestId = 0;
    private String activeDepartmentName = "";

    /**
     * Holds the store and the views of one retailer card so they can be updated when the research
     * answer arrives.
     */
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
                TextView price, TextView availability, TextView stock, TextView evidence, Button source) {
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

    private void renderInternetResults(
            int requestId,
            LinearLayout internetResults,
            ShoppingDepartment activeDepartment,
            String query,
            List<CatalogClient.CatalogItem> loadedCatalogProducts,
            String[] catalogRetrievedAt,
            String[] catalogNotice,
            Runnable renderCatalogProducts,
            List<CatalogClient.CatalogItem> products,
            String retrievedAt,
            String notice,
            String error) {
            // Results arrive after a delay, so anything from an older search (request id no longer
            // current), from another tab, or after the activity is closing is dropped before any
            // view is touched.
            if (isFinishing() || isDestroyed() || requestId != catalogRequestId || activeTab != 0) return;
            internetResults.removeAllViews();
            if (error != null) {
                LinearLayout outage = card();
                outage.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                outage.addView(text("LIVE PRODUCT SEARCH IS TEMPORARILY UNAVAILABLE", 13, DARK_MOSS, true));
                outage.addView(text(
                        "Check your internet connection and try Search again. JustMyPick will use a saved phone-cache result when one is available.",
                        12, INK, false));
                internetResults.addView(outage);
                return;
            }
            // Department browsing goes through the recognized-brand filter with a page size of 10.
            // A free-text search shows the products exactly as returned.
            List<CatalogClient.CatalogItem> imageReadyProducts = activeDepartment == null
                    ? products
                    : CatalogClient.recognizedBrandFirstPage(products, query, 10);
            if (imageReadyProducts.isEmpty()) {
                internetResults.addView(text(activeDepartment == null
                        ? "No internet catalog match was found. Try a brand plus product name, or enter the UPC barcode."
                        : "No authorized presentation-ready popular-brand image was supplied for this category result. Unknown brands and community-contributed photos are intentionally excluded from promoted positions; try a specific brand or barcode search.", 14, MUTED, false));
            } else {
                // Shared state is replaced only when there is something to show. An empty result
                // leaves the previously loaded products, time and notice as they were. The
                // one-element arrays act as writable holders, and only index 0 is used.
                loadedCatalogProducts.clear();
                loadedCatalogProducts.addAll(imageReadyProducts);
                catalogRetrievedAt[0] = retrievedAt;
                catalogNotice[0] = notice;
                renderCatalogProducts.run();
            }
            // When products were rendered, the notice travels through catalogNotice instead. Here
            // notice must be non-null whenever error is null, or isEmpty() throws.
            if (imageReadyProducts.isEmpty() && !notice.isEmpty()) {
                internetResults.addView(text(notice, 11, MUTED, false));
            }
    }

    private void onOnboardingClicked(View v) throws JSONException {
        showOnboarding();
    }

    private void renderResearchEvidence(
            int requestId,
            LinearLayout researchEvidence,
            List<RetailerStatusCard> retailerCards,
            String answer,
            String checkedAt,
            List<WebResearchClient.Source> sources,
            boolean searchSucceeded,
            String error) {
            // Same guard as the catalog path: a late research answer for a superseded request or
            // another tab must not overwrite the current cards.
            if (isFinishing() || isDestroyed() || requestId != catalogRequestId || activeTab != 0) return;
            researchEvidence.removeAllViews();
            // Parsed sections are matched to cards by position. A card with no matching section
            // gets "", and extra sections are ignored. A card can only show confirmed availability
            // when the search succeeded and no error occurred.
            List<String> retailerSections = RetailAvailabilityParser.blocks(answer);
            for (int sectionIndex = 0; sectionIndex < retailerCards.size(); sectionIndex++) {
                RetailerStatusCard card = retailerCards.get(sectionIndex);
                String section = sectionIndex < retailerSections.size() ? retailerSections.get(sectionIndex) : "";
                applyRetailerAvailability(card, section, searchSucceeded && error == null);
            }
            LinearLayout evidence = card();
            if (error == null) {
                evidence.addView(text((searchSucceeded ? "CITED RETAILER CHECK • checked " : "AVAILABILITY CANNOT BE CONFIRMED • checked ") + checkedAt,
                        12, searchSucceeded ? MOSS : CORAL, true));
                evidence.addView(text(answer, 14, INK, false));
                for (WebResearchClient.Source source : sources) {
                    Button sourceButton = secondaryButton("Retailer source: " + source.title);
                    sourceButton.setOnClickListener(v -> openSourceLink(source, v));
                    evidence.addView(sourceButton);
                }
            } else {
                evidence.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                evidence.addView(text("LIVE STORE CHECKS ARE TEMPORARILY UNAVAILABLE", 13, DARK_MOSS, true));
                evidence.addView(text("Product availability and exact stock cannot be confirmed right now. Try again later.",
                        12, INK, false));
            }
            // The accuracy notice is added in both the success and the outage branch.
            evidence.addView(text("Accuracy notice: Available means a current cited page supported the exact product and store context at check time. It is not a reservation. If the exact branch, package, or stock count was not explicitly confirmed, JustMyPick says it cannot be confirmed. Recheck in the retailer app or call the store before traveling.", 11, MUTED, false));
            researchEvidence.addView(evidence);
    }

    private void openSourceLink(WebResearchClient.Source source, View ignored) {
        openWebUrl(source.url);
    }

    static void sortCatalogProducts(
            List<CatalogClient.CatalogItem> products,
            int sortPosition,
            String query) {
        // Positions: 1 recommended, 2 brand rank descending, 3 newest sourceUpdatedAt text first
        // with name as tiebreak, 4 brand A–Z then name. Any other value, including 0 or
        // out-of-range, uses CatalogClient.sortForDisplay with the query.
        if (sortPosition == 1) {
            products.sort(MainActivity::compareRecommended);
        } else if (sortPosition == 2) {
            products.sort(MainActivity::compareByBrandRankDescending);
        } else if (sortPosition == 3) {
            products.sort(Comparator.comparing((CatalogClient.CatalogItem item) -> sourceUpdatedAtKey(item),
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)).reversed()
                    .thenComparing(item -> itemName(item), String.CASE_INSENSITIVE_ORDER));
        } else if (sortPosition == 4) {
            products.sort(Comparator.comparing((CatalogClient.CatalogItem item) -> itemBrand(item), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(item -> itemNameKey(item), String.CASE_INSENSITIVE_ORDER));
        } else {
            CatalogClient.sortForDisplay(products, query);
        }
    }

    /**
     * Items with verified local popularity come first, ordered by higher score. Then lower
     * popularBrandRank comes first, then brand and then name, case-insensitive. A null brand or
     * name throws here.
     */
    static int compareRecommended(CatalogClient.CatalogItem first, CatalogClient.CatalogItem second) {
        int byLocalPopularity = Boolean.compare(
                CatalogClient.hasVerifiedLocalPopularity(second),
                CatalogClient.hasVerifiedLocalPopularity(first));
        if (byLocalPopularity != 0) return byLocalPopularity;
        if (CatalogClient.hasVerifiedLocalPopularity(first)
                && CatalogClient.hasVerifiedLocalPopularity(second)) {
            int byPopularity = Double.compare(second.localPopularityScore, first.localPopularityScore);
            if (byPopularity != 0) return byPopularity;
        }
        int byBrand = Integer.compare(
                CatalogClient.popularBrandRank(first.brand),
                CatalogClient.popularBrandRank(second.brand));
        if (byBrand != 0) return byBrand;
        int byFirstBrand = first.brand.compareToIgnoreCase(second.brand);
        if (byFirstBrand != 0) return byFirstBrand;
        return first.name.compareToIgnoreCase(second.name);
    }

    /**
     * Higher popularBrandRank values come first. Ties are broken by name, case-insensitive.
     */
    static int compareByBrandRankDescending(
            CatalogClient.CatalogItem first,
            CatalogClient.CatalogItem second) {
        int byBrand = Integer.compare(
                CatalogClient.popularBrandRank(second.brand),
                CatalogClient.popularBrandRank(first.brand));
        if (byBrand != 0) return byBrand;
        return first.name.compareToIgnoreCase(second.name);
    }

    static String sourceUpdatedAtKey(CatalogClient.CatalogItem item) {
        return item.sourceUpdatedAt;
    }

    static String itemName(CatalogClient.CatalogItem item) {
        return item.name;
    }

    static String itemBrand(CatalogClient.CatalogItem item) {
        return item.brand;
    }

    static String itemNameKey(CatalogClient.CatalogItem item) {
        return item.name;
    }

    private String bestAvailablePrototypeStore(Models.Product product) {
        Models.Offer selected = product.offer(state.selectedStoreId);
        // The selected store wins if it has the product available. Otherwise the first store in
        // SampleData.STORES order with an available offer is used. If none has it, the selected
        // store id is still returned rather than nothing.
        if (selected != null && selected.available()) return state.selectedStoreId;
        for (Models.Store retailer : SampleData.STORES) {
            Models.Offer offer = product.offer(retailer.id);
            if (offer != null && offer.available()) return retailer.id;
        }
        return state.selectedStoreId;
    }

    private View shoppingDepartmentGrid() {
        LinearLayout panel = card();
        panel.setBackground(rounded(Color.rgb(247, 241, 255), 18, Color.rgb(170, 139, 221), 1));
        panel.addView(text("3. Browse categories", 20, DARK_MOSS, true));
        // This key is the same one written by the Simple and Advanced handlers below.
        boolean advanced = state.preferenceBoolean("advanced_category_mode", false);
        LinearLayout modeRow = row();
        Button simple = new Button(this);
        simple.setAllCaps(false);
        simple.setText("Simple");
        simple.setTextSize(14);
        simple.setTypeface(null, Typeface.BOLD);
        simple.setTextColor(advanced ? DARK_MOSS : Color.WHITE);
        simple.setBackground(rounded(advanced ? Color.WHITE : MOSS, 14, MOSS, 1));
        // OnClickListener cannot throw checked exceptions, so JSONException from the rebuild is
        // rethrown unchecked.
        simple.setOnClickListener(v -> {
            try {
                onSimpleCategoryClicked(v);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        Button detailed = new Button(this);
        detailed.setAllCaps(false);
        detailed.setText("Advanced (26)");
        detailed.setTextSize(14);
        detailed.setTypeface(null, Typeface.BOLD);
        detailed.setTextColor(advanced ? Color.WHITE : DARK_MOSS);
        detailed.setBackground(rounded(advanced ? MOSS : Color.WHITE, 14, MOSS, 1));
        detailed.setOnClickListener(v -> {
            try {
                onAdvancedCategoryClicked(v);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        LinearLayout.LayoutParams simpleParams = new LinearLayout.LayoutParams(0, dp(50), 1);
        simpleParams.setMargins(0, dp(6), dp(4), dp(6));
        LinearLayout.LayoutParams advancedParams = new LinearLayout.LayoutParams(0, dp(50), 1);
        advancedParams.setMargins(dp(4), dp(6), 0, dp(6));
        modeRow.addView(simple, simpleParams);
        modeRow.addView(detailed, advancedParams);
        panel.addView(modeRow);
        panel.addView(text(advanced
                ? "Detailed view: all 26 departments for a more precise starting point."
                : "Simple view: 8 easy groups for faster shopping.", 13, MUTED, false));
        List<ShoppingDepartment> departments = advanced
                ? ShoppingDepartment.advanced()
                : ShoppingDepartment.simpleGroups();
        int[] tileColors = new int[] {
                Color.rgb(232, 247, 237), Color.rgb(255, 244, 211), Color.rgb(228, 245, 253),
                Color.rgb(255, 232, 235), Color.rgb(239, 233, 252), Color.rgb(238, 244, 218)
        };
        // Two tiles per row. An odd count pads the last row with an equal-weight Space, so the
        // final tile stays half width. Eight simple groups give 4 rows, and 26 departments give
        // 13.
        for (int rowStart = 0; rowStart < departments.size(); rowStart += 2) {
            LinearLayout gridRow = row();
            for (int column = 0; column < 2; column++) {
                int departmentIndex = rowStart + column;
                if (departmentIndex >= departments.size()) {
                    View empty = new Space(this);
                    gridRow.addView(empty, new LinearLayout.LayoutParams(0, 1, 1));
                    continue;
                }
                ShoppingDepartment department = departments.get(departmentIndex);
                Button departmentButton = new Button(this);
                departmentButton.setAllCaps(false);
                departmentButton.setText(department.symbol + "  " + department.name);
                departmentButton.setTextSize(12);
                departmentButton.setTextColor(DARK_MOSS);
                departmentButton.setTypeface(null, Typeface.BOLD);
                departmentButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                departmentButton.setPadding(dp(10), dp(4), dp(8), dp(4));
                departmentButton.setMinHeight(dp(59));
                departmentButton.setBackground(rounded(
                        tileColors[departmentIndex % tileColors.length], 14,
                        Color.argb(65, 52, 92, 69), 1));
                departmentButton.setContentDescription("Start shopping in " + department.name);
                departmentButton.setOnClickListener(v -> {
                    try {
                        onDepartmentSelected(department, v);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Each tile gets 4dp only on its inner side, giving an 8dp gap between columns and
                // flush outer edges.
                tileParams.setMargins(column == 0 ? 0 : dp(4), dp(4), column == 0 ? dp(4) : 0, dp(4));
                gridRow.addView(departmentButton, tileParams);
            }
            panel.addView(gridRow);
        }
        panel.addView(text("Alcohol availability is location-dependent and restricted to shoppers age 21 or older. Pharmacy and health results are product facts only—not medical advice.", 10, MUTED, false));
        return panel;
    }

    private void onSimpleCategoryClicked(View v) throws JSONException {
        // apply() updates the in-memory preference before returning and writes to disk later.
        // Clearing the department and passing an empty query rebuilds the shop with no category
        // chosen.
        state.prefs.edit().putBoolean("advanced_category_mode", false).apply();
        activeDepartmentName = "";
        showShop("");
    }

    private void onAdvancedCategoryClicked(View v) throws JSONException {
        state.prefs.edit().putBoolean("advanced_category_mode", true).apply();
        activeDepartmentName = "";
        showShop("");
    }

    private void onDepartmentSelected(ShoppingDepartment department, View v) throws JSONException {
        activeDepartmentName = department.name;
        showShop(department.searchQuery);
    }

    private View savingsSpotlight() throws JSONException {
        LinearLayout panel = card();
        panel.setBackground(rounded(Color.rgb(255, 247, 218), 18, GOLD, 1));
        panel.addView(text("20 MOST-POPULAR-BRAND SAVINGS & PICKS", 20, DARK_MOSS, true));
        panel.addView(text("Saved retailers appear first. Recognized brands with exact sourced, presentation-ready package images rank ahead of less-established brands unless you choose another sort.", 13, MUTED, false));
        Spinner spotlightSort = spinner(new String[] {
                "Recommended", "Price: Low to High", "Price: High to Low",
                "Unit Price: Low to High", "Top Rated", "Popularity: Most Popular",
                "Popularity: Least Popular"
        });
        panel.addView(spotlightSort);

        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout shelf = row();
        strip.addView(shelf);

        // Saved nearby stores come first, in saved order, mapped to supported ids. Unrecognized
        // names map to "" and are skipped, and duplicates are dropped.
        List<String> savedZipcodeStoreIds = new ArrayList<>();
        for (NearbyStoreClient.StoreResult savedStore : savedNearbyStores()) {
            String demoStoreId = recognizedDemoStoreId(savedStore.name);
            if (!demoStoreId.isEmpty() && !savedZipcodeStoreIds.contains(demoStoreId)) savedZipcodeStoreIds.add(demoStoreId);
        }
        // With no recognized saved store, the selected store leads. All remaining supported stores
        // are then appended, so every supported store is still searched, just later.
        if (savedZipcodeStoreIds.isEmpty()) savedZipcodeStoreIds.add(state.selectedStoreId);
        for (Models.Store supportedStore : SampleData.STORES) {
            if (!savedZipcodeStoreIds.contains(supportedStore.id)) savedZipcodeStoreIds.add(supportedStore.id);
        }
        // At most 20 cards, matching the panel title.
        List<ShowcaseCandidate> spotlightCandidates = recommendationCandidates(savedZipcodeStoreIds, 20);
        // This sorts a copy, so spotlightCandidates keeps its built order for every re-sort.
        // Clearing the shelf first makes repeated runs replace the cards rather than add to them.
        Runnable renderSpotlight = () -> {
            shelf.removeAllViews();
            List<ShowcaseCandidate> ordered = new ArrayList<>(spotlightCandidates);
            sortShowcaseCandidates(ordered, spotlightSort.getSelectedItemPosition());
            for (ShowcaseCandidate deal : ordered) {
                shelf.addView(showcaseProductCard(deal.product, deal.store.shortName, deal.store.id, deal.callout));
            }
        };
        // The spinner also reports its initial selection, so this render can run more than once.
        // The clear at the start keeps that harmless.
        spotlightSort.setOnItemSelectedListener(new SimpleItemSelected(position -> onSpotlightSortSelected(renderSpotlight, position)));
        renderSpotlight.run();
        // The shelf is always rendered, but the strip is attached only when there is at least one
        // candidate.
        if (spotlightCandidates.isEmpty()) {
            panel.addView(text("No promotional signal is available for the selected supported retailers right now.", 13, MUTED, false));
        } else {
            panel.addView(strip);
        }
        Button allButton = secondaryButton("VIEW ALL SAVINGS & HISTORY");
        allButton.setOnClickListener(v -> onViewAllSavingsClicked(v));
        panel.addView(allButton);
        panel.addView(text("Most Popular and Least Popular are catalog-priority signals, not claimed retailer sales counts. Verify the exact item, branch, membership, promotion dates, and checkout price. These are price-watch candidates, not guaranteed live offers.", 10, CORAL, true));
        return panel;
    }

    static void onSpotlightSortSelected(Runnable renderSpotlight, int ignoredPosition) {
        renderSpotlight.run();
    }

    private void onViewAllSavingsClicked(View ignored) {
        showSavings();
    }

    private List<ShowcaseCandidate> recommendationCandidates(List<String> preferredStores, int maxItems) {
        List<ShowcaseCandidate> offers = new ArrayList<>();
        List<String> selectedProductIds = new ArrayList<>();
        List<Models.Product> rankedProducts = new ArrayList<>(SampleData.PRODUCTS);
        // Order is ascending popularBrandRank, then highest rating, then display name. Because the
        // loop stops at maxItems, this ranking decides which products make the cut, not just their
        // order.
        rankedProducts.sort(Comparator
                .comparingInt((Models.Product product) -> popularBrandRankOf(product))
                .thenComparing((Models.Product product) -> negatedRating(product))
                .thenComparing((Models.Product product) -> displayNameOf(product), String.CASE_INSENSITIVE_ORDER));
        // First pass takes only promoted or lowest-priced offers; the second pass fills the remaining slots.
        for (int pass = 0; pass < 2 && offers.size() < maxItems; pass++) {
            for (Models.Product product : rankedProducts) {
                if (selectedProductIds.contains(product.id)) continue;
                for (String storeId : preferredStores) {
                    Models.Store store = SampleData.store(storeId);
                    Models.Offer offer = product.offer(storeId);
                    if (offer == null || !offer.available()) continue;
                    boolean hasSignal = offer.promotion != null
                            || isLowestPrototypePrice(product, offer.inStorePrice);
                    // A product that reaches the second pass had no signaled offer at any
                    // preferred store in the first pass, so with the same data it normally gets
                    // the "Recommended popular product" callout and deal false.
                    if (pass == 0 && !hasSignal) continue;
                    String callout = offer.promotion != null
                            ? offer.promotion
                            : (isLowestPrototypePrice(product, offer.inStorePrice)
                                    ? "Lowest supported-store estimate"
                                    : "Recommended popular product");
                    offers.add(new ShowcaseCandidate(product, store, callout, hasSignal));
                    selectedProductIds.add(product.id);
                    break;
                }
                if (offers.size() >= maxItems) break;
            }
        }
        return offers;
    }

    static int popularBrandRankOf(Models.Product product) {
        return CatalogClient.popularBrandRank(product.brand);
    }

    /**
     * Returned boxed so the natural-order thenComparing can use it. Negating puts higher ratings
     * first, e.g. 4.8 becomes -4.8 and sorts before 4.2's -4.2.
     */
    static Double negatedRating(Models.Product product) {
        return -product.rating;
    }

    static String displayNameOf(Models.Product product) {
        return product.displayName();
    }

    static final class ShowcaseCandidate {
        final Models.Product product;
        final Models.Store store;
        final String callout;
        final boolean deal;

        ShowcaseCandidate(Models.Product product, Models.Store store, String callout, boolean deal) {
            this.product = product;
            this.store = store;
            this.callout = callout;
            this.deal = deal;
        }

        /**
         * A missing offer or price maps to Double.MAX_VALUE, so unpriced items sort after priced
         * ones in the low-to-high order.
         */
        double price() {
            Models.Offer offer = product.offer(store.id);
            return offer == null || offer.inStorePrice == null ? Double.MAX_VALUE : offer.inStorePrice;
        }

        double unitPrice() {
            Double value = product.unitPrice(store.id);
            return value == null ? Double.MAX_VALUE : value;
        }
    }

    /**
     * Adapts the spinner listener to a single position callback. Clearing the selection does
     * nothing.
     */
    static final class SimpleItemSelected implements android.widget.AdapterView.OnItemSelectedListener {
        interface Action {
            void run(int position);
        }

        private final Action action;

        SimpleItemSelected(Action action) {
            this.action = action;
        }

        @Override
        public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            action.run(position);
        }

        @Override
        public void onNothingSelected(android.widget.AdapterView<?> parent) {
        }
    }

    /**
     * Selections follow the spinner labels in order (0 Recommended … 6 Least Popular), and unknown
     * values fall back to Recommended. List.sort is stable, so ties keep the order the candidates
     * were built in.
     */
    static void sortShowcaseCandidates(List<ShowcaseCandidate> offers, int selection) {
        java.util.Comparator<ShowcaseCandidate> comparator;
        if (selection == 1) {
            comparator = Comparator.comparingDouble(ShowcaseCandidate::price);
        } else if (selection == 2) {
            comparator = Comparator.comparingDouble(ShowcaseCandidate::price).reversed();
        } else if (selection == 3) {
            comparator = Comparator.comparingDouble(ShowcaseCandidate::unitPrice);
        } else if (selection == 4) {
            comparator = Comparator.comparingDouble(MainActivity::candidateRating).reversed();
        } else if (selection == 5) {
            comparator = Comparator.comparingInt(MainActivity::candidateBrandRank)
                    .thenComparing(MainActivity::candidateDisplayName, String.CASE_INSENSITIVE_ORDER);
        } else if (selection == 6) {
            comparator = (left, right) -> Integer.compare(candidateBrandRank(right), candidateBrandRank(left));
        } else {
            // Recommended puts signaled deals first (false maps to 1), then lower brand rank, then
            // lower price.
            comparator = Comparator.comparing((ShowcaseCandidate offer) -> offer.deal ? 0 : 1)
                    .thenComparingInt(MainActivity::candidateBrandRank)
                    .thenComparingDouble(ShowcaseCandidate::price);
        }
        offers.sort(comparator);
    }

    static double candidateRating(ShowcaseCandidate offer) {
        return offer.product.rating;
    }

    static int candidateBrandRank(ShowcaseCandidate offer) {
        return CatalogClient.popularBrandRank(offer.product.brand);
    }

    static String candidateDisplayName(ShowcaseCandidate offer) {
        return offer.product.displayName();
    }
}
