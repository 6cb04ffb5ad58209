package com.pridatec.savvykin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    static final int DEFAULT_NEARBY_STORE_DISPLAY_LIMIT = 10;
    static final long SPLASH_DURATION_MS = 650L;

    private static final int CREAM = Color.rgb(255, 248, 236);
    /**
     * Several names share one value: MOSS and SKY, DARK_MOSS and INK, GOLD and SUN. Changing only
     * one of a pair splits colors that now match.
     */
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

    private AppState state;
    private CloudAccountPanel cloudAccountPanel;
    private AccountClient account;
    private boolean onboardingVisible;

    private int activeTab;

    private EditText onboardingAddress;
    private EditText onboardingUnit;
    private EditText onboardingCity;
    private EditText onboardingState;
    private EditText onboardingZip;

    private AddressSuggestionClient addressSuggestions;
    /**
     * Both handlers post to the main looper, so their callbacks run on the UI thread and may touch
     * views. Keeping two handlers lets pending suggestion work be cleared without dropping the
     * splash callback, and the reverse.
     */
    private final Handler addressSuggestionHandler = new Handler(Looper.getMainLooper());
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingAddressSuggestion;
    private int addressSuggestionRequestId;
    private boolean applyingAddressSuggestion;
    private CatalogClient catalog;
    private NearbyStoreClient nearbyStores;
    private WebResearchClient webResearch;
    private Button nearbySearchButton;
    private TextView nearbyStoreStatus;
    private TextView nearbyStoreAttribution;
    private LinearLayout nearbyStoreResults;
    private final List<CheckBox> nearbyStoreChecks = new ArrayList<>();
    private long nearbySearchStartedAt;
    private int catalogRequestId;
    private AiClient ai;
    private BillingManager billing;
    /**
     * Search radius is in miles.
     */
    private int nearbyRadiusMiles = 25;
    /**
     * Starts at the shared default but is held per activity, so it can change without touching the
     * constant.
     */
    private int nearbyStoreDisplayLimit = DEFAULT_NEARBY_STORE_DISPLAY_LIMIT;
    private String activeDepartmentName = "";
    private List<NearbyStoreClient.StoreResult> lastNearbyStoreSuggestions = new ArrayList<>();
    private final List<String> nearbySelectedStoreIds = new ArrayList<>();
    private LinearLayout root;
    private FrameLayout contentHost;
    private LinearLayout nav;
    private View statusBarScrim;
    private View keyboardSpacer;
    private TextView addressSuggestionStatus;
    private LinearLayout addressSuggestionResults;
    private AlertDialog retailerCheckoutNoticeDialog;
    private MediaPlayer budgetSoundPlayer;

    // An action that may fail while building or reading JSON.
    private interface JsonAction {
        /**
         * Unlike Runnable, this may throw the checked JSONException, so JSON-building lambdas can
         * be passed without their own try blocks.
         */
        void run() throws JSONException;
    }

    // Runs the action and turns a JSON failure into an unchecked exception.
    private static void runJson(JsonAction action) {
        try {
            action.run();
        } catch (JSONException error) {
            // The JSONException stays attached as the cause, so its detail is kept in the stack
            // trace.
            throw new IllegalStateException("JustMyPick could not update this screen.", error);
        }
    }
}
