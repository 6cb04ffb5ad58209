package com.pridatec.savvykin;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int MINT = Color.rgb(255, 237, 234);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int GOLD = Color.rgb(245, 190, 50);
    private static final int CORAL = Color.rgb(166, 28, 41);
    private static final int LINE = Color.rgb(230, 216, 210);
    private FrameLayout contentHost;
    private AlertDialog retailerCheckoutNoticeDialog;
    private AppState state;


    /** Shows spinner choices in ink-colored text with horizontal padding. */
    class ThemedSpinnerAdapter extends ArrayAdapter<String> {
        ThemedSpinnerAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(INK);
            view.setTextSize(14);
            view.setPadding(dp(10), 0, dp(10), 0);
            return view;
        }
    }

    private void showPremium() {
        contentHost.removeAllViews();
        // One timestamp feeds every subscription and trial check below, so the status branches all
        // judge the same instant.
        long now = System.currentTimeMillis();
        LinearLayout page = beginPage("JustMyPick Premium",
                "Monthly and annual membership. Store pricing and terms are shown before payment.");
        Button back = secondaryButton("Back");
        back.setOnClickListener(v -> {
            try {
                reloadTab(v);
            } catch (JSONException e) {
                // Click listeners cannot throw checked exceptions, so a JSONException from
                // re-rendering is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        // Index 0 puts Back ahead of anything already in the page.
        page.addView(back, 0);

        LinearLayout hero = card();
        hero.setBackground(rounded(MINT, 18, 0, 0));
        hero.addView(text("Premium shopping intelligence", 25, DARK_MOSS, true));
        hero.addView(text("• Compare a complete checklist across stores\n"
                + "• Track the same receipt week to week\n"
                + "• Reuse any saved shopping list\n"
                + "• See alternatives for unavailable items\n"
                + "• Keep budget, tax estimate, aisle, and stock signals together", 15, INK, false));
        page.addView(hero);

        LinearLayout status = card();
        status.addView(sectionTitle("Your access"));
        // A subscription is checked before any trial state, so an active subscriber never sees
        // trial text. The final else is reached only when no trial has been started, expired or is
        // running, and only it offers the start button.
        if (state.subscriptionActive(now)) {
            status.addView(text("Premium subscription active", 19, MOSS, true));
            // Any source other than "google", including null, gets the generic label; calling
            // equals on the literal avoids a null dereference.
            Button manage = secondaryButton("google".equals(state.premiumSource)
                    ? "Manage in Google Play"
                    : "Membership billing provider");
            manage.setOnClickListener(this::openSubscriptionManagement);
            status.addView(manage);
        } else if (state.trialActive(now)) {
            status.addView(text("Free Premium trial active", 19, MOSS, true));
            status.addView(text(state.trialDaysRemaining(now) + " day(s) remaining • no payment collected "
                    + "• no automatic renewal from this local demo trial", 13, MUTED, false));
        } else if (state.trialExpired(now)) {
            status.addView(text("Your local trial has ended", 19, INK, true));
            status.addView(text("You are on the free plan. Subscribe through Google Play to restore Premium"
                    + " access.", 13, MUTED, false));
        } else {
            status.addView(text("14 days free", 25, MOSS, true));
            status.addView(text("This APK’s one-time local trial requires no payment and does not "
                    + "auto-renew.", 13, MUTED, false));
            Button trial = primaryButton("Start 14-Day Free Trial");
            trial.setOnClickListener(this::startFreeTrial);
            status.addView(trial);
        }
        page.addView(status);

        page.addView(text("OPTIONAL JUSTMYPICK MEMBERSHIP ONLY • This subscription charge unlocks app "
                + "features. It does not purchase or pay for groceries or retailer merchandise.", 12, CORAL, true));

        // Both price labels are read when the page is built, so the page must be rebuilt to show
        // changed prices.
        Button subscribe = primaryButton(billingClient().priceLabel(false));
        subscribe.setOnClickListener(this::purchaseSubscription);
        page.addView(subscribe);

        Button annual = primaryButton(billingClient().priceLabel(true));
        annual.setOnClickListener(x -> billingClient().purchase(true));
        page.addView(annual);

        page.addView(text("No purchase starts until your existing account membership is checked. Prices and available plans come from Google Play.", 12, MUTED, false));

        Button restore = secondaryButton("Restore Google Play purchase");
        restore.setOnClickListener(this::restorePurchase);
        page.addView(restore);

        LinearLayout promo = card();
        promo.addView(sectionTitle("Have a Google Play promo code?"));
        promo.addView(text("Use GBD100SK only after it has been created for JustMyPick in Google Play Console. Google Play—not the APK—must validate and redeem it.", 13, MUTED, false));
        EditText code = field("Promo code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promo.addView(code);
        Button redeem = secondaryButton("Continue to Google Play redemption");
        redeem.setOnClickListener(v -> redeemPromoCode(code, v));
        // An EditText holds one editor-action listener, so this replaces the one installed by
        // field(). Done then submits the code instead of only closing the keyboard.
        code.setOnEditorActionListener(
                (v, actionId, event) -> submitPromoOnKeyboardAction(code, redeem, v, actionId, event));
        promo.addView(redeem);
        page.addView(promo);

        page.addView(text("Google Play pricing, trial, tax, eligibility, renewal, and cancellation terms shown in the purchase sheet control the transaction.", 12, MUTED, false));
    }


    private void reloadTab(View ignored) throws JSONException { renderTab(); }

    private void openSubscriptionManagement(View ignored) {
        // Non-Google memberships get a toast naming their source instead of a Play link.
        if (!"google".equals(state.premiumSource)) {
            Toast.makeText(this, "Manage your membership with the provider where you subscribed: "
                    + state.premiumSource, Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.parse(
                "https://play.google.com/store/account/subscriptions?package=com.pridatec.savvykin");
        openWebUrl(uri.toString());
    }

    private void startFreeTrial(View ignored) {
        // A false result leaves the page unchanged with no message. On success the page is rebuilt
        // so the status card shows the running trial.
        if (state.startTrial(System.currentTimeMillis())) {
            Toast.makeText(this, "Premium trial started.", Toast.LENGTH_SHORT).show();
            showPremium();
        }
    }

    private void purchaseSubscription(View ignored) {
        billingClient().purchase();
    }

    private void restorePurchase(View ignored) {
        billingClient().restore();
    }

    /** Routes recognised promo codes to the Google Play purchase flow. */
    private void redeemPromoCode(EditText codeInput, View ignored) {
        // Locale.US keeps the upper-casing independent of the device language, so a typed
        // lowercase i still matches. Blank input falls through to the "not configured" toast.
        String code = codeInput.getText().toString().trim().toUpperCase(Locale.US);
        // Neither code is checked or applied here. Both branches only lead to the ordinary
        // purchase() flow, where Google Play decides eligibility.
        if (code.equals("GBD100SK")) {
            new AlertDialog.Builder(this)
                    .setTitle("Redeem GBD100SK with Google Play")
                    .setMessage("Continue to the Google Play purchase sheet, choose the payment method area, then Redeem code. Google Play must confirm eligibility. A subscription promotion may require a payment method and can renew when its promotional trial ends.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Continue", this::confirmRedeemPurchase)
                    .show();
        } else if (code.equals("GBD50")) {
            new AlertDialog.Builder(this)
                    .setTitle("GBD50 needs a Play offer")
                    .setMessage("Google Play custom subscription promo codes do not represent an arbitrary 50% discount. Configure a separate eligible 50%-off subscription offer in Play Console; the purchase sheet can then show it to eligible users.")
                    .setPositiveButton("Open purchase options", this::openPurchaseOptions)
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            Toast.makeText(this, "That promotion is not configured for this build.",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void confirmRedeemPurchase(DialogInterface dialog, int which) {
        billingClient().purchase();
    }

    private void openPurchaseOptions(DialogInterface dialog, int which) {
        billingClient().purchase();
    }

    /** Submits the promo code when the keyboard's submit action is used. */
    private boolean submitPromoOnKeyboardAction(
            EditText codeInput, Button redeem, TextView ignoredView, int actionId, KeyEvent event) {
        // Returning false lets the system handle actions that are not a submit.
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(codeInput);
        codeInput.clearFocus();
        // Clicking the button runs the same path as a tap, after the keyboard is gone and focus is
        // cleared.
        redeem.performClick();
        return true;
    }

    private View brand(boolean compact) {
        LinearLayout brand = row();
        brand.setPadding(dp(10), dp(8), dp(12), dp(8));
        // Alpha 238 of 255 makes the white about 93% opaque, so the page background shows through
        // slightly.
        brand.setBackground(rounded(Color.argb(238, 255, 255, 255), 18, GOLD, 1));
        brand.setElevation(dp(3));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.justmypick_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("JustMyPick shopping bag checkmark");
        int logoSize = dp(compact ? 52 : 66);
        brand.addView(mark, new LinearLayout.LayoutParams(logoSize, logoSize));
        LinearLayout words = column();
        words.setPadding(dp(10), 0, 0, 0);
        TextView name = text("JustMyPick", compact ? 21 : 25, DARK_MOSS, true);
        name.setLetterSpacing(0f);
        words.addView(name);
        TextView designer = text("Your list. Your choice.",
                13, Color.rgb(128, 91, 20), true);
        designer.setLetterSpacing(0.04f);
        words.addView(designer);
        brand.addView(words);
        return brand;
    }

    private View demoBanner() {
        TextView banner = text("ACCURACY NOTICE • online and store information can differ "
                + "• verify the exact item and final checkout price", 11, DARK_MOSS, true);
        banner.setPadding(dp(12), dp(10), dp(12), dp(10));
        banner.setBackground(rounded(GOLD, 12, 0, 0));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(10));
        banner.setLayoutParams(params);
        return banner;
    }

    private View shoppingListOnlyNotice() {
        TextView notice = text("Shopping list only · Pay retailers directly   ⓘ",
                13, MUTED, false);
        notice.setMinHeight(dp(48));
        notice.setGravity(Gravity.CENTER_VERTICAL);
        notice.setContentDescription("Shopping list only. Tap for payment and retailer details.");
        notice.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Your shopping companion")
                .setMessage("Adding items builds a list. It does not order groceries or pay a retailer. "
                        + "Verify the final price and pay the retailer directly. Optional membership "
                        + "pays only for app features.")
                .setPositiveButton("Got it", null)
                .show());
        return notice;
    }

    private void showRetailerCheckoutNoticeIfNeeded() {
    }

    private void acknowledgeRetailerNotice(DialogInterface dialog, int which) {
        state.prefs.edit().putBoolean("retailer_checkout_notice_ack_v1", true).apply();
    }

    private void clearRetailerNoticeDialog(DialogInterface dialog) {
        retailerCheckoutNoticeDialog = null;
    }

    private View accuracyNotice() {
        LinearLayout notice = card();
        notice.setBackground(rounded(MINT, 18, LINE, 1));
        notice.addView(text("Check the final retailer price", 16, DARK_MOSS, true));
        notice.addView(text("Prices and stock can change. Match the barcode, pack and store before buying.",
                13, MUTED, false));
        TextView details = text("How price information works  ⓘ", 13, MOSS, true);
        details.setMinHeight(dp(48));
        details.setGravity(Gravity.CENTER_VERTICAL);
        details.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Price information")
                .setMessage("JustMyPick uses cited public pages, catalogs and estimates. Information can vary by store, membership, promotion, package, taxes and time. Android list/Compare totals still use demonstration data until an authorized retailer feed is connected. The retailer's checkout and receipt are the final source.")
                .setPositiveButton("Done", null).show());
        notice.addView(details);
        return notice;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private LinearLayout card() {
        LinearLayout view = column();
        view.setPadding(dp(16), dp(16), dp(16), dp(16));
        view.setBackground(rounded(Color.WHITE, 18, LINE, 1));
        view.setElevation(dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 0, 0, dp(12));
        view.setLayoutParams(params);
        return view;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(value);
        // Sizes below 13 sp are raised to 13. The 11 and 12 requested by the notices render at 13.
        textView.setTextSize(Math.max(13, size));
        textView.setTextColor(color);
        textView.setLineSpacing(0f, 1.12f);
        textView.setTypeface(Typeface.create("sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        textView.setPadding(0, dp(2), 0, dp(4));
        return textView;
    }

    private TextView sectionTitle(String value) {
        TextView title = text(value, 18, INK, true);
        title.setPadding(0, dp(6), 0, dp(10));
        return title;
    }

    private EditText field(String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTextSize(15);
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        edit.setSingleLine(true);
        // The no-extract flag stops the keyboard from taking over the screen with its own edit box
        // in landscape.
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setPadding(dp(12), 0, dp(12), 0);
        edit.setBackground(rounded(Color.WHITE, 11, LINE, 1));
        edit.setOnFocusChangeListener(
                (view, hasFocus) -> onFieldFocusChanged(edit, view, hasFocus));
        edit.setOnEditorActionListener((view, actionId, event) ->
                onFieldEditorAction(edit, view, actionId, event));
        edit.setMinHeight(dp(54));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(5), 0, dp(8));
        edit.setLayoutParams(params);
        return edit;
    }

    private void scrollFieldIntoView(EditText field) {
        ensureFieldVisible(field);
    }

    /** Waits for the keyboard to settle before scrolling the focused field into view. */
    private void onFieldFocusChanged(EditText field, View ignoredView, boolean hasFocus) {
        if (hasFocus) field.postDelayed(() -> scrollFieldIntoView(field), 280L);
    }

    private boolean onFieldEditorAction(
            EditText field, TextView ignoredView, int actionId, KeyEvent event) {
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(field);
        field.clearFocus();
        return true;
    }

    private static boolean isKeyboardSubmitAction(int actionId, KeyEvent event) {
        // When a key event is present only the Enter key-down counts, whatever the action id.
        // Ignoring the key-up keeps one press from submitting twice.
        if (event != null) {
            return event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
        }
        return actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_SEND;
    }

    private void hideKeyboard(View field) {
        // On API 30 and later the window's insets controller hides the keyboard. The
        // InputMethodManager call still runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(WindowInsets.Type.ime());
        }
        InputMethodManager keyboard =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    /**
     * Does nothing unless focus is on an EditText.
     */
    void ensureFocusedFieldVisible() {
        View focused = getCurrentFocus();
        if (focused instanceof EditText) ensureFieldVisible((EditText) focused);
    }

    private void ensureFieldVisible(EditText field) {
        ScrollView scroll = parentScrollView(field);
        // Leaves the scroll alone when the field has no ScrollView ancestor or either view has not
        // been laid out yet (height 0).
        if (scroll == null || field.getHeight() == 0 || scroll.getHeight() == 0) return;
        int[] fieldPosition = new int[2];
        field.getLocationOnScreen(fieldPosition);
        Rect viewport = new Rect();
        // False means the ScrollView is entirely off screen, so there is no viewport to scroll
        // within.
        if (!scroll.getGlobalVisibleRect(viewport)) return;
        int margin = dp(18);
        int fieldTop = fieldPosition[1];
        int fieldBottom = fieldTop + field.getHeight();
        // Keeps an 18 dp gap at the edge. At density 2 the margin is 36 px: with a viewport bottom
        // of 1600 and a field bottom of 1650 it scrolls down 1650 - 1564 = 86 px. With a viewport
        // top of 200 and a field top of 150 it scrolls by 150 - 236 = -86, which is upward. If the
        // field is taller than the viewport, the bottom edge wins.
        if (fieldBottom > viewport.bottom - margin) {
            scroll.smoothScrollBy(0, fieldBottom - (viewport.bottom - margin));
        } else if (fieldTop < viewport.top + margin) {
            scroll.smoothScrollBy(0, fieldTop - (viewport.top + margin));
        }
    }

    /**
     * Returns the nearest ScrollView ancestor, not the outermost one.
     */
    private ScrollView parentScrollView(View child) {
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    private Button primaryButton(String value) {
        Button button = button(value, MOSS, Color.WHITE);
        // This gradient replaces the flat background that button() set.
        GradientDrawable premium = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{MOSS, Color.rgb(158, 24, 40)});
        premium.setCornerRadius(dp(13));
        premium.setStroke(dp(1), MOSS);
        button.setBackground(premium);
        button.setElevation(dp(2));
        return button;
    }

    private Button secondaryButton(String value) {
        return button(value, Color.WHITE, MOSS);
    }

    private Button button(String value, int background, int foreground) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(15);
        button.setTextColor(foreground);
        button.setAllCaps(false);
        button.setTypeface(null, Typeface.BOLD);
        // Only white buttons get a 1 dp LINE border; colored ones have no stroke.
        button.setBackground(rounded(background, 13, background == Color.WHITE ? LINE : 0,
                background == Color.WHITE ? 1 : 0));
        button.setMinHeight(dp(52));
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(5), 0, dp(7));
        button.setLayoutParams(params);
        return button;
    }

    private Button smallButton(String value) {
        Button button = secondaryButton(value);
        // Width wraps the label and height is fixed at 48 dp, unlike the full-width buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48));
        params.setMargins(dp(4), dp(5), dp(4), dp(5));
        button.setLayoutParams(params);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setTextSize(13);
        return button;
    }

    private Spinner storeSpinner(String selectedId) {
        String[] values = new String[SampleData.STORES.size()];
        // Stays at the first store when no id matches. Duplicate ids select the last match.
        int selected = 0;
        for (int i = 0; i < SampleData.STORES.size(); i++) {
            Models.Store store = SampleData.STORES.get(i);
            values[i] = store.shortName + " • " + store.address;
            if (store.id.equals(selectedId)) selected = i;
        }
        Spinner spinner = spinner(values);
        spinner.setSelection(selected);
        return spinner;
    }

    private Spinner spinner(String[] values) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ThemedSpinnerAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, values);
        spinner.setAdapter(adapter);
        spinner.setBackground(rounded(Color.WHITE, 11, LINE, 1));
        spinner.setMinimumHeight(dp(54));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(5), 0, dp(8));
        spinner.setLayoutParams(params);
        return spinner;
    }

    private View spacer(int height) {
        Space space = new Space(this);
        // One pixel wide; only the dp height matters inside a vertical column.
        space.setLayoutParams(new LinearLayout.LayoutParams(1, dp(height)));
        return space;
    }

    private View divider() {
        View line = new View(this);
        line.setBackgroundColor(LINE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.setMargins(0, dp(8), 0, dp(8));
        line.setLayoutParams(params);
        return line;
    }

    private View labeled(String label, String value) {
        return labeled(label, value, false);
    }

    private View labeled(String label, String value, boolean bold) {
        LinearLayout line = row();
        line.addView(text(label, 14, bold ? INK : MUTED, bold),
                new LinearLayout.LayoutParams(0, -2, 1));
        line.addView(text(value, 14, INK, true));
        return line;
    }

    private GradientDrawable rounded(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) shape.setStroke(dp(strokeDp), strokeColor);
        return shape;
    }

    private String safe(String value, String fallback) {
        // Blank means null or whitespace only. A non-blank value is returned untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    private PremiumBackgroundDrawable premiumBackground() {
        return new PremiumBackgroundDrawable(getResources().getDisplayMetrics().density);
    }

    /** Opens http(s) links in an external browser; other schemes are refused. */
    private void openWebUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // A missing or non-http(s) scheme is turned into ActivityNotFoundException. It then
            // ends in the same toast as having no browser, and nothing is started.
            if (scheme == null || (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) {
                throw new ActivityNotFoundException();
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // The toast is skipped once the activity is finishing or destroyed.
            if (!isFinishing() && !isDestroyed()) {
                Toast.makeText(this, "No browser is available to open this verified source.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openRetailerWebsiteInApp(NearbyStoreClient.StoreResult store) {
        // A null store or an empty website gets a toast instead of a page.
        if (store == null || store.websiteUrl.isEmpty()) {
            Toast.makeText(this, "This retailer did not provide a website in the store directory.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        openInAppWebPage(store.websiteUrl, store.name + " • select " + store.address);
    }


}
