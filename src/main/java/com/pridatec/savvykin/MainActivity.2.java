package com.pridatec.savvykin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS=Color.rgb(0xB5,0x1E,0x2D), DARK_MOSS=Color.rgb(0x25,0x25,0x2B), INK=Color.rgb(0x25,0x25,0x2B), MUTED=Color.rgb(0x60,0x5B,0x5F), GOLD=Color.rgb(0xF5,0xBE,0x32);

    private LinearLayout root; private AppState state; private BillingManager billing; private AlertDialog retailerCheckoutNoticeDialog; private boolean onboardingVisible; private AiClient ai; private CatalogClient catalog; private WebResearchClient webResearch; private NearbyStoreClient nearbyStores; private AccountClient account; private AddressSuggestionClient addressSuggestions; private CloudAccountPanel cloudAccountPanel; private LinearLayout addressSuggestionResults; private TextView addressSuggestionStatus; private Runnable pendingAddressSuggestion; private int addressSuggestionRequestId; private boolean applyingAddressSuggestion; private int activeTab; private final Handler addressSuggestionHandler = new Handler(Looper.getMainLooper());
    private final Handler splashHandler = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            showBrandedSplash();
            // The rest of startup runs 650 ms later from the handler. Exceptions thrown there are
            // not caught by this try, so startAfterSplash has its own catch.
            splashHandler.postDelayed(this::startAfterSplash, 650);
        } catch (LinkageError | RuntimeException error) {
            Log.e("JustMyPick", "Startup recovered", error);
            showStartupRecovery(error);
        }
    }

    /**
     * This only reconnects a billing manager that already exists. The first connect happens in
     * billingClient() when it is created on demand.
     */
    @Override protected void onResume() { super.onResume(); if (billing!=null) billing.connect(); }

    /**
     * A tap outside the focused text field hides the keyboard and drops focus. The event is still
     * passed on, so the tap also reaches whatever it landed on.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            View focused=getCurrentFocus();
            if (focused instanceof EditText) {
                Rect inputBounds=new Rect(); focused.getGlobalVisibleRect(inputBounds);
                if (!inputBounds.contains((int)event.getRawX(), (int)event.getRawY())) {
                    hideKeyboard(focused); focused.clearFocus();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }
    /**
     * state stays null until startAfterSplash runs, so a pause during the splash saves nothing.
     * The cart is saved before super.onPause().
     */
    @Override protected void onPause() { if(state!=null) state.persistCart(); super.onPause(); }
    /**
     * Every client is created lazily and may never exist, hence each null check. Clearing both
     * handlers stops a pending startAfterSplash or address lookup from running after destroy.
     */
    @Override protected void onDestroy() { if(retailerCheckoutNoticeDialog!=null) retailerCheckoutNoticeDialog.dismiss(); if(billing!=null) billing.close(); if(ai!=null) ai.close(); if(catalog!=null) catalog.close(); if(webResearch!=null) webResearch.close(); if(nearbyStores!=null) nearbyStores.close(); if(addressSuggestions!=null) addressSuggestions.close(); if(account!=null) account.close(); if(cloudAccountPanel!=null) cloudAccountPanel.close(); splashHandler.removeCallbacksAndMessages(null); addressSuggestionHandler.removeCallbacksAndMessages(null); releaseBudgetSoundPlayer(); super.onDestroy(); }

    private void showBrandedSplash() {
        getWindow().setStatusBarColor(MOSS); getWindow().setNavigationBarColor(MOSS);
        FrameLayout splash=new FrameLayout(this); splash.setBackgroundColor(MOSS);
        DollarBubbleView dollarField=new DollarBubbleView(this);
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
        FrameLayout.LayoutParams contentParams=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER); contentParams.setMargins(dp(20),0,dp(20),dp(45));
        splash.addView(content,contentParams);
        LinearLayout credit=column(); credit.setGravity(Gravity.CENTER);
        ImageView gbd=new ImageView(this); gbd.setImageResource(R.drawable.gbd_original_logo); gbd.setScaleType(ImageView.ScaleType.FIT_CENTER); gbd.setContentDescription("SampleWorks Studio logo");
        credit.addView(gbd,new LinearLayout.LayoutParams(dp(76),dp(76)));
        TextView copyright=text("© 2026 SAMPLEWORKS STUDIO",11,Color.WHITE,true); copyright.setLetterSpacing(.08f); credit.addView(copyright);
        FrameLayout.LayoutParams creditParams=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); creditParams.setMargins(dp(18),0,dp(18),dp(25));
        splash.addView(credit,creditParams);
        setContentView(splash);
        // System bars are hidden only for the splash. API 30 and later use the insets controller,
        // and older versions use the system UI visibility flags.
        if(Build.VERSION.SDK_INT>=30){WindowInsetsController controller=getWindow().getInsetsController(); if(controller!=null){controller.hide(WindowInsets.Type.systemBars());controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}} else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * This is a delayed callback, so the activity may already be finishing. The step restores the
     * system bars hidden by the splash and creates state. It then opens tab 1 when
     * local_first_mode is set and tab 0 otherwise, or shows onboarding if that is not done.
     */
    private void startAfterSplash() { if(isFinishing()||isDestroyed()) return; try { if(Build.VERSION.SDK_INT>=30){WindowInsetsController controller=getWindow().getInsetsController(); if(controller!=null) controller.show(WindowInsets.Type.systemBars());} else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); getWindow().setStatusBarColor(MOSS); getWindow().setNavigationBarColor(Color.WHITE); configureSystemBarIcons(); state=new AppState(this); if(state.onboarded()) showMain(state.preferenceBoolean("local_first_mode",false)?1:0); else showOnboarding(); } catch(JSONException | LinkageError | RuntimeException error){Log.e("JustMyPick","Startup recovered after splash",error); showStartupRecovery(error);}}
    /**
     * True is passed only at TRIM_MEMORY_RUNNING_CRITICAL or a more severe level.
     */
    @Override public void onTrimMemory(int level) { super.onTrimMemory(level); if(catalog!=null) catalog.trimMemory(level>=TRIM_MEMORY_RUNNING_CRITICAL); }

    private void showCloudAccount() { if (cloudAccountPanel==null) cloudAccountPanel=new CloudAccountPanel(this,state); cloudAccountPanel.show(); }
    /**
     * connect() is called once, on creation. Later reconnects come from onResume.
     */
    private BillingManager billingClient() { if (billing==null) { billing=new BillingManager(this,this); billing.connect(); } return billing; }

    private AiClient aiClient() { if (ai==null) ai=new AiClient("http://10.0.2.2:8787/"); return ai; }
    private CatalogClient catalogClient() { if (catalog==null) catalog=new CatalogClient(this,"http://10.0.2.2:8787/"); return catalog; }
    private WebResearchClient webResearchClient() { if (webResearch==null) webResearch=new WebResearchClient("http://10.0.2.2:8787/"); return webResearch; }
    private NearbyStoreClient nearbyStoreClient() { if (nearbyStores==null) nearbyStores=new NearbyStoreClient(this,"http://10.0.2.2:8787/"); return nearbyStores; }
    private AddressSuggestionClient addressSuggestionClient() { if (addressSuggestions==null) addressSuggestions=new AddressSuggestionClient(this); return addressSuggestions; }
    private AccountClient accountClient() { if (account==null) account=new AccountClient("http://10.0.2.2:8787/",new com.pridatec.savvykin.SessionStore(this)); return account; }

    private void showStartupRecovery(Throwable error) {
        LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER_VERTICAL); panel.setPadding(dp(24),dp(32),dp(24),dp(32)); panel.setBackground(premiumBackground());
        panel.addView(text("JustMyPick safe startup",28,DARK_MOSS,true));
        panel.addView(text("The app stopped a startup error before it could close. Retry first. If it happens again, reset only JustMyPick's saved local profile and budget; Android may also clear temporary product cache automatically.",15,INK,false));
        Button retry=primaryButton("Retry opening JustMyPick"); retry.setOnClickListener(this::recovered$showStartupRecovery$0); panel.addView(retry);
        Button reset=secondaryButton("Reset JustMyPick local setup and retry"); reset.setOnClickListener(this::recovered$showStartupRecovery$1); panel.addView(reset);
        // Only the exception's simple class name is shown, never its message.
        panel.addView(text("Recovery reference: "+error.getClass().getSimpleName(),11,MUTED,false)); setContentView(panel);
    }

    private void recovered$showStartupRecovery$0(View v) { recreate(); }

    /**
     * commit() writes synchronously, so the recreated activity reads the cleared
     * "savvykin_state_v1" store. Other preference files are left as they are.
     */
    private void recovered$showStartupRecovery$1(View v) { getSharedPreferences("savvykin_state_v1",MODE_PRIVATE).edit().clear().commit(); recreate(); }

    @Override public void onMembershipExpiryChanged(long periodEnd) { state.premiumExpiresAtSeconds=periodEnd; }

    @Override public void onMembershipSourceChanged(String source) { state.premiumSource=source; }

    @Override public void onPremiumChanged(boolean active) {
        // Billing callbacks are moved to the UI thread. runJson handles the JSONException that
        // showMain can throw.
        runOnUiThread(() -> runJson(() -> recovered$onPremiumChanged$2(active)));
    }

    private void recovered$onPremiumChanged$2(boolean active) throws JSONException {
        if (isFinishing() || isDestroyed()) return;
        state.playPremium = active;
        // The screen is rebuilt only when the main UI exists and onboarding is not showing. It
        // reopens on the current tab.
        if (root != null && state.onboarded() && !onboardingVisible) showMain(activeTab);
    }

    @Override public void onBillingMessage(String status) { runOnUiThread(() -> recovered$onBillingMessage$3(status)); }

    /**
     * The message may arrive after the activity has started finishing, so the toast is skipped
     * then.
     */
    private void recovered$onBillingMessage$3(String message) { if(!isFinishing()&&!isDestroyed()) Toast.makeText(this,message,Toast.LENGTH_LONG).show(); }

}
