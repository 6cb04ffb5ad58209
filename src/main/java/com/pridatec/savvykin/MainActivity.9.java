package com.pridatec.savvykin;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements BillingManager.Listener {

    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int CORAL = Color.rgb(166, 28, 41);
    private AppState state;

    private FrameLayout contentHost;
    private int activeTab;

    private void openDetailSource(Models.ProductDetails details, View v) {
        openWebUrl(details.sourceUrl);
    }

    private void openProductDetail(Models.Product product, View v) {
        showProductDetail(product);
    }

    private void addProductToList(Models.Product product, View v) {
        state.add(product.id);
        // The remaining amount is computed after the add, so it already includes the new product.
        Toast.makeText(this, product.brand + " added to your list — no purchase made • "
                                 + MoneyMath.dollars(state.budget - state.summary(state.selectedStoreId).total) + " left", Toast.LENGTH_LONG).show();
        updateNav();
    }

    private void showProductDetail(Models.Product selected) {
        clearPageHost();
        contentHost.removeAllViews();
        LinearLayout page = beginPage("Product comparison", "Same-brand packs, comparable brands, store prices, and verified Product AI.");
        Button back = secondaryButton("Back to shopping");
        // Click lambdas cannot throw the checked JSONException, so it is rethrown as unchecked.
        back.setOnClickListener(v -> { try { showRelatedShop(selected, v); } catch (JSONException e) { throw new IllegalStateException(e); } });
        page.addView(back, 0);
        page.addView(productCard(selected, state.selectedStoreId, false));

        LinearLayout compareStores = card();
        compareStores.addView(sectionTitle("See what nearby stores have"));
        Models.Offer mainOffer = selected.offer(state.selectedStoreId);
        for (Models.Store store : SampleData.STORES) {
            Models.Offer offer = selected.offer(store.id);
            LinearLayout line = row();
            line.addView(text(store.shortName, 15, INK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (offer == null || !offer.available()) line.addView(text("Not available", 14, CORAL, true));
            else {
                String difference = "";
                if (mainOffer != null && mainOffer.inStorePrice != null) {
                    // A positive delta means this store is cheaper than the selected store. For
                    // example, main 4.99 and this store 3.99 gives " • save $1.00", while a
                    // negative delta gives " • costs …".
                    double delta = mainOffer.inStorePrice.doubleValue() - offer.inStorePrice.doubleValue();
                    difference = " • " + (delta >= 0 ? "save " : "costs ") + MoneyMath.dollars(Math.abs(delta));
                }
                TextView price = text(MoneyMath.dollars(offer.inStorePrice) + difference, 14,
                        mainOffer != null && mainOffer.inStorePrice != null && !(offer.inStorePrice.doubleValue() >= mainOffer.inStorePrice.doubleValue()) ? MOSS : INK, true);
                line.addView(price);
            }
            compareStores.addView(line);
        }
        page.addView(compareStores);

        page.addView(sectionTitle("All selling sizes and comparable brands"));
        Spinner sort = spinner(new String[]{"Unit Price: Low to High", "Price: Low to High", "Price: High to Low", "Customer Rating: High to Low", "Quality Score: High to Low", "Popularity: Most Popular", "Popularity: Least Popular", "Brand: A to Z"});
        page.addView(sort);
        LinearLayout results = column();
        page.addView(results);
        Runnable render = () -> sortRelatedProducts(results, selected, sort);
        sort.setOnItemSelectedListener(new SimpleItemSelected(position -> render.run()));
        render.run();

        LinearLayout aiCard = card();
        aiCard.addView(sectionTitle("Ask Product AI"));
        aiCard.addView(text("Questions are limited to this product’s reviews, ratings, ingredients, quality, pack, price, and value. Current factual answers require web citations.", 13, MUTED, false));
        EditText question = field("Ask about reviews, quality, or value", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        aiCard.addView(question);
        TextView answer = text("", 14, INK, false);
        Button ask = primaryButton("Ask about this product");
        ask.setOnClickListener(v -> askProductQuestion(question, ask, selected, answer, v));
        question.setOnEditorActionListener((v, actionId, event) -> onQuestionEditorAction(question, ask, v, actionId, event));
        aiCard.addView(ask);
        aiCard.addView(answer);
        page.addView(aiCard);
    }

    private void showRelatedShop(Models.Product selected, View v) throws JSONException {
        showShop(selected.family);
    }

    private void sortRelatedProducts(LinearLayout results, Models.Product selected, Spinner sort) {
                    // Clearing first means repeated calls do not duplicate cards. The spinner's
                    // own initial selection event can call this again after the direct run.
                    results.removeAllViews();
                    List<Models.Product> related = new ArrayList<>();
                    for (Models.Product p : SampleData.PRODUCTS)
                        if (p.family.equals(selected.family)) related.add(p);
                    // The spinner position selects the comparator, so this chain must stay in the
                    // same order as the labels array. Position 0 and any unmatched position sort
                    // by unit price.
                    int mode = sort.getSelectedItemPosition();
                    Comparator<Models.Product> comparator;
                    if (mode == 1) comparator = Comparator.comparingDouble(p -> priceOrMax(p, state.selectedStoreId));
                    else if (mode == 2)
                        comparator = Comparator.comparingDouble((Models.Product p) -> priceOrMax(p, state.selectedStoreId)).reversed();
                    else if (mode == 3) comparator = MainActivity::compareByRating;
                    else if (mode == 4) comparator = MainActivity::compareByQuality;
                    else if (mode == 5)
                        comparator = Comparator.comparingInt(MainActivity::popularBrandRank)
                                             .thenComparing(MainActivity::productNameKey, String.CASE_INSENSITIVE_ORDER);
                    else if (mode == 6) comparator = MainActivity::compareByBrandThenName;
                    else if (mode == 7)
                        comparator = Comparator.comparing(MainActivity::brandKey, String.CASE_INSENSITIVE_ORDER)
                                             .thenComparing(MainActivity::productNameKeyAlt, String.CASE_INSENSITIVE_ORDER);
                    else comparator = Comparator.comparingDouble(p -> unitPriceOrMax(p, state.selectedStoreId));
                    Collections.sort(related, comparator);
                    for (Models.Product item : related) results.addView(productCard(item, state.selectedStoreId, false));

    }

    private static int compareByRating(Models.Product a, Models.Product b) {
        // Putting b before a gives the highest rating first. compareByQuality uses the same
        // ordering.
        return Double.compare(b.rating, a.rating);
    }

    private static int compareByQuality(Models.Product a, Models.Product b) {
        return Integer.compare(b.quality, a.quality);
    }

    private static int popularBrandRank(Models.Product p) {
        return CatalogClient.popularBrandRank(p.brand);
    }

    private static String productNameKey(Models.Product p) {
        return p.displayName();
    }

    private static int compareByBrandThenName(Models.Product left, Models.Product right) {
        // Right is compared before left, which makes the rank order descending.
        int brandRankComparison = Integer.compare(CatalogClient.popularBrandRank(right.brand), CatalogClient.popularBrandRank(left.brand));
        return brandRankComparison != 0
                ? brandRankComparison
                : left.displayName().compareToIgnoreCase(right.displayName());
    }

    private static String brandKey(Models.Product p) {
        return p.brand;
    }

    private static String productNameKeyAlt(Models.Product p) {
        return p.displayName();
    }

    private void askProductQuestion(EditText question, Button ask, Models.Product selected, TextView answer, View v) {
        String value = question.getText().toString().trim();
        // Blank questions stop here, before the button is disabled.
        if (value.isEmpty()) {
            Toast.makeText(this, "Enter a product question first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled while a request is pending so that repeated taps do not send
        // duplicate questions. It is re-enabled only in the reply callback.
        ask.setEnabled(false);
        ask.setText("Checking current sources…");
        aiClient().ask(value, selected, SampleData.store(state.selectedStoreId), (result, success) -> {
            // The reply can arrive after the activity has gone away, and its views must not be
            // touched then.
            if (isFinishing() || isDestroyed()) return;
            ask.setEnabled(true);
            ask.setText("Ask about this product");
            answer.setText(result);
            answer.setTextColor(success ? INK : CORAL);
        });
    }

    private boolean onQuestionEditorAction(EditText question, Button ask, TextView v, int actionId, KeyEvent event) {
        // Returning false lets other editor actions and keys keep their default handling.
        // Returning true consumes the submit.
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(question);
        question.clearFocus();
        // Submitting from the keyboard goes through the button, so the empty check and disabling
        // apply in the same way.
        ask.performClick();
        return true;
    }

    /**
     * This adapts a lambda that takes the selected position to the spinner listener. Clearing the
     * selection does nothing.
     */
    static final class SimpleItemSelected implements AdapterView.OnItemSelectedListener {
        private final Action action;

        SimpleItemSelected(Action action) {
            this.action = action;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            action.run(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

        interface Action {
            void run(int position);
        }
    }

    private void editManualItem(String id) {
        ManualItems.Item item = state.manualItems.get(id);
        // An unknown id opens no dialog.
        if (item == null) return;
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText name = field("Item name", InputType.TYPE_CLASS_TEXT);
        name.setText(item.name);
        EditText price = field("Unit price (optional)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Long currentPrice = item.priceFor(state.selectedStoreId);
        price.setHint("Unit price at " + state.store(state.selectedStoreId).shortName);
        // Stored cents are shown with a dot decimal regardless of device locale, so saving without
        // edits parses back to the same value. For example, 1999 is shown as "19.99".
        if (currentPrice != null) price.setText(String.format(Locale.US, "%.2f", currentPrice / 100.0));
        form.addView(name);
        form.addView(price);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Edit your item")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save changes", null)
                .create();
        // The positive button is given a null listener and rebound here, after show, because
        // getButton returns a button only once the dialog is showing. Because of this, a failed
        // parse leaves the dialog open with the error visible instead of closing it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Long cents = null;
                String raw = price.getText().toString().trim();
                if (!raw.isEmpty()) {
                    BigDecimal d2 = new BigDecimal(raw);
                    // The scale check rejects inputs such as "1.234", so no cents are ever rounded
                    // away. "19.5" has scale 1 and becomes 1950; "19.50" has scale 2 and becomes
                    // 1950.
                    if (d2.scale() > 2) throw new IllegalArgumentException();
                    // After the scale check, moving the point two places always gives a whole
                    // number. longValueExact then throws only when the value is outside the long
                    // range. Non-numeric text has already thrown in the BigDecimal constructor,
                    // and both failures end in the catch below.
                    cents = d2.movePointRight(2).longValueExact();
                }
                // The price is saved for the currently selected store only. An empty field passes
                // null cents.
                state.manualItems.put(id, item.withPrice(name.getText().toString(), state.selectedStoreId, cents));
                state.persistCart();
                dialog.dismiss();
                showCart();
            } catch (Exception e) {
                price.setError("Enter a valid price with at most two decimal places");
            }
        }));
        dialog.show();
    }

    private void showManualItemForm() {
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText name = field("Item name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        EditText price = field("Unit price (optional)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(name);
        form.addView(price);
        form.addView(text("Use a price you entered or checked yourself. No live retailer price is implied.", 13, MUTED, false));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Add to your list")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Add item", null)
                .create();
        // This is the same deferred rebinding as in the edit dialog, so invalid input keeps the
        // add dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Long cents = null;
                String raw = price.getText().toString().trim();
                if (!raw.isEmpty()) {
                    BigDecimal d2 = new BigDecimal(raw);
                    // Too many decimals is reported on the price field and returns early. Every
                    // other failure falls to the catch and is reported on the name field.
                    if (d2.scale() > 2) {
                        price.setError("Use at most two decimal places");
                        return;
                    }
                    cents = d2.movePointRight(2).longValueExact();
                }
                state.addManual(name.getText().toString(), cents);
                dialog.dismiss();
                // The tab is set before rendering the cart and updating navigation, so both
                // reflect the list tab.
                activeTab = 1;
                showCart();
                updateNav();
                Toast.makeText(this, "Added to your list ✓", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                name.setError("Enter a name and a valid non-negative price");
            }
        }));
        dialog.show();
        name.requestFocus();
    }

    private void showCart() throws JSONException {
        clearPageHost();
        Models.Store store = state.store(state.selectedStoreId);
        NearbyStoreClient.StoreResult selectedRetailer = activeSavedStore();
        String displayStoreName = selectedRetailer == null ? store.shortName : selectedRetailer.name;
        String displayStoreAddress = selectedRetailer == null ? store.address : selectedRetailer.address;
        LinearLayout page = beginPage("Your shopping list", state.hasDemoItems() ? "Includes demonstration catalog items" : "Your items, prices and budget");
        Button addManual = primaryButton("+ Add an item");
        addManual.setOnClickListener(v -> showManualItemForm());
        page.addView(addManual);
        Models.CartSummary summary = state.summary(store.id);
        // A negative value means over budget. Only its magnitude is shown, with the "Over budget
        // by" wording.
        double remaining = state.budget - summary.total;
        LinearLayout budgetCard = card();
        budgetCard.addView(text(remaining >= 0 ? "You still have " + MoneyMath.dollars(remaining) : "Over budget by " + MoneyMath.dollars(Math.abs(remaining)), 24, remaining >= 0 ? MOSS : CORAL, true));
        budgetCard.addView(text("Budget " + MoneyMath.dollars(state.budget) + " • Estimated total " + MoneyMath.dollars(summary.total), 14, MUTED, false));
        budgetCard.addView(text(state.hasDemoItems() ? "Includes DEMONSTRATION PRICES. Live retailer prices are not connected." : "Your entered prices · Tax and retailer fees are not included. Items without a price are excluded.", 13, CORAL, true));
        // The lowercase comparison uses Locale.US so that the result does not depend on the device
        // language. The notice appears only when demo items are present, a saved retailer is
        // chosen, and that retailer's name does not contain the catalog store's short name.
        if (state.hasDemoItems() && selectedRetailer != null && !displayStoreName.toLowerCase(Locale.US).contains(store.shortName.toLowerCase(Locale.US))) {
            budgetCard.addView(text("Live checkout pricing is not connected for this retailer. The running total is a clearly labeled prototype estimate, not a live quote from " + displayStoreName + ".", 12, CORAL, true));
        }
        page.addView(budgetCard);
        // An empty list returns early, so the receipt, email, save and compare controls are never
        // shown for it.
        if (state.cart.isEmpty()) {
            LinearLayout empty = card();
            empty.setGravity(Gravity.CENTER);
            empty.addView(text("Your shopping list is ready", 23, INK, true));
            empty.addView(text("Search an item, compare the options, and add the best value.", 14, MUTED, false));
            Button start = primaryButton("Find items");
            start.setOnClickListener(v -> { try { openListTab(v); } catch (JSONException e) { throw new IllegalStateException(e); } });
            empty.addView(start);
            page.addView(empty);
            return;
        }
        page.addView(sectionTitle("Shopping list"));
        List<Models.CartLine> lines = new ArrayList<>(state.cart.values());
        for (Models.CartLine line : lines) page.addView(cartLine(line));
        LinearLayout receipt = card();
        receipt.addView(sectionTitle("Estimated shopping-list total"));
        receipt.addView(labeled("Subtotal", MoneyMath.dollars(summary.subtotal)));
        receipt.addView(labeled("Estimated tax", MoneyMath.dollars(summary.tax)));
        receipt.addView(divider());
        receipt.addView(labeled("Grand total", MoneyMath.dollars(summary.total), true));
        if (summary.unavailable > 0) {
            receipt.addView(text(summary.unavailable + " item(s) unavailable and excluded from this estimate.", 12, CORAL, true));
        }
        receipt.addView(text("No retailer order has been placed and no product payment has been processed.", 13, DARK_MOSS, true));
        receipt.addView(text("Accuracy notice: This total is an estimate. Prices, weighted-item totals, taxes, deposits, fees, discounts, coupons, availability, and package substitutions may change or differ by store and checkout time. Current promotions are not included unless explicitly shown. Your retailer receipt is the final amount.", 12, MUTED, false));
        page.addView(receipt);

        Button emailList = secondaryButton("EMAIL & PRINT THIS SHOPPING LIST");
        emailList.setOnClickListener(v -> {
            // The payload reads the current cart at click time. The summary, store name and
            // address are the ones captured when this page was rendered.
            JSONObject payload = shoppingListEmailPayload(summary, displayStoreName, displayStoreAddress);
            if (payload == null) {
                Toast.makeText(this, "Add a valid email address to your profile first.", Toast.LENGTH_LONG).show();
                return;
            }
            emailList.setEnabled(false); emailList.setText("SENDING PRINTABLE LIST…");
            accountClient().sendShoppingList(payload, (sent, message) -> {
                // This is the same lifetime guard as for Product AI answers, and it applies before
                // the button is restored.
                if (isFinishing() || isDestroyed()) return; emailList.setEnabled(true); emailList.setText("EMAIL & PRINT THIS SHOPPING LIST");
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        });
        page.addView(emailList);
        page.addView(text("The email is formatted for U.S. Letter paper and is sent to the email saved in your profile.", 11, MUTED, false));
        Button save = secondaryButton("Save this shopping list");
        save.setOnClickListener(v -> {
            boolean saved = state.saveCurrentList(System.currentTimeMillis());
            Toast.makeText(this, saved ? "Shopping list saved to your list history." : "The list could not be saved. Check storage and try again.", Toast.LENGTH_LONG).show();
        });
        page.addView(save);
        Button compare = primaryButton("Compare this entire list");
        compare.setOnClickListener(v -> { activeTab = 2; try { renderTab(); } catch (JSONException e) { throw new IllegalStateException(e); } });
        page.addView(compare);
    }

    private void openListTab(View v) throws JSONException {
        activeTab = 0;
        renderTab();
    }

    /**
     * Returns null when the profile email does not match the email pattern, when no cart line
     * produced a row, or when building the root object fails.
     */
    private JSONObject shoppingListEmailPayload(Models.CartSummary summary, String storeName, String storeAddress) {
        String email = state.preferenceString("profile_email", "").trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return null;
        String first = state.preferenceString("profile_first_name", "").trim();
        // The first name falls back to the first word of profile_name, and then to "Shopper". For
        // example, "Ana Maria Lopez" gives "Ana".
        if (first.isEmpty()) {
            String fullName = state.preferenceString("profile_name", "Shopper").trim();
            first = fullName.isEmpty() ? "Shopper" : fullName.split("\\s+")[0];
        }
        JSONArray items = new JSONArray();
        for (Models.CartLine line : state.cart.values()) {
            Models.Product product = state.product(line.productId);
            // Cart lines whose product cannot be found are left out of the email.
            if (product == null) continue;
            Models.Offer offer = product.offer(state.selectedStoreId);
            JSONObject row = new JSONObject();
            try {
                row.put("name", product.displayName());
                row.put("pack", product.pack + " • " + product.measure);
                row.put("quantity", line.quantity);
                row.put("aisle", offer == null ? "Location not available" : safe(offer.aisle, "Location not available") + " • " + safe(offer.shelf, "Shelf not available"));
                if (offer != null && offer.available()) {
                    // A line total that cannot be computed is left out; the item is still listed.
                    try {
                        row.put("lineTotal", MoneyMath.round(offer.inStorePrice.doubleValue() * line.quantity));
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                // A row that cannot be built is skipped rather than aborting the whole list.
                continue;
            }
            items.put(row);
        }
        // When no line produced a row, no email payload is created at all.
        if (items.length() == 0) return null;
        JSONObject root = new JSONObject();
        try {
            root.put("firstName", first);
            root.put("email", email);
            root.put("storeName", storeName);
            root.put("storeAddress", storeAddress);
            root.put("budget", state.budget);
            root.put("subtotal", summary.subtotal);
            root.put("tax", summary.tax);
            root.put("total", summary.total);
            root.put("remaining", MoneyMath.round(state.budget - summary.total));
            root.put("items", items);
            return root;
        } catch (Exception e) { return null; }
    }
}
