package com.pridatec.savvykin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS = Color.rgb(181,30,45), DARK_MOSS = Color.rgb(37,37,43), MINT = Color.rgb(255,237,234);
    private static final int INK = Color.rgb(37,37,43), MUTED = Color.rgb(96,91,95), GOLD = Color.rgb(245,190,50);
    private static final int CORAL = Color.rgb(166,28,41), PALE_SKY = Color.rgb(255,241,232), PALE_SUN = Color.rgb(255,244,211);

    private AppState state;
    private LinearLayout root, nav;
    private FrameLayout contentHost;
    private View keyboardSpacer, statusBarScrim;
    private int activeTab;

    // Light status-bar icons off, light navigation-bar icons on.
    private void configureSystemBarIcons(){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){WindowInsetsController c=getWindow().getInsetsController();if(c!=null){c.setSystemBarsAppearance(0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);c.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);}return;}int f=getWindow().getDecorView().getSystemUiVisibility();f&=~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;f|=View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;getWindow().getDecorView().setSystemUiVisibility(f);}

    /**
     * The status-bar height is read only on API 35 and up; below that the scrim stays at 0. The
     * bottom scrim takes the keyboard height while the keyboard is shown with a non-zero inset,
     * otherwise the navigation-bar height. Insets are returned unconsumed.
     */
    private WindowInsets applyScrimInsets(View scrim,View source,WindowInsets insets){int status=0,bottom=0,keyboard=0;boolean visible=false;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM)status=insets.getInsets(WindowInsets.Type.systemBars()).top;bottom=insets.getInsets(WindowInsets.Type.navigationBars()).bottom;keyboard=insets.getInsets(WindowInsets.Type.ime()).bottom;visible=insets.isVisible(WindowInsets.Type.ime())&&keyboard>0;}else bottom=insets.getSystemWindowInsetBottom();ViewGroup.LayoutParams sp=statusBarScrim.getLayoutParams();sp.height=status;statusBarScrim.setLayoutParams(sp);ViewGroup.LayoutParams scrimParams=scrim.getLayoutParams();scrimParams.height=visible?keyboard:bottom;scrim.setLayoutParams(scrimParams);if(visible)root.post(this::requestExactTermuxKeyboardUpdate);return insets;}

    // Places a full-screen page between a status-bar scrim and a bottom scrim that
    // covers the navigation bar, or the keyboard while it is shown.
    private void setInsetProtectedContent(View content) {
        // Clearing nav and contentHost makes updateNav and clearPageHost do nothing on this page.
        nav=null;contentHost=null;root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackground(premiumBackground());
        statusBarScrim=new View(this);statusBarScrim.setBackgroundColor(MOSS);root.addView(statusBarScrim,new LinearLayout.LayoutParams(-1,0));
        root.addView(content,new LinearLayout.LayoutParams(-1,0,1));
        // keyboardSpacer is pointed at this scrim, so the spacer field always refers to the
        // current page's bottom view.
        View scrim=new View(this);scrim.setBackgroundColor(Color.WHITE);keyboardSpacer=scrim;root.addView(scrim,new LinearLayout.LayoutParams(-1,0));
        // Requests insets at once so both scrims get their heights on the first layout instead of
        // staying at 0.
        setContentView(root);root.setOnApplyWindowInsetsListener((v,i)->applyScrimInsets(scrim,v,i));root.requestApplyInsets();
    }

    /**
     * While the keyboard is shown, the nav is hidden at height 0 and the spacer takes the keyboard
     * height. Otherwise the spacer is 0 and the nav grows by the bar inset. For example, at
     * density 2 with a 48 px bar, the nav is 156 + 48 = 204 px.
     */
    private WindowInsets applySystemBarInsets(View bar, WindowInsets insets) {
        int typesTop = 0, bottom = 0, imeBottom = 0;
        boolean imeVisible = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                typesTop = insets.getInsets(WindowInsets.Type.systemBars()).top;
            bottom = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            imeVisible = insets.isVisible(WindowInsets.Type.ime()) && imeBottom > 0;
        } else bottom = insets.getSystemWindowInsetBottom();
        ViewGroup.LayoutParams sp=statusBarScrim.getLayoutParams();sp.height=typesTop;statusBarScrim.setLayoutParams(sp);
        // nav must be non-null and a child of a LinearLayout, or this cast fails.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nav.getLayoutParams();
        lp.height = imeVisible ? 0 : dp(78) + bottom;
        nav.setLayoutParams(lp);
        nav.setVisibility(imeVisible ? View.GONE : View.VISIBLE);
        // The bottom padding lifts the buttons above the navigation bar. It is left unchanged
        // while the nav is hidden.
        if(!imeVisible)nav.setPadding(dp(5),dp(7),dp(5),dp(9)+bottom);
        ViewGroup.LayoutParams sp2=keyboardSpacer.getLayoutParams();sp2.height=imeVisible?imeBottom:0;keyboardSpacer.setLayoutParams(sp2);
        if(imeVisible)root.post(this::requestExactTermuxKeyboardUpdate);
        return insets;
    }
    private void updateNav() {
        // names has four entries, so nav must hold at most four Buttons. Only tab 1 shows the cart
        // count, and only when it is above zero.
        if (nav == null) return;int[] pale={MINT,PALE_SUN,PALE_SKY,Color.rgb(255,233,235),Color.rgb(237,231,250)};String[] names={"SHOP","LIST","COMPARE","PROFILE"};
        for(int i=0;i<nav.getChildCount();i++){Button b=(Button)nav.getChildAt(i);boolean on=i==activeTab;b.setTextColor(on?DARK_MOSS:MUTED);b.setTypeface(null,on?Typeface.BOLD:Typeface.NORMAL);b.setBackground(rounded(on?pale[i]:Color.TRANSPARENT,13,on?Color.argb(90,52,92,69):Color.TRANSPARENT,on?1:0));b.setText(i==1&&state.cartCount()>0?names[i]+"\n"+state.cartCount()+" items":names[i]);}
    }

    private LinearLayout beginPage(String title, String subtitle) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);scrollView.setSmoothScrollingEnabled(true);
        scrollView.setBackground(premiumBackground());
        LinearLayout page = column();
        page.setPadding(dp(16),dp(12),dp(16),dp(28));
        page.addView(brand(true));page.addView(spacer(14));page.addView(text(title,27,INK,true));
        if(subtitle!=null)page.addView(text(subtitle,14,MUTED,false));page.addView(spacer(12));
        page.addView(shoppingListOnlyNotice());
        // contentHost must be set; pages built after setInsetProtectedContent would fail here.
        scrollView.addView(page);contentHost.addView(scrollView);
        return page;
    }
    private void clearPageHost() { if (contentHost != null) contentHost.removeAllViews(); }
    /**
     * Returns null when no status has been recorded, so callers must skip null. Any status other
     * than sent or failed is shown as still sending.
     */
    private View accountEmailStatusCard(){String status=state.preferenceString("account_email_status","");if(status.isEmpty())return null;String email=maskEmail(state.preferenceString("account_email_recipient",""));LinearLayout c=card();if("sent".equals(status)){c.setBackground(rounded(MINT,16,MOSS,1));c.addView(text("✓ ACCOUNT CONFIRMATION EMAIL SENT",14,DARK_MOSS,true));c.addView(text("Sent to "+email+". Check Inbox or Spam if it is not visible yet.",12,INK,false));}else if("failed".equals(status)){c.setBackground(rounded(Color.rgb(255,239,239),16,CORAL,1));c.addView(text("PROFILE SAVED • EMAIL NOT SENT",14,CORAL,true));c.addView(text(state.preferenceString("account_email_message","JustMyPick's email service is not connected yet."),12,INK,false));Button retry=primaryButton("RETRY CONFIRMATION EMAIL");retry.setOnClickListener(v->{try{retryAccountConfirmationEmail();}catch(JSONException e){throw new RuntimeException(e);}});c.addView(retry);}else{c.setBackground(rounded(PALE_SUN,16,GOLD,1));c.addView(text("SENDING ACCOUNT CONFIRMATION…",14,DARK_MOSS,true));c.addView(text("JustMyPick is sending the account-created message to "+email+".",12,INK,false));}return c;}
    static String maskEmail(String raw){String email=raw==null?"":raw.trim();int at=email.indexOf('@');if(at<=0||at==email.length()-1)return "the email address you entered";String local=email.substring(0,at);String safe=local.substring(0,Math.min(2,local.length()))+"•••";return safe+"@"+email.substring(at+1);}
    /**
     * An unreadable store list falls back to an empty array. The status is saved as pending and
     * the shop is redrawn before sending, so the card shows progress. The reply is dropped if the
     * activity is closing, and the shop is redrawn only when it is the active tab.
     */
    private void retryAccountConfirmationEmail() throws JSONException{String first=state.preferenceString("profile_first_name","").trim(),last=state.preferenceString("profile_last_name","").trim(),email=state.preferenceString("profile_email","").trim();JSONArray stores;try{stores=new JSONArray(state.preferenceString("selected_nearby_stores","[]"));}catch(Exception e){stores=new JSONArray();}if(first.isEmpty()||last.isEmpty()||!Patterns.EMAIL_ADDRESS.matcher(email).matches()){Toast.makeText(this,"Update your name and email in Profile first.",Toast.LENGTH_LONG).show();return;}state.prefs.edit().putString("account_email_status","pending").putString("account_email_recipient",email).putString("account_email_message","").putLong("account_email_status_at",System.currentTimeMillis()).apply();showShop("");accountClient().sendCreatedEmail(first,last,email,stores,(sent,message)->{if(isFinishing()||isDestroyed())return;state.prefs.edit().putString("account_email_status",sent?"sent":"failed").putString("account_email_message",message).putLong("account_email_status_at",System.currentTimeMillis()).apply();if(activeTab==0){try{showShop("");}catch(JSONException e){throw new RuntimeException(e);}}Toast.makeText(this,message,Toast.LENGTH_LONG).show();});}
}
