package com.pridatec.savvykin;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int GOLD = Color.rgb(245, 190, 50);
    private static final int CORAL = Color.rgb(166, 28, 41);
    private static final int SKY = Color.rgb(181, 30, 45);
    private static final int SUN = Color.rgb(245, 190, 50);
    private static final int PALE_SKY = Color.rgb(255, 241, 232);
    private static final int PALE_SUN = Color.rgb(255, 244, 211);

    private AppState state;
    private int catalogRequestId;
    private String activeDepartmentName = "";

    private void showShop(String query) throws JSONException {
        clearPageHost();
        
String firstName = state.preferenceString("profile_first_name", "").trim();
if (firstName.isEmpty()) {
    String profileName = state.preferenceString("profile_name", "Shopper").trim();
    // The greeting uses the first whitespace-separated word of the profile name. A blank profile
    // name falls back to "Shopper".
    firstName = profileName.isEmpty() ? "Shopper" : profileName.split("\\s+")[0];
}
// Locale.US keeps upper-casing the same on every device language, so a Turkish locale cannot
// change how "i" is cased.
LinearLayout page = beginPage("HI " + firstName.toUpperCase(Locale.US) + "!", "Choose a store, set your budget, then find an item.");
        // This is posted so it runs after this page has been built. It is queued again on every
        // showShop call.
        page.post(() -> {
            // Runnable cannot throw checked exceptions, so JSONException is rethrown unchecked.
            // The same wrapping is used in every listener below.
            try { showOnboarding(); } catch (JSONException e) { throw new IllegalStateException(e); }
        });
        page.addView(demoBanner());

        View verificationStatus = accountEmailStatusCard();
        if (verificationStatus != null) {
            page.addView(verificationStatus);
        }

        CartRaceView cartRace = new CartRaceView(this);
        LinearLayout.LayoutParams cartParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(184));
        cartParams.setMargins(0, dp(4), 0, dp(12));
        page.addView(cartRace, cartParams);

        LinearLayout planCard = card();
        planCard.setBackground(rounded(PALE_SKY, 18, SKY, 1));
        planCard.addView(sectionTitle("1. Choose your store and budget"));
        List<NearbyStoreClient.StoreResult> retailers = savedNearbyStores();
        if (retailers.isEmpty()) {
            planCard.addView(text("No saved retailer is available. Update your profile and choose 3–5 stores first.", 14, CORAL, true));
            Button addStores = secondaryButton("Choose my retailers");
            addStores.setOnClickListener(view -> {
                try { showOnboarding(); } catch (JSONException e) { throw new IllegalStateException(e); }
            });
            planCard.addView(addStores);
        } else {
            String selectedSourceId = state.preferenceString("selected_nearby_store_id", retailers.get(0).sourceId);
            NearbyStoreClient.StoreResult selected = retailers.get(0);
            for (NearbyStoreClient.StoreResult store : retailers) {
                // The last retailer whose id matches the saved one is chosen. If the saved id is
                // no longer in the list, the first retailer stays selected.
                if (store.sourceId.equals(selectedSourceId)) selected = store;
            }
            // selectedStoreId is derived from the chosen retailer's name. The cart summary below
            // is priced against it.
            state.selectedStoreId = demoPriceStoreId(selected.name, state.selectedStoreId);
            String[] names = new String[retailers.size()];
            int selectedPosition = 0;
            for (int index = 0; index < retailers.size(); index++) {
                NearbyStoreClient.StoreResult store = retailers.get(index);
                // One decimal place is shown, so 2.34 miles becomes "2.3 mi".
                names[index] = store.name + " • " + String.format(Locale.US, "%.1f mi", store.miles);
                if (store.sourceId.equals(selected.sourceId)) selectedPosition = index;
            }
            Spinner storePicker = spinner(names);
            storePicker.setSelection(selectedPosition);
            final List<NearbyStoreClient.StoreResult> storeChoices = retailers;
            final String activeQuery = query;
            storePicker.setOnItemSelectedListener(new SimpleItemSelected(position -> {
                NearbyStoreClient.StoreResult pickedStore = storeChoices.get(position);
                // A Spinner reports its initial selection once laid out. This check stops that
                // report, or a re-pick of the saved store, from rebuilding the page forever. When
                // no store is saved yet, the first report saves the shown store and rebuilds once.
                if (pickedStore.sourceId.equals(state.preferenceString("selected_nearby_store_id", ""))) return;
                state.prefs.edit().putString("selected_nearby_store_id", pickedStore.sourceId).apply();
                state.selectedStoreId = demoPriceStoreId(pickedStore.name, state.selectedStoreId);
                try { showShop(activeQuery); } catch (JSONException e) { throw new IllegalStateException(e); }
            }));
            planCard.addView(storePicker);
            String distance = selected.driveMinutes == null ? "drive time unavailable" : "about " + selected.driveMinutes + " min drive";
            planCard.addView(text(selected.address + " • " + distance, 12, MUTED, false));
        }

        LinearLayout budgetRow = row();
        EditText budgetInput = field("Budget", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The field always shows two decimals, so a budget of 25 appears as "25.00".
        budgetInput.setText(String.format(Locale.US, "%.2f", state.budget));
        budgetRow.addView(budgetInput, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button setBudget = smallButton("Set budget");
        styleBudgetButton(setBudget, state.budgetSaved);
        budgetRow.addView(setBudget);
        planCard.addView(budgetRow);

        Models.CartSummary summary = state.summary(state.selectedStoreId);
        // A remaining amount of exactly zero counts as within budget and uses the normal colour.
        // Only an overspend turns it coral.
        TextView budgetText = text("Remaining: " + MoneyMath.dollars(state.budget - summary.total), 18, state.budget - summary.total >= 0 ? MOSS : CORAL, true);
        planCard.addView(budgetText);

        // The watcher is attached only after the stored budget is written into the field.
        // Otherwise that initial setText would mark the budget unsaved.
        budgetInput.addTextChangedListener(new BudgetWatcher(setBudget));
        setBudget.setOnClickListener(view -> {
            try {
                double value = Double.parseDouble(budgetInput.getText().toString());
                // Out-of-range values reuse the parse-failure path. NumberFormatException is an
                // IllegalArgumentException, so the catch below handles both an empty or
                // non-numeric field and values outside 0.01 to 1,000,000.
                if (value <= 0 || value > 1_000_000) throw new NumberFormatException();
                state.saveBudget(value);
                styleBudgetButton(setBudget, true);
                double remaining = state.budget - state.summary(state.selectedStoreId).total;
                budgetText.setText("Remaining: " + MoneyMath.dollars(remaining));
                budgetText.setTextColor(remaining >= 0 ? MOSS : CORAL);
                budgetInput.clearFocus();
                playBudgetSavedSound(setBudget);
                Toast.makeText(this, "Budget saved ✓", Toast.LENGTH_LONG).show();
            } catch (IllegalArgumentException ex) {
                Toast.makeText(this, "Enter a budget from $0.01 to $1,000,000 with at most two decimal places.", Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException ex) {
                // An IllegalStateException raised while saving or updating shows a storage message
                // instead of crashing the click.
                Toast.makeText(this, "The budget could not be saved. Check device storage and try again.", Toast.LENGTH_LONG).show();
            }
        });
        budgetInput.setOnEditorActionListener((view, action, event) -> {
            // Returning false lets other editor actions keep their default handling.
            if (!isKeyboardSubmitAction(action, event)) return false;
            hideKeyboard(budgetInput);
            budgetInput.clearFocus();
            // The keyboard submit goes through the button so both paths share the same validation
            // and save.
            setBudget.performClick();
            return true;
        });
        page.addView(planCard);

        LinearLayout searchCard = card();
        searchCard.setBackground(rounded(PALE_SUN, 18, SUN, 1));
        searchCard.addView(sectionTitle("2. Search or scan an item"));
        LinearLayout searchRow = row();
        EditText input = field("Product name or UPC/barcode", InputType.TYPE_CLASS_TEXT);
        input.setText(query);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(input, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button search = smallButton("Search");
        search.setOnClickListener(view -> {
            hideKeyboard(input);
            input.clearFocus();
            // A typed search leaves any department. Chip searches keep the department so its cards
            // stay visible.
            activeDepartmentName = "";
            try { showShop(input.getText().toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
        });
        input.setOnEditorActionListener((view, action, event) -> {
            if (!isKeyboardSubmitAction(action, event)) return false;
            search.performClick();
            return true;
        });
        searchRow.addView(search);
        searchCard.addView(searchRow);

        Button picture = secondaryButton("SCAN / CHOOSE PRODUCT PHOTO");
        picture.setOnClickListener(view -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // 44 identifies this photo pick when the result comes back. Any result handling has to
            // use the same code.
            startActivityForResult(pick, 44);
        });
        searchCard.addView(picture);
        searchCard.addView(text("Search by product name or barcode. JustMyPick checks your saved retailers and clearly labels anything it cannot verify.", 12, MUTED, false));
        page.addView(searchCard);

        // An empty query shows browsing content only. No catalog or store lookup is started for
        // it.
        if (query.trim().isEmpty()) {
            page.addView(shoppingDepartmentGrid());
            page.addView(savingsSpotlight());
        }

        ShoppingDepartment activeDepartment = ShoppingDepartment.named(activeDepartmentName);
        if (activeDepartment != null && !activeDepartment.popularSearches.isEmpty()) {
            LinearLayout popularSearches = card();
            popularSearches.setBackground(rounded(Color.rgb(247, 241, 255), 18, Color.rgb(170, 139, 221), 1));
            popularSearches.addView(text("POPULAR STARTING POINTS IN " + activeDepartment.name.toUpperCase(Locale.US), 16, DARK_MOSS, true));
            popularSearches.addView(text("These familiar product types start a focused current-catalog search for " + shoppingAreaLabel() + ". Verified local popularity evidence ranks first when a provider supplies it; otherwise JustMyPick uses recognizable national brands.", 12, MUTED, false));
            LinearLayout chips = row();
            for (String searchText : activeDepartment.popularSearches) {
                Button chip = secondaryButton(searchText);
                chip.setOnClickListener(view -> {
                    try { showShop(searchText); } catch (JSONException e) { throw new IllegalStateException(e); }
                });
                chips.addView(chip);
            }
            HorizontalScrollView chipScroll = new HorizontalScrollView(this);
            chipScroll.setHorizontalScrollBarEnabled(false);
            chipScroll.addView(chips);
            popularSearches.addView(chipScroll);
            page.addView(popularSearches);
        }

        // Sample products are looked up only for a non-empty query.
        List<Models.Product> sampleResults = query.trim().isEmpty() ? Collections.emptyList() : SampleData.productsFor(query);

        if (activeDepartment != null && !sampleResults.isEmpty()) {
            LinearLayout showcase = card();
            showcase.setBackground(rounded(PALE_SKY, 18, SKY, 1));
            showcase.addView(text("POPULAR BRAND PICKS FOR " + shoppingAreaLabel().toUpperCase(Locale.US), 18, DARK_MOSS, true));
            showcase.addView(text("Every category uses the shopper's saved area. Verified local popularity ranks first when available; these sourced cards use recognizable national-brand order until an authorized local sales signal is available.", 12, MUTED, false));
            HorizontalScrollView showcaseScroll = new HorizontalScrollView(this);
            showcaseScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout productDeck = row();
            List<Models.Product> showcaseProducts = new ArrayList<>(sampleResults);
            // Brand rank first, then highest rating, then name.
            showcaseProducts.sort(Comparator.comparingInt((Models.Product item) -> CatalogClient.popularBrandRank(item.brand))
                    .thenComparing(item -> -item.rating)
                    .thenComparing(Models.Product::displayName, String.CASE_INSENSITIVE_ORDER));
            for (Models.Product product : showcaseProducts) {
                String store = bestAvailablePrototypeStore(product);
                String storeName = SampleData.store(store).shortName;
                productDeck.addView(showcaseProductCard(product, storeName, store, "Popular sourced brand"));
            }
            showcaseScroll.addView(productDeck);
            showcase.addView(showcaseScroll);
            showcase.addView(text("Package photos are official or exact sourced product images. Current local price and inventory still require retailer verification.", 10, MUTED, false));
            page.addView(showcase);
        }

        if (query.trim().isEmpty()) {
            // The id is bumped even without a search, so any reply still in flight from an earlier
            // query is discarded by its id check.
            catalogRequestId++;
            return;
        }

        List<NearbyStoreClient.StoreResult> realRetailers = realSavedNearbyStores();
        // Only a whole query of 8 to 14 digits counts as a barcode. For example, a 12-digit code
        // matches, while 7 digits or digits with surrounding spaces do not.
        String identityMode = query.matches("\\d{8,14}")
                ? "Checking this exact barcode at your saved stores…"
                : "Finding matching products and checking your saved stores…";
        page.addView(text(identityMode, 13, MOSS, true));
        page.addView(sectionTitle(activeDepartmentName.isEmpty() ? "Real internet product records" : "Popular in " + activeDepartmentName + " • " + shoppingAreaLabel()));
        Spinner sortSelector = spinner(new String[] {
                "Local relevance / recommended",
                "Popularity: Verified local, then national",
                "Popularity: Least popular first",
                "Newest Catalog Updates",
                "Brand: A to Z"
        });
        page.addView(sortSelector);
        LinearLayout internetList = column();
        internetList.addView(text("Searching current internet catalogs…", 14, MUTED, true));
        page.addView(internetList);
        List<CatalogClient.CatalogItem> liveCatalogProducts = new ArrayList<>();
        // These are single-element arrays so the callback lambdas can write them and the renderer
        // can read the latest values. Captured locals must be effectively final.
        String[] catalogRetrievedAt = new String[] {""};
        String[] catalogAuthorityNotice = new String[] {""};
        Runnable renderCatalogProducts = () -> renderInternetResults(liveCatalogProducts, internetList, sortSelector, query, catalogRetrievedAt, catalogAuthorityNotice);
        // A sort change only re-renders the already fetched list and never starts a new request.
        // The Spinner's initial report arrives while the list is still empty.
        sortSelector.setOnItemSelectedListener(new SimpleItemSelected(position -> renderCatalogProducts.run()));
        // Each search takes a fresh id and captures it. The callbacks compare it with the field to
        // tell whether this page is still the current one.
        int catalogRequest = ++catalogRequestId;
        List<String> liveRetailerNames = new ArrayList<>();
        for (NearbyStoreClient.StoreResult store : realRetailers) liveRetailerNames.add(store.name);
        catalogClient().search(query, shoppingAreaLabel(), liveRetailerNames, new CatalogClient.Callback() {
            @Override public void onSuccess(List<CatalogClient.CatalogItem> products,
                                            String retrievedAt,
                                            String authoritativeNotice) {
                runOnUiThread(() -> {
                    // A newer showShop call has bumped catalogRequestId since this search started,
                    // so a late reply is dropped and never overwrites the newer page.
                    if (catalogRequest != catalogRequestId) return;
                    internetList.removeAllViews();
                    liveCatalogProducts.clear();
                    liveCatalogProducts.addAll(products);
                    catalogRetrievedAt[0] = retrievedAt;
                    catalogAuthorityNotice[0] = authoritativeNotice;
                    if (products.isEmpty()) {
                        LinearLayout authoritativeOnly = card();
                        authoritativeOnly.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                        authoritativeOnly.addView(text("NO AUTHORITATIVE LOCAL PRODUCT FOUND", 13, DARK_MOSS, true));
                        authoritativeOnly.addView(text("We did not find this product in GS1 US Verified or authorized retailer listings for this area. Public-web or unknown-authority records are hidden in this mode.", 12, INK, false));
                        if (!authoritativeNotice.isEmpty()) authoritativeOnly.addView(text(authoritativeNotice, 11, MUTED, false));
                        internetList.addView(authoritativeOnly);
                    } else {
                        renderCatalogProducts.run();
                    }
                });
            }
            @Override public void onFailure(String message) {
                runOnUiThread(() -> {
                    if (catalogRequest != catalogRequestId) return;
                    internetList.removeAllViews();
                    LinearLayout unavailable = card();
                    unavailable.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                    unavailable.addView(text("REAL PRODUCT SOURCE NOT CONNECTED", 13, DARK_MOSS, true));
                    unavailable.addView(text("JustMyPick will not create sample products, fake barcodes, or fake brands when this source returns no reply. Available retailers, prices, and stock remain separately marked unavailable until a real provider is connected.", 12, INK, false));
                    unavailable.addView(text(message, 11, MUTED, false));
                    internetList.addView(unavailable);
                });
            }
        });

        
        page.addView(sectionTitle("Real nearby retailer availability"));
        // The availability check uses only realSavedNearbyStores. The store picker above may offer
        // stores that are not listed here.
        if (realRetailers.isEmpty()) {
            LinearLayout noRealRetailers = card();
            noRealRetailers.addView(text("No real nearby retailers are saved yet.", 16, INK, true));
            noRealRetailers.addView(text("Open Profile, update nearby stores from your address or current location, and save 3–5 real stores. Demo stores are never used for this availability check.", 13, MUTED, false));
            Button findRealRetailers = secondaryButton("Find and save real nearby stores");
            findRealRetailers.setOnClickListener(v -> {
                try { showOnboarding(); } catch (JSONException e) { throw new IllegalStateException(e); }
            });
            noRealRetailers.addView(findRealRetailers);
            page.addView(noRealRetailers);
        } else {
            List<RetailerStatusCard> visibleRetailers = new ArrayList<>();
            for (NearbyStoreClient.StoreResult retailer : realRetailers) {
                RetailerStatusCard retailerCard = retailerStatusCard(retailer, query);
                visibleRetailers.add(retailerCard);
                page.addView(retailerCard.container);
            }
            LinearLayout resultHost = column();
            resultHost.addView(text("Checking current official retailer pages for these exact locations…", 14, MUTED, true));
            page.addView(resultHost);
            List<String> retailerDetails = new ArrayList<>();
            for (NearbyStoreClient.StoreResult retailer : realRetailers) retailerDetails.add(retailerDescriptor(retailer));
            String serviceProblem = AccountClient.endpointIssue("http://10.0.2.2:8787/");
            if (serviceProblem.isEmpty()) {
                webResearchClient().search(query, webSearchLocation(), retailerDetails, new CatalogClient.Callback() {
                    @Override public void onSuccess(List<CatalogClient.CatalogItem> researchEvidence, String retrievedAt, String authoritativeNotice) {
                        runOnUiThread(() -> {
                            // The page may be gone by the time this reply arrives. A finishing or
                            // destroyed activity, or a newer search, leaves these cards untouched.
                            if (isFinishing() || isDestroyed() || catalogRequest != catalogRequestId) return;
                            resultHost.removeAllViews();
                            for (RetailerStatusCard retailerCard : visibleRetailers) {
                                CatalogClient.CatalogItem evidence = null;
                                for (CatalogClient.CatalogItem candidate : researchEvidence) {
                                    // Evidence is matched to a card by store page URL, and the
                                    // first match wins. Objects.equals tolerates a null URL on
                                    // either side. With no match, the card is shown as
                                    // unconfirmed.
                                    if (Objects.equals(candidate.pageUrl, retailerCard.store.pageUrl)) { evidence = candidate; break; }
                                }
                                applyRetailerAvailability(retailerCard, evidence == null ? "" : evidence.stockStatus, evidence != null);
                            }
                        });
                    }
                    @Override public void onFailure(String ignored) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed() || catalogRequest != catalogRequestId) return;
                            resultHost.removeAllViews();
                            for (RetailerStatusCard retailerCard : visibleRetailers) applyRetailerAvailability(retailerCard, "", false);
                        });
                    }
                });
            } else {
                // No request is made here. Every card is marked unconfirmed at once and the notice
                // replaces the placeholder.
                resultHost.removeAllViews();
                for (RetailerStatusCard retailerCard : visibleRetailers) applyRetailerAvailability(retailerCard, "", false);
                LinearLayout serviceNotice = card();
                serviceNotice.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                serviceNotice.addView(text("LIVE STORE CHECKS ARE NOT CONNECTED YET", 13, DARK_MOSS, true));
                serviceNotice.addView(text("Product availability and exact stock cannot be confirmed in this phone test build. Your saved retailers remain available for shopping and comparison.", 12, INK, false));
                resultHost.addView(serviceNotice);
            }
        }
// Prototype examples appear only outside a department. Inside one, the same samples are shown in
// the showcase instead.
if (!sampleResults.isEmpty() && activeDepartment == null) {
            page.addView(sectionTitle("Prototype comparison examples • not live"));
            for (Models.Product product : sampleResults) page.addView(productCard(product, state.selectedStoreId, true));
        }

    }

    /**
     * The cards are rebuilt from the fetched list using the sort chosen at this moment. The
     * timestamp and notice are read from their arrays at render time.
     */
    private void renderInternetResults(List<CatalogClient.CatalogItem> products,
                                       LinearLayout host,
                                       Spinner sortSelector,
                                       String query,
                                       String[] retrievedAt,
                                       String[] authoritativeNotice) {
        // An empty list leaves the host alone. The "Searching…" placeholder, or the no-result
        // card, survives sort changes made before results arrive.
        if (products.isEmpty()) return;
        host.removeAllViews();
        // The copy is sorted so the shared list keeps its fetch order for later re-sorts.
        List<CatalogClient.CatalogItem> displayed = new ArrayList<>(products);
        sortCatalogProducts(displayed, sortSelector.getSelectedItemPosition(), query);
        for (CatalogClient.CatalogItem product : displayed) {
            host.addView(internetProductCard(product, retrievedAt[0]));
        }
        if (!authoritativeNotice[0].isEmpty()) host.addView(text(authoritativeNotice[0], 11, MUTED, false));
    }


    /**
     * This adapts a one-argument lambda to the Spinner listener, and a cleared selection is
     * ignored. Android also calls onItemSelected for the initial selection, so each action must
     * tolerate that first call.
     */
    static final class SimpleItemSelected implements AdapterView.OnItemSelectedListener {
        interface Action { void run(int position); }

        private final Action action;

        SimpleItemSelected(Action action) {
            this.action = action;
        }

        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            action.run(position);
        }

        @Override public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * This keeps the views of one retailer card so availability results can update them in place
     * after the page is built.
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

        RetailerStatusCard(NearbyStoreClient.StoreResult store,
                           LinearLayout container,
                           TextView product,
                           TextView price,
                           TextView availability,
                           TextView stock,
                           TextView evidence,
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

    /**
     * This is a non-static inner class because it writes the activity's state on every edit.
     */
    class BudgetWatcher implements TextWatcher {
        final Button setBudget;

        BudgetWatcher(Button setBudget) {
            this.setBudget = setBudget;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit marks the budget as not yet saved.
            state.budgetSaved = false;
            styleBudgetButton(setBudget, false);
        }

        @Override public void afterTextChanged(Editable s) { }
    }
}
