package com.pridatec.savvykin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int GOLD = Color.rgb(245, 190, 50);
    private static final int LINE = Color.rgb(230, 216, 210);
    private MediaPlayer budgetSoundPlayer;

    private AppState state;

    private void openInAppWebPage(String url, String title) {
        // safeWebsite returns an empty string for any link it rejects, so an empty result means no
        // dialog opens.
        String safeUrl = NearbyStoreClient.safeWebsite(url);
        if (safeUrl.isEmpty()) {
            Toast.makeText(this, "JustMyPick blocked an invalid retailer link.", Toast.LENGTH_LONG).show();
            return;
        }

        Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);

        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), dp(8), dp(8), dp(8));
        header.setBackgroundColor(MOSS);
        TextView heading = text(title, 14, Color.WHITE, true);
        heading.setMaxLines(2);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = secondaryButton("CLOSE");
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close);
        page.addView(header);

        TextView notice = text("Retailer page shown inside JustMyPick. Select the listed branch or sign in when the retailer requires it. The retailer controls catalog, price, and inventory accuracy.", 11, MUTED, false);
        notice.setPadding(dp(12), dp(8), dp(12), dp(8));
        page.addView(notice);

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URIs stay off, so a retailer page cannot reach local files or content
        // providers.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSafeBrowsingEnabled(true);
        // HTTP subresources are never loaded into an HTTPS page.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new ExternalLinkClient());
        page.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));

        dialog.setContentView(page);
        // The WebView is stopped and blanked before destroy(), and it must not be touched after
        // destroy().
        dialog.setOnDismissListener(d -> {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        });
        // The full-screen size is set both before and after show(), so it holds whichever time the
        // window applies its layout.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Loading starts only after the dialog is showing and the navigation filter is attached.
        webView.loadUrl(safeUrl);
    }

    // Keeps navigation inside the dialog limited to links that pass the retailer URL check.
    class ExternalLinkClient extends WebViewClient {
        private boolean allow(String rawUrl) {
            return !NearbyStoreClient.safeWebsite(rawUrl).isEmpty();
        }

        /**
         * Returning true cancels the navigation, so a rejected link simply does nothing. Links
         * that pass load inside this same WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
            return !allow(url);
        }

        /**
         * This is the older String overload; it applies the same rule where WebView calls this one
         * instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !allow(url);
        }
    }

    /**
     * Keeps the last two comma parts, e.g. "12 Oak St, Springfield, IL 62701" becomes
     * "Springfield, IL 62701". With no comma it returns the whole trimmed value, including the
     * "Address not added" default.
     */
    private String webSearchLocation() {
        String address = state.preferenceString("profile_address", "Address not added").trim();
        String[] parts = address.split(",");
        if (parts.length >= 2) {
            return parts[parts.length - 2].trim() + ", "
                    + parts[parts.length - 1].trim();
        }
        return address;
    }

    /**
     * Order is city+state, then state+ZIP, then ZIP, then a generic label. For example
     * "austin"/"tx" gives "austin, TX"; only the state is upper-cased.
     */
    private String shoppingAreaLabel() {
        String city = state.preferenceString("profile_city", "").trim();
        // Locale.US keeps upper-casing independent of the device language.
        String stateCode = state.preferenceString("profile_state", "").trim().toUpperCase(Locale.US);
        String zip = state.preferenceString("profile_zip", "").trim();
        if (!city.isEmpty() && !stateCode.isEmpty()) return city + ", " + stateCode;
        if (!stateCode.isEmpty() && !zip.isEmpty()) return stateCode + " " + zip;
        if (!zip.isEmpty()) return "ZIP " + zip;
        return "your saved area";
    }

    /**
     * Rounds to whole pixels, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void styleBudgetButton(Button button, boolean saved) {
        button.setText(saved ? "Saved ✓" : "Set budget");
        button.setTextColor(saved ? DARK_MOSS : MOSS);
        button.setBackground(rounded(saved ? GOLD : Color.WHITE, 13, saved ? GOLD : LINE, 1));
        button.setContentDescription(saved
                ? "Budget saved"
                : "Set and save shopping budget");
    }

    /**
     * Haptics, the accessibility announcement and the pulse always run. It returns true only when
     * sound playback actually started.
     */
    private boolean playBudgetSavedSound(View buttonView) {
        // CONFIRM exists only on API 30 (R) and later; older devices get LONG_PRESS.
        buttonView.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM
                : HapticFeedbackConstants.LONG_PRESS);
        // Any earlier player is released first, so repeated taps never keep two players alive.
        releaseBudgetSoundPlayer();
        buttonView.announceForAccessibility("Budget saved");
        // The pulse is skipped when the system animator scale is off.
        if (ValueAnimator.areAnimatorsEnabled()) {
            buttonView.animate()
                    .scaleX(1.025f)
                    .scaleY(1.025f)
                    .setDuration(100)
                    .withEndAction(() -> buttonView.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100)
                            .start())
                    .start();
        }
        if (!state.preferenceBoolean("sound_enabled", false)) return false;
        try {
            MediaPlayer player = MediaPlayer.create(MainActivity.this, R.raw.money_sound_effect);
            if (player == null) return false;
            // The field is set before the listeners are attached, so either callback can recognise
            // and clear this player.
            budgetSoundPlayer = player;
            player.setOnCompletionListener(this::onBudgetSoundCompleted);
            player.setOnErrorListener(this::onBudgetSoundError);
            player.start();
            return true;
        } catch (RuntimeException ignored) {
            releaseBudgetSoundPlayer();
            return false;
        }
    }

    private void onBudgetSoundCompleted(MediaPlayer completedPlayer) {
        // A newer tap may already have replaced the field, so it is cleared only if it still holds
        // this player. This player is released either way.
        if (budgetSoundPlayer == completedPlayer) {
            budgetSoundPlayer = null;
        }
        try {
            completedPlayer.release();
        } catch (RuntimeException ignored) {
        }
    }

    private boolean onBudgetSoundError(MediaPlayer failedPlayer, int what, int extra) {
        if (budgetSoundPlayer == failedPlayer) {
            budgetSoundPlayer = null;
        }
        try {
            failedPlayer.release();
        } catch (RuntimeException ignored) {
        }
        // Returning true marks the error handled, so the completion listener does not also run and
        // release the player a second time.
        return true;
    }

    private void releaseBudgetSoundPlayer() {
        MediaPlayer player = budgetSoundPlayer;
        // The field is cleared before stop/release, so callbacks arriving later do not release
        // this player again.
        budgetSoundPlayer = null;
        if (player == null) return;
        try {
            // isPlaying() and stop() can throw in some player states; release still runs
            // afterwards.
            if (player.isPlaying()) player.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * productId must not be null, because a String switch throws NullPointerException on null.
     * Unknown ids fall back to the launcher icon.
     */
    private int productImageRes(String productId) {
        switch (productId) {
            case "brawny-6": return R.drawable.product_brawny_6;
            case "brawny-4": return R.drawable.product_brawny_4;
            case "brawny-2-triple": return R.drawable.product_brawny_2;
            case "bounty-6": return R.drawable.product_bounty_6;
            case "viva-6": return R.drawable.product_viva_6;
            case "sparkle-6": return R.drawable.product_sparkle_6;
            case "kirkland-12": return R.drawable.product_kirkland_12;
            case "milk-gallon": return R.drawable.product_milk_gallon;
            case "eggs-dozen": return R.drawable.product_eggs_dozen;
            case "coffee-12": return R.drawable.product_coffee_12;
            case "clorox-wipes-300": return R.drawable.product_clorox_wipes_300;
            case "coca-cola-12": return R.drawable.product_coca_cola_12;
            case "pepsi-12": return R.drawable.product_pepsi_12;
            case "cheerios-18": return R.drawable.product_cheerios_18;
            case "lays-classic-8": return R.drawable.product_lays_classic_8;
            case "dove-body-wash-20": return R.drawable.product_dove_body_wash_20;
            case "colgate-total-2": return R.drawable.product_colgate_total_2;
            case "pampers-swaddlers-104": return R.drawable.product_pampers_swaddlers_104;
            case "tyson-chicken-40": return R.drawable.product_tyson_chicken_40;
            case "quaker-oats-42": return R.drawable.product_quaker_oats_42;
            case "dawn-ultra-7": return R.drawable.product_dawn_ultra_7;
            default: return R.drawable.ic_launcher;
        }
    }

    private String offerText(Models.Store store, Models.Offer offer) {
        // A null offer and an unavailable offer read the same to the user.
        if (offer == null || !offer.available()) {
            return store.shortName + ": Not available • alternative needed";
        }
        String stock = offer.stock == null ? "stock count unavailable" : "stock " + offer.stock;
        return store.shortName + ": " + MoneyMath.dollars(offer.inStorePrice)
                + " • " + stock + " • " + safe(offer.aisle, "aisle unavailable");
    }

    /**
     * Double.MAX_VALUE makes missing or unavailable offers sort after every real price in
     * ascending order.
     */
    private double priceOrMax(Models.Product product, String storeId) {
        Models.Offer offer = product.offer(storeId);
        return offer != null && offer.available() ? offer.inStorePrice : Double.MAX_VALUE;
    }

    private double unitPriceOrMax(Models.Product product, String storeId) {
        Double unit = product.unitPrice(storeId);
        return unit == null ? Double.MAX_VALUE : unit;
    }

    /**
     * Lets lambdas throw the checked JSONException.
     */
    private interface JsonAction {
        void run() throws JSONException;
    }

    // Debounces address typing and looks up suggestions for the current profile address.
    class AddressTextWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter moves on every edit, before any early return. Any id captured by an
            // older pending search therefore never equals the current one.
            int requestId = ++addressSuggestionRequestId;
            if (pendingAddressSuggestion != null) {
                // The queued lookup is cancelled even while a suggestion is being applied, so
                // filling the field never fires a search.
                addressSuggestionHandler.removeCallbacks(pendingAddressSuggestion);
            }
            if (applyingAddressSuggestion) return;
            String value = s == null ? "" : s.toString().trim();
            String locationContext = currentProfileAddress().searchAddress();
            // Fewer than 4 trimmed characters hides suggestions instead of searching.
            if (value.length() < 4) {
                hideAddressSuggestions();
                return;
            }
            addressSuggestionStatus.setText("Finding address matches…");
            addressSuggestionStatus.setTextColor(MUTED);
            addressSuggestionStatus.setVisibility(View.VISIBLE);
            addressSuggestionResults.removeAllViews();
            addressSuggestionResults.setVisibility(View.GONE);
            // locationContext is captured now, so the delayed search uses the address as it was at
            // this keystroke.
            pendingAddressSuggestion = () -> addressSuggestionClient().search(locationContext, (suggestions, source, warning) ->
                    renderAddressSuggestions(requestId, locationContext, suggestions, source, warning));
            // 350 ms debounce; each new keystroke cancels the previous post.
            addressSuggestionHandler.postDelayed(pendingAddressSuggestion, 350);
        }
        @Override public void afterTextChanged(Editable s) { }
    }

    class BudgetTextWatcher implements TextWatcher {
        private final Button setBudget;

        BudgetTextWatcher(Button setBudget) {
            this.setBudget = setBudget;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        /**
         * Any edit marks the budget unsaved, so the button never shows "Saved" for text that
         * differs from what was saved.
         */
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            state.budgetSaved = false;
            styleBudgetButton(setBudget, false);
        }
        @Override public void afterTextChanged(Editable s) { }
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
         * A missing offer or a null price yields Double.MAX_VALUE, so the candidate ranks last.
         */
        double price() {
            Models.Offer offer = product.offer(store.id);
            return offer == null || offer.inStorePrice == null ? Double.MAX_VALUE : offer.inStorePrice;
        }

        double unitPrice() {
            Double unit = product.unitPrice(store.id);
            return unit == null ? Double.MAX_VALUE : unit;
        }
    }

    private static final class RetailerStatusCard {
        final NearbyStoreClient.StoreResult store;
        final LinearLayout container;
        final TextView product;
        final TextView price;
        final TextView availability;
        final TextView stock;
        final TextView evidence;
        final Button source;

        RetailerStatusCard(
                NearbyStoreClient.StoreResult store,
                LinearLayout container,
                TextView product,
                TextView price,
                TextView availability,
                TextView stock,
                TextView evidence,
                Button source
        ) {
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

    static final class SimpleItemSelected implements AdapterView.OnItemSelectedListener {
        interface Action { void run(int position); }
        private final Action action;

        SimpleItemSelected(Action action) {
            this.action = action;
        }

        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            action.run(position);
        }
        /**
         * Clearing the selection triggers no action.
         */
        @Override public void onNothingSelected(AdapterView<?> parent) { }
    }

    class StyledArrayAdapter extends ArrayAdapter<String> {
        StyledArrayAdapter(Context context, int layout, String[] values) {
            super(context, layout, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast requires the layout's root view to be a TextView.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(INK);
            view.setTextSize(14);
            view.setPadding(dp(10), 0, dp(10), 0);
            return view;
        }
    }

}
