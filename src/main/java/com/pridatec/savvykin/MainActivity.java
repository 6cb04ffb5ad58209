/*
 * Builds and drives every screen of the app in code from one activity. A timed splash leads either
 * to an onboarding form or to a four-tab shell. The form collects the shopper profile, address and
 * 3–5 nearby stores. The shell's shop, list, compare and profile pages, plus the product and
 * premium pages, are rebuilt from scratch into one content host. Saved choices live in AppState
 * preferences, and network clients are created on first use and closed in onDestroy. Handlers for
 * asynchronous replies check isFinishing, isDestroyed and a request counter before touching views,
 * so stale replies are dropped. Two root layouts resize scrim and spacer views from window insets.
 */
package com.pridatec.savvykin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives membership callbacks from BillingManager. The premium-flag and message callbacks are
 * reposted to the UI thread. The expiry and source callbacks write AppState fields directly from
 * whatever thread calls them.
 */
public class MainActivity extends Activity implements BillingManager.Listener {
    /**
     * Starting count of nearby stores listed. Onboarding resets nearbyStoreDisplayLimit to this
     * value each time the form is built, and it matches the first store-count spinner choice, 10.
     */
    static final int DEFAULT_NEARBY_STORE_DISPLAY_LIMIT = 10;
    /**
     * Delay in milliseconds between showing the splash and posting the task that continues
     * startup. onDestroy removes the post if it is still pending, so a quick exit never starts
     * AppState on a dead activity.
     */
    static final long SPLASH_DURATION_MS = 650L;

    /**
     * Palette used by the view builders below. Several names share one value: MOSS and SKY,
     * DARK_MOSS and INK, GOLD and SUN. Changing one name therefore does not change its twin, even
     * though the two currently look identical on screen.
     */
    private static final int CREAM = Color.rgb(255, 248, 236);
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int MINT = Color.rgb(255, 237, 234);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int GOLD = Color.rgb(245, 190, 50);
    private static final int CORAL = Color.rgb(166, 28, 41);
    private static final int SKY = Color.rgb(181, 30, 45);
    private static final int BERRY = Color.rgb(151, 29, 43);
    private static final int SUN = Color.rgb(245, 190, 50);
    private static final int PALE_SKY = Color.rgb(255, 241, 232);
    private static final int PALE_SUN = Color.rgb(255, 244, 211);
    private static final int LINE = Color.rgb(230, 216, 210);
    /**
     * Title and body shared by the automatic first-visit dialog and the tap-to-open notice, so
     * both always show the same wording.
     */
    private static final String RETAILER_CHECKOUT_NOTICE_TITLE = "Your shopping companion";
    private static final String RETAILER_CHECKOUT_NOTICE = "Adding items builds a list. It does not order groceries or pay a retailer. "
            + "Verify the final price and pay the retailer directly. Optional membership "
            + "pays only for app features.";

    /**
     * Created in startAfterSplash. Most methods dereference it without a null check, so they may
     * only run after startup has created it; onPause and onDestroy are the lifecycle paths that
     * check for null.
     */
    private AppState state;
    /**
     * Created on the first showCloudAccount call, reused afterwards and closed in onDestroy.
     */
    private CloudAccountPanel cloudAccountPanel;
    private AccountClient account;
    /**
     * True while the onboarding form is on screen. The premium refresh checks it so it does not
     * replace the form with the shell, and renderAddressSuggestions checks it so it does not write
     * into a form that is gone.
     */
    private boolean onboardingVisible;

    /**
     * Index of the main tab as chosen in renderTab: 0 shop, 1 list, 2 compare, 3 profile. Any
     * other value draws the shop page. Asynchronous shop replies compare it with 0 to drop results
     * once the shopper has left the shop tab.
     */
    private int activeTab;

    /**
     * Onboarding address fields are kept on the activity because suggestion handling, nearby
     * search and profile saving all read them. They are null before the form is first built, and
     * currentProfileAddress reads a null field as an empty string.
     */
    private EditText onboardingAddress;
    private EditText onboardingUnit;
    private EditText onboardingCity;
    private EditText onboardingState;
    private EditText onboardingZip;

    /**
     * Created lazily by addressSuggestionClient and closed in onDestroy.
     */
    private AddressSuggestionClient addressSuggestions;
    /**
     * Both handlers run on the main looper so posted work can touch views. onDestroy removes
     * everything still queued on each handler.
     */
    private final Handler addressSuggestionHandler = new Handler(Looper.getMainLooper());
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    /**
     * The debounced lookup currently waiting on addressSuggestionHandler, kept so the next
     * keystroke can cancel it before it fires.
     */
    private Runnable pendingAddressSuggestion;
    /**
     * Increasing token for address lookups. Every keystroke, every suggestion pick and every form
     * build bumps it, and renderAddressSuggestions ignores replies carrying an older value.
     * Example: a keystroke posts request 7; a second keystroke makes it 8, so a late reply for 7
     * is dropped.
     */
    private int addressSuggestionRequestId;
    /**
     * Set while a chosen suggestion is written into the street field, so the text change that
     * write causes does not start another lookup.
     */
    private boolean applyingAddressSuggestion;
    private CatalogClient catalog;
    private NearbyStoreClient nearbyStores;
    private WebResearchClient webResearch;
    private Button nearbySearchButton;
    private TextView nearbyStoreStatus;
    private TextView nearbyStoreAttribution;
    private LinearLayout nearbyStoreResults;
    /**
     * Check boxes currently rendered for nearby stores, each tagged with its StoreResult. Ticks
     * are read back from them into nearbySelectedStoreIds before a re-render or a save.
     */
    private final List<CheckBox> nearbyStoreChecks = new ArrayList<>();
    /**
     * Wall-clock start of the latest nearby search, used to report elapsed seconds in the result
     * status line.
     */
    private long nearbySearchStartedAt;
    /**
     * Increasing token for shop searches. Catalog and web-research replies are applied only while
     * their request id still equals it. showShop bumps it even for an empty query, so replies from
     * an abandoned search never draw into a newer page.
     */
    private int catalogRequestId;
    private AiClient ai;
    private BillingManager billing;
    /**
     * Search radius in miles, set from the radius spinner. The default of 25 matches that
     * spinner's initial selection at index 5.
     */
    private int nearbyRadiusMiles = 25;
    /**
     * How many nearest stores the result list shows; changed by the store-count spinner without a
     * new search.
     */
    private int nearbyStoreDisplayLimit = DEFAULT_NEARBY_STORE_DISPLAY_LIMIT;
    /**
     * Name of the department tile last picked; empty means a plain typed search. showShop uses it
     * to decide whether to build the popular-search chips, the brand showcase or the prototype
     * examples.
     */
    private String activeDepartmentName = "";
    /**
     * Full list from the last successful nearby search. It is kept so a change of the count
     * spinner can re-render without searching again, and so saving picks stores in result order.
     */
    private List<NearbyStoreClient.StoreResult> lastNearbyStoreSuggestions = new ArrayList<>();
    /**
     * Source ids of the stores the shopper has ticked. The list outlives re-renders of the check
     * boxes, so a tick on a store that a smaller count hides is kept. Saving the profile requires
     * 3 to 5 entries.
     */
    private final List<String> nearbySelectedStoreIds = new ArrayList<>();
    /**
     * Top-level layout of the current screen. showMain and setInsetProtectedContent each replace
     * it, and the insets handlers resize its children.
     */
    private LinearLayout root;
    /**
     * Holds the page for the active tab. It is null while the onboarding layout is shown, which
     * clearPageHost tolerates.
     */
    private FrameLayout contentHost;
    /**
     * Bottom tab bar. It is null on the onboarding layout, so updateNav returns early there.
     */
    private LinearLayout nav;
    /**
     * Top strip sized to the status-bar inset by whichever insets handler is active.
     */
    private View statusBarScrim;
    /**
     * Bottom view sized to the keyboard inset. On the onboarding layout it is the same view as the
     * white bottom scrim, so code that sizes the spacer sizes that scrim.
     */
    private View keyboardSpacer;
    private TextView addressSuggestionStatus;
    private LinearLayout addressSuggestionResults;
    /**
     * The automatic checkout notice while it is showing. A non-null value blocks a second copy,
     * and the dialog's dismiss listener clears it.
     */
    private AlertDialog retailerCheckoutNoticeDialog;
    /**
     * Player for the budget-saved sound. At most one is kept. It is released before a new one
     * starts, on completion, on error and in onDestroy.
     */
    private MediaPlayer budgetSoundPlayer;

    // An action that may fail while building or reading JSON.
    private interface JsonAction {
        void run() throws JSONException;
    }

    // Runs the action and turns a JSON failure into an unchecked exception.
    private static void runJson(JsonAction action) {
        try {
            action.run();
        } catch (JSONException error) {
            // The message is user-facing wording; the original JSONException stays attached as the
            // cause for the log.
            throw new IllegalStateException("JustMyPick could not update this screen.", error);
        }
    }

    /**
     * Shows the splash first and defers the rest of startup, so AppState is not built until the
     * posted task runs SPLASH_DURATION_MS later. LinkageError is caught as well as
     * RuntimeException, so a class or resource failure during startup lands on the recovery screen
     * instead of closing the app.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            showBrandedSplash();
            splashHandler.postDelayed(new RefreshScreenTask(this), SPLASH_DURATION_MS);
        } catch (LinkageError | RuntimeException error) {
            Log.e("JustMyPick", "Startup recovered", error);
            showStartupRecovery(error);
        }
    }

    /**
     * Reconnects billing each time the activity returns to the foreground, but only after
     * billingClient has created the manager once.
     */
    @Override protected void onResume() { super.onResume(); if (billing!=null) billing.connect(); }

    /**
     * A tap anywhere outside the focused text field hides the keyboard and clears focus. The touch
     * is still passed on through super, so the tapped button or view also receives it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            View focused=getCurrentFocus();
            if (focused instanceof EditText) {
                Rect inputBounds=new Rect(); focused.getGlobalVisibleRect(inputBounds);
                // Raw coordinates are screen-based, like the rectangle from getGlobalVisibleRect,
                // so the hit test also works for fields inside scrolled pages.
                if (!inputBounds.contains((int)event.getRawX(), (int)event.getRawY())) {
                    hideKeyboard(focused); focused.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * Saves the cart before the activity can be stopped. state is null if startup never reached
     * startAfterSplash.
     */
    @Override protected void onPause() { if(state!=null) state.persistCart(); super.onPause(); }
    /**
     * Closes the checkout dialog and every client that was created. It removes all pending splash
     * and address-suggestion posts so none run on a destroyed activity, then releases the sound
     * player.
     */
    @Override protected void onDestroy() { if(retailerCheckoutNoticeDialog!=null) retailerCheckoutNoticeDialog.dismiss(); if(billing!=null) billing.close(); if(ai!=null) ai.close(); if(catalog!=null) catalog.close(); if(webResearch!=null) webResearch.close(); if(nearbyStores!=null) nearbyStores.close(); if(addressSuggestions!=null) addressSuggestions.close(); if(account!=null) account.close(); if(cloudAccountPanel!=null) cloudAccountPanel.close(); splashHandler.removeCallbacksAndMessages(null); addressSuggestionHandler.removeCallbacksAndMessages(null); releaseBudgetSoundPlayer(); super.onDestroy(); }

    /**
     * Builds the full-screen splash: a MOSS background with the bubble view filling it, a centered
     * mark and titles, and a credit block pinned to the bottom, then hides the system bars.
     * startAfterSplash shows the bars again, so the two methods must stay paired.
     */
    private void showBrandedSplash() {
        getWindow().setStatusBarColor(MOSS); getWindow().setNavigationBarColor(MOSS);
        FrameLayout splash=new FrameLayout(this); splash.setBackgroundColor(MOSS);
        DollarBubbleView dollarField=new DollarBubbleView(this);
        // In the layout params throughout this class, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        splash.addView(dollarField,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout content=column(); content.setGravity(Gravity.CENTER);
        FrameLayout markStage=new FrameLayout(this); markStage.setPadding(dp(8),dp(8),dp(8),dp(8));
        markStage.setBackground(rounded(GOLD,49,Color.WHITE,2)); markStage.setElevation(dp(12));
        ImageView mark=new ImageView(this); mark.setImageResource(R.drawable.justmypick_mark); mark.setScaleType(ImageView.ScaleType.FIT_CENTER); mark.setContentDescription("JustMyPick shopping bag checkmark");
        markStage.addView(mark,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(dp(260),dp(260));
        content.addView(markStage,markParams);
        content.addView(spacer(12)); content.addView(text("JustMyPick",34,Color.WHITE,true));
        content.addView(text("Smart shopping. Real value.",15,GOLD,true));
        content.addView(text("PLAN HERE • PAY THE RETAILER SEPARATELY",12,Color.WHITE,true));
        TextView version=text("Version 0.38-debug | Build 38",12,Color.WHITE,false);
        content.addView(version);
        // The 45 dp bottom margin lifts the centered block so it clears the credit block pinned at
        // the bottom.
        FrameLayout.LayoutParams contentParams=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER); contentParams.setMargins(dp(20),0,dp(20),dp(45));
        splash.addView(content,contentParams);
        LinearLayout credit=column(); credit.setGravity(Gravity.CENTER);
        ImageView gbd=new ImageView(this); gbd.setImageResource(R.drawable.gbd_original_logo); gbd.setScaleType(ImageView.ScaleType.FIT_CENTER); gbd.setContentDescription("SampleWorks Studio logo");
        credit.addView(gbd,new LinearLayout.LayoutParams(dp(76),dp(76)));
        TextView copyright=text("© 2026 SAMPLEWORKS STUDIO",11,Color.WHITE,true); copyright.setLetterSpacing(.08f); credit.addView(copyright);
        FrameLayout.LayoutParams creditParams=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); creditParams.setMargins(dp(18),0,dp(18),dp(25));
        splash.addView(credit,creditParams);
        setContentView(splash);
        // On API 30 and up the bars are hidden through WindowInsetsController, and a swipe shows
        // them briefly. Older versions use the deprecated immersive-sticky and fullscreen flags.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){WindowInsetsController controller=getWindow().getInsetsController(); if(controller!=null){controller.hide(WindowInsets.Type.systemBars());controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}} else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Runs after the splash delay. It restores the system bars and their colors, creates AppState,
     * then opens onboarding or the main shell. A shopper who chose quick start (local_first_mode)
     * lands on the list tab, 1; others on shop, 0. An early return covers a delayed post that
     * outlives the activity. JSONException from AppState or the first screen goes to the recovery
     * screen like any other failure.
     */
    private void startAfterSplash() { if(isFinishing()||isDestroyed()) return; try { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){WindowInsetsController controller=getWindow().getInsetsController(); if(controller!=null) controller.show(WindowInsets.Type.systemBars());} else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); getWindow().setStatusBarColor(MOSS); getWindow().setNavigationBarColor(Color.WHITE); configureSystemBarIcons(); state=new AppState(this); if(state.onboarded()) showMain(state.preferenceBoolean("local_first_mode",false)?1:0); else showOnboarding(); } catch(JSONException | LinkageError | RuntimeException error){Log.e("JustMyPick","Startup recovered after splash",error); showStartupRecovery(error);}}
    /**
     * Static entry that continues startup through startAfterSplash.
     */
    static void refreshScreen(MainActivity activity) { activity.startAfterSplash(); }
    /**
     * Asks the catalog client to trim its memory, passing true only at
     * TRIM_MEMORY_RUNNING_CRITICAL or a higher level. Nothing happens before the first catalog
     * use.
     */
    @Override public void onTrimMemory(int level) { super.onTrimMemory(level); if(catalog!=null) catalog.trimMemory(level>=TRIM_MEMORY_RUNNING_CRITICAL); }

    /**
     * Creates the cloud panel on first use and reuses it for later taps.
     */
    private void showCloudAccount() { if (cloudAccountPanel==null) cloudAccountPanel=new CloudAccountPanel(this,state); cloudAccountPanel.show(); }
    /**
     * Creating the manager also connects it once; onResume reconnects it on later returns to the
     * foreground.
     */
    private BillingManager billingClient() { if (billing==null) { billing=new BillingManager(this,this); billing.connect(); } return billing; }

    /**
     * Each client getter here creates its client on the first call with the configured backend
     * base URL and returns the same instance afterwards. onDestroy closes only the ones that were
     * created.
     */
    private AiClient aiClient() { if (ai==null) ai=new AiClient(BuildConfig.PRODUCT_AI_BASE_URL); return ai; }
    private CatalogClient catalogClient() { if (catalog==null) catalog=new CatalogClient(this,BuildConfig.PRODUCT_AI_BASE_URL); return catalog; }
    private WebResearchClient webResearchClient() { if (webResearch==null) webResearch=new WebResearchClient(BuildConfig.PRODUCT_AI_BASE_URL); return webResearch; }
    private NearbyStoreClient nearbyStoreClient() { if (nearbyStores==null) nearbyStores=new NearbyStoreClient(this,BuildConfig.PRODUCT_AI_BASE_URL); return nearbyStores; }
    private AddressSuggestionClient addressSuggestionClient() { if (addressSuggestions==null) addressSuggestions=new AddressSuggestionClient(this); return addressSuggestions; }
    /**
     * The session store is created only together with the account client.
     */
    private AccountClient accountClient() { if (account==null) account=new AccountClient(BuildConfig.PRODUCT_AI_BASE_URL,new com.pridatec.savvykin.SessionStore(this)); return account; }

    /**
     * Replaces whatever is on screen with a recovery panel. Retry recreates the activity. Reset
     * clears the app's saved preferences, then recreates it. Only the error's simple class name is
     * shown, not its message.
     */
    private void showStartupRecovery(Throwable error) {
        LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER_VERTICAL); panel.setPadding(dp(24),dp(32),dp(24),dp(32)); panel.setBackground(premiumBackground());
        panel.addView(text("JustMyPick safe startup",28,DARK_MOSS,true));
        panel.addView(text("The app stopped a startup error before it could close. Retry first. If it happens again, reset only JustMyPick's saved local profile and budget; Android may also clear temporary product cache automatically.",15,INK,false));
        Button retry=primaryButton("Retry opening JustMyPick"); retry.setOnClickListener(new MainActivityOnRetryStartupClick(this)); panel.addView(retry);
        Button reset=secondaryButton("Reset JustMyPick local setup and retry"); reset.setOnClickListener(new ResetLocalSetupClickListener(this)); panel.addView(reset);
        panel.addView(text("Recovery reference: "+error.getClass().getSimpleName(),11,MUTED,false)); setContentView(panel);
    }

    static void onRetryStartupClick(MainActivity activity, View view) { activity.retryStartup(view); }

    static void onResetLocalSetupClick(MainActivity activity, View view) { activity.resetLocalSetupAndRetry(view); }

    private void retryStartup(View v) { recreate(); }

    /**
     * Clears every key in the savvykin_state_v1 preferences file. commit writes synchronously, so
     * the cleared file is in place before recreate starts the next attempt.
     */
    private void resetLocalSetupAndRetry(View v) { getSharedPreferences("savvykin_state_v1",MODE_PRIVATE).edit().clear().commit(); recreate(); }

    /**
     * Both membership detail callbacks write straight into AppState without posting to the UI
     * thread.
     */
    @Override public void onMembershipExpiryChanged(long periodEnd) { state.premiumExpiresAtSeconds=periodEnd; }

    @Override public void onMembershipSourceChanged(String source) { state.premiumSource=source; }

    @Override public void onPremiumChanged(boolean active) {
        // Billing callbacks are moved to the UI thread. FlagTask handles the JSONException that
        // showMain can throw.
        runOnUiThread(new FlagTask(this, active));
    }

    static void applyFlag(MainActivity activity, boolean active) throws JSONException { activity.recovered$onPremiumChanged$2(active); }

    /**
     * Records the new premium flag and rebuilds the shell on the same tab, so premium-gated pages
     * such as Compare redraw at once. It does nothing once the activity is closing, before the
     * shell exists, or while onboarding is shown.
     */
    private void recovered$onPremiumChanged$2(boolean active) throws JSONException {
        if (isFinishing() || isDestroyed()) return;
        state.playPremium = active;
        if (root != null && state.onboarded() && !onboardingVisible) showMain(activeTab);
    }

    /**
     * Posted to the UI thread because the toast must be shown from it.
     */
    @Override public void onBillingMessage(String status) { runOnUiThread(new BillingMessageTask(this, status)); }

    static void deliverBillingMessage(MainActivity activity, String message) { activity.showBillingMessage(message); }

    /**
     * Skipped once the activity is finishing or destroyed, so a late billing message is not shown.
     */
    private void showBillingMessage(String message) { if(!isFinishing()&&!isDestroyed()) Toast.makeText(this,message,Toast.LENGTH_LONG).show(); }

    /**
     * Builds the onboarding form from scratch on every call. It resets the nearby-store choices,
     * prefills fields from saved preferences, wires address suggestions and store search, and puts
     * the save button in a fixed white footer under the scroll area. Prefill falls back from the
     * separate name and address keys to the older single profile_name and profile_address values,
     * split into parts.
     */
    private void showOnboarding() throws JSONException {
        onboardingVisible = true;
        // Reset so every visit starts at 10 results, matching the count spinner's selection 0 set
        // below.
        nearbyStoreDisplayLimit = DEFAULT_NEARBY_STORE_DISPLAY_LIMIT;
        lastNearbyStoreSuggestions = new ArrayList<>();
        nearbySelectedStoreIds.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setSmoothScrollingEnabled(true);
        scroll.setBackground(premiumBackground());
        // This local root hides the field of the same name. The field is set only later, by
        // setInsetProtectedContent.
        LinearLayout root = column(); root.setPadding(dp(22), dp(20), dp(22), dp(36)); scroll.addView(root);
        root.addView(brand(false)); root.addView(spacer(28));
        root.addView(text("Shop smarter. Keep more.", 32, INK, true));
        root.addView(text("JustMyPick compares packs, prices, stores, and your running budget while you shop.", 16, MUTED, false));
        root.addView(spacer(18));
        root.addView(shoppingListOnlyNotice());
        LinearLayout card = card(); root.addView(card);
        card.addView(sectionTitle("Your shopper profile"));
        final EditText first = field("First name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText last = field("Last name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        final EditText email = field("Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText phone = field("Phone number", InputType.TYPE_CLASS_PHONE);
        onboardingAddress = field("Street address — start typing house number and street", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        onboardingUnit = field("Apartment, suite, or unit (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        onboardingCity = field("City", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        onboardingState = field("State", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        onboardingZip = field("ZIP code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // The older single-field name is split on whitespace into at most two parts; for example
        // "A B C" gives first "A" and last "B C". An empty name gives one empty part, so both
        // fallbacks are empty.
        String[] oldName = state.preferenceString("profile_name", "").trim().split("\\s+", 2);
        first.setText(state.preferenceString("profile_first_name", oldName.length > 0 ? oldName[0] : ""));
        last.setText(state.preferenceString("profile_last_name", oldName.length > 1 ? oldName[1] : ""));
        email.setText(state.preferenceString("profile_email", ""));
        phone.setText(state.preferenceString("profile_phone", ""));
        // fromLegacy breaks the older single address string into parts, which are used only when
        // the separate keys are absent.
        ProfileAddress oldAddress = ProfileAddress.fromLegacy(state.preferenceString("profile_address", ""));
        onboardingAddress.setText(state.preferenceString("profile_street", oldAddress.street));
        onboardingUnit.setText(state.preferenceString("profile_unit", oldAddress.unit));
        onboardingCity.setText(state.preferenceString("profile_city", oldAddress.city));
        onboardingState.setText(state.preferenceString("profile_state", oldAddress.state));
        onboardingZip.setText(state.preferenceString("profile_zip", oldAddress.zip));
        card.addView(first); card.addView(last);
        card.addView(email); card.addView(phone);
        card.addView(onboardingAddress);
        // Status line and results list for address suggestions. Both stay hidden until typing
        // starts a lookup, and they sit directly under the street field.
        addressSuggestionStatus = text("", 11, MUTED, false);
        addressSuggestionStatus.setVisibility(View.GONE);
        addressSuggestionResults = column();
        addressSuggestionResults.setVisibility(View.GONE);
        card.addView(addressSuggestionStatus); card.addView(addressSuggestionResults);
        card.addView(onboardingUnit);
        LinearLayout location = row();
        // Weights 1.5, 0.7 and 1 add to 3.2, so city takes about 47% of the row, state about 22%
        // and ZIP about 31%.
        location.addView(onboardingCity, new LinearLayout.LayoutParams(0, dp(54), 1.5f));
        location.addView(onboardingState, new LinearLayout.LayoutParams(0, dp(54), .7f));
        location.addView(onboardingZip, new LinearLayout.LayoutParams(0, dp(54), 1f));
        card.addView(location);
        // Must run after onboardingAddress exists, because it attaches listeners to that field.
        configureAddressSuggestions();

        LinearLayout storeCard = card(); root.addView(storeCard);
        storeCard.addView(sectionTitle("Choose 3–5 nearby stores"));
        storeCard.addView(text("Enter an address, then find nearby stores. Start with the closest 10 results and expand the search if you need more choices.", 13, MUTED, false));
        // Spinner positions map to the array in onRadiusSelected, {1, 5, 10, 15, 20, 25}. Both
        // lists must keep the same order and length.
        String[] radiusLabels = {"1 mile", "5 miles", "10 miles", "15 miles", "20 miles", "25 miles"};
        // Index 5 is 25 miles, matching nearbyRadiusMiles' default. A spinner reports its initial
        // selection once laid out, so the listener sets the same radius again.
        Spinner radiusSpinner = spinner(radiusLabels); radiusSpinner.setSelection(5);
        radiusSpinner.setOnItemSelectedListener(new SimpleItemSelected(new MainActivityOnFilterSelected(this)));
        storeCard.addView(radiusSpinner);
        storeCard.addView(text("Number of nearest stores to show", 12, DARK_MOSS, true));
        // Positions 0, 1 and 2 map to 10, 20 and 30 in onStoreCountSelected.
        Spinner countSpinner = spinner(new String[] {"10 stores (default)", "20 stores", "30 stores"});
        countSpinner.setSelection(0);
        countSpinner.setOnItemSelectedListener(new SimpleItemSelected(new MainActivityOnSortSelected(this)));
        storeCard.addView(countSpinner);
        nearbySearchButton = primaryButton("FIND THE NEAREST STORES");
        nearbySearchButton.setOnClickListener(new MainActivityOnNearbySearchClick(this));
        nearbySearchButton.setContentDescription("Find the selected number of closest supported retailers from the submitted home address");
        storeCard.addView(nearbySearchButton);
        nearbyStoreStatus = text("Enter your home address, then search for store suggestions.", 13, MUTED, true);
        storeCard.addView(nearbyStoreStatus);
        nearbyStoreResults = column();
        storeCard.addView(nearbyStoreResults);
        // Previously saved stores are shown expanded. Expanded mode lists all of them and ticks
        // each one, so saving the profile again keeps the earlier choice unless the shopper
        // changes it.
        List<NearbyStoreClient.StoreResult> savedNearbyStores = savedNearbyStores();
        if (!savedNearbyStores.isEmpty()) {
            nearbyStoreStatus.setText("Your saved store suggestions");
            renderNearbyStoreSuggestions(savedNearbyStores, true);
        }
        nearbyStoreAttribution = text("Free store directory • © OpenStreetMap contributors; details may be incomplete", 11, MUTED, false);
        nearbyStoreAttribution.setOnClickListener(new AttributionClickListener(this));
        storeCard.addView(nearbyStoreAttribution);

        root.addView(text("After choosing 3–5 stores, press the button below to confirm that your profile and selected stores are saved on this phone.", 13, DARK_MOSS, true));
        // The label tells a new shopper from a returning one by the onboarded flag.
        Button go = primaryButton(state.onboarded() ? "SAVE PROFILE" : "CREATE PROFILE");
        // The name, email and phone fields are passed to the listener because they are local
        // variables, unlike the address fields kept on the activity.
        go.setOnClickListener(new SaveProfileClickListener(this, first, last, email, phone));
        go.setContentDescription(state.onboarded()
                ? "Save profile information and selected nearby stores"
                : "Create profile and save selected nearby stores");
        // Quick start skips the profile and the stores. It is inserted at the top of the profile
        // card, index 0, with its hint at index 1, above the name fields.
        Button quick = primaryButton("Start a list now");
        quick.setOnClickListener(new QuickStartClickListener(this));
        card.addView(quick, 0);
        card.addView(text("No account needed. Add a profile or nearby stores later.", 13, MUTED, false), 1);
        Button demo = secondaryButton("Explore the demo catalog");
        demo.setOnClickListener(new DemoClickListener(this));
        root.addView(demo);

        // The scroll area takes all spare height, weight 1, so the save button in the footer stays
        // visible above the bottom scrim.
        LinearLayout screen = column();
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = column(); footer.setPadding(dp(22), dp(7), dp(22), dp(7));
        footer.setBackgroundColor(Color.WHITE);
        footer.addView(go); screen.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        // Uses the onboarding layout, which has no tab bar. That layout also sets nav and
        // contentHost to null.
        setInsetProtectedContent(screen);
    }

    /**
     * Quick start marks onboarding done with placeholder store ids, saves the cart and remembers
     * local_first_mode so later launches open the list tab. It then opens the list tab now. No
     * profile or nearby store is saved.
     */
    static void onQuickStartClick(MainActivity activity, View view) throws JSONException {
            activity.state.finishOnboarding(); activity.state.selectedStoreId = "my-store"; activity.state.comparisonStoreId = "comparison-store"; activity.state.persistCart();
            activity.state.prefs.edit().putBoolean("local_first_mode", true).apply(); activity.showMain(1);
    }

    static void onDemoClick(MainActivity activity, View view) throws JSONException { activity.onDemoClicked(view); }

    /**
     * Forwards the radius spinner position to onRadiusSelected.
     */
    static void onFilterSelected(MainActivity activity, int position) { activity.onRadiusSelected(position); }

    /**
     * Forwards the store-count spinner position to onStoreCountSelected.
     */
    static void onSortSelected(MainActivity activity, int position) { activity.onStoreCountSelected(position); }

    static void onNearbySearchClick(MainActivity activity, View view) { activity.onSearchClicked(view); }

    static void onAttributionClick(MainActivity activity, View view) { activity.onAttributionClicked(view); }

    static void onSaveProfileClick(MainActivity activity, EditText first, EditText last, EditText email,
                                EditText phone, View view) throws JSONException {
        activity.onSaveProfileClicked(first, last, email, phone, view);
    }

    /**
     * Position must be 0 to 5, and the array mirrors radiusLabels in showOnboarding.
     */
    private void onRadiusSelected(int index) {
        nearbyRadiusMiles = new int[] {1, 5, 10, 15, 20, 25}[index];
    }

    /**
     * A new count re-renders the last results at the new limit without searching again. The render
     * first folds current ticks into nearbySelectedStoreIds, so a tick on a store the smaller
     * count hides is kept. Example: with 24 results, choosing 20 stores shows 20 of 24.
     */
    private void onStoreCountSelected(int index) {
        int[] values = new int[] {10, 20, 30};
        nearbyStoreDisplayLimit = values[index];
        if (!lastNearbyStoreSuggestions.isEmpty() && nearbyStoreResults != null) {
            renderNearbyStoreSuggestions(lastNearbyStoreSuggestions, false);
            showNearbyStoreResultCount(lastNearbyStoreSuggestions, "");
        }
    }

    private void onSearchClicked(View view) {
        searchNearbyFromAddress();
    }

    private void onAttributionClicked(View view) {
        openWebUrl("https://www.openstreetmap.org/copyright");
    }

    /**
     * Checks in a fixed order. It reads ticked boxes into nearbySelectedStoreIds and requires 3 to
     * 5 stores. It then checks first name, last name, the email pattern, street, city, state and
     * ZIP, and focuses the first bad field. Only when all pass does it write everything in one
     * commit and open the shop tab.
     */
    private void onSaveProfileClicked(EditText first, EditText last, EditText email,
                                      EditText phone, View view) throws JSONException {
        syncNearbySelectedStoreIds();
        int selectedStoreCount = nearbySelectedStoreIds.size();
        // Counted after the sync, so boxes ticked since the last render are included. Example: 2
        // or 6 ticked stores stop here with a toast.
        if (selectedStoreCount < 3 || selectedStoreCount > 5) {
            Toast.makeText(this, "Search, then choose between 3 and 5 suggested stores.", Toast.LENGTH_LONG).show();
            return;
        }
        String profileFirst = first.getText().toString().trim();
        String profileLast = last.getText().toString().trim();
        // Trimming after joining drops the separating space when one part is empty.
        String friendlyName = (profileFirst + " " + profileLast).trim();
        String profileEmail = email.getText().toString().trim();
        if (profileFirst.isEmpty()) {
            Toast.makeText(this, "Enter your first name.", Toast.LENGTH_LONG).show(); first.requestFocus(); return;
        }
        if (profileLast.isEmpty()) {
            Toast.makeText(this, "Enter your last name.", Toast.LENGTH_LONG).show(); last.requestFocus(); return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(profileEmail).matches()) {
            Toast.makeText(this, "Enter a valid email address so JustMyPick can confirm your account.", Toast.LENGTH_LONG).show(); email.requestFocus(); return;
        }
        ProfileAddress profileAddress = currentProfileAddress();
        if (profileAddress.street.isEmpty()) {
            Toast.makeText(this, "Enter and select your street address.", Toast.LENGTH_LONG).show(); onboardingAddress.requestFocus(); return;
        }
        // The ZIP must be five digits or ZIP+4: 20910 and 20910-1234 pass, 2091 fails.
        if (profileAddress.city.isEmpty() || profileAddress.state.isEmpty()
                || !profileAddress.zip.matches("\\d{5}(?:-\\d{4})?")) {
            Toast.makeText(this, "Enter the city, state, and a valid ZIP code.", Toast.LENGTH_LONG).show();
            if (profileAddress.city.isEmpty()) { onboardingCity.requestFocus(); }
            else if (profileAddress.state.isEmpty()) { onboardingState.requestFocus(); }
            else { onboardingZip.requestFocus(); }
            return;
        }
        String fullAddress = profileAddress.fullAddress();
        // The account confirmation email is currently switched off.
        boolean sendAccountEmail = false;
        // At most 5 stores, in result order, as JSON. The first becomes selected_nearby_store_id,
        // or an empty id when none was written.
        JSONArray checkedStores = checkedNearbyStoreValues();
        // commit is used rather than apply, so a failed disk write is reported before leaving
        // onboarding. Both the split fields and the combined profile_name and profile_address are
        // written, so readers of either form see the same profile.
        boolean saved = state.prefs.edit()
                .putString("profile_name", friendlyName)
                .putString("profile_first_name", profileFirst)
                .putString("profile_last_name", profileLast)
                .putString("profile_email", profileEmail)
                .putString("profile_phone", phone.getText().toString().trim())
                .putString("profile_street", profileAddress.street)
                .putString("profile_unit", profileAddress.unit)
                .putString("profile_city", profileAddress.city)
                .putString("profile_state", profileAddress.state)
                .putString("profile_zip", profileAddress.zip)
                .putString("profile_address", fullAddress)
                .putString("selected_nearby_stores", checkedStores.toString())
                .putString("selected_nearby_store_id", checkedStores.optJSONObject(0) == null ? "" : checkedStores.optJSONObject(0).optString("sourceId"))
                .putLong("profile_saved_at", System.currentTimeMillis())
                .putBoolean("onboarded", true)
                .commit();
        if (!saved) {
            Toast.makeText(this, "JustMyPick could not save the profile on this phone. Check available storage and try again.", Toast.LENGTH_LONG).show();
            return;
        }
        if (sendAccountEmail) {
            state.prefs.edit().putString("account_email_status", "pending")
                    .putString("account_email_recipient", profileEmail)
                    .putLong("account_email_status_at", System.currentTimeMillis())
                    .apply();
        }
        // showMain replaces the onboarding layout before the confirmation toast is shown.
        showMain(0);
        Toast.makeText(this, sendAccountEmail
                        ? "Profile saved ✓ Checking secure email availability…"
                        : "Profile saved ✓ Your selected nearby stores are ready.",
                Toast.LENGTH_LONG).show();
        if (sendAccountEmail) {
            accountClient().sendCreatedEmail(profileFirst, profileLast, profileEmail, checkedStores,
                    new AccountEmailResultCallback(this, profileEmail));
        }
    }

    static void handleAccountEmailResult(MainActivity activity, String profileEmail, boolean emailSent, String message) throws JSONException {
        activity.onAccountEmailResult(profileEmail, emailSent, message);
    }

    /**
     * Records the email outcome with a timestamp, redraws the shop page if it is showing so its
     * status card updates, then shows a dialog. The address in the dialog is shortened by
     * maskEmail.
     */
    private void onAccountEmailResult(String profileEmail, boolean emailSent, String message) throws JSONException {
        if (isFinishing() || isDestroyed()) return;
        state.prefs.edit()
                .putString("account_email_status", emailSent ? "sent" : "failed")
                .putString("account_email_message", message)
                .putLong("account_email_status_at", System.currentTimeMillis())
                .apply();
        // Only the shop tab carries the email status card, so other tabs are left as they are.
        if (activeTab == 0) showShop("");
        new AlertDialog.Builder(this)
                .setTitle(emailSent ? "Confirmation email sent" : "Profile saved • email not sent")
                .setMessage(emailSent
                        ? "JustMyPick sent the account-created confirmation to "
                        + maskEmail(profileEmail) + ". Check the Inbox and Spam folders."
                        : "Your profile is safely saved on this phone, but JustMyPick's email service did not accept the message. You can retry after the secure mail server is configured.")
                .setPositiveButton("OK", null).show();
    }

    /**
     * Fills a fixed demo profile and up to four demo stores, then finishes onboarding and opens
     * the shop tab. apply writes to disk later, but later reads in this process already see the
     * new values.
     */
    private void onDemoClicked(View view) throws JSONException {
        state.prefs.edit()
                .putString("profile_name", "Demo Shopper")
                .putString("profile_email", "shopper@example.com")
                .putString("profile_first_name", "Demo")
                .putString("profile_last_name", "Shopper")
                .putString("profile_phone", "(301) 555-0147")
                .putString("profile_street", "100 Sample St")
                .putString("profile_city", "Silver Spring")
                .putString("profile_state", "MD")
                .putString("profile_zip", "20910")
                .putString("profile_address", "100 Sample St, Silver Spring, MD, 20910")
                .apply();
        saveDemoNearbyStores();
        state.finishOnboarding(); showMain(0);
    }


    /**
     * Adapts a one-method Action to a spinner listener; a cleared selection is ignored.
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
     * Bumping the request id and cancelling any posted lookup ensure that a reply or timer left
     * from an earlier form cannot fill this one.
     */
    private void configureAddressSuggestions() {
        // Invalidate any suggestion lookup that is still pending.
        addressSuggestionRequestId += 1;
        if (pendingAddressSuggestion != null) addressSuggestionHandler.removeCallbacks(pendingAddressSuggestion);
        // The search action makes the keyboard show a search key. NO_EXTRACT_UI keeps the
        // full-screen landscape editor from covering the suggestion list.
        onboardingAddress.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // A new watcher is added on each form build. The street field is also new on each build,
        // so watchers never pile up on one field.
        onboardingAddress.addTextChangedListener(new AddressSuggestionHandler());
        // Replaces the editor listener that field() set, since a view holds only one.
        onboardingAddress.setOnEditorActionListener(new SearchEditorActionListener(this));
    }

    static boolean handleAddressEditorAction(MainActivity activity, TextView view, int actionId, KeyEvent event) {
        return activity.onAddressEditorAction(view, actionId, event);
    }

    /**
     * The submit key on the street field hides the keyboard and the suggestions, then searches for
     * stores from whatever address is typed.
     */
    private boolean onAddressEditorAction(TextView view, int actionId, KeyEvent event) {
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(onboardingAddress);
        onboardingAddress.clearFocus();
        hideAddressSuggestions();
        searchNearbyFromAddress();
        return true;
    }

    /**
     * Drops the reply when onboarding is gone, the activity is closing, a newer lookup has
     * started, or the typed address no longer equals the query it was made for. Otherwise it shows
     * a status message or one tappable row per suggestion.
     */
    private void renderAddressSuggestions(int requestId, String query, List<String> suggestions,
                                          String sourceName, String statusMessage) {
        if (!onboardingVisible || isFinishing() || isDestroyed() || requestId != addressSuggestionRequestId || onboardingAddress == null) {
            return;
        }
        // A second guard: the city, state or ZIP can change without a keystroke on the street
        // field, so a matching request id alone does not prove the reply is current.
        if (!query.equals(currentProfileAddress().searchAddress())) return;
        addressSuggestionResults.removeAllViews();
        if (suggestions.isEmpty()) {
            // A null message from the client falls back to a generic keep-typing hint.
            addressSuggestionStatus.setText(statusMessage == null ? "No address match yet. Keep typing." : statusMessage);
            addressSuggestionStatus.setTextColor(MUTED);
            addressSuggestionStatus.setVisibility(View.VISIBLE);
            addressSuggestionResults.setVisibility(View.GONE);
            return;
        }
        // The status line names the source the client reported for these suggestions.
        addressSuggestionStatus.setText("Select an address • results from " + sourceName);
        addressSuggestionStatus.setTextColor(MOSS);
        addressSuggestionStatus.setVisibility(View.VISIBLE);
        for (String suggestion : suggestions) {
            TextView option = text(suggestion, 14, INK, false);
            option.setPadding(dp(12), dp(10), dp(12), dp(10));
            option.setBackground(rounded(Color.WHITE, 10, LINE, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.setMargins(0, dp(3), 0, dp(3));
            option.setLayoutParams(params);
            option.setClickable(true);
            option.setFocusable(true);
            option.setContentDescription("Use address " + suggestion);
            option.setOnClickListener(new MainActivityOnAddressSuggestionClick(this, suggestion));
            addressSuggestionResults.addView(option);
        }
        addressSuggestionResults.setVisibility(View.VISIBLE);
    }

    static void onAddressSuggestionClick(MainActivity activity, String suggestion, View view) { activity.onAddressSuggestionClicked(suggestion, view); }

    /**
     * Parses the picked line into parts and writes them with applyingAddressSuggestion set, so the
     * watcher does not look up again. City, state and ZIP already typed are kept when the
     * suggestion lacks them. It then starts a store search.
     */
    private void onAddressSuggestionClicked(String suggestion, View view) {
        ProfileAddress selected = ProfileAddress.parse(suggestion);
        applyingAddressSuggestion = true;
        onboardingAddress.setText(selected.street);
        // Puts the cursor at the end of the new street text.
        onboardingAddress.setSelection(selected.street.length());
        if (!selected.city.isEmpty()) onboardingCity.setText(selected.city);
        if (!selected.state.isEmpty()) onboardingState.setText(selected.state);
        if (!selected.zip.isEmpty()) onboardingZip.setText(selected.zip);
        applyingAddressSuggestion = false;
        // Bumps the id so any lookup already in flight is ignored.
        addressSuggestionRequestId += 1;
        hideKeyboard(onboardingAddress);
        onboardingAddress.clearFocus();
        hideAddressSuggestions();
        searchNearbyFromAddress();
    }

    /**
     * Safe to call before the form exists; each view is checked for null.
     */
    private void hideAddressSuggestions() {
        if (addressSuggestionStatus != null) addressSuggestionStatus.setVisibility(View.GONE);
        if (addressSuggestionResults != null) {
            addressSuggestionResults.removeAllViews();
            addressSuggestionResults.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a nearby-store search from the typed address. An empty address is refused. The button
     * is disabled while busy, and the status names the current limit and radius;
     * handleNearbySearch re-enables the button.
     */
    private void searchNearbyFromAddress() {
        // An empty combined address is treated as no address entered.
        String profileAddress = currentProfileAddress().searchAddress();
        if (profileAddress.isEmpty()) {
            Toast.makeText(this, "Enter your home address, city, state, and ZIP.", Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard(onboardingAddress); onboardingAddress.clearFocus(); hideAddressSuggestions();
        nearbySearchStartedAt = System.currentTimeMillis();
        if (nearbySearchButton != null) {
            nearbySearchButton.setEnabled(false);
            nearbySearchButton.setText("SEARCHING NEARBY STORES…");
        }
        // Example: with the defaults the status reads "Finding the 10 closest supported retailers
        // within 25 miles…".
        setNearbySearchBusy("Address submitted ✓ Finding the " + nearbyStoreDisplayLimit + " closest supported retailers within " + nearbyRadiusMiles + " miles…");
        nearbyStoreClient().searchAddress(profileAddress, nearbyRadiusMiles,
                new NearbyStoresCallback(this));
    }

    /**
     * Reads the five onboarding fields into a ProfileAddress. A null field, as before the form was
     * built, reads as empty.
     */
    private ProfileAddress currentProfileAddress() {
        return new ProfileAddress(
                onboardingAddress == null ? "" : onboardingAddress.getText().toString(),
                onboardingUnit == null ? "" : onboardingUnit.getText().toString(),
                onboardingCity == null ? "" : onboardingCity.getText().toString(),
                onboardingState == null ? "" : onboardingState.getText().toString(),
                onboardingZip == null ? "" : onboardingZip.getText().toString());
    }

    /**
     * Groups one retailer's card with the text views and source button that
     * applyRetailerAvailability rewrites after the web check returns.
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

    static void handleNearbyStores(MainActivity activity, List<NearbyStoreClient.StoreResult> stores,
                                   double latitude, double longitude, String error) {
        activity.handleNearbySearch(stores, latitude, longitude, error);
    }

    /**
     * Re-enables the search button and saves valid home coordinates as raw long bits, since
     * preferences have no double type. It then shows the error, an empty-result message, or the
     * results with elapsed time.
     */
    private void handleNearbySearch(List<NearbyStoreClient.StoreResult> stores, double lat,
                                    double lon, String error) {
        // Nothing is touched once the activity is closing or the onboarding views are gone.
        if (isFinishing() || isDestroyed() || nearbyStoreStatus == null
                || nearbyStoreResults == null) return;
        if (nearbySearchButton != null) {
            nearbySearchButton.setEnabled(true);
            nearbySearchButton.setText("FIND THE NEAREST STORES");
        }
        // Coordinates are saved even when the search reported an error, as long as they are valid.
        if (NearbyStoreClient.validCoordinate(lat, lon)) {
            state.prefs.edit()
                    .putLong("profile_home_lat_bits", Double.doubleToRawLongBits(lat))
                    .putLong("profile_home_lon_bits", Double.doubleToRawLongBits(lon))
                    .apply();
        }
        // On error the previous results and ticks stay on screen; only the status line changes.
        if (error != null) {
            nearbyStoreStatus.setText(error);
            nearbyStoreStatus.setTextColor(CORAL);
            return;
        }
        // An empty result clears the list and the check boxes but leaves nearbySelectedStoreIds
        // unchanged.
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
        // Example: a search started 2,340 ms ago gives " in 2.3 sec"; a zero start time leaves the
        // suffix empty.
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

    /**
     * Example: limit 10 with 24 stores gives "Showing 10 of 24 found closest listed stores"; with
     * 7 stores it gives "Showing 7 closest listed stores" with no suffix.
     */
    private void showNearbyStoreResultCount(List<NearbyStoreClient.StoreResult> stores,
                                            String responseTime) {
        if (nearbyStoreStatus == null) return;
        int shown = Math.min(nearbyStoreDisplayLimit, stores.size());
        String suffix = stores.size() > shown ? " of " + stores.size() + " found" : "";
        nearbyStoreStatus.setText("Showing " + shown + suffix + " closest listed stores"
                + responseTime + " • choose 3–5 to save");
        nearbyStoreStatus.setTextColor(MOSS);
    }

    /**
     * Rebuilds the check-box list. It first folds the ticks of the old boxes into
     * nearbySelectedStoreIds, so a re-render never loses a choice. It then draws up to the display
     * limit, or every store when expanded. Expanded mode also marks each shown store as selected,
     * which is how saved stores come back ticked.
     */
    private void renderNearbyStoreSuggestions(List<NearbyStoreClient.StoreResult> stores,
                                              boolean expanded) {
        for (CheckBox previous : nearbyStoreChecks) {
            // Only tagged boxes carry a store; any other box is skipped.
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
        int shown = expanded ? stores.size() : Math.min(nearbyStoreDisplayLimit, stores.size());
        for (int i = 0; i < shown; i++) {
            NearbyStoreClient.StoreResult store = stores.get(i);
            CheckBox item = new CheckBox(this);
            // Distances under 0.1 mile are shown as text so "0.0 mi" never appears. Example: 0.04
            // gives "under 0.1 mi" and 2.46 gives "2.5 mi".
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
            item.setChecked(expanded || nearbySelectedStoreIds.contains(store.sourceId));
            // The listener is set after setChecked, so the initial tick does not trigger it.
            item.setOnCheckedChangeListener(new StoreCheckedChangeListener(this, store));
            nearbyStoreChecks.add(item);
            nearbyStoreResults.addView(item);
            // A website button is added only when the directory supplied a URL.
            if (!store.websiteUrl.isEmpty()) {
                Button websiteButton = secondaryButton(
                        "VIEW RETAILER WEBSITE IN JUSTMYPICK");
                websiteButton.setOnClickListener(new StoreWebsiteClickListener(this, store));
                nearbyStoreResults.addView(websiteButton);
            }
        }
    }

    /**
     * Keeps nearbySelectedStoreIds in step with each tick. The contains check prevents duplicate
     * ids, and remove drops every occurrence only once, which is enough because duplicates are
     * never added.
     */
    static void onStoreChecked(MainActivity activity, NearbyStoreClient.StoreResult store, CompoundButton buttonView, boolean checked) {
                if (checked && !activity.nearbySelectedStoreIds.contains(store.sourceId)) {
                    activity.nearbySelectedStoreIds.add(store.sourceId);
                } else if (!checked) {
                    activity.nearbySelectedStoreIds.remove(store.sourceId);
                }
    }

    static void onStoreWebsiteClick(MainActivity activity, NearbyStoreClient.StoreResult store, View view) { activity.openRetailerWebsiteInApp(store); }

    /**
     * Builds the JSON saved with the profile. Candidates come from the last search results when
     * there are any, otherwise from the rendered boxes, as with saved stores shown expanded. Only
     * selected ids are kept, in candidate order, up to 5.
     */
    private JSONArray checkedNearbyStoreValues() {
        syncNearbySelectedStoreIds();
        JSONArray selected = new JSONArray();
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
        for (NearbyStoreClient.StoreResult store : candidates) {
            if (!nearbySelectedStoreIds.contains(store.sourceId)) continue;
            selected.put(store.toPersistenceJson());
            // Stops at 5 even if more were ticked; onSaveProfileClicked already refuses more than
            // 5.
            if (selected.length() == 5) break;
        }
        return selected;
    }

    /**
     * Copies each rendered box's tick into nearbySelectedStoreIds: ticked ids are added once and
     * unticked ones removed. Ids of stores not currently rendered are left alone.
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

    /**
     * Reads saved stores from preferences and skips any whose id starts with "google:". A parse
     * failure part-way through keeps the stores read before it.
     */
    private List<NearbyStoreClient.StoreResult> savedNearbyStores() throws JSONException {
        List<NearbyStoreClient.StoreResult> stores = new ArrayList<>();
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

    /**
     * Saved stores without demo entries, at most 5. Live availability checks use this list, so
     * demo stores never reach the web lookup.
     */
    private List<NearbyStoreClient.StoreResult> realSavedNearbyStores() throws JSONException {
        List<NearbyStoreClient.StoreResult> result = new ArrayList<>();
        for (NearbyStoreClient.StoreResult store : savedNearbyStores()) {
            if (store.sourceId.startsWith("demo:")) continue;
            result.add(store);
            if (result.size() == 5) break;
        }
        return result;
    }

    /**
     * Maps a retailer name to a sample store id for prototype prices. A name match wins; otherwise
     * the fallback is used if it is a known sample store id, else the first sample store.
     */
    private String demoPriceStoreId(String label, String fallback) {
        String recognized = recognizedDemoStoreId(label);
        if (!recognized.isEmpty()) return recognized;
        for (Models.Store store : SampleData.STORES) if (store.id.equals(fallback)) return fallback;
        return SampleData.STORES.get(0).id;
    }

    /**
     * Lowercases both sides and drops straight and curly apostrophes, then matches when either the
     * short or the full name contains the label or is contained in it. A blank label returns empty
     * before the loop, since an empty string is contained in every name. The first match in
     * SampleData.STORES order wins.
     */
    private String recognizedDemoStoreId(String label) {
        String value = label == null ? "" : label.toLowerCase(Locale.US)
                .replace("'", "").replace("’", "");
        if (value.trim().isEmpty()) return "";
        for (Models.Store store : SampleData.STORES) {
            String shortName = store.shortName.toLowerCase(Locale.US).replace("'", "")
                    .replace("’", "");
            String fullName = store.name.toLowerCase(Locale.US).replace("'", "")
                    .replace("’", "");
            if (value.contains(shortName) || shortName.contains(value)
                    || value.contains(fullName) || fullName.contains(value)) return store.id;
        }
        return "";
    }

    /**
     * Returns the saved store whose id equals selected_nearby_store_id, falling back to the first
     * saved store, or null when none are saved.
     */
    private NearbyStoreClient.StoreResult activeSavedStore() throws JSONException {
        List<NearbyStoreClient.StoreResult> saved = savedNearbyStores();
        if (saved.isEmpty()) return null;
        String savedId = state.preferenceString("selected_nearby_store_id", saved.get(0).sourceId);
        for (NearbyStoreClient.StoreResult store : saved)
            if (store.sourceId.equals(savedId)) return store;
        return saved.get(0);
    }

    /**
     * Describes a store for the web query. When the directory gave no address, it uses coordinates
     * to five decimals instead.
     */
    private String retailerDescriptor(NearbyStoreClient.StoreResult store) {
        String place = store.address.equals("Address not listed")
                ? String.format(Locale.US, "coordinates %.5f, %.5f", store.latitude,
                store.longitude)
                : store.address;
        return store.name + " at " + place;
    }

    /**
     * Builds a card that starts in the unconfirmed state, with the source button disabled until
     * applyRetailerAvailability finds an exact match. The last button opens a web search for the
     * item at this exact store.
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
            website.setOnClickListener(new StoreResultClickListener(this, store));
            card.addView(website);
        }
        Button direct = secondaryButton("Check this exact store online");
        direct.setOnClickListener(new StoreActionListener(this, item, store));
        card.addView(direct);
        return new RetailerStatusCard(store, card, product, price, availability, stock,
                evidence, source);
    }

    static void handleStoreResultClick(MainActivity activity, NearbyStoreClient.StoreResult store, View view) { activity.openRetailerWebsiteInApp(store); }

    /**
     * The search text joins item, store name, address and "price availability". It is URL-encoded
     * and opened in the in-app page viewer.
     */
    static void handleStoreAction(MainActivity activity, String item, NearbyStoreClient.StoreResult store, View view) {
            String query = item + " " + store.name + " " + store.address
                    + " price availability";
            activity.openInAppWebPage("https://www.google.com/search?q=" + Uri.encode(query),
                    store.name + " product search");
    }

    /**
     * Fills one card from its section of the research answer. Anything short of an exact product
     * and branch match resets every field to unconfirmed. On a match, price, availability and
     * stock are each shown only when the parser found them. A stock count under 5 is drawn bold in
     * CORAL: 3 is bold CORAL, 12 is normal MOSS.
     */
    private void applyRetailerAvailability(RetailerStatusCard status, String searchText, boolean openNow) {
        RetailAvailabilityParser.Check check = RetailAvailabilityParser.parse(searchText, openNow);
        status.product.setText(check.exact
                ? "Exact product match: " + check.product
                : "Product match: Cannot be confirmed at this exact store");
        status.product.setTextColor(check.exact ? MOSS : MUTED);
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
        // The parser's availability is compared with three fixed strings; any other value counts
        // as unknown.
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
        // Only at this point does the source button become a link to the cited page.
        status.source.setOnClickListener(new MainActivityOnAvailabilityCheckClick(this, check));
    }

    static void onAvailabilityCheckClick(MainActivity activity, RetailAvailabilityParser.Check check, View view) { activity.openWebUrl(check.sourceUrl); }

    /**
     * Resets a card to the unconfirmed state and removes the source listener, so no earlier link
     * stays clickable.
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


    /**
     * Saves up to the first four sample stores as demo nearby stores with ids prefixed "demo:",
     * which realSavedNearbyStores leaves out of live checks. Their coordinates are 0, 0.
     */
    private void saveDemoNearbyStores() {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < Math.min(4, SampleData.STORES.size()); i++) {
            Models.Store store = SampleData.STORES.get(i);
            selected.put(new NearbyStoreClient.StoreResult("demo:" + store.id, store.shortName,
                    store.address, store.hours + " • demo location", 0, 0, store.miles).toJson());
        }
        state.prefs.edit().putString("selected_nearby_stores", selected.toString()).apply();
    }
    /**
     * Builds the tabbed shell: status scrim, content host with weight 1, bottom navigation and
     * keyboard spacer, then installs the insets listener and draws the tab. A fresh root is
     * created on every call, so premium changes rebuild the whole view tree.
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
        // Starts at zero height; the insets handler sizes it.
        root.addView(statusBarScrim, new LinearLayout.LayoutParams(-1, 0));
        contentHost = new FrameLayout(this);
        root.addView(contentHost, new LinearLayout.LayoutParams(-1, 0, 1));
        nav = bottomNavigation();
        // 78 dp is the base bar height; the insets handlers add the bottom system-bar inset to it.
        root.addView(nav, new LinearLayout.LayoutParams(-1, dp(78)));
        keyboardSpacer = new View(this);
        keyboardSpacer.setBackgroundColor(CREAM);
        root.addView(keyboardSpacer, new LinearLayout.LayoutParams(-1, 0));
        // The root is attached before insets are requested, since a detached view receives none.
        setContentView(root);
        applySystemBarInsets();
        renderTab();
    }

    /**
     * Clears the host and draws the active tab, then restyles the tab bar so the active button and
     * list count are current.
     */
    private void renderTab() throws JSONException {
        contentHost.removeAllViews();
        switch (activeTab) {
            case 1: showCart(); break;
            case 2: showCompare(); break;
            case 3: showProfile(); break;
            default: showShop(""); break;
        }
        updateNav();
    }

    /**
     * A tab tap sets the index and redraws. JSONException becomes unchecked because a click
     * handler cannot throw it.
     */
    static void onPageClick(MainActivity activity, int index, View view) {
                try {
                    activity.activeTab = index;
                    activity.renderTab();
                } catch (JSONException exception) {
                    throw new RuntimeException(exception);
                }
    }

    /**
     * One equal-width button per label in NavigationModel.MAIN_LABELS, each tagged with its index.
     * updateNav later rewrites labels and styles and treats every child as a Button in tab order.
     */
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
            // The list tab shows the item count on a second line.
            if (i == 1 && state.cartCount() > 0) label += "\n" + state.cartCount();
            navButton.setText(label);
            navButton.setTextSize(11);
            navButton.setAllCaps(false);
            navButton.setGravity(Gravity.CENTER);
            navButton.setPadding(dp(2), 0, dp(2), 0);
            navButton.setBackgroundColor(Color.TRANSPARENT);
            navButton.setOnClickListener(new MainActivityOnPageClick(this, index));
            panel.addView(navButton, new LinearLayout.LayoutParams(0, -1, 1));
        }
        return panel;
    }

    /**
     * Insets handler for the tabbed layout. It sizes the status scrim to the top inset, pads the
     * content for side cutouts, grows the nav by the bottom bar, and sets the keyboard spacer. On
     * API 30 and up the keyboard height is capped at 74% of the screen, less the bottom bar the
     * nav already covers. Example: a 2,400 px screen, 900 px keyboard and 60 px bar give an 840 px
     * spacer; a 2,000 px keyboard is capped at 1,776, giving 1,716.
     */
    static WindowInsets applyWindowInsets(MainActivity activity, View view, WindowInsets insets) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int sideInset = 0, bottomInset = 0, keyboardInset = 0, topInset = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.graphics.Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                topInset = bars.top;
                sideInset = Math.max(bars.left, bars.right);
                bottomInset = bars.bottom;
                android.graphics.Insets ime = insets.getInsets(WindowInsets.Type.ime());
                int imeBottom = ime.bottom;
                int maxKeyboard = Math.round(metrics.heightPixels * 0.74f);
                keyboardInset = Math.max(0, Math.min(imeBottom, maxKeyboard) - bottomInset);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                topInset = insets.getSystemWindowInsetTop();
                sideInset = Math.max(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetRight());
                bottomInset = insets.getSystemWindowInsetBottom();
            } else {
                // Below API 20 there are no insets to read, so screens 1,600 px tall or more
                // assume a 24 dp status bar and smaller ones none.
                topInset = metrics.heightPixels >= 1600 ? activity.dp(24) : 0;
            }
            // Layout params are edited in place, then set back so the view requests a new layout.
            activity.statusBarScrim.getLayoutParams().height = topInset;
            activity.statusBarScrim.setLayoutParams(activity.statusBarScrim.getLayoutParams());
            activity.contentHost.setPadding(sideInset, 0, sideInset, 0);
            // The nav grows by the bottom bar, so the keyboard spacer below it only adds the rest
            // of the keyboard.
            activity.nav.getLayoutParams().height = activity.dp(78) + bottomInset;
            activity.nav.setLayoutParams(activity.nav.getLayoutParams());
            // This repeats the bar's own 5/7/5/9 dp padding and adds the side and bottom insets, so
            // the buttons clear cutouts and the bottom bar without losing their spacing.
            activity.nav.setPadding(sideInset + activity.dp(5), activity.dp(7), sideInset + activity.dp(5), activity.dp(9) + bottomInset);
            activity.keyboardSpacer.getLayoutParams().height = keyboardInset;
            activity.keyboardSpacer.setLayoutParams(activity.keyboardSpacer.getLayoutParams());
            return insets;
    }

    /**
     * Installs the insets listener on the shell root and asks for insets now, so sizes are right
     * on the first layout.
     */
    private void applySystemBarInsets() {
        root.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
        root.requestApplyInsets();
    }

    // Light status-bar icons off, light navigation-bar icons on.
    private void configureSystemBarIcons(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){WindowInsetsController c=getWindow().getInsetsController();if(c!=null){c.setSystemBarsAppearance(0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);c.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);}return;}int f=getWindow().getDecorView().getSystemUiVisibility();f&=~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;f|=View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;getWindow().getDecorView().setSystemUiVisibility(f);}

    /**
     * Insets handler for the onboarding layout. The status scrim gets a height only on API 35
     * (VANILLA_ICE_CREAM) and up. The bottom scrim covers the keyboard while it is visible,
     * otherwise the navigation bar. Example: a visible 820 px keyboard gives an 820 px scrim; with
     * it hidden and a 48 px navigation bar, 48 px. While the keyboard is up it posts
     * RefreshViewRunnable to run after layout.
     */
    private WindowInsets applyScrimInsets(View scrim,View source,WindowInsets insets){int status=0,bottom=0,keyboard=0;boolean visible=false;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)status=insets.getInsets(WindowInsets.Type.systemBars()).top;bottom=insets.getInsets(WindowInsets.Type.navigationBars()).bottom;keyboard=insets.getInsets(WindowInsets.Type.ime()).bottom;visible=insets.isVisible(WindowInsets.Type.ime())&&keyboard>0;}else bottom=insets.getSystemWindowInsetBottom();ViewGroup.LayoutParams statusParams=statusBarScrim.getLayoutParams();statusParams.height=status;statusBarScrim.setLayoutParams(statusParams);ViewGroup.LayoutParams scrimParams=scrim.getLayoutParams();scrimParams.height=visible?keyboard:bottom;scrim.setLayoutParams(scrimParams);if(visible)root.post(new RefreshViewRunnable(this));return insets;}

    static WindowInsets handleWindowInsets(MainActivity activity, View scrim, View source, WindowInsets insets) { return activity.applyScrimInsets(scrim, source, insets); }

    /**
     * Static entry that scrolls the focused text field into view.
     */
    static void refreshView(MainActivity activity) { activity.ensureFocusedFieldVisible(); }

    // Places a full-screen page between a status-bar scrim and a bottom scrim that
    // covers the navigation bar, or the keyboard while it is shown.
    private void setInsetProtectedContent(View content) {
        // Clearing nav and contentHost tells updateNav, clearPageHost and other shell code that
        // the tab layout is gone.
        nav=null;contentHost=null;root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(premiumBackground());
        statusBarScrim=new View(this);statusBarScrim.setBackgroundColor(MOSS);root.addView(statusBarScrim,new LinearLayout.LayoutParams(-1,0));
        root.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        // The white bottom scrim also serves as keyboardSpacer, so code that sizes the spacer
        // sizes this view.
        View scrim=new View(this);scrim.setBackgroundColor(Color.WHITE);keyboardSpacer=scrim;root.addView(scrim,new LinearLayout.LayoutParams(-1,0));
        setContentView(root);root.setOnApplyWindowInsetsListener(new WindowInsetsListener(this,scrim));root.requestApplyInsets();
    }

    /**
     * Alternate insets handler for the tabbed shell. It hides the nav bar while the keyboard is
     * visible and lets the spacer take the keyboard height instead. With no keyboard the nav is 78
     * dp plus the navigation-bar inset, and its padding repeats the bar's own 5/7/5/9 dp. It casts
     * and sizes nav directly, so it applies only while the shell layout is showing.
     */
    private WindowInsets applySystemBarInsets(View bar, WindowInsets insets) {
        int statusTop = 0, bottom = 0, imeBottom = 0;
        boolean imeVisible = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                statusTop = insets.getInsets(WindowInsets.Type.systemBars()).top;
            bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            imeVisible = insets.isVisible(WindowInsets.Type.ime()) && imeBottom > 0;
        } else bottom = insets.getSystemWindowInsetBottom();
        ViewGroup.LayoutParams statusParams=statusBarScrim.getLayoutParams();statusParams.height=statusTop;statusBarScrim.setLayoutParams(statusParams);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nav.getLayoutParams();
        lp.height = imeVisible ? 0 : dp(78) + bottom;
        nav.setLayoutParams(lp);
        nav.setVisibility(imeVisible ? View.GONE : View.VISIBLE);
        if(!imeVisible)nav.setPadding(dp(5),dp(7),dp(5),dp(9)+bottom);
        ViewGroup.LayoutParams spacerParams=keyboardSpacer.getLayoutParams();spacerParams.height=imeVisible?imeBottom:0;keyboardSpacer.setLayoutParams(spacerParams);
        if(imeVisible)root.post(new RefreshViewRunnable(this));
        return insets;
    }
    /**
     * Restyles each tab button. The active one is bold DARK_MOSS on its pale color with a thin
     * border; the others are transparent. The list tab shows its count, for example "LIST" then "3
     * items". names holds four labels and pale five colors, so the bar must have at most four
     * buttons.
     */
    private void updateNav() {
        if (nav == null) return;int[] pale={MINT,PALE_SUN,PALE_SKY,Color.rgb(255,233,235),Color.rgb(237,231,250)};String[] names={"SHOP","LIST","COMPARE","PROFILE"};
        for(int i=0;i<nav.getChildCount();i++){Button b=(Button)nav.getChildAt(i);boolean on=i==activeTab;b.setTextColor(on?DARK_MOSS:MUTED);b.setTypeface(null,on?Typeface.BOLD:Typeface.NORMAL);b.setBackground(rounded(on?pale[i]:Color.TRANSPARENT,13,on?Color.argb(90,52,92,69):Color.TRANSPARENT,on?1:0));b.setText(i==1&&state.cartCount()>0?names[i]+"\n"+state.cartCount()+" items":names[i]);}
    }

    /**
     * Puts a new scrolling page into contentHost with the brand bar, title, optional subtitle and
     * shopping-list notice, and returns the inner column for callers to fill. It only adds, so
     * callers clear the host first.
     */
    private LinearLayout beginPage(String title, String subtitle) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);scrollView.setSmoothScrollingEnabled(true);
        scrollView.setBackground(premiumBackground());
        LinearLayout page = column();
        page.setPadding(dp(16),dp(12),dp(16),dp(28));
        page.addView(brand(true));page.addView(spacer(14));page.addView(text(title,27,INK,true));
        // A null subtitle is skipped; the spacer after it is added either way.
        if(subtitle!=null)page.addView(text(subtitle,14,MUTED,false));page.addView(spacer(12));
        page.addView(shoppingListOnlyNotice());
        scrollView.addView(page);contentHost.addView(scrollView);
        return page;
    }
    /**
     * Safe on the onboarding layout, where contentHost is null.
     */
    private void clearPageHost() { if (contentHost != null) contentHost.removeAllViews(); }
    /**
     * Returns null when no email status was recorded, so the shop page adds nothing. Otherwise it
     * builds one card per state: sent, failed with a retry button, or any other value shown as
     * sending.
     */
    private View accountEmailStatusCard(){String status=state.preferenceString("account_email_status","");if(status.isEmpty())return null;String email=maskEmail(state.preferenceString("account_email_recipient",""));LinearLayout c=card();if("sent".equals(status)){c.setBackground(rounded(MINT,16,MOSS,1));c.addView(text("✓ ACCOUNT CONFIRMATION EMAIL SENT",14,DARK_MOSS,true));c.addView(text("Sent to "+email+". Check Inbox or Spam if it is not visible yet.",12,INK,false));}else if("failed".equals(status)){c.setBackground(rounded(Color.rgb(255,239,239),16,CORAL,1));c.addView(text("PROFILE SAVED • EMAIL NOT SENT",14,CORAL,true));c.addView(text(state.preferenceString("account_email_message","JustMyPick's email service is not connected yet."),12,INK,false));Button retry=primaryButton("RETRY CONFIRMATION EMAIL");retry.setOnClickListener(v->{try{retryAccountConfirmationEmail();}catch(JSONException e){throw new RuntimeException(e);}});c.addView(retry);}else{c.setBackground(rounded(PALE_SUN,16,GOLD,1));c.addView(text("SENDING ACCOUNT CONFIRMATION…",14,DARK_MOSS,true));c.addView(text("JustMyPick is sending the account-created message to "+email+".",12,INK,false));}return c;}
    static String maskEmail(String raw){String email=raw==null?"":raw.trim();int at=email.indexOf('@');if(at<=0||at==email.length()-1)return "the email address you entered";String local=email.substring(0,at);String safe=local.substring(0,Math.min(2,local.length()))+"•••";return safe+"@"+email.substring(at+1);}
    /**
     * Checks the saved name and email, marks the status pending so the shop card shows sending,
     * redraws the shop, then asks the account client to send again. A saved store list that cannot
     * be parsed is sent as empty.
     */
    private void retryAccountConfirmationEmail() throws JSONException{String first=state.preferenceString("profile_first_name","").trim(),last=state.preferenceString("profile_last_name","").trim(),email=state.preferenceString("profile_email","").trim();JSONArray stores;try{stores=new JSONArray(state.preferenceString("selected_nearby_stores","[]"));}catch(Exception e){stores=new JSONArray();}if(first.isEmpty()||last.isEmpty()||!Patterns.EMAIL_ADDRESS.matcher(email).matches()){Toast.makeText(this,"Update your name and email in Profile first.",Toast.LENGTH_LONG).show();return;}state.prefs.edit().putString("account_email_status","pending").putString("account_email_recipient",email).putString("account_email_message","").putLong("account_email_status_at",System.currentTimeMillis()).apply();showShop("");accountClient().sendCreatedEmail(first,last,email,stores,new AccountResultCallback(this));}

    /**
     * Email retry result: records sent or failed with the message and time, redraws the shop if it
     * is showing, and toasts the message.
     */
    static void handleAccountResult(MainActivity activity, boolean sent, String message) throws JSONException {if(activity.isFinishing()||activity.isDestroyed())return;activity.state.prefs.edit().putString("account_email_status",sent?"sent":"failed").putString("account_email_message",message).putLong("account_email_status_at",System.currentTimeMillis()).apply();if(activity.activeTab==0){activity.showShop("");}Toast.makeText(activity,message,Toast.LENGTH_LONG).show();}

    /**
     * Rebuilds the shop page for a query. An empty query shows the store, budget and search cards
     * plus the category grid and savings spotlight, and cancels pending searches. A non-empty
     * query also starts a catalog search. When real stores are saved and the backend URL has no
     * issue, it starts a web availability check as well. Both replies carry the same request id.
     */
    private void showShop(String query) throws JSONException {
        clearPageHost();
        
// The greeting uses the saved first name, else the first word of profile_name, else "Shopper".
String firstName = state.preferenceString("profile_first_name", "").trim();
if (firstName.isEmpty()) {
    String profileName = state.preferenceString("profile_name", "Shopper").trim();
    firstName = profileName.isEmpty() ? "Shopper" : profileName.split("\\s+")[0];
}
LinearLayout page = beginPage("HI " + firstName.toUpperCase(Locale.US) + "!", "Choose a store, set your budget, then find an item.");
        // The retailer-checkout notice check is posted so it runs after this page has been
        // built. It is queued again on every showShop call.
        page.post(new RefreshRunnable(this));
        page.addView(demoBanner());

        View verificationStatus = accountEmailStatusCard();
        if (verificationStatus != null) {
            page.addView(verificationStatus);
        }

        // Fixed 184 dp tall animated view above the plan card.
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
            // Click listeners cannot throw checked exceptions, so JSONException is rethrown
            // unchecked. The same wrapping is used in every listener below.
            addStores.setOnClickListener(new ChooseRetailersClickListener(this));
            planCard.addView(addStores);
        } else {
            // The picked retailer is the one with the saved id, or the first saved store. Its name
            // then chooses which sample store supplies prototype prices.
            String selectedSourceId = state.preferenceString("selected_nearby_store_id", retailers.get(0).sourceId);
            NearbyStoreClient.StoreResult selected = retailers.get(0);
            for (NearbyStoreClient.StoreResult store : retailers) {
                if (store.sourceId.equals(selectedSourceId)) selected = store;
            }
            // Every shop render sets selectedStoreId to match the picked retailer, which decides
            // the cart summary used for the remaining budget below.
            state.selectedStoreId = demoPriceStoreId(selected.name, state.selectedStoreId);
            String[] names = new String[retailers.size()];
            int selectedPosition = 0;
            for (int index = 0; index < retailers.size(); index++) {
                NearbyStoreClient.StoreResult store = retailers.get(index);
                names[index] = store.name + " • " + String.format(Locale.US, "%.1f mi", store.miles);
                if (store.sourceId.equals(selected.sourceId)) selectedPosition = index;
            }
            Spinner storePicker = spinner(names);
            // onStorePickerSelected returns early when the reported store equals the saved id, so
            // the spinner's initial report does not redraw the page when a selection is already
            // saved.
            storePicker.setSelection(selectedPosition);
            storePicker.setOnItemSelectedListener(new SimpleItemSelected(new MainActivityOnStorePickerSelected(this, retailers, query)));
            planCard.addView(storePicker);
            String distance = selected.driveMinutes == null ? "drive time unavailable" : "about " + selected.driveMinutes + " min drive";
            planCard.addView(text(selected.address + " • " + distance, 12, MUTED, false));
        }

        LinearLayout budgetRow = row();
        EditText budgetInput = field("Budget", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Shown with two decimals; a budget of 150 appears as 150.00.
        budgetInput.setText(String.format(Locale.US, "%.2f", state.budget));
        budgetRow.addView(budgetInput, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button setBudget = smallButton("Set budget");
        styleBudgetButton(setBudget, state.budgetSaved);
        budgetRow.addView(setBudget);
        planCard.addView(budgetRow);

        // Remaining is the budget minus the cart total at the current sample store; zero or more
        // is drawn in MOSS, negative in CORAL.
        Models.CartSummary summary = state.summary(state.selectedStoreId);
        TextView budgetText = text("Remaining: " + MoneyMath.dollars(state.budget - summary.total), 18, state.budget - summary.total >= 0 ? MOSS : CORAL, true);
        planCard.addView(budgetText);

        // Any edit switches the button back to its unsaved style until Set budget succeeds.
        budgetInput.addTextChangedListener(new BudgetWatcher(setBudget));
        setBudget.setOnClickListener(new MainActivityOnSetBudgetClick(this, budgetInput, setBudget, budgetText));
        budgetInput.setOnEditorActionListener(new MainActivityOnBudgetEditorAction(this, budgetInput, setBudget));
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
        search.setOnClickListener(new MainActivityOnSearchClick(this, input));
        // The keyboard's search key acts as a tap on Search.
        input.setOnEditorActionListener(new MainActivityOnShopEditorAction(search));
        searchRow.addView(search);
        searchCard.addView(searchRow);

        Button picture = secondaryButton("SCAN / CHOOSE PRODUCT PHOTO");
        // Opens the system document picker for an image with request code 44; onActivityResult
        // answers that code with a notice only.
        picture.setOnClickListener(view -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, 44);
        });
        searchCard.addView(picture);
        searchCard.addView(text("Search by product name or barcode. JustMyPick checks your saved retailers and clearly labels anything it cannot verify.", 12, MUTED, false));
        page.addView(searchCard);

        // The browsing extras appear only while no query is entered.
        if (query.trim().isEmpty()) {
            page.addView(shoppingDepartmentGrid());
            page.addView(savingsSpotlight());
        }

        // A null department means no tile is active; then neither the popular-search chips nor the
        // brand showcase are built.
        ShoppingDepartment activeDepartment = ShoppingDepartment.named(activeDepartmentName);
        if (activeDepartment != null && !activeDepartment.popularSearches.isEmpty()) {
            LinearLayout popularSearches = card();
            popularSearches.setBackground(rounded(Color.rgb(247, 241, 255), 18, Color.rgb(170, 139, 221), 1));
            popularSearches.addView(text("POPULAR STARTING POINTS IN " + activeDepartment.name.toUpperCase(Locale.US), 16, DARK_MOSS, true));
            popularSearches.addView(text("These familiar product types start a focused current-catalog search for " + shoppingAreaLabel() + ". Verified local popularity evidence ranks first when a provider supplies it; otherwise JustMyPick uses recognizable national brands.", 12, MUTED, false));
            LinearLayout chips = row();
            for (String searchText : activeDepartment.popularSearches) {
                Button chip = secondaryButton(searchText);
                // Each chip runs showShop with its own text but keeps activeDepartmentName, so the
                // department cards stay on the new page.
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

        // Sample products matching the query feed the showcase and the prototype examples; an
        // empty query skips the lookup.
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
            showcaseProducts.sort(Comparator.<Models.Product>comparingInt(new MainActivityShopProductScore())
                    .thenComparing(new ShowcaseRatingFunction())
                    .thenComparing(new ShowcaseNameFunction(), String.CASE_INSENSITIVE_ORDER));
            for (Models.Product product : showcaseProducts) {
                String storeId = bestAvailablePrototypeStore(product);
                String storeName = SampleData.store(storeId).shortName;
                productDeck.addView(showcaseProductCard(product, storeName, storeId, "Popular sourced brand"));
            }
            showcaseScroll.addView(productDeck);
            showcase.addView(showcaseScroll);
            showcase.addView(text("Package photos are official or exact sourced product images. Current local price and inventory still require retailer verification.", 10, MUTED, false));
            page.addView(showcase);
        }

        // An empty query stops here. The bump invalidates replies from any earlier search, so they
        // cannot draw into this page.
        if (query.trim().isEmpty()) {
            catalogRequestId++;
            return;
        }

        List<NearbyStoreClient.StoreResult> realRetailers = realSavedNearbyStores();
        // Eight to fourteen digits are treated as a barcode for the status wording only; a
        // 12-digit code gets the barcode message.
        String searchStatusMessage = query.matches("\\d{8,14}")
                ? "Checking this exact barcode at your saved stores…"
                : "Finding matching products and checking your saved stores…";
        page.addView(text(searchStatusMessage, 13, MOSS, true));
        page.addView(sectionTitle(activeDepartmentName.isEmpty() ? "Real internet product records" : "Popular in " + activeDepartmentName + " • " + shoppingAreaLabel()));
        // Positions map to sortCatalogProducts: 0 recommended, 1 verified local then brand rank, 2
        // reverse brand rank, 3 newest update, 4 brand A–Z.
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
        // Shared holders filled by the search reply and read by the render runnable. The
        // one-element arrays let the reply update strings the runnable has already captured.
        List<CatalogClient.CatalogItem> liveCatalogProducts = new ArrayList<>();
        String[] catalogRetrievedAt = new String[] {""};
        String[] catalogAuthorityNotice = new String[] {""};
        Runnable renderCatalogProducts = new BuildProductListRunnable(this, liveCatalogProducts, internetList, sortSelector, query, catalogRetrievedAt, catalogAuthorityNotice);
        sortSelector.setOnItemSelectedListener(new SimpleItemSelected(new RunAfterSelectionAction(renderCatalogProducts)));
        // Both the catalog reply and the web-research reply are checked against this id.
        int catalogRequest = ++catalogRequestId;
        List<String> liveRetailerNames = new ArrayList<>();
        for (NearbyStoreClient.StoreResult store : realRetailers) liveRetailerNames.add(store.name);
        catalogClient().search(query, shoppingAreaLabel(), liveRetailerNames, new SearchCompleteCallback(this, catalogRequest,
                internetList, activeDepartment, query, liveCatalogProducts, catalogRetrievedAt, catalogAuthorityNotice, renderCatalogProducts));

        
        page.addView(sectionTitle("Real nearby retailer availability"));
        if (realRetailers.isEmpty()) {
            LinearLayout noRealRetailers = card();
            noRealRetailers.addView(text("No real nearby retailers are saved yet.", 16, INK, true));
            noRealRetailers.addView(text("Open Profile, update nearby stores from your address or current location, and save 3–5 real stores. Demo stores are never used for this availability check.", 13, MUTED, false));
            Button findRealRetailers = secondaryButton("Find and save real nearby stores");
            findRealRetailers.setOnClickListener(new FindRealRetailersClickListener(this));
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
            // When the backend URL has an issue, the web check is skipped and each card is reset
            // to unconfirmed under a notice.
            String serviceProblem = AccountClient.endpointIssue(BuildConfig.PRODUCT_AI_BASE_URL);
            if (serviceProblem.isEmpty()) {
                webResearchClient().search(query, webSearchLocation(), retailerDetails,
                        new MainActivityRenderWebResearchResult(this, catalogRequest, resultHost, visibleRetailers));
            } else {
                resultHost.removeAllViews();
                for (RetailerStatusCard retailerCard : visibleRetailers) applyRetailerAvailability(retailerCard, "", false);
                LinearLayout serviceNotice = card();
                serviceNotice.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                serviceNotice.addView(text("LIVE STORE CHECKS ARE NOT CONNECTED YET", 13, DARK_MOSS, true));
                serviceNotice.addView(text("Product availability and exact stock cannot be confirmed in this phone test build. Your saved retailers remain available for shopping and comparison.", 12, INK, false));
                resultHost.addView(serviceNotice);
            }
        }
// Prototype sample cards are shown only for typed searches; department searches show their sample
// products in the showcase instead.
if (!sampleResults.isEmpty() && activeDepartment == null) {
            page.addView(sectionTitle("Prototype comparison examples • not live"));
            for (Models.Product product : sampleResults) page.addView(productCard(product, state.selectedStoreId, true));
        }

    }

    /**
     * Static entry that shows the checkout notice when it is still unacknowledged.
     */
    static void refreshContent(MainActivity activity) { activity.showRetailerCheckoutNoticeIfNeeded(); }

    static void onChooseRetailersClick(MainActivity activity, View view) throws JSONException { activity.onOnboardingClicked(view); }

    static void onFindRealRetailersClick(MainActivity activity, View view) throws JSONException { activity.onOnboardingClicked(view); }

    /**
     * Store picker choice. It is ignored when the store is already the saved one. Otherwise it
     * saves the id, maps it to a sample store for prices and redraws the shop with the same query.
     */
    static void onStorePickerSelected(MainActivity activity, List<NearbyStoreClient.StoreResult> storeChoices, String activeQuery, int position) {
                NearbyStoreClient.StoreResult pickedStore = storeChoices.get(position);
                if (pickedStore.sourceId.equals(activity.state.preferenceString("selected_nearby_store_id", ""))) return;
                activity.state.prefs.edit().putString("selected_nearby_store_id", pickedStore.sourceId).apply();
                activity.state.selectedStoreId = activity.demoPriceStoreId(pickedStore.name, activity.state.selectedStoreId);
                try { activity.showShop(activeQuery); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Parses and saves the budget. The value must be above 0 and at most 1,000,000.
     * NumberFormatException is a subclass of IllegalArgumentException, so bad text and
     * out-of-range values share one message. IllegalStateException from saving shows a storage
     * message. On success the remaining line is recomputed in place, without redrawing the page.
     */
    static void onSetBudgetClick(MainActivity activity, EditText budgetInput, Button setBudget, TextView budgetText, View view) {
            try {
                double value = Double.parseDouble(budgetInput.getText().toString());
                if (value <= 0 || value > 1_000_000) throw new NumberFormatException();
                activity.state.saveBudget(value);
                activity.styleBudgetButton(setBudget, true);
                double remaining = activity.state.budget - activity.state.summary(activity.state.selectedStoreId).total;
                budgetText.setText("Remaining: " + MoneyMath.dollars(remaining));
                budgetText.setTextColor(remaining >= 0 ? MOSS : CORAL);
                budgetInput.clearFocus();
                activity.playBudgetSavedSound(setBudget);
                Toast.makeText(activity, "Budget saved ✓", Toast.LENGTH_LONG).show();
            } catch (IllegalArgumentException ex) {
                Toast.makeText(activity, "Enter a budget from $0.01 to $1,000,000 with at most two decimal places.", Toast.LENGTH_SHORT).show();
            } catch (IllegalStateException ex) {
                Toast.makeText(activity, "The budget could not be saved. Check device storage and try again.", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Submit on the budget field hides the keyboard and acts as a tap on Set budget.
     */
    static boolean onBudgetEditorAction(MainActivity activity, EditText budgetInput, Button setBudget, TextView view, int action, KeyEvent event) {
            if (!isKeyboardSubmitAction(action, event)) return false;
            activity.hideKeyboard(budgetInput);
            budgetInput.clearFocus();
            setBudget.performClick();
            return true;
    }

    /**
     * A typed search clears the active department, so the department-only cards do not appear.
     */
    static void onSearchClick(MainActivity activity, EditText input, View view) {
            activity.hideKeyboard(input);
            input.clearFocus();
            activity.activeDepartmentName = "";
            try { activity.showShop(input.getText().toString()); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * The submit key triggers the Search button.
     */
    static boolean onShopEditorAction(Button search, TextView view, int action, KeyEvent event) {
            if (!isKeyboardSubmitAction(action, event)) return false;
            search.performClick();
            return true;
    }

    static void buildProductList(MainActivity activity, List<CatalogClient.CatalogItem> products, LinearLayout host, Spinner sortSelector,
                                 String query, String[] retrievedAt, String[] authoritativeNotice) {
        activity.renderInternetResults(products, host, sortSelector, query, retrievedAt, authoritativeNotice);
    }

    static void runAfterSelection(Runnable renderCatalogProducts, int position) { renderCatalogProducts.run(); }

    static int shopProductScore(Models.Product item) { return CatalogClient.popularBrandRank(item.brand); }

    static Double showcaseRatingKey(Models.Product item) { return -item.rating; }

    static String showcaseNameKey(Models.Product item) { return item.displayName(); }

    /**
     * Redraws catalog cards in the spinner's order. An empty list leaves the current message in
     * place. The list is copied before sorting, so the loaded order stays as the base for every
     * sort.
     */
    private void renderInternetResults(List<CatalogClient.CatalogItem> products,
                                       LinearLayout host,
                                       Spinner sortSelector,
                                       String query,
                                       String[] retrievedAt,
                                       String[] authoritativeNotice) {
        if (products.isEmpty()) return;
        host.removeAllViews();
        List<CatalogClient.CatalogItem> displayed = new ArrayList<>(products);
        sortCatalogProducts(displayed, sortSelector.getSelectedItemPosition(), query);
        for (CatalogClient.CatalogItem product : displayed) {
            host.addView(internetProductCard(product, retrievedAt[0]));
        }
        if (!authoritativeNotice[0].isEmpty()) host.addView(text(authoritativeNotice[0], 11, MUTED, false));
    }

    /**
     * Watcher for the shop budget field; it is an inner class because it writes state and restyles
     * the button.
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

    static void onSearchComplete(MainActivity activity, int requestId, LinearLayout internetResults,
                                 ShoppingDepartment activeDepartment, String query,
                                 List<CatalogClient.CatalogItem> loadedCatalogProducts, String[] catalogRetrievedAt,
                                 String[] catalogNotice, Runnable renderCatalogProducts,
                                 List<CatalogClient.CatalogItem> products, String retrievedAt, String notice, String error) {
        activity.renderInternetResults(requestId, internetResults, activeDepartment, query, loadedCatalogProducts,
                catalogRetrievedAt, catalogNotice, renderCatalogProducts, products, retrievedAt, notice, error);
    }

    /**
     * Catalog reply handler. It is ignored when the activity is closing, the request id is stale,
     * or the shop tab is not showing. On error it shows an outage card. Department searches keep
     * only recognizedBrandFirstPage's result of up to 10 items; if nothing remains a message
     * explains why. Otherwise the results fill the shared holders and the render runnable draws
     * them in the spinner's order.
     */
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
            List<CatalogClient.CatalogItem> imageReadyProducts = activeDepartment == null
                    ? products
                    : CatalogClient.recognizedBrandFirstPage(products, query, 10);
            if (imageReadyProducts.isEmpty()) {
                internetResults.addView(text(activeDepartment == null
                        ? "No internet catalog match was found. Try a brand plus product name, or enter the UPC barcode."
                        : "No authorized presentation-ready popular-brand image was supplied for this category result. Unknown brands and community-contributed photos are intentionally excluded from promoted positions; try a specific brand or barcode search.", 14, MUTED, false));
            } else {
                loadedCatalogProducts.clear();
                loadedCatalogProducts.addAll(imageReadyProducts);
                catalogRetrievedAt[0] = retrievedAt;
                catalogNotice[0] = notice;
                renderCatalogProducts.run();
            }
            // The provider notice is shown here only when no results were drawn; otherwise
            // renderInternetResults appends it after the cards.
            if (imageReadyProducts.isEmpty() && !notice.isEmpty()) {
                internetResults.addView(text(notice, 11, MUTED, false));
            }
    }

    private void onOnboardingClicked(View v) throws JSONException {
        showOnboarding();
    }

    static void renderWebResearchResult(MainActivity activity, int requestId, LinearLayout researchEvidence,
                                        List<RetailerStatusCard> retailerCards, String answer, String checkedAt,
                                        List<WebResearchClient.Source> sources, boolean searchSucceeded, String error) {
        activity.renderResearchEvidence(requestId, researchEvidence, retailerCards, answer, checkedAt, sources,
                searchSucceeded, error);
    }

    /**
     * Web-research reply handler. It splits the answer into per-retailer blocks and matches them
     * to cards by position. It fills each card, then shows the answer with one button per cited
     * source, or an outage card on error.
     */
    private void renderResearchEvidence(
            int requestId,
            LinearLayout researchEvidence,
            List<RetailerStatusCard> retailerCards,
            String answer,
            String checkedAt,
            List<WebResearchClient.Source> sources,
            boolean searchSucceeded,
            String error) {
            if (isFinishing() || isDestroyed() || requestId != catalogRequestId || activeTab != 0) return;
            researchEvidence.removeAllViews();
            List<String> retailerSections = RetailAvailabilityParser.blocks(answer);
            for (int sectionIndex = 0; sectionIndex < retailerCards.size(); sectionIndex++) {
                RetailerStatusCard card = retailerCards.get(sectionIndex);
                // A missing block counts as empty. Example: three cards but two blocks leave the
                // third card unconfirmed.
                String section = sectionIndex < retailerSections.size() ? retailerSections.get(sectionIndex) : "";
                // openNow is true only when the search succeeded without an error.
                applyRetailerAvailability(card, section, searchSucceeded && error == null);
            }
            LinearLayout evidence = card();
            if (error == null) {
                evidence.addView(text((searchSucceeded ? "CITED RETAILER CHECK • checked " : "AVAILABILITY CANNOT BE CONFIRMED • checked ") + checkedAt,
                        12, searchSucceeded ? MOSS : CORAL, true));
                evidence.addView(text(answer, 14, INK, false));
                for (WebResearchClient.Source source : sources) {
                    Button sourceButton = secondaryButton("Retailer source: " + source.title);
                    sourceButton.setOnClickListener(new MainActivityOnSourceClick(this, source));
                    evidence.addView(sourceButton);
                }
            } else {
                evidence.setBackground(rounded(PALE_SUN, 16, GOLD, 1));
                evidence.addView(text("LIVE STORE CHECKS ARE TEMPORARILY UNAVAILABLE", 13, DARK_MOSS, true));
                evidence.addView(text("Product availability and exact stock cannot be confirmed right now. Try again later.",
                        12, INK, false));
            }
            evidence.addView(text("Accuracy notice: Available means a current cited page supported the exact product and store context at check time. It is not a reservation. If the exact branch, package, or stock count was not explicitly confirmed, JustMyPick says it cannot be confirmed. Recheck in the retailer app or call the store before traveling.", 11, MUTED, false));
            researchEvidence.addView(evidence);
    }

    private void openSourceLink(WebResearchClient.Source source, View ignored) {
        openWebUrl(source.url);
    }

    static void onSourceClick(MainActivity activity, WebResearchClient.Source source, View view) { activity.openSourceLink(source, view); }

    /**
     * Sorts in place by spinner position. Any position outside 1 to 4 uses the catalog client's
     * default display order for the query.
     */
    static void sortCatalogProducts(
            List<CatalogClient.CatalogItem> products,
            int sortPosition,
            String query) {
        if (sortPosition == 1) {
            products.sort(new MainActivityCompareCatalogItemsPrimary());
        } else if (sortPosition == 2) {
            products.sort(new MainActivityCompareCatalogItemsSecondary());
        } else if (sortPosition == 3) {
            // Newest catalog update first, comparing the date text without regard to case; ties
            // fall back to name A–Z.
            products.sort(Comparator.<CatalogClient.CatalogItem, String>comparing(new CatalogItemUpdatedKey(),
                    Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)).reversed()
                    .thenComparing(new CatalogItemNameKey(), String.CASE_INSENSITIVE_ORDER));
        } else if (sortPosition == 4) {
            // Brand A–Z, then name A–Z, both ignoring case.
            products.sort(Comparator.<CatalogClient.CatalogItem, String>comparing(new MainActivityCatalogItemSortKey(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(new MainActivityCatalogItemSecondaryKey(), String.CASE_INSENSITIVE_ORDER));
        } else {
            CatalogClient.sortForDisplay(products, query);
        }
    }

    /**
     * Recommended order. Items with verified local popularity come first, and among those a higher
     * score comes first. Then a lower popularBrandRank comes first, then brand name, then item
     * name. Example: two unverified items with ranks 2 and 5 put rank 2 first.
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
        int byBrandName = first.brand.compareToIgnoreCase(second.brand);
        if (byBrandName != 0) return byBrandName;
        return first.name.compareToIgnoreCase(second.name);
    }

    /**
     * The reverse of the brand-rank order, with the higher rank value first and ties broken by
     * name; the least-popular sort uses it.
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

    static int compareCatalogItemsPrimary(CatalogClient.CatalogItem first, CatalogClient.CatalogItem second) { return compareRecommended(first, second); }

    static int compareCatalogItemsSecondary(CatalogClient.CatalogItem first, CatalogClient.CatalogItem second) { return compareByBrandRankDescending(first, second); }

    static String sortCatalogProductsUpdatedKey(CatalogClient.CatalogItem item) { return sourceUpdatedAtKey(item); }

    static String sortCatalogProductsNameKey(CatalogClient.CatalogItem item) { return itemName(item); }

    static String catalogItemSortKey(CatalogClient.CatalogItem item) { return itemBrand(item); }

    static String catalogItemSecondaryKey(CatalogClient.CatalogItem item) { return itemNameKey(item); }

    /**
     * The sample store to price a showcase product at: the selected store if it has the item
     * available, else the first sample store that does, else the selected store.
     */
    private String bestAvailablePrototypeStore(Models.Product product) {
        Models.Offer selected = product.offer(state.selectedStoreId);
        if (selected != null && selected.available()) return state.selectedStoreId;
        for (Models.Store retailer : SampleData.STORES) {
            Models.Offer offer = product.offer(retailer.id);
            if (offer != null && offer.available()) return retailer.id;
        }
        return state.selectedStoreId;
    }

    /**
     * Category panel with a Simple/Advanced toggle saved in preferences and a two-column grid of
     * department buttons. An odd count leaves a Space in the last row so the final tile keeps half
     * width. Tile colors repeat every six tiles; index 7 uses color 1.
     */
    private View shoppingDepartmentGrid() {
        LinearLayout panel = card();
        panel.setBackground(rounded(Color.rgb(247, 241, 255), 18, Color.rgb(170, 139, 221), 1));
        panel.addView(text("3. Browse categories", 20, DARK_MOSS, true));
        boolean advanced = state.preferenceBoolean("advanced_category_mode", false);
        LinearLayout modeRow = row();
        Button simple = new Button(this);
        simple.setAllCaps(false);
        simple.setText("Simple");
        simple.setTextSize(14);
        simple.setTypeface(null, Typeface.BOLD);
        simple.setTextColor(advanced ? DARK_MOSS : Color.WHITE);
        simple.setBackground(rounded(advanced ? Color.WHITE : MOSS, 14, MOSS, 1));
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
                departmentButton.setOnClickListener(new DepartmentClickListener(this, department));
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                tileParams.setMargins(column == 0 ? 0 : dp(4), dp(4), column == 0 ? dp(4) : 0, dp(4));
                gridRow.addView(departmentButton, tileParams);
            }
            panel.addView(gridRow);
        }
        panel.addView(text("Alcohol availability is location-dependent and restricted to shoppers age 21 or older. Pharmacy and health results are product facts only—not medical advice.", 10, MUTED, false));
        return panel;
    }

    /**
     * Switching mode clears the department and redraws the page with an empty query.
     */
    private void onSimpleCategoryClicked(View v) throws JSONException {
        state.prefs.edit().putBoolean("advanced_category_mode", false).apply();
        activeDepartmentName = "";
        showShop("");
    }

    private void onAdvancedCategoryClicked(View v) throws JSONException {
        state.prefs.edit().putBoolean("advanced_category_mode", true).apply();
        activeDepartmentName = "";
        showShop("");
    }

    static void handleDepartmentClick(MainActivity activity, ShoppingDepartment department, View view) throws JSONException {
        activity.onDepartmentSelected(department, view);
    }

    /**
     * A tile starts its own query and remembers the department, so showShop adds the department
     * cards.
     */
    private void onDepartmentSelected(ShoppingDepartment department, View v) throws JSONException {
        activeDepartmentName = department.name;
        showShop(department.searchQuery);
    }

    /**
     * Savings panel. The stores to feature are the saved retailers mapped to sample stores without
     * duplicates, or the selected store when none map, followed by every other sample store. Up to
     * 20 candidates are chosen in that store priority.
     */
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

        List<String> spotlightStoreIds = new ArrayList<>();
        for (NearbyStoreClient.StoreResult savedStore : savedNearbyStores()) {
            String demoStoreId = recognizedDemoStoreId(savedStore.name);
            if (!demoStoreId.isEmpty() && !spotlightStoreIds.contains(demoStoreId)) spotlightStoreIds.add(demoStoreId);
        }
        if (spotlightStoreIds.isEmpty()) spotlightStoreIds.add(state.selectedStoreId);
        for (Models.Store supportedStore : SampleData.STORES) {
            if (!spotlightStoreIds.contains(supportedStore.id)) spotlightStoreIds.add(supportedStore.id);
        }
        List<ShowcaseCandidate> spotlightCandidates = recommendationCandidates(spotlightStoreIds, 20);
        Runnable renderSpotlight = new RenderSpotlightRunnable(this, shelf, spotlightCandidates, spotlightSort);
        spotlightSort.setOnItemSelectedListener(new SimpleItemSelected(new SpotlightSortAction(renderSpotlight)));
        // Drawn once now; each spinner selection report redraws the shelf in the chosen order.
        renderSpotlight.run();
        if (spotlightCandidates.isEmpty()) {
            panel.addView(text("No promotional signal is available for the selected supported retailers right now.", 13, MUTED, false));
        } else {
            panel.addView(strip);
        }
        Button allButton = secondaryButton("VIEW ALL SAVINGS & HISTORY");
        allButton.setOnClickListener(new SavingsClickListener(this));
        panel.addView(allButton);
        panel.addView(text("Most Popular and Least Popular are catalog-priority signals, not claimed retailer sales counts. Verify the exact item, branch, membership, promotion dates, and checkout price. These are price-watch candidates, not guaranteed live offers.", 10, CORAL, true));
        return panel;
    }

    /**
     * Sorts a copy, so the candidate order built once stays the base for every sort choice.
     */
    static void renderSpotlightShelf(MainActivity activity, LinearLayout shelf, List<ShowcaseCandidate> spotlightCandidates, Spinner spotlightSort) {
            shelf.removeAllViews();
            List<ShowcaseCandidate> ordered = new ArrayList<>(spotlightCandidates);
            sortShowcaseCandidates(ordered, spotlightSort.getSelectedItemPosition());
            for (ShowcaseCandidate deal : ordered) {
                shelf.addView(activity.showcaseProductCard(deal.product, deal.store.shortName, deal.store.id, deal.callout));
            }
    }

    static void onSpotlightSortSelected(Runnable renderSpotlight, int ignoredPosition) {
        renderSpotlight.run();
    }

    static void onSpotlightSortAction(Runnable renderSpotlight, int position) { onSpotlightSortSelected(renderSpotlight, position); }

    static void onSavingsClick(MainActivity activity, View view) { activity.onViewAllSavingsClicked(view); }

    private void onViewAllSavingsClicked(View ignored) {
        showSavings();
    }

    /**
     * Picks at most one store offer per product, walking products by brand rank, then higher
     * rating, then name. Pass 0 takes only offers with a promotion or the lowest available price;
     * pass 1 fills the remaining slots with any available offer. Within a product, stores are
     * tried in preferredStores order and the first usable offer wins.
     */
    private List<ShowcaseCandidate> recommendationCandidates(List<String> preferredStores, int maxItems) {
        List<ShowcaseCandidate> offers = new ArrayList<>();
        List<String> selectedProductIds = new ArrayList<>();
        List<Models.Product> rankedProducts = new ArrayList<>(SampleData.PRODUCTS);
        rankedProducts.sort(Comparator
                .<Models.Product>comparingInt(new MainActivityRecommendationCandidateScore())
                .thenComparing(new RecommendationCandidateKey())
                .thenComparing(new MainActivityRecommendationCandidateKey(), String.CASE_INSENSITIVE_ORDER));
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
                    if (pass == 0 && !hasSignal) continue;
                    // The callout is the promotion text, else a lowest-price label, else a generic
                    // recommendation.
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

    static int recommendationCandidateScore(Models.Product product) { return popularBrandRankOf(product); }

    static Double recommendationCandidateRating(Models.Product product) { return negatedRating(product); }

    static String recommendationCandidateKey(Models.Product product) { return displayNameOf(product); }

    static int popularBrandRankOf(Models.Product product) {
        return CatalogClient.popularBrandRank(product.brand);
    }

    static Double negatedRating(Models.Product product) {
        return -product.rating;
    }

    static String displayNameOf(Models.Product product) {
        return product.displayName();
    }

    /**
     * A product shown at one store with its callout. deal records whether it had a promotion or
     * lowest-price signal; the recommended sort puts such candidates first.
     */
    static final class ShowcaseCandidate {
        final Models.Product product;
        final Models.Store store;
        final String callout;
        final boolean deal;
        ShowcaseCandidate(Models.Product product, Models.Store store, String callout, boolean deal) {
            this.product = product; this.store = store; this.callout = callout; this.deal = deal;
        }
        /**
         * A missing offer or price returns Double.MAX_VALUE, so it sorts last in ascending price
         * orders.
         */
        double price() { Models.Offer offer = product.offer(store.id); return offer == null || offer.inStorePrice == null ? Double.MAX_VALUE : offer.inStorePrice; }
        double unitPrice() { Double value = product.unitPrice(store.id); return value == null ? Double.MAX_VALUE : value; }
    }

    /**
     * Sort choices follow the spotlight spinner: 1 price up, 2 price down, 3 unit price up, 4
     * rating down, 5 brand rank then name, 6 reverse brand rank. Any other position puts deals
     * first, then brand rank, then price.
     */
    static void sortShowcaseCandidates(List<ShowcaseCandidate> offers, int selection) {
        java.util.Comparator<ShowcaseCandidate> comparator;
        if (selection == 1) {
            comparator = Comparator.comparingDouble(new ShowcasePriceFunction());
        } else if (selection == 2) {
            comparator = Comparator.<ShowcaseCandidate>comparingDouble(new ShowcasePriceFunction()).reversed();
        } else if (selection == 3) {
            comparator = Comparator.comparingDouble(new ShowcaseUnitPriceFunction());
        } else if (selection == 4) {
            comparator = Comparator.comparingDouble(MainActivity::candidateRating).reversed();
        } else if (selection == 5) {
            comparator = Comparator.<ShowcaseCandidate>comparingInt(new ShowcaseSortPriorityFunction())
                    .thenComparing(new ShowcaseSortNameFunction(), String.CASE_INSENSITIVE_ORDER);
        } else if (selection == 6) {
            comparator = new ShowcaseCandidateComparator();
        } else {
            comparator = Comparator.<ShowcaseCandidate, Integer>comparing(new ShowcaseSortGroupFunction())
                    .thenComparingInt(new ShowcaseSortRankFunction())
                    .thenComparingDouble(new ShowcaseSortPriceFunction());
        }
        offers.sort(comparator);
    }

    static int sortKeyPriority(ShowcaseCandidate offer) { return candidateBrandRank(offer); }

    static String sortKeyName(ShowcaseCandidate offer) { return candidateDisplayName(offer); }

    /**
     * Reverse rank order: the right item's rank is compared first.
     */
    static int compareShowcaseCandidates(ShowcaseCandidate left, ShowcaseCandidate right) { return Integer.compare(candidateBrandRank(right), candidateBrandRank(left)); }

    static Integer sortKeyGroup(ShowcaseCandidate offer) { return offer.deal ? 0 : 1; }

    static int sortKeyRank(ShowcaseCandidate offer) { return candidateBrandRank(offer); }

    static double sortKeyPrice(ShowcaseCandidate offer) { return offer.price(); }

    static double candidateRating(ShowcaseCandidate offer) {
        return offer.product.rating;
    }

    static int candidateBrandRank(ShowcaseCandidate offer) {
        return CatalogClient.popularBrandRank(offer.product.brand);
    }

    static String candidateDisplayName(ShowcaseCandidate offer) {
        return offer.product.displayName();
    }

    /**
     * Brand showcase of every sample product, ordered by brand rank, then higher rating, then
     * name, all priced at the selected sample store.
     */
    private View popularProductsShowcase() throws JSONException {
        LinearLayout box = card();
        box.setBackground(rounded(Color.rgb(229,246,253), 18, SKY, 1));
        box.addView(text("MOST POPULAR BRANDS FOR " + shoppingAreaLabel().toUpperCase(Locale.US), 20, DARK_MOSS, true));
        box.addView(text("Only exact sourced package photography is used in this promoted row—no customer-review or cellphone-camera images. Verified local popularity is used when available; otherwise these are recognizable national-brand picks, not a claim about local sales.", 13, MUTED, false));

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = row();
        NearbyStoreClient.StoreResult activeStore = activeSavedStore();
        String storeLabel = activeStore == null ? SampleData.store(state.selectedStoreId).shortName : activeStore.name;
        List<Models.Product> products = new ArrayList<>(SampleData.PRODUCTS);
        products.sort(java.util.Comparator
                .<Models.Product>comparingInt(new PopularProductRankFunction())
                .thenComparing(new PopularProductKeyFunction())
                .thenComparing(new PopularProductLabelFunction(), String.CASE_INSENSITIVE_ORDER));
        for (Models.Product product : products) {
            strip.addView(showcaseProductCard(product, storeLabel, state.selectedStoreId, "Popular pick"));
        }
        scroll.addView(strip);
        box.addView(scroll);
        box.addView(text("Product photographs identify packages only. Promotions never use community-contributed photos. Packaging may change, and production distribution requires retailer/manufacturer permission or an authorized image/catalog feed.", 10, MUTED, false));
        return box;
    }

    static int popularProductRank(Models.Product product) { return popularBrandRankOf(product); }

    static Double popularProductKey(Models.Product product) { return negatedRating(product); }

    static String popularProductLabel(Models.Product product) { return displayNameOf(product); }

    /**
     * Fixed 184 dp wide card for horizontal strips. It shows a tappable photo with a store badge,
     * the name, the pack and an estimated price or "Price unavailable". The callout is drawn in
     * SKY when it mentions "popular", otherwise in CORAL. Tapping the card opens product details.
     */
    private View showcaseProductCard(Models.Product product, String storeName, String storeId, String callout) {
        LinearLayout card = column();
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        card.setBackground(rounded(Color.WHITE, 17, LINE, 1));
        card.setElevation(dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(184), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), dp(10), dp(8));
        card.setLayoutParams(params);

        FrameLayout imageStage = new FrameLayout(this);
        imageStage.setBackground(rounded(Color.WHITE, 14, LINE, 1));
        ImageView image = new ImageView(this);
        int imageRes = productImageRes(product.id);
        image.setImageResource(imageRes);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        makeBundledPhotoPreviewable(image, product.displayName(), imageRes);
        imageStage.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView storeBadge = text(compactRetailerName(storeName), 10, Color.WHITE, true);
        storeBadge.setPadding(dp(7), dp(4), dp(7), dp(4));
        storeBadge.setBackground(rounded(MOSS, 10, GOLD, 1));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        badgeParams.setMargins(dp(4), dp(4), dp(4), 0);
        imageStage.addView(storeBadge, badgeParams);
        card.addView(imageStage, new LinearLayout.LayoutParams(-1, dp(116)));

        TextView name = text(product.displayName(), 14, INK, true);
        name.setMaxLines(2);
        card.addView(name);
        card.addView(text(product.pack, 11, MUTED, false));
        Models.Offer offer = product.offer(storeId);
        card.addView(text(offer != null && offer.available()
                ? MoneyMath.dollars(offer.inStorePrice) + " estimate" : "Price unavailable", 17,
                offer != null && offer.available() ? DARK_MOSS : MUTED, true));
        TextView call = text(callout, 10, callout.toLowerCase(Locale.US).contains("popular") ? SKY : CORAL, true);
        call.setMaxLines(2);
        card.addView(call);

        card.setClickable(true);
        card.setFocusable(true);
        card.setContentDescription(product.displayName() + " at " + storeName + ". Open product details.");
        card.setOnClickListener(new ProductClickListener(this, product));
        return card;
    }

    private void openProductDetail(Models.Product product, View view) { showProductDetail(product); }

    static void onProductClick(MainActivity activity, Models.Product product, View view) { activity.openProductDetail(product, view); }

    static void handleProductClick(MainActivity activity, Models.Product product, View view) { activity.openProductDetail(product, view); }

    /**
     * True when the price is within a tenth of a cent of the lowest available in-store price
     * across the product's offers, and false when no offer is available. Example: offers of 3.49
     * and 3.99 make 3.49 true and 3.99 false.
     */
    private boolean isLowestPrototypePrice(Models.Product product, double price) {
        double lowest = Double.MAX_VALUE;
        for (Models.Offer offer : product.offers.values()) if (offer != null && offer.available()) lowest = Math.min(lowest, offer.inStorePrice);
        return lowest < Double.MAX_VALUE && price <= lowest + 0.001;
    }

    // Keeps the part before an em dash and shortens long names for the badge.
    private String compactRetailerName(String retailer) {
        String clean = safe(retailer, "Retailer").trim();
        int divider = clean.indexOf('—');
        if (divider > 0) clean = clean.substring(0, divider).trim();
        // Names longer than 18 characters keep 17 plus an ellipsis, so the badge never exceeds 18
        // characters.
        return clean.length() > 18 ? clean.substring(0, 17) + "…" : clean;
    }

    /**
     * Request code 44 comes from the photo picker on the shop page. The chosen image is not used;
     * only a notice is shown.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 44 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Photo selected. Visual product recognition still requires an authorized recognition/catalog provider; no unrelated result will be substituted.", Toast.LENGTH_LONG).show();
        }
    }

    private void makeBundledPhotoPreviewable(ImageView image, String productName, int photoRes) {
        image.setClickable(true);
        image.setFocusable(true);
        image.setContentDescription("Product photo of " + productName + ". Tap for a larger zoomable preview.");
        image.setOnClickListener(new BundledPhotoClickListener(this, productName, photoRes));
    }

    static void onBundledPhotoClick(MainActivity activity, String productName, int photoRes, View view) { activity.openBundledPhotoPreview(productName, photoRes, view); }

    private void openBundledPhotoPreview(String productName, int photoRes, View source) {
        showProductPhotoPreview(productName, null, photoRes, "");
    }

    /**
     * loadedImage is a one-slot holder filled when the thumbnail arrives, so a tap after loading
     * opens the preview with it. Without a URL the image is not made tappable.
     */
    private void makeRemotePhotoPreviewable(ImageView image, String productName, String imageUrl, Bitmap[] loadedImage) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            image.setContentDescription("No internet catalog photo is available for " + productName + ".");
            return;
        }
        image.setClickable(true);
        image.setFocusable(true);
        image.setContentDescription("Internet product photo of " + productName + ". Tap for a larger zoomable preview.");
        image.setOnClickListener(new RemotePhotoClickListener(this, productName, loadedImage, imageUrl));
    }

    static void onRemotePhotoClick(MainActivity activity, String productName, Bitmap[] loadedImage, String imageUrl, View view) {
        activity.openRemotePhotoPreview(productName, loadedImage, imageUrl, view);
    }

    /**
     * The preview starts from the thumbnail if it has loaded, else from the launcher icon, and
     * asks for a larger image by URL.
     */
    private void openRemotePhotoPreview(String productName, Bitmap[] loadedImage, String imageUrl, View source) {
        showProductPhotoPreview(productName, loadedImage[0], R.drawable.ic_launcher, imageUrl);
    }

    /**
     * Full-screen dark dialog with a zoomable image, a title, a close button and help text; a
     * double-tap also closes it. Dismissing clears the image drawable. When a URL is given, a
     * larger image is requested and applied only while the dialog is still open.
     */
    private void showProductPhotoPreview(String productName, Bitmap initialBitmap,
                                         int fallbackRes, String imageUrl) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(12, 16, 14));

        ZoomImageView zoomable = new ZoomImageView(this);
        zoomable.setPadding(dp(18), dp(72), dp(18), dp(86));
        zoomable.setContentDescription("Large zoomable photo of " + productName
                + ". Pinch to zoom. Double-tap to close.");
        if (initialBitmap != null) zoomable.setImageBitmap(initialBitmap); else zoomable.setImageResource(fallbackRes);
        root.addView(zoomable, new FrameLayout.LayoutParams(-1, -1));

        TextView title = text(productName, 17, Color.WHITE, true);
        title.setPadding(dp(18), dp(18), dp(92), dp(14));
        title.setBackgroundColor(Color.argb(180, 12, 16, 14));
        root.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        Button close = smallButton("Close ×");
        close.setContentDescription("Close product photo preview");
        close.setOnClickListener(new ClosePhotoPreviewClickListener(dialog));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(88), dp(48), Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, dp(8), dp(10), 0);
        root.addView(close, closeParams);

        TextView help = text("Pinch to zoom in or out • drag to move • double-tap photo to close",
                13, Color.WHITE, true);
        help.setGravity(Gravity.CENTER);
        help.setPadding(dp(14), dp(12), dp(14), dp(18));
        help.setBackgroundColor(Color.argb(190, 12, 16, 14));
        root.addView(help, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        zoomable.setDoubleTapAction(new DismissDialogRunnable(dialog));
        dialog.setContentView(root);
        dialog.setOnDismissListener(new PhotoPreviewDismissListener(zoomable));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && window.getInsetsController() != null) {
                window.getInsetsController().setSystemBarsAppearance(0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }

        if (imageUrl != null && !imageUrl.isEmpty()) {
            catalogClient().loadPreviewImage(imageUrl, new PhotoPreviewImageCallback(this, dialog, zoomable));
        }
    }

    static void closePhotoPreview(Dialog dialog, View view) { dialog.dismiss(); }

    static void dismissDialog(Dialog dialog) { dialog.dismiss(); }

    static void onPhotoPreviewDismissed(ZoomImageView zoomable, DialogInterface dialog) { zoomable.setImageDrawable(null); }

    /**
     * A late image is dropped once the dialog is closed or the activity is gone.
     */
    static void loadPhotoPreview(MainActivity activity, Dialog dialog, ZoomImageView zoomable, Bitmap bitmap) {
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
                zoomable.setImageBitmap(bitmap);
    }

    /**
     * Card for one catalog record. A placeholder icon is replaced when the thumbnail loads. It
     * shows names, barcode, optional record fields, source and retrieval dates, and either a
     * tappable local-popularity line or the fallback note. The compare button reruns the shop
     * search with the barcode.
     */
    private View internetProductCard(CatalogClient.CatalogItem item, String verifiedAt) {
        LinearLayout card = card();
        LinearLayout top = row();
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.ic_launcher);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setContentDescription("Internet catalog image of " + item.name);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setBackground(rounded(Color.WHITE, 14, LINE, 1));
        Bitmap[] loadedImage = new Bitmap[1];
        makeRemotePhotoPreviewable(image, item.name, item.imageUrl, loadedImage);
        top.addView(image, new LinearLayout.LayoutParams(dp(108), dp(108)));
        if (!item.imageUrl.isEmpty()) {
            catalogClient().loadImage(item.imageUrl, new MainActivityOnImageLoaded(this, loadedImage, image));
        }
        LinearLayout namesColumn = column();
        namesColumn.setPadding(dp(12), 0, 0, 0);
        namesColumn.addView(text(item.name, 17, INK, true));
        namesColumn.addView(text(item.brand, 14, MOSS, true));
        namesColumn.addView(text(item.quantity, 13, MUTED, false));
        if (CatalogClient.hasVerifiedLocalPopularity(item)) {
            namesColumn.addView(text("LOCAL POPULARITY • " + item.localPopularityArea, 11, MOSS, true));
        }
        top.addView(namesColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);

        card.addView(text("Barcode/GTIN: " + item.barcode, 12, INK, true));
        if (!item.categories.isEmpty()) card.addView(text("Categories: " + item.categories, 12, MUTED, false));
        if (!item.ingredients.isEmpty()) card.addView(text("Ingredients/contents: " + item.ingredients, 12, MUTED, false));
        if (!item.allergens.isEmpty()) card.addView(text("Allergen record: " + item.allergens, 12, CORAL, true));
        if (!item.nutritionGrade.isEmpty()) card.addView(text("Catalog nutrition grade: " + item.nutritionGrade, 12, MUTED, true));
        // Keeps the first 10 characters, the date part of a timestamp string; shorter values show
        // a fallback.
        String sourceDate = item.sourceUpdatedAt.length() >= 10 ? item.sourceUpdatedAt.substring(0, 10) : "date not provided";
        String verifiedDate = verifiedAt.length() >= 10 ? verifiedAt.substring(0, 10) : "now";
        card.addView(text("Source: " + item.source + " • record updated " + sourceDate + " • retrieved " + verifiedDate, 11, MOSS, true));
        if (CatalogClient.hasVerifiedLocalPopularity(item)) {
            TextView popularity = text("Local popularity evidence: " + item.localPopularityEvidence + "  ›", 11, MOSS, true);
            popularity.setOnClickListener(new MainActivityOnCatalogItemClick(this, item));
            card.addView(popularity);
        } else {
            card.addView(text("Local popularity: No verified geographic sales/ranking evidence was supplied. Nationally recognized-brand order is used as the fallback.", 11, MUTED, false));
        }
        card.addView(text("Accuracy notice: Community product records, pictures, packaging, ingredients, quantities, and specifications can be incomplete, outdated, or slightly different from the item currently sold. Match the barcode and verify the physical package. Retailer price, promotion, aisle, and stock are not supplied by this catalog.", 11, MUTED, false));

        Button exactCompare = secondaryButton("Compare this exact barcode at saved stores");
        // Click listeners cannot throw checked exceptions.
        exactCompare.setOnClickListener(new MainActivityOnCatalogItemAction(this, item));
        card.addView(exactCompare);
        if (!item.sourceUrl.isEmpty()) {
            Button sourceButton = secondaryButton("Open product source");
            sourceButton.setOnClickListener(new MainActivityOnCatalogItemDetailClick(this, item));
            card.addView(sourceButton);
        }
        return card;
    }

    /**
     * Stores the bitmap in the shared holder so the preview can reuse it, then shows it.
     */
    static void onImageLoaded(MainActivity activity, Bitmap[] loadedImage, ImageView image, Bitmap bitmap) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                loadedImage[0] = bitmap;
                image.setImageBitmap(bitmap);
    }

    static void onCatalogItemClick(MainActivity activity, CatalogClient.CatalogItem item, View view) { activity.openPopularitySource(item, view); }

    static void onCatalogItemAction(MainActivity activity, CatalogClient.CatalogItem item, View view) {
            try {
                activity.compareBarcode(item, view);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
    }

    static void onCatalogItemDetailClick(MainActivity activity, CatalogClient.CatalogItem item, View view) { activity.openProductSource(item, view); }

    private void openPopularitySource(CatalogClient.CatalogItem item, View source) {
        openWebUrl(item.localPopularitySourceUrl);
    }

    private void compareBarcode(CatalogClient.CatalogItem item, View source) throws JSONException {
        showShop(item.barcode);
    }

    private void openProductSource(CatalogClient.CatalogItem item, View source) { openWebUrl(item.sourceUrl); }

    /**
     * Card for a sample product at one store. It shows a photo (the app mark for items the shopper
     * typed in), the sourced details, and either price, unit price, stock, aisle and promotion or
     * a not-available line. Add to list is disabled without an available offer.
     */
    private View productCard(Models.Product product, String storeId, boolean detailButton) {
        LinearLayout card = card();
        Models.Offer offer = product.offer(storeId);
        Models.ProductDetails details = SampleData.details(product.id);

        LinearLayout top = row();
        ImageView image = new ImageView(this);
        int imageRes = state.manualItems.containsKey(product.id) ? R.drawable.justmypick_mark
                : productImageRes(product.id);
        image.setImageResource(imageRes);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setAdjustViewBounds(true);
        image.setContentDescription("Package photo of " + product.displayName() + ", " + product.pack);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setBackground(rounded(Color.WHITE, 14, LINE, 1));
        makeBundledPhotoPreviewable(image, product.displayName(), imageRes);
        top.addView(image, new LinearLayout.LayoutParams(dp(108), dp(108)));
        LinearLayout namesColumn = column();
        namesColumn.setPadding(dp(12), 0, 0, 0);
        namesColumn.addView(text(product.displayName(), 17, INK, true));
        namesColumn.addView(text(product.pack + " • " + product.measure, 13, MUTED, false));
        top.addView(namesColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(top);

        card.addView(text("Item code: " + details.itemCode, 12, INK, true));
        card.addView(text("Barcode/GTIN: " + details.barcode, 12, MUTED, false));
        card.addView(text("Quantity: " + details.quantity + " • Weight/measure: " + details.weightOrMeasure, 12, MUTED, false));
        card.addView(text(details.ratingEvidence, 12, MUTED, false));
        TextView sourceText = text("Package/photo source: " + details.sourceName + " • checked "
                + details.verifiedOn + "  ›", 11, MOSS, true);
        if (!details.sourceUrl.isEmpty()) {
            sourceText.setOnClickListener(new ProductDetailsClickListener(this, details));
            sourceText.setContentDescription("Open source for " + product.displayName());
        }
        card.addView(sourceText);

        if (offer != null && offer.available()) {
            if (offer.onlinePrice != null) card.addView(text("Estimated online " + MoneyMath.dollars(offer.onlinePrice), 12, MUTED, false));
            card.addView(text(MoneyMath.dollars(offer.inStorePrice) + "  estimated in store", 25, INK, true));
            Double unitPrice = product.unitPrice(storeId);
            if (unitPrice != null) card.addView(text(MoneyMath.dollars(unitPrice) + " per " + product.unitName + "  •  JustMyPick quality " + product.quality + "/100", 13, MUTED, false));
            // Stock under 5 is bold CORAL; an unreported count is shown in MOSS at normal weight.
            card.addView(text("Current stock: " + (offer.stock == null ? "count not reported" : offer.stock) + "  •  " + safe(offer.aisle, "Aisle unavailable") + "  •  " + safe(offer.shelf, "Shelf unavailable"), 13, offer.stock != null && offer.stock < 5 ? CORAL : MOSS, offer.stock != null && offer.stock < 5));
            if (offer.promotion != null) card.addView(text(offer.promotion + " • verify at checkout", 13, MOSS, true));
        } else {
            card.addView(text("NOT AVAILABLE AT " + SampleData.store(storeId).shortName.toUpperCase(Locale.US), 15, CORAL, true));
        }
        card.addView(text("Accuracy notice: Package details are sourced, but packaging can change. Store price, stock, promotion, tax, aisle, and shelf are estimates in this prototype and may differ slightly or materially. Verify the barcode, package size, store, and checkout price.", 11, MUTED, false));
        card.addView(text("LIST ACTION ONLY • Saving this item does not order or purchase it.", 11, DARK_MOSS, true));

        LinearLayout actions = row();
        if (detailButton) {
            Button viewButton = smallButton("View options");
            viewButton.setOnClickListener(ProductClickListener.forHandleProductClick(this, product));
            actions.addView(viewButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        Button add = smallButton("Add to list");
        add.setEnabled(offer != null && offer.available());
        add.setOnClickListener(new ProductActionClickListener(this, product));
        actions.addView(add, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(actions);
        return card;
    }

    private void openDetailSource(Models.ProductDetails details, View v) {
        openWebUrl(details.sourceUrl);
    }

    static void handleProductDetailsClick(MainActivity activity, Models.ProductDetails details, View view) { activity.openDetailSource(details, view); }

    static void onProductAction(MainActivity activity, Models.Product product, View view) { activity.addProductToList(product, view); }

    /**
     * Adds one of the product, toasts the remaining budget at the selected store and refreshes the
     * list count on the tab bar.
     */
    private void addProductToList(Models.Product product, View v) {
        state.add(product.id);
        Toast.makeText(this, product.brand + " added to your list — no purchase made • "
                                 + MoneyMath.dollars(state.budget - state.summary(state.selectedStoreId).total) + " left", Toast.LENGTH_LONG).show();
        updateNav();
    }

    /**
     * Product page: a back button, the product card, a price row per sample store with savings
     * relative to the selected store, a sortable list of same-family products, and an AI question
     * box.
     */
    private void showProductDetail(Models.Product selected) {
        clearPageHost();
        contentHost.removeAllViews();
        LinearLayout page = beginPage("Product comparison", "Same-brand packs, comparable brands, store prices, and verified Product AI.");
        Button back = secondaryButton("Back to shopping");
        // Click listeners cannot throw the checked JSONException, so it is rethrown as unchecked.
        back.setOnClickListener(new BackToShopClickListener(this, selected));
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
                    // delta is the selected store's price minus this store's, so a positive value
                    // means it is cheaper here. Example: 5.99 at the selected store and 4.99 here
                    // shows "save $1.00" in MOSS.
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
        // Drawn once now, then again each time the spinner reports a selection.
        Runnable render = new RelatedProductsRunnable(this, results, selected, sort);
        sort.setOnItemSelectedListener(new SimpleItemSelected(new RelatedSortAction(render)));
        render.run();

        LinearLayout aiCard = card();
        aiCard.addView(sectionTitle("Ask Product AI"));
        aiCard.addView(text("Questions are limited to this product’s reviews, ratings, ingredients, quality, pack, price, and value. Current factual answers require web citations.", 13, MUTED, false));
        EditText question = field("Ask about reviews, quality, or value", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        aiCard.addView(question);
        TextView answer = text("", 14, INK, false);
        Button ask = primaryButton("Ask about this product");
        ask.setOnClickListener(new AskProductClickListener(this, question, ask, selected, answer));
        question.setOnEditorActionListener(new ProductEditorActionListener(this, question, ask));
        aiCard.addView(ask);
        aiCard.addView(answer);
        page.addView(aiCard);
    }

    static void onBackToShopClick(MainActivity activity, Models.Product selected, View view) throws JSONException { activity.showRelatedShop(selected, view); }

    static void renderRelatedProducts(MainActivity activity, LinearLayout results, Models.Product selected, Spinner sort) { activity.sortRelatedProducts(results, selected, sort); }

    static void onRelatedSortSelected(Runnable render, int position) { render.run(); }

    static void onAskProductClick(MainActivity activity, EditText question, Button ask, Models.Product selected, TextView answer, View view) {
        activity.askProductQuestion(question, ask, selected, answer, view);
    }

    static boolean handleEditorAction(MainActivity activity, EditText question, Button ask, TextView view, int actionId, KeyEvent event) {
        return activity.onQuestionEditorAction(question, ask, view, actionId, event);
    }

    private void showRelatedShop(Models.Product selected, View v) throws JSONException {
        showShop(selected.family);
    }

    /**
     * Related products are every sample product in the same family, the selected one included.
     * They are sorted by spinner position: 0 unit price, 1 price up, 2 price down, 3 rating, 4
     * quality, 5 brand rank then name, 6 reverse rank, 7 brand A–Z. Missing prices and unit prices
     * count as Double.MAX_VALUE.
     */
    private void sortRelatedProducts(LinearLayout results, Models.Product selected, Spinner sort) {
                    results.removeAllViews();
                    List<Models.Product> related = new ArrayList<>();
                    for (Models.Product p : SampleData.PRODUCTS)
                        if (p.family.equals(selected.family)) related.add(p);
                    int mode = sort.getSelectedItemPosition();
                    Comparator<Models.Product> comparator;
                    if (mode == 1) comparator = Comparator.comparingDouble(new ProductPriceScoreFunction(this));
                    else if (mode == 2)
                        comparator = Comparator.<Models.Product>comparingDouble(new ProductScoreFunction(this)).reversed();
                    else if (mode == 3) comparator = new CompareProductsComparator();
                    else if (mode == 4) comparator = new MainActivityCompareProductsByDetail();
                    else if (mode == 5)
                        comparator = Comparator.<Models.Product>comparingInt(new MainActivityProductDetailScore())
                                             .thenComparing(new MainActivityProductDetailKey(), String.CASE_INSENSITIVE_ORDER);
                    else if (mode == 6) comparator = new MainActivityCompareProductsByDetailRank();
                    else if (mode == 7)
                        comparator = Comparator.<Models.Product, String>comparing(new ProductDetailBrandKey(), String.CASE_INSENSITIVE_ORDER)
                                             .thenComparing(new ProductDetailNameKey(), String.CASE_INSENSITIVE_ORDER);
                    else comparator = Comparator.comparingDouble(ProductScoreFunction.forUnitPrice(this));
                    Collections.sort(related, comparator);
                    for (Models.Product item : related) results.addView(productCard(item, state.selectedStoreId, false));

    }

    static double productPriceScore(MainActivity activity, Models.Product p) { return activity.priceOrMax(p, activity.state.selectedStoreId); }

    static double productScore(MainActivity activity, Models.Product p) { return activity.priceOrMax(p, activity.state.selectedStoreId); }

    static double productUnitPriceScore(MainActivity activity, Models.Product p) { return activity.unitPriceOrMax(p, activity.state.selectedStoreId); }

    static int compareProducts(Models.Product a, Models.Product b) { return compareByRating(a, b); }

    static int compareProductsByDetail(Models.Product a, Models.Product b) { return compareByQuality(a, b); }

    static int productDetailScore(Models.Product p) { return popularBrandRank(p); }

    static String productDetailKey(Models.Product p) { return productNameKey(p); }

    static int compareProductsByDetailRank(Models.Product left, Models.Product right) { return compareByBrandThenName(left, right); }

    static String showProductDetailBrandKey(Models.Product p) { return brandKey(p); }

    static String showProductDetailNameKey(Models.Product p) { return productNameKeyAlt(p); }

    private static int compareByRating(Models.Product a, Models.Product b) {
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

    /**
     * Empty questions are refused. The button stays disabled until handleAiResult restores it.
     */
    private void askProductQuestion(EditText question, Button ask, Models.Product selected, TextView answer, View v) {
        String value = question.getText().toString().trim();
        if (value.isEmpty()) {
            Toast.makeText(this, "Enter a product question first.", Toast.LENGTH_SHORT).show();
            return;
        }
        ask.setEnabled(false);
        ask.setText("Checking current sources…");
        aiClient().ask(value, selected, SampleData.store(state.selectedStoreId), new AiResultCallback(this, ask, answer));
    }

    /**
     * Shows the answer in INK on success and CORAL otherwise; nothing is touched once the activity
     * is closing.
     */
    static void handleAiResult(MainActivity activity, Button ask, TextView answer, String result, boolean success) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            ask.setEnabled(true);
            ask.setText("Ask about this product");
            answer.setText(result);
            answer.setTextColor(success ? INK : CORAL);
    }

    private boolean onQuestionEditorAction(EditText question, Button ask, TextView v, int actionId, KeyEvent event) {
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(question);
        question.clearFocus();
        ask.performClick();
        return true;
    }

    /**
     * Edit dialog for an item the shopper typed in. The positive button gets its listener in
     * onShowListener, which replaces AlertDialog's default close-on-click, so invalid input keeps
     * the dialog open with an error. Prices are parsed with BigDecimal into cents, and more than
     * two decimals or an invalid number is refused. Example: 3.5 becomes 350 cents.
     */
    private void editManualItem(String id) {
        ManualItems.Item item = state.manualItems.get(id);
        if (item == null) return;
        LinearLayout form = column();
        form.setPadding(dp(20), dp(8), dp(20), dp(8));
        EditText name = field("Item name", InputType.TYPE_CLASS_TEXT);
        name.setText(item.name);
        EditText price = field("Unit price (optional)", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Long currentPrice = item.priceFor(state.selectedStoreId);
        price.setHint("Unit price at " + state.store(state.selectedStoreId).shortName);
        // Cents are shown as dollars with two decimals; 1299 shows as 12.99.
        if (currentPrice != null) price.setText(String.format(Locale.US, "%.2f", currentPrice / 100.0));
        form.addView(name);
        form.addView(price);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Edit your item")
                .setView(form)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save changes", null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Long cents = null;
                String raw = price.getText().toString().trim();
                if (!raw.isEmpty()) {
                    BigDecimal amount = new BigDecimal(raw);
                    if (amount.scale() > 2) throw new IllegalArgumentException();
                    cents = amount.movePointRight(2).longValueExact();
                }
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

    /**
     * Add dialog for a typed-in item, with the same price rules as editing: an empty price means
     * no price, and 2.499 is refused. On success it shows the list tab and updates the tab bar.
     * Any other failure marks the name field.
     */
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
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                Long cents = null;
                String raw = price.getText().toString().trim();
                if (!raw.isEmpty()) {
                    BigDecimal amount = new BigDecimal(raw);
                    if (amount.scale() > 2) {
                        price.setError("Use at most two decimal places");
                        return;
                    }
                    cents = amount.movePointRight(2).longValueExact();
                }
                state.addManual(name.getText().toString(), cents);
                dialog.dismiss();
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

    /**
     * List tab: a budget card, then an empty-state card or each line with a receipt-style total
     * and email, save and compare buttons. The store name and address come from the active saved
     * retailer when there is one, else from the sample store.
     */
    private void showCart() throws JSONException {
        clearPageHost();
        Models.Store store = state.store(state.selectedStoreId);
        NearbyStoreClient.StoreResult selectedRetailer = activeSavedStore();
        String displayStoreName = selectedRetailer == null ? store.shortName : selectedRetailer.name;
        String displayStoreAddress = selectedRetailer == null ? store.address : selectedRetailer.address;
        LinearLayout page = beginPage("Your shopping list", state.hasDemoItems() ? "Includes demonstration catalog items" : "Your items, prices and budget");
        Button addManual = primaryButton("+ Add an item");
        addManual.setOnClickListener(new MainActivityOnAddManualItemClick(this));
        page.addView(addManual);
        Models.CartSummary summary = state.summary(store.id);
        double remaining = state.budget - summary.total;
        LinearLayout budgetCard = card();
        budgetCard.addView(text(remaining >= 0 ? "You still have " + MoneyMath.dollars(remaining) : "Over budget by " + MoneyMath.dollars(Math.abs(remaining)), 24, remaining >= 0 ? MOSS : CORAL, true));
        budgetCard.addView(text("Budget " + MoneyMath.dollars(state.budget) + " • Estimated total " + MoneyMath.dollars(summary.total), 14, MUTED, false));
        budgetCard.addView(text(state.hasDemoItems() ? "Includes DEMONSTRATION PRICES. Live retailer prices are not connected." : "Your entered prices · Tax and retailer fees are not included. Items without a price are excluded.", 13, CORAL, true));
        // When demo items are priced at a sample store whose short name is not part of the
        // retailer's name, a note says the total is not that retailer's price.
        if (state.hasDemoItems() && selectedRetailer != null && !displayStoreName.toLowerCase(Locale.US).contains(store.shortName.toLowerCase(Locale.US))) {
            budgetCard.addView(text("Live checkout pricing is not connected for this retailer. The running total is a clearly labeled prototype estimate, not a live quote from " + displayStoreName + ".", 12, CORAL, true));
        }
        page.addView(budgetCard);
        if (state.cart.isEmpty()) {
            LinearLayout empty = card();
            empty.setGravity(Gravity.CENTER);
            empty.addView(text("Your shopping list is ready", 23, INK, true));
            empty.addView(text("Search an item, compare the options, and add the best value.", 14, MUTED, false));
            Button start = primaryButton("Find items");
            start.setOnClickListener(v -> { try { openShopTab(v); } catch (JSONException e) { throw new IllegalStateException(e); } });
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
        emailList.setOnClickListener(new EmailListClickListener(this, summary, displayStoreName, displayStoreAddress, emailList));
        page.addView(emailList);
        page.addView(text("The email is formatted for U.S. Letter paper and is sent to the email saved in your profile.", 11, MUTED, false));
        Button save = secondaryButton("Save this shopping list");
        save.setOnClickListener(new SaveClickListener(this));
        page.addView(save);
        Button compare = primaryButton("Compare this entire list");
        compare.setOnClickListener(new CompareListClickListener(this));
        page.addView(compare);
    }

    static void onAddManualItemClick(MainActivity activity, View view) { activity.showManualItemForm(); }

    /**
     * Builds the email payload. When it is valid, the button is disabled while sending, and the
     * result handler re-enables it.
     */
    static void onEmailListClick(MainActivity activity, Models.CartSummary summary, String displayStoreName, String displayStoreAddress, Button emailList, View view) {
            JSONObject payload = activity.shoppingListEmailPayload(summary, displayStoreName, displayStoreAddress);
            if (payload == null) {
                Toast.makeText(activity, "Add a valid email address to your profile first.", Toast.LENGTH_LONG).show();
                return;
            }
            emailList.setEnabled(false); emailList.setText("SENDING PRINTABLE LIST…");
            activity.accountClient().sendShoppingList(payload, new AccountResultCallback(activity, emailList));
    }

    static void onAccountResult(MainActivity activity, Button emailList, boolean sent, String message) {
                if (activity.isFinishing() || activity.isDestroyed()) return; emailList.setEnabled(true); emailList.setText("EMAIL & PRINT THIS SHOPPING LIST");
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves a snapshot of the current list stamped with the current time.
     */
    static void onSaveClick(MainActivity activity, View view) {
            boolean saved = activity.state.saveCurrentList(System.currentTimeMillis());
            Toast.makeText(activity, saved ? "Shopping list saved to your list history." : "The list could not be saved. Check storage and try again.", Toast.LENGTH_LONG).show();
    }

    /**
     * The compare button jumps to tab 2.
     */
    static void onCompareListClick(MainActivity activity, View view) throws JSONException { activity.activeTab = 2; activity.renderTab(); }

    private void openShopTab(View v) throws JSONException {
        activeTab = 0;
        renderTab();
    }

    /**
     * Builds the emailed list. It returns null without a valid saved email or when no line could
     * be written. Each line has name, pack, quantity, aisle and shelf, plus a rounded line total
     * only when priced; for example 2 × 3.49 gives 6.98.
     */
    private JSONObject shoppingListEmailPayload(Models.CartSummary summary, String storeName, String storeAddress) {
        String email = state.preferenceString("profile_email", "").trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return null;
        String first = state.preferenceString("profile_first_name", "").trim();
        if (first.isEmpty()) {
            String fullName = state.preferenceString("profile_name", "Shopper").trim();
            first = fullName.isEmpty() ? "Shopper" : fullName.split("\\s+")[0];
        }
        JSONArray items = new JSONArray();
        for (Models.CartLine line : state.cart.values()) {
            Models.Product product = state.product(line.productId);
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
                continue;
            }
            items.put(row);
        }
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

    /**
     * One list row: a photo, the name, a picked-up check box saved with the cart, price times
     * quantity with aisle, quantity buttons and, for typed-in items, an edit button.
     */
    private View cartLine(Models.CartLine line) {
        Models.Product product=state.product(line.productId); Models.Offer offer=product.offer(state.selectedStoreId);
        LinearLayout box=card(); LinearLayout header=row(); ImageView img=new ImageView(this);
        int image=state.manualItems.containsKey(product.id) ? R.drawable.justmypick_mark : productImageRes(product.id);
        img.setImageResource(image); img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setContentDescription("Package photo of "+product.displayName());
        makeBundledPhotoPreviewable(img, product.displayName(), image);
        header.addView(img,new LinearLayout.LayoutParams(dp(72),dp(72)));
        LinearLayout names=column(); names.setPadding(dp(10),0,0,0); names.addView(text(product.displayName(),17,INK,true));
        names.addView(text(state.manualItems.containsKey(product.id) ? "Your item · User-entered price" : product.pack+" • "+SampleData.details(product.id).barcode,13,MUTED,false));
        header.addView(names,new LinearLayout.LayoutParams(0,-2,1f)); box.addView(header);
        CheckBox picked=new CheckBox(this); picked.setText("Picked up"); picked.setTextColor(INK); picked.setTextSize(15); picked.setMinHeight(dp(48)); picked.setContentDescription("Picked up "+product.name); picked.setChecked(state.checkedItems.contains(product.id));
        // Each tick change is saved at once and, when checked, announced for accessibility.
        picked.setOnCheckedChangeListener((b,c)->{ if(c)state.checkedItems.add(product.id); else state.checkedItems.remove(product.id); state.persistCart(); if(c)b.announceForAccessibility(product.name+" checked off"); });
        box.addView(picked);
        if(offer!=null&&offer.available()) box.addView(text(MoneyMath.dollars(offer.inStorePrice*line.quantity)+" • "+safe(offer.aisle,"Aisle unavailable")+" • "+safe(offer.shelf,"Shelf unavailable"),14,INK,true));
        else box.addView(text(state.manualItems.containsKey(product.id) ? "No price entered for this store" : "Not available at this store",14,CORAL,true));
        LinearLayout actions=row(); Button minus=smallButton("−"),plus=smallButton("+"),remove=smallButton("Remove"); TextView qty=text("  "+line.quantity+"  ",17,INK,true);
        minus.setContentDescription("Decrease quantity of "+product.name); plus.setContentDescription("Increase quantity of "+product.name); remove.setContentDescription("Remove "+product.name+" from list");
        minus.setOnClickListener(new DecrementLineClickListener(this,line));
        plus.setOnClickListener(new IncrementLineClickListener(this,line));
        remove.setOnClickListener(new DeleteLineClickListener(this,line));
        actions.addView(minus);actions.addView(qty);actions.addView(plus);View gap=new Space(this);actions.addView(gap,new LinearLayout.LayoutParams(0,1,1f));actions.addView(remove);box.addView(actions);
        if(state.manualItems.containsKey(product.id)){Button edit=secondaryButton("Edit item & price");edit.setOnClickListener(new ItemClickListener(this,product.id));box.addView(edit);}
        return box;
    }

    static void onDecrementLine(MainActivity activity, Models.CartLine line, View view) throws JSONException {activity.state.changeQuantity(line.productId,-1);activity.showCart();activity.updateNav();}

    static void onIncrementLine(MainActivity activity, Models.CartLine line, View view) throws JSONException {activity.state.changeQuantity(line.productId,1);activity.showCart();activity.updateNav();}

    static void onDeleteLine(MainActivity activity, Models.CartLine line, View view) throws JSONException {activity.state.remove(line.productId);activity.showCart();activity.updateNav();}

    static void handleItemClick(MainActivity activity, String productId, View view) { activity.editManualItem(productId); }

    /**
     * Compare tab. Without premium it shows an upsell, and with an empty list a prompt. Otherwise
     * it shows two store spinners, a winner summary and per-item differences. difference is the
     * main total minus the comparison total, so a positive value means the comparison store is
     * cheaper. Example: 42.10 against 39.60 says the comparison store saves $2.50.
     */
    private void showCompare() {
        clearPageHost(); if(!state.hasPremium(System.currentTimeMillis())){LinearLayout p=beginPage("Compare complete lists","Find which chosen store gives your entire checklist the best value.");LinearLayout c=card();c.setGravity(Gravity.CENTER);c.addView(text("PREMIUM",13,DARK_MOSS,true));c.addView(text("Full-list store comparison",24,INK,true));c.addView(text("Compare every matching item, tax estimate, stock signal, alternative, and total difference.",14,MUTED,false));Button b=primaryButton(state.canStartTrial()?"Start 14-Day Free Trial":"See Premium options");b.setOnClickListener(new MainClickListener(this));c.addView(b);p.addView(c);return;}
        LinearLayout p=beginPage("Compare two store lists","Same checklist, store by store, with exact matches and clear alternatives.");if(state.cart.isEmpty()){LinearLayout c=card();c.addView(text("Add items first",22,INK,true));c.addView(text("Your comparison will use the same products and pack sizes.",14,MUTED,false));p.addView(c);return;}
        // Per-item savings multiply the price gap by quantity: 3 units at 1.29 against 1.09 save
        // $0.60 at the comparison store. Items missing at either store show no savings line.
        LinearLayout pickers=card();Spinner main=storeSpinner(state.selectedStoreId),comparison=storeSpinner(state.comparisonStoreId);main.setOnItemSelectedListener(new SimpleItemSelected(new MainStoreSelectedAction(this)));comparison.setOnItemSelectedListener(new SimpleItemSelected(new ComparisonStoreSelectedAction(this)));pickers.addView(text("Main store",12,MUTED,true));pickers.addView(main);pickers.addView(text("Comparison store",12,MUTED,true));pickers.addView(comparison);p.addView(pickers);Models.CartSummary base=state.summary(state.selectedStoreId),other=state.summary(state.comparisonStoreId);double difference=base.total-other.total;LinearLayout winner=card();String heading=difference>0?SampleData.store(state.comparisonStoreId).shortName+" saves "+MoneyMath.dollars(difference):difference<0?SampleData.store(state.selectedStoreId).shortName+" saves "+MoneyMath.dollars(-difference):"Both lists have the same estimate";winner.addView(text(heading,22,difference==0?INK:MOSS,true));winner.addView(labeled(SampleData.store(state.selectedStoreId).shortName,MoneyMath.dollars(base.total)));winner.addView(labeled(SampleData.store(state.comparisonStoreId).shortName,MoneyMath.dollars(other.total)));winner.addView(text(SampleData.store(state.selectedStoreId).miles+" mi / "+SampleData.store(state.selectedStoreId).minutes+" min  vs  "+SampleData.store(state.comparisonStoreId).miles+" mi / "+SampleData.store(state.comparisonStoreId).minutes+" min",13,MUTED,false));p.addView(winner);p.addView(sectionTitle("Item-by-item difference"));for(Models.CartLine line:state.cart.values()){Models.Product product=state.product(line.productId);Models.Offer a=product.offer(state.selectedStoreId),b=product.offer(state.comparisonStoreId);LinearLayout c=card();LinearLayout h=row();ImageView i=new ImageView(this);i.setImageResource(productImageRes(product.id));i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);i.setContentDescription("Package photo of "+product.displayName());h.addView(i,new LinearLayout.LayoutParams(dp(64),dp(64)));TextView t=text(product.displayName()+" • "+product.pack+"\n"+SampleData.details(product.id).barcode,14,INK,true);t.setPadding(dp(10),0,0,0);h.addView(t,new LinearLayout.LayoutParams(0,-2,1f));c.addView(h);c.addView(text(offerText(SampleData.store(state.selectedStoreId),a)+"\n"+offerText(SampleData.store(state.comparisonStoreId),b),13,MUTED,false));if(a!=null&&b!=null&&a.available()&&b.available()){double d=(a.inStorePrice-b.inStorePrice)*line.quantity;String msg=d>0?"Save "+MoneyMath.dollars(d)+" at "+SampleData.store(state.comparisonStoreId).shortName:d<0?"Save "+MoneyMath.dollars(-d)+" at "+SampleData.store(state.selectedStoreId).shortName:"Same price";c.addView(text(msg,13,d==0?MUTED:MOSS,true));}p.addView(c);}p.addView(text("Accuracy notice: List totals and savings are estimates. A price difference may be slight or material because stores, channels, loyalty eligibility, promotions, taxes, stock, and update times can differ. Confirm identical barcodes and package sizes, then verify final prices at checkout.",12,MUTED,false));
    }

    static void onMainClick(MainActivity activity, View view) { activity.showPremium(); }

    /**
     * Changing the main store redraws only when the id differs, which also stops the spinner's
     * initial report from redrawing.
     */
    static void onMainStoreSelected(MainActivity activity, int pos) {String id=SampleData.STORES.get(pos).id;if(!id.equals(activity.state.selectedStoreId)){activity.state.selectedStoreId=id;activity.showCompare();}}

    /**
     * Same rule for the comparison store.
     */
    static void onComparisonStoreSelected(MainActivity activity, int pos) {String id=SampleData.STORES.get(pos).id;if(!id.equals(activity.state.comparisonStoreId)){activity.state.comparisonStoreId=id;activity.showCompare();}}

    /**
     * Lists the demo coupons for the selected sample store, then the saved lists, each with a
     * button that loads it for today.
     */
    private void showSavings() {
        clearPageHost(); Models.Store store=SampleData.store(state.selectedStoreId);LinearLayout p=beginPage("Savings & history","Saved lists on this phone, plus clearly labeled demo offers.");LinearLayout heading=card();heading.addView(sectionTitle("Coupons at "+store.shortName));heading.addView(text("Offers shown here are demo examples. Confirm eligibility, expiration, and redemption in the retailer’s official app before checkout.",12,MUTED,false));p.addView(heading);boolean any=false;for(Models.Coupon coupon:SampleData.COUPONS)if(coupon.storeId.equals(store.id)){any=true;LinearLayout c=card();c.addView(text(coupon.title,18,MOSS,true));c.addView(text(coupon.detail,14,INK,false));c.addView(text(coupon.expires,12,MUTED,true));p.addView(c);}if(!any){LinearLayout c=card();c.addView(text("No available coupons or promo codes",17,INK,true));c.addView(text("No demo offer is listed for this store. Check the retailer’s official channel for live offers.",13,MUTED,false));p.addView(c);}
        p.addView(sectionTitle("Saved shopping-list history"));List<Models.Receipt> lists=state.savedLists();if(lists.isEmpty())p.addView(text("No saved lists yet. Add items, then choose Save this shopping list from the List tab.",14,MUTED,false));p.addView(text("Saved lists preserve quantities. Totals use your entered prices or clearly labeled demonstration catalog prices. They are not historical retailer receipts.",12,CORAL,true));for(Models.Receipt saved:lists){LinearLayout c=card();c.addView(text(saved.storeName+" • "+saved.dateLabel,17,INK,true));c.addView(text(saved.lines.size()+" items • "+MoneyMath.dollars(saved.total),14,MUTED,false));Button reuse=secondaryButton("Use this list today");reuse.setOnClickListener(new MainActivityOnReceiptClick(this,saved));c.addView(reuse);p.addView(c);}
    }

    /**
     * Loads a saved list. Its typed-in items are merged over the current ones, and the load is
     * refused if that exceeds ManualItems.MAX_ITEMS; the check runs before clearing, so a refused
     * load changes nothing. It then replaces the cart and picked-up ticks, selects the list's
     * store, saves and opens the list tab.
     */
    static void onReceiptClick(MainActivity activity, Models.Receipt saved, View view) {try{Map<String,ManualItems.Item> restored=new LinkedHashMap<>(activity.state.manualItems);restored.putAll(saved.manualItems);if(restored.size()>ManualItems.MAX_ITEMS){Toast.makeText(activity,"Too many saved custom items. Export your data before clearing older lists.",Toast.LENGTH_LONG).show();return;}activity.state.cart.clear();activity.state.checkedItems.clear();activity.state.manualItems.clear();activity.state.manualItems.putAll(restored);for(Models.ReceiptLine line:saved.lines)activity.state.cart.put(line.productId,new Models.CartLine(line.productId,line.quantity));activity.state.selectedStoreId=saved.storeId;activity.state.persistCart();Toast.makeText(activity,"Previous list loaded for today.",Toast.LENGTH_SHORT).show();activity.activeTab=1;activity.renderTab();}catch(JSONException e){throw new RuntimeException(e);}}

    private Models.ReceiptLine receiptLine(Models.Receipt receipt,String productId){for(Models.ReceiptLine line:receipt.lines)if(line.productId.equals(productId))return line;return null;}

    /**
     * Profile tab: the saved profile, cloud account button, sound switch, membership status, saved
     * stores with website buttons, prototype and accuracy notes, and a restart-onboarding button.
     * The address is rebuilt from the split keys, falling back to the older combined value.
     */
    private void showProfile() throws JSONException{
        clearPageHost(); long now=System.currentTimeMillis();LinearLayout p=beginPage("Your JustMyPick","Profile, stores, membership, and prototype data notes.");LinearLayout profile=card();profile.addView(sectionTitle("Profile saved ✓"));String first=state.preferenceString("profile_first_name","").trim(),last=state.preferenceString("profile_last_name","").trim(),name=(first+" "+last).trim();if(name.isEmpty())name=state.preferenceString("profile_name","Local shopper");String address=new ProfileAddress(state.preferenceString("profile_street",""),state.preferenceString("profile_unit",""),state.preferenceString("profile_city",""),state.preferenceString("profile_state",""),state.preferenceString("profile_zip","")).fullAddress();if(address.isEmpty())address=state.preferenceString("profile_address","Address not added");profile.addView(text(name,18,INK,true));profile.addView(text(state.preferenceString("profile_email","Email not added"),14,INK,false));profile.addView(text(state.preferenceString("profile_phone","Phone not added"),14,INK,false));profile.addView(text(address,14,MUTED,false));long saved=state.prefs.getLong("profile_saved_at",0);if(saved>0)profile.addView(text("Last saved "+new SimpleDateFormat("MMM d, yyyy 'at' h:mm a",Locale.US).format(new Date(saved)),12,MOSS,true));p.addView(profile);
        // Membership status is checked in order: paid subscription, active trial with days left,
        // ended trial, else trial available.
        Button cloud=secondaryButton("Cloud account, backup & privacy");cloud.setOnClickListener(new MainActivityOnCloudAccountClick(this));p.addView(cloud);Switch sound=new Switch(this);sound.setText("Optional celebration sounds");sound.setTextColor(INK);sound.setTextSize(15);sound.setMinHeight(dp(48));sound.setChecked(state.preferenceBoolean("sound_enabled",false));sound.setOnCheckedChangeListener((b,c)->state.prefs.edit().putBoolean("sound_enabled",c).apply());p.addView(sound);LinearLayout membership=card();membership.addView(sectionTitle("Membership"));String status=state.subscriptionActive(now)?"JustMyPick Premium active":state.trialActive(now)?"Premium trial • "+state.trialDaysRemaining(now)+" day(s) remaining":state.trialExpired(now)?"Free plan • trial ended":"Free plan • trial available";membership.addView(text(status,18,state.hasPremium(now)?MOSS:INK,true));membership.addView(text("Premium adds full-list store comparison, saved-list history, weekly price changes, list reuse, alternatives, and deeper budget insights.",13,MUTED,false));Button manage=primaryButton(state.hasPremium(now)?"View Premium details":"Explore Premium");manage.setOnClickListener(v->showPremium());membership.addView(manage);p.addView(membership);LinearLayout access=card();access.addView(sectionTitle("Your nearby store suggestions"));List<NearbyStoreClient.StoreResult> nearby=savedNearbyStores();if(nearby.isEmpty())access.addView(text("No nearby stores saved yet.",14,MUTED,false));for(NearbyStoreClient.StoreResult store:nearby){String eta=store.driveMinutes==null?"drive time unavailable":"about "+store.driveMinutes+" min drive";access.addView(text(store.name+" • "+String.format(Locale.US,"%.1f mi",store.miles)+" • "+eta,15,INK,true));access.addView(text(store.address+" • "+store.hours+" • "+store.provider,12,MUTED,false));if(!store.websiteUrl.isEmpty()){Button site=secondaryButton("View retailer website in JustMyPick");site.setOnClickListener(new MainActivityOnStoreResultClick(this,store));access.addView(site);}access.addView(spacer(8));}access.addView(text("Free OpenStreetMap directory • © OpenStreetMap contributors. Miles are straight-line and drive minutes are visibly labeled estimates. Retailer websites open inside JustMyPick and may require you to select the saved branch or sign in before showing its location-specific catalog.",11,MUTED,false));Button change=secondaryButton("Update profile and nearby stores");change.setOnClickListener(v->{try{showOnboarding();}catch(JSONException e){throw new RuntimeException(e);}});access.addView(change);p.addView(access);LinearLayout about=card();about.addView(sectionTitle("Prototype status"));about.addView(text("Nearby-store discovery uses Android, U.S. Census, and OpenStreetMap address fallbacks plus two independent OpenStreetMap store directories with cached results. Product search checks cited public retailer pages for saved real stores and withholds unconfirmed availability and stock. Opening a retailer website does not import its full catalog. Shopping-list and full-store Compare prices remain separate demonstration data until an authorized retailer feed is connected. Product AI only sends product context and the question to the configured backend.",13,MUTED,false));p.addView(about);LinearLayout legal=card();legal.setBackground(rounded(MINT,18,LINE,1));legal.addView(sectionTitle("Accuracy & verification"));legal.addView(text("JustMyPick combines retailer webpages, community catalogs, AI-assisted research, cached data, and estimates. Information can be missing, delayed, outdated, location-specific, member-only, or different from the physical item and checkout price. Differences may be small or material. Always confirm the barcode/GTIN, brand, package size, selected store, promotion terms, availability, taxes, and final retailer receipt before purchasing.",13,INK,false));legal.addView(text("JustMyPick is a shopping and budgeting aid; it does not guarantee price, inventory, product specifications, savings, coupon eligibility, aisle location, tax, or product availability.",12,CORAL,true));p.addView(legal);Button onboarding=secondaryButton("Restart onboarding");onboarding.setOnClickListener(v->{try{state.restartOnboarding();showOnboarding();}catch(JSONException e){throw new RuntimeException(e);}});p.addView(onboarding);
    }


    static void onCloudAccountClick(MainActivity activity, View view) { activity.showCloudAccount(); }

    static void onStoreResultClick(MainActivity activity, NearbyStoreClient.StoreResult store, View view) { activity.openRetailerWebsiteInApp(store); }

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

    /**
     * Premium page. The status block depends on whether a subscription is active, a trial is
     * running, a trial has ended, or none has started. Both purchase buttons take their labels
     * from the billing client. A promo code field leads to the Google Play purchase flow.
     */
    private void showPremium() {
        contentHost.removeAllViews();
        long now = System.currentTimeMillis();
        LinearLayout page = beginPage("JustMyPick Premium",
                "Monthly and annual membership. Store pricing and terms are shown before payment.");
        Button back = secondaryButton("Back");
        back.setOnClickListener(new PremiumBackClickListener(this));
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
        if (state.subscriptionActive(now)) {
            status.addView(text("Premium subscription active", 19, MOSS, true));
            // Only memberships recorded with source "google" get the Google Play management label.
            Button manage = secondaryButton("google".equals(state.premiumSource)
                    ? "Manage in Google Play"
                    : "Membership billing provider");
            manage.setOnClickListener(new ManageSubscriptionClickListener(this));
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
            trial.setOnClickListener(new FreeTrialClickListener(this));
            status.addView(trial);
        }
        page.addView(status);

        page.addView(text("OPTIONAL JUSTMYPICK MEMBERSHIP ONLY • This subscription charge unlocks app "
                + "features. It does not purchase or pay for groceries or retailer merchandise.", 12, CORAL, true));

        Button subscribe = primaryButton(billingClient().priceLabel(false));
        subscribe.setOnClickListener(new SubscribeClickListener(this));
        page.addView(subscribe);

        Button annual = primaryButton(billingClient().priceLabel(true));
        annual.setOnClickListener(new AnnualPlanClickListener(this));
        page.addView(annual);

        page.addView(text("No purchase starts until your existing account membership is checked. Prices and available plans come from Google Play.", 12, MUTED, false));

        Button restore = secondaryButton("Restore Google Play purchase");
        restore.setOnClickListener(new RestorePurchaseClickListener(this));
        page.addView(restore);

        LinearLayout promo = card();
        promo.addView(sectionTitle("Have a Google Play promo code?"));
        promo.addView(text("Use GBD100SK only after it has been created for JustMyPick in Google Play Console. Google Play—not the APK—must validate and redeem it.", 13, MUTED, false));
        EditText code = field("Promo code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promo.addView(code);
        Button redeem = secondaryButton("Continue to Google Play redemption");
        redeem.setOnClickListener(new EditTextClickListener(this, code));
        code.setOnEditorActionListener(new PromoCodeEditorActionListener(this, code, redeem));
        promo.addView(redeem);
        page.addView(promo);

        page.addView(text("Google Play pricing, trial, tax, eligibility, renewal, and cancellation terms shown in the purchase sheet control the transaction.", 12, MUTED, false));
    }


    private void reloadTab(View ignored) throws JSONException { renderTab(); }

    static void onPremiumBackClick(MainActivity activity, View view) throws JSONException { activity.reloadTab(view); }

    static void onBackClick(MainActivity activity, View view) throws JSONException { activity.reloadTab(view); }

    static void onManageSubscriptionClick(MainActivity activity, View view) throws JSONException { activity.openSubscriptionManagement(view); }

    static void onFreeTrialClick(MainActivity activity, View view) { activity.startFreeTrial(view); }

    static void onSubscribeClick(MainActivity activity, View view) { activity.purchaseSubscription(view); }

    static void onAnnualPlanClick(MainActivity activity, View view) { activity.billingClient().purchase(true); }

    static void onRestorePurchaseClick(MainActivity activity, View view) { activity.restorePurchase(view); }

    static void handleEditTextClick(MainActivity activity, EditText code, View view) { activity.redeemPromoCode(code, view); }

    static boolean onPromoCodeEditorAction(MainActivity activity, EditText code, Button redeem, TextView view, int actionId, KeyEvent event) {
        return activity.submitPromoOnKeyboardAction(code, redeem, view, actionId, event);
    }

    /**
     * Memberships from another provider get a toast naming it; Google Play ones open the Play
     * subscriptions page for this package.
     */
    private void openSubscriptionManagement(View ignored) {
        if (!"google".equals(state.premiumSource)) {
            Toast.makeText(this, "Manage your membership with the provider where you subscribed: "
                    + state.premiumSource, Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.parse(
                "https://play.google.com/store/account/subscriptions?package=com.pridatec.savvykin");
        openWebUrl(uri.toString());
    }

    /**
     * startTrial returns false when no trial can start, which leaves the page as it is.
     */
    private void startFreeTrial(View ignored) {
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
        // Codes are trimmed and upper-cased before matching, so lower-case entry works. Both
        // recognized codes only open explanatory dialogs before the normal purchase flow; anything
        // else gets a toast.
        String code = codeInput.getText().toString().trim().toUpperCase(Locale.US);
        if (code.equals("GBD100SK")) {
            new AlertDialog.Builder(this)
                    .setTitle("Redeem GBD100SK with Google Play")
                    .setMessage("Continue to the Google Play purchase sheet, choose the payment method area, then Redeem code. Google Play must confirm eligibility. A subscription promotion may require a payment method and can renew when its promotional trial ends.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Continue", new DialogChoiceClickListener(this))
                    .show();
        } else if (code.equals("GBD50")) {
            new AlertDialog.Builder(this)
                    .setTitle("GBD50 needs a Play offer")
                    .setMessage("Google Play custom subscription promo codes do not represent an arbitrary 50% discount. Configure a separate eligible 50%-off subscription offer in Play Console; the purchase sheet can then show it to eligible users.")
                    .setPositiveButton("Open purchase options", new DialogItemClickListener(this))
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

    static void onDialogChoiceClick(MainActivity activity, DialogInterface dialog, int which) { activity.confirmRedeemPurchase(dialog, which); }

    static void onDialogItemClick(MainActivity activity, DialogInterface dialog, int which) { activity.openPurchaseOptions(dialog, which); }

    /** Submits the promo code when the keyboard's submit action is used. */
    private boolean submitPromoOnKeyboardAction(
            EditText codeInput, Button redeem, TextView ignoredView, int actionId, KeyEvent event) {
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(codeInput);
        codeInput.clearFocus();
        redeem.performClick();
        return true;
    }

    /**
     * Brand header row; compact uses a 52 dp mark and a smaller name for tab pages, and 66 dp for
     * onboarding.
     */
    private View brand(boolean compact) {
        LinearLayout brand = row();
        brand.setPadding(dp(10), dp(8), dp(12), dp(8));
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
        TextView tagline = text("Your list. Your choice.",
                13, Color.rgb(128, 91, 20), true);
        tagline.setLetterSpacing(0.04f);
        words.addView(tagline);
        brand.addView(words);
        return brand;
    }

    private View demoBanner() {
        TextView banner = text("ACCURACY NOTICE • online and store information can differ "
                + "• verify the exact item and final checkout price", 11, DARK_MOSS, true);
        banner.setPadding(dp(12), dp(10), dp(12), dp(10));
        banner.setBackground(rounded(GOLD, 12, 0, 0));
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
        notice.setOnClickListener(new MainActivityOnCheckoutNoticeClick(this));
        return notice;
    }

    static void onCheckoutNoticeClick(MainActivity activity, View view) { new AlertDialog.Builder(activity)
                .setTitle(RETAILER_CHECKOUT_NOTICE_TITLE)
                .setMessage(RETAILER_CHECKOUT_NOTICE)
                .setPositiveButton("Got it", null)
                .show(); }

    /**
     * Shows the pay-the-retailer notice on a Shop visit until "Got it" acknowledges it. A notice
     * already on screen is not shown twice; its dismiss clears the field again.
     */
    private void showRetailerCheckoutNoticeIfNeeded() {
        if (isFinishing() || isDestroyed() || retailerCheckoutNoticeDialog != null
                || state.preferenceBoolean("retailer_checkout_notice_ack_v1", false)) return;
        retailerCheckoutNoticeDialog = new AlertDialog.Builder(this)
                .setTitle(RETAILER_CHECKOUT_NOTICE_TITLE)
                .setMessage(RETAILER_CHECKOUT_NOTICE)
                .setPositiveButton("Got it", new DialogButtonClickListener(this))
                .setOnDismissListener(new DialogDismissListener(this))
                .show();
    }

    /**
     * Only the "Got it" button records the acknowledgement. Dismissing the dialog any other way
     * lets the notice return on the next shop visit.
     */
    private void acknowledgeRetailerNotice(DialogInterface dialog, int which) {
        state.prefs.edit().putBoolean("retailer_checkout_notice_ack_v1", true).apply();
    }

    private void clearRetailerNoticeDialog(DialogInterface dialog) {
        retailerCheckoutNoticeDialog = null;
    }

    static void onDialogButtonClick(MainActivity activity, DialogInterface dialog, int which) { activity.acknowledgeRetailerNotice(dialog, which); }

    static void onDialogDismissed(MainActivity activity, DialogInterface dialog) { activity.clearRetailerNoticeDialog(dialog); }

    /**
     * Price explainer card with a tappable line that opens a dialog.
     */
    private View accuracyNotice() {
        LinearLayout notice = card();
        notice.setBackground(rounded(MINT, 18, LINE, 1));
        notice.addView(text("Check the final retailer price", 16, DARK_MOSS, true));
        notice.addView(text("Prices and stock can change. Match the barcode, pack and store before buying.",
                13, MUTED, false));
        TextView details = text("How price information works  ⓘ", 13, MOSS, true);
        details.setMinHeight(dp(48));
        details.setGravity(Gravity.CENTER_VERTICAL);
        details.setOnClickListener(new MainActivityOnPriceInfoClick(this));
        notice.addView(details);
        return notice;
    }

    static void onPriceInfoClick(MainActivity activity, View view) { new AlertDialog.Builder(activity)
                .setTitle("Price information")
                .setMessage("JustMyPick uses cited public pages, catalogs and estimates. Information can vary by store, membership, promotion, package, taxes and time. Android list/Compare totals still use demonstration data until an authorized retailer feed is connected. The retailer's checkout and receipt are the final source.")
                .setPositiveButton("Done", null).show(); }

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

    /**
     * Standard white rounded card with a 12 dp bottom margin; callers may replace its background.
     */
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

    /**
     * Sizes below 13 sp are raised to 13, so the 10 and 11 sizes passed elsewhere display at 13.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(value);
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

    /**
     * Every field gets a focus listener that scrolls it into view and an editor listener that
     * hides the keyboard on submit; callers may replace the editor listener.
     */
    private EditText field(String hint, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTextSize(15);
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        edit.setSingleLine(true);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setPadding(dp(12), 0, dp(12), 0);
        edit.setBackground(rounded(Color.WHITE, 11, LINE, 1));
        edit.setOnFocusChangeListener(new SearchFocusChangeListener(this, edit));
        edit.setOnEditorActionListener(new SearchEditorActionListener(this, edit));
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
        if (hasFocus) field.postDelayed(new FocusFieldTask(this, field), 280L);
    }

    static void onSearchFocusChanged(MainActivity activity, EditText field, View view, boolean hasFocus) { activity.onFieldFocusChanged(field, view, hasFocus); }

    static void focusField(MainActivity activity, EditText field) { activity.scrollFieldIntoView(field); }

    static boolean onSearchEditorAction(MainActivity activity, EditText field, TextView view, int actionId, KeyEvent event) {
        return activity.onFieldEditorAction(field, view, actionId, event);
    }

    private boolean onFieldEditorAction(
            EditText field, TextView ignoredView, int actionId, KeyEvent event) {
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(field);
        field.clearFocus();
        return true;
    }

    /**
     * A hardware Enter counts only on key down, so one press does not act twice. With no key
     * event, any of these IME actions counts as submit.
     */
    private static boolean isKeyboardSubmitAction(int actionId, KeyEvent event) {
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

    /**
     * Hides the keyboard through both the insets controller on API 30 and up and
     * InputMethodManager.
     */
    private void hideKeyboard(View field) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(WindowInsets.Type.ime());
        }
        InputMethodManager keyboard =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    void ensureFocusedFieldVisible() {
        View focused = getCurrentFocus();
        if (focused instanceof EditText) ensureFieldVisible((EditText) focused);
    }

    /**
     * Scrolls the nearest ScrollView just enough to keep the field 18 dp inside its visible area.
     * Example: a viewport bottom of 1,500, a 48 px margin and a field bottom of 1,520 scroll by
     * 68. Nothing happens before layout, while sizes are still zero.
     */
    private void ensureFieldVisible(EditText field) {
        ScrollView scroll = parentScrollView(field);
        if (scroll == null || field.getHeight() == 0 || scroll.getHeight() == 0) return;
        int[] fieldPosition = new int[2];
        field.getLocationOnScreen(fieldPosition);
        Rect viewport = new Rect();
        if (!scroll.getGlobalVisibleRect(viewport)) return;
        int margin = dp(18);
        int fieldTop = fieldPosition[1];
        int fieldBottom = fieldTop + field.getHeight();
        if (fieldBottom > viewport.bottom - margin) {
            scroll.smoothScrollBy(0, fieldBottom - (viewport.bottom - margin));
        } else if (fieldTop < viewport.top + margin) {
            scroll.smoothScrollBy(0, fieldTop - (viewport.top + margin));
        }
    }

    /**
     * Walks up the parents to the first ScrollView, or returns null.
     */
    private ScrollView parentScrollView(View child) {
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * A left-to-right gradient fill with a MOSS border replaces the plain fill from button().
     */
    private Button primaryButton(String value) {
        Button button = button(value, MOSS, Color.WHITE);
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

    /**
     * White buttons get a LINE border; colored ones get none.
     */
    private Button button(String value, int background, int foreground) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(15);
        button.setTextColor(foreground);
        button.setAllCaps(false);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackground(rounded(background, 13, background == Color.WHITE ? LINE : 0,
                background == Color.WHITE ? 1 : 0));
        button.setMinHeight(dp(52));
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(5), 0, dp(7));
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Secondary style with wrap-content width and 48 dp height.
     */
    private Button smallButton(String value) {
        Button button = secondaryButton(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(48));
        params.setMargins(dp(4), dp(5), dp(4), dp(5));
        button.setLayoutParams(params);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setTextSize(13);
        return button;
    }

    /**
     * Spinner listing every sample store, preselecting selectedId, or the first store when the id
     * is not found.
     */
    private Spinner storeSpinner(String selectedId) {
        String[] values = new String[SampleData.STORES.size()];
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

    /**
     * The stroke is applied only when strokeDp is positive.
     */
    private GradientDrawable rounded(int color, int radiusDp, int strokeColor, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) shape.setStroke(dp(strokeDp), strokeColor);
        return shape;
    }

    /**
     * Null or blank gives the fallback; otherwise the value is returned untrimmed.
     */
    private String safe(String value, String fallback) {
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
            // A non-http(s) scheme goes through the same catch as a missing browser, so it shows
            // the same toast.
            if (scheme == null || (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http"))) {
                throw new ActivityNotFoundException();
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            if (!isFinishing() && !isDestroyed()) {
                Toast.makeText(this, "No browser is available to open this verified source.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The title tells the shopper which branch to select on the retailer's site.
     */
    private void openRetailerWebsiteInApp(NearbyStoreClient.StoreResult store) {
        if (store == null || store.websiteUrl.isEmpty()) {
            Toast.makeText(this, "This retailer did not provide a website in the store directory.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        openInAppWebPage(store.websiteUrl, store.name + " • select " + store.address);
    }

    /**
     * Shows a retailer page in a full-screen dialog WebView, but only after safeWebsite returns a
     * non-empty URL. Navigation inside the dialog is limited by ExternalLinkClient. File and
     * content access are off and mixed content is refused. Dismissing the dialog tears the WebView
     * down.
     */
    private void openInAppWebPage(String url, String title) {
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
        close.setOnClickListener(new CloseWebPageClickListener(dialog));
        header.addView(close);
        page.addView(header);

        TextView notice = text("Retailer page shown inside JustMyPick. Select the listed branch or sign in when the retailer requires it. The retailer controls catalog, price, and inventory accuracy.", 11, MUTED, false);
        notice.setPadding(dp(12), dp(8), dp(12), dp(8));
        page.addView(notice);

        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new ExternalLinkClient());
        page.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));

        dialog.setContentView(page);
        dialog.setOnDismissListener(new WebPageDismissListener(webView));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        webView.loadUrl(safeUrl);
    }

    static void closeWebPage(Dialog dialog, View view) { dialog.dismiss(); }

    /**
     * Stops and blanks the page before destroy, so no script keeps running in the discarded view.
     */
    static void onWebPageDismissed(WebView webView, DialogInterface dialog) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
    }

    // Keeps navigation inside the dialog limited to links that pass the retailer URL check.
    class ExternalLinkClient extends WebViewClient {
        private boolean allow(String rawUrl) {
            return !NearbyStoreClient.safeWebsite(rawUrl).isEmpty();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request != null && request.getUrl() != null ? request.getUrl().toString() : "";
            // Returning true cancels the navigation; allowed links load normally in this WebView.
            return !allow(url);
        }

        /**
         * The older String form of the callback, for platforms that call it instead.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !allow(url);
        }
    }

    /**
     * Takes the last two comma parts of the saved address; "100 Sample St, Silver Spring, MD,
     * 20910" gives "MD, 20910". An address with fewer parts is returned whole.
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
     * City and state when both exist, else state and ZIP, else ZIP alone, else a generic phrase.
     * Example: Silver Spring and "md" give "Silver Spring, MD".
     */
    private String shoppingAreaLabel() {
        String city = state.preferenceString("profile_city", "").trim();
        String stateCode = state.preferenceString("profile_state", "").trim().toUpperCase(Locale.US);
        String zip = state.preferenceString("profile_zip", "").trim();
        if (!city.isEmpty() && !stateCode.isEmpty()) return city + ", " + stateCode;
        if (!stateCode.isEmpty() && !zip.isEmpty()) return stateCode + " " + zip;
        if (!zip.isEmpty()) return "ZIP " + zip;
        return "your saved area";
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 18 dp is 50 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Saved: gold fill and a check label. Unsaved: white fill with the "Set budget" label.
     */
    private void styleBudgetButton(Button button, boolean saved) {
        button.setText(saved ? "Saved ✓" : "Set budget");
        button.setTextColor(saved ? DARK_MOSS : MOSS);
        button.setBackground(rounded(saved ? GOLD : Color.WHITE, 13, saved ? GOLD : LINE, 1));
        button.setContentDescription(saved
                ? "Budget saved"
                : "Set and save shopping budget");
    }

    /**
     * Haptic feedback, an accessibility announcement and a short scale pulse (only when animations
     * are enabled) always run. Sound plays only when the profile switch enabled it. Any previous
     * player is released first, so only one plays. Returns whether sound started.
     */
    private boolean playBudgetSavedSound(View buttonView) {
        buttonView.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.CONFIRM
                : HapticFeedbackConstants.LONG_PRESS);
        releaseBudgetSoundPlayer();
        buttonView.announceForAccessibility("Budget saved");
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
            budgetSoundPlayer = player;
            player.setOnCompletionListener(new MainActivityOnPlaybackCompleted(this));
            player.setOnErrorListener(new MainActivityOnPlaybackError(this));
            player.start();
            return true;
        } catch (RuntimeException ignored) {
            releaseBudgetSoundPlayer();
            return false;
        }
    }

    static void onPlaybackCompleted(MainActivity activity, MediaPlayer player) { activity.onBudgetSoundCompleted(player); }

    static boolean onPlaybackError(MainActivity activity, MediaPlayer player, int what, int extra) { return activity.onBudgetSoundError(player, what, extra); }

    /**
     * Clears the field only if it still points at this player, so a newer player is not forgotten.
     */
    private void onBudgetSoundCompleted(MediaPlayer completedPlayer) {
        if (budgetSoundPlayer == completedPlayer) {
            budgetSoundPlayer = null;
        }
        try {
            completedPlayer.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    private boolean onBudgetSoundError(MediaPlayer failedPlayer, int what, int extra) {
        if (budgetSoundPlayer == failedPlayer) {
            budgetSoundPlayer = null;
        }
        try {
            failedPlayer.release();
        } catch (RuntimeException ignored) {
        }
        return true;
    }

    /**
     * Clears the field before stopping, so callbacks from this player see it is no longer current.
     * Each step catches runtime errors from a player in a bad state.
     */
    private void releaseBudgetSoundPlayer() {
        MediaPlayer player = budgetSoundPlayer;
        budgetSoundPlayer = null;
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Bundled photo for each known sample product id; any other id uses the launcher icon.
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

    /**
     * One line per store in the compare list: price, stock and aisle, or a not-available note.
     */
    private String offerText(Models.Store store, Models.Offer offer) {
        if (offer == null || !offer.available()) {
            return store.shortName + ": Not available • alternative needed";
        }
        String stock = offer.stock == null ? "stock count unavailable" : "stock " + offer.stock;
        return store.shortName + ": " + MoneyMath.dollars(offer.inStorePrice)
                + " • " + stock + " • " + safe(offer.aisle, "aisle unavailable");
    }

    /**
     * A missing or unavailable offer gives Double.MAX_VALUE, so it sorts last in ascending orders.
     */
    private double priceOrMax(Models.Product product, String storeId) {
        Models.Offer offer = product.offer(storeId);
        return offer != null && offer.available() ? offer.inStorePrice : Double.MAX_VALUE;
    }

    private double unitPriceOrMax(Models.Product product, String storeId) {
        Double unit = product.unitPrice(storeId);
        return unit == null ? Double.MAX_VALUE : unit;
    }

    // Debounces address typing and looks up suggestions for the current profile address.
    class AddressSuggestionHandler implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke bumps the id and cancels the pending timer first, even while a
            // suggestion is being applied, so no older lookup can land.
            int requestId = ++addressSuggestionRequestId;
            if (pendingAddressSuggestion != null) {
                addressSuggestionHandler.removeCallbacks(pendingAddressSuggestion);
            }
            // Text written by onAddressSuggestionClicked stops here.
            if (applyingAddressSuggestion) return;
            String value = s == null ? "" : s.toString().trim();
            // The lookup uses the whole address, including city, state and ZIP, not only the
            // street text.
            String locationContext = currentProfileAddress().searchAddress();
            // Fewer than 4 trimmed characters hide the suggestions instead of searching: "12 M"
            // searches, "12" does not.
            if (value.length() < 4) {
                hideAddressSuggestions();
                return;
            }
            addressSuggestionStatus.setText("Finding address matches…");
            addressSuggestionStatus.setTextColor(MUTED);
            addressSuggestionStatus.setVisibility(View.VISIBLE);
            addressSuggestionResults.removeAllViews();
            addressSuggestionResults.setVisibility(View.GONE);
            pendingAddressSuggestion = new AddressSuggestionHandlerNotifyRunnable(this, locationContext, requestId);
            // 350 ms debounce: a request is sent only after typing pauses that long.
            addressSuggestionHandler.postDelayed(pendingAddressSuggestion, 350);
        }
        @Override public void afterTextChanged(Editable s) { }

        static void notifyPending(AddressSuggestionHandler handler, String locationContext, int requestId) {
            // Starts the lookup with a callback that carries the request id and query for the
            // stale checks in renderAddressSuggestions.
            handler.activity().addressSuggestionClient().search(locationContext, new AddressSuggestionHandlerCallback(handler, requestId, locationContext));
        }

        static void onSuggestionsReady(AddressSuggestionHandler handler, int requestId, String locationContext, List<String> suggestions, String source, String warning) {
            handler.activity().renderAddressSuggestions(requestId, locationContext, suggestions, source, warning);
        }

        /**
         * Gives the static helpers access to the outer activity.
         */
        private MainActivity activity() { return MainActivity.this; }
    }

    /**
     * Same behavior as BudgetWatcher.
     */
    class BudgetTextWatcher implements TextWatcher {
        private final Button setBudget;

        BudgetTextWatcher(Button setBudget) {
            this.setBudget = setBudget;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            state.budgetSaved = false;
            styleBudgetButton(setBudget, false);
        }
        @Override public void afterTextChanged(Editable s) { }
    }

    /**
     * Same styling as ThemedSpinnerAdapter.
     */
    class StyledArrayAdapter extends ArrayAdapter<String> {
        StyledArrayAdapter(Context context, int layout, String[] values) {
            super(context, layout, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(INK);
            view.setTextSize(14);
            view.setPadding(dp(10), 0, dp(10), 0);
            return view;
        }
    }
}
