package com.pridatec.savvykin;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements BillingManager.Listener {
    private static final int MOSS = Color.rgb(181, 30, 45);
    private static final int DARK_MOSS = Color.rgb(37, 37, 43);
    private static final int INK = Color.rgb(37, 37, 43);
    private static final int MUTED = Color.rgb(96, 91, 95);
    private static final int LINE = Color.rgb(230, 216, 210);

    private AppState state;
    private int activeTab;
    private boolean onboardingVisible;


    private EditText onboardingAddress;
    private EditText onboardingUnit;
    private EditText onboardingCity;
    private EditText onboardingState;
    private EditText onboardingZip;
    private LinearLayout addressSuggestionResults;
    private TextView addressSuggestionStatus;
    private final Handler addressSuggestionHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingAddressSuggestion;
    private int addressSuggestionRequestId;
    private boolean applyingAddressSuggestion;
    private int nearbyRadiusMiles = 25;
    private int nearbyStoreDisplayLimit = 10;
    private List<NearbyStoreClient.StoreResult> lastNearbyStoreSuggestions = new ArrayList<>();
    private final java.util.List<String> nearbySelectedStoreIds = new ArrayList<>();
    private TextView nearbyStoreStatus;
    private TextView nearbyStoreAttribution;
    private LinearLayout nearbyStoreResults;
    private Button nearbySearchButton;
    private long nearbySearchStartedAt;

    /**
     * Rebuilds the whole onboarding screen. Each time it runs, the display limit, the last
     * suggestions and the checked store ids are reset, and then saved stores are shown again if
     * there are any.
     */
    private void showOnboarding() throws JSONException {
        onboardingVisible = true;
        nearbyStoreDisplayLimit = 10;
        lastNearbyStoreSuggestions = new ArrayList<>();
        nearbySelectedStoreIds.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setSmoothScrollingEnabled(true);
        scroll.setBackground(premiumBackground());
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
        final EditText email = field("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText phone = field("Phone number", InputType.TYPE_CLASS_PHONE);
        onboardingAddress = field("Street address — start typing house number and street", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        onboardingUnit = field("Apartment, suite, or unit (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        onboardingCity = field("City", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        onboardingState = field("State", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        onboardingZip = field("ZIP code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // Fallback for profiles that stored only a single name. The text is split at the first run
        // of whitespace, so "Mary Ann Smith" gives first "Mary" and last "Ann Smith". An empty
        // name splits to one empty element, so both fields start empty.
        String[] oldName = state.preferenceString("profile_name", "").trim().split("\\s+", 2);
        first.setText(state.preferenceString("profile_first_name", oldName.length > 0 ? oldName[0] : ""));
        last.setText(state.preferenceString("profile_last_name", oldName.length > 1 ? oldName[1] : ""));
        email.setText(state.preferenceString("profile_email", ""));
        phone.setText(state.preferenceString("profile_phone", ""));
        // The separate address keys win when present; otherwise each field falls back to the
        // matching part parsed from the older one-line address.
        ProfileAddress oldAddress = ProfileAddress.fromLegacy(state.preferenceString("profile_address", ""));
        onboardingAddress.setText(state.preferenceString("profile_street", oldAddress.street));
        onboardingUnit.setText(state.preferenceString("profile_unit", oldAddress.unit));
        onboardingCity.setText(state.preferenceString("profile_city", oldAddress.city));
        onboardingState.setText(state.preferenceString("profile_state", oldAddress.state));
        onboardingZip.setText(state.preferenceString("profile_zip", oldAddress.zip));
        card.addView(first); card.addView(last);
        card.addView(email); card.addView(phone);
        card.addView(onboardingAddress);
        addressSuggestionStatus = text("", 11, MUTED, false);
        addressSuggestionStatus.setVisibility(View.GONE);
        addressSuggestionResults = column();
        addressSuggestionResults.setVisibility(View.GONE);
        card.addView(addressSuggestionStatus); card.addView(addressSuggestionResults);
        card.addView(onboardingUnit);
        LinearLayout location = row();
        location.addView(onboardingCity, new LinearLayout.LayoutParams(0, dp(54), 1.5f));
        location.addView(onboardingState, new LinearLayout.LayoutParams(0, dp(54), .7f));
        location.addView(onboardingZip, new LinearLayout.LayoutParams(0, dp(54), 1f));
        card.addView(location);
        configureAddressSuggestions();

        LinearLayout storeCard = card(); root.addView(storeCard);
        storeCard.addView(sectionTitle("Choose 3–5 nearby stores"));
        storeCard.addView(text("Enter an address, then find nearby stores. Start with the closest 10 results and expand the search if you need more choices.", 13, MUTED, false));
        String[] radiusLabels = {"1 mile", "5 miles", "10 miles", "15 miles", "20 miles", "25 miles"};
        // Index 5 is "25 miles", matching the starting value of nearbyRadiusMiles. The labels must
        // stay in the same order as the array in onRadiusSelected.
        Spinner radiusSpinner = spinner(radiusLabels); radiusSpinner.setSelection(5);
        radiusSpinner.setOnItemSelectedListener(new SimpleItemSelected(this::onRadiusSelected));
        storeCard.addView(radiusSpinner);
        storeCard.addView(text("Number of nearest stores to show", 12, DARK_MOSS, true));
        Spinner countSpinner = spinner(new String[] {"10 stores (default)", "20 stores", "30 stores"});
        countSpinner.setSelection(0);
        countSpinner.setOnItemSelectedListener(new SimpleItemSelected(this::onStoreCountSelected));
        storeCard.addView(countSpinner);
        nearbySearchButton = primaryButton("FIND THE NEAREST STORES");
        nearbySearchButton.setOnClickListener(this::onSearchClicked);
        nearbySearchButton.setContentDescription("Find the selected number of closest supported retailers from the submitted home address");
        storeCard.addView(nearbySearchButton);
        nearbyStoreStatus = text("Enter your home address, then search for store suggestions.", 13, MUTED, true);
        storeCard.addView(nearbyStoreStatus);
        nearbyStoreResults = column();
        storeCard.addView(nearbyStoreResults);
        List<NearbyStoreClient.StoreResult> savedNearbyStores = savedNearbyStores();
        if (!savedNearbyStores.isEmpty()) {
            nearbyStoreStatus.setText("Your saved store suggestions");
            renderNearbyStoreSuggestions(savedNearbyStores, true);
        }
        nearbyStoreAttribution = text("Free store directory • © OpenStreetMap contributors; details may be incomplete", 11, MUTED, false);
        nearbyStoreAttribution.setOnClickListener(this::onAttributionClicked);
        storeCard.addView(nearbyStoreAttribution);

        root.addView(text("After choosing 3–5 stores, press the button below to confirm that your profile and selected stores are saved on this phone.", 13, DARK_MOSS, true));
        // The label and description depend on whether onboarding was already finished, so a
        // returning user edits the profile rather than creating one.
        Button go = primaryButton(state.onboarded() ? "SAVE PROFILE" : "CREATE PROFILE");
        go.setOnClickListener(v -> runJson(() -> onSaveProfileClicked(first, last, email, phone, v)));
        go.setContentDescription(state.onboarded()
                ? "Save profile information and selected nearby stores"
                : "Create profile and save selected nearby stores");
        Button quick = primaryButton("Start a list now");
        quick.setOnClickListener(v -> runJson(() -> {
            // Quick start skips the profile. It uses fixed store ids, saves the cart and turns on
            // local-first mode before opening tab 1.
            state.finishOnboarding(); state.selectedStoreId = "my-store"; state.comparisonStoreId = "comparison-store"; state.persistCart();
            state.prefs.edit().putBoolean("local_first_mode", true).apply(); showMain(1);
        }));
        // Inserted at positions 0 and 1 so the quick-start button and its note sit above the
        // profile fields in the same card.
        card.addView(quick, 0);
        card.addView(text("No account needed. Add a profile or nearby stores later.", 13, MUTED, false), 1);
        Button demo = secondaryButton("Explore the demo catalog");
        demo.setOnClickListener(v -> runJson(() -> onDemoClicked(v)));
        root.addView(demo);

        LinearLayout screen = column();
        // Zero height with weight 1 lets the scroll view take all remaining space, so the footer
        // holding the save button stays pinned at the bottom.
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = column(); footer.setPadding(dp(22), dp(7), dp(22), dp(7));
        footer.setBackgroundColor(Color.WHITE);
        footer.addView(go); screen.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        setInsetProtectedContent(screen);
    }

    private void onRadiusSelected(int index) {
        // The order must match radiusLabels in showOnboarding: index 0 is 1 mile and index 5 is 25
        // miles.
        nearbyRadiusMiles = new int[] {1, 5, 10, 15, 20, 25}[index];
    }

    private void onStoreCountSelected(int index) {
        // The order must match the count spinner labels, and index 0 (10) matches the reset in
        // showOnboarding.
        int[] values = new int[] {10, 20, 30};
        nearbyStoreDisplayLimit = values[index];
        // Changing the count only re-renders the last results with the new limit. No new search is
        // made, and nothing happens before the first search.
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

    private void onSaveProfileClicked(EditText first, EditText last, EditText email,
                                      EditText phone, View view) throws JSONException {
        syncNearbySelectedStoreIds();
        int selectedStoreCount = nearbySelectedStoreIds.size();
        // The profile can be saved only with between 3 and 5 stores checked. The ids are synced
        // from the result views first, so the count reflects what is ticked on screen.
        if (selectedStoreCount < 3 || selectedStoreCount > 5) {
            Toast.makeText(this, "Search, then choose between 3 and 5 suggested stores.", Toast.LENGTH_LONG).show();
            return;
        }
        String profileFirst = first.getText().toString().trim();
        String profileLast = last.getText().toString().trim();
        // Trimmed so a missing part leaves no stray space, e.g. "Ana" + " " + "" gives "Ana".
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
        if (profileAddress.city.isEmpty() || profileAddress.state.isEmpty()
                || !profileAddress.zip.matches("\\d{5}(?:-\\d{4})?")) {
            Toast.makeText(this, "Enter the city, state, and a valid ZIP code.", Toast.LENGTH_LONG).show();
            // Focus goes to the first field that failed, in the same order as the check.
            if (profileAddress.city.isEmpty()) { onboardingCity.requestFocus(); }
            else if (profileAddress.state.isEmpty()) { onboardingState.requestFocus(); }
            else { onboardingZip.requestFocus(); }
            return;
        }
        String fullAddress = profileAddress.fullAddress();
        // The account confirmation email is currently switched off.
        boolean sendAccountEmail = false;
        JSONArray checkedStores = checkedNearbyStoreValues();
        // commit() writes synchronously and returns whether it succeeded, so a failed write keeps
        // the user on this screen instead of moving to the main view with nothing stored.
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
        // Both this block and the send below run only when sendAccountEmail is true.
        if (sendAccountEmail) {
            state.prefs.edit().putString("account_email_status", "pending")
                    .putString("account_email_recipient", profileEmail)
                    .putLong("account_email_status_at", System.currentTimeMillis())
                    .apply();
        }
        showMain(0);
        Toast.makeText(this, sendAccountEmail
                        ? "Profile saved ✓ Checking secure email availability…"
                        : "Profile saved ✓ Your selected nearby stores are ready.",
                Toast.LENGTH_LONG).show();
        if (sendAccountEmail) {
            accountClient().sendCreatedEmail(profileFirst, profileLast, profileEmail, checkedStores,
                    (sent, message) -> runJson(() -> onAccountEmailResult(profileEmail, sent, message)));
        }
    }

    private void onAccountEmailResult(String profileEmail, boolean emailSent, String message) throws JSONException {
        // The mail reply can arrive after the activity is closing, so nothing is written or shown
        // then.
        if (isFinishing() || isDestroyed()) return;
        state.prefs.edit()
                .putString("account_email_status", emailSent ? "sent" : "failed")
                .putString("account_email_message", message)
                .putLong("account_email_status_at", System.currentTimeMillis())
                .apply();
        // The shop view is redrawn only when tab 0 is showing, so it picks up the new email
        // status.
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
     * Fills a fixed sample profile. Unlike the real save, it uses apply(), so the write finishes
     * in the background and no failure is reported.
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
     * A Spinner also reports its initial selection once laid out, so each action must accept being
     * run with the default index.
     */
    static final class SimpleItemSelected implements AdapterView.OnItemSelectedListener {
        interface Action { void run(int position); }
        private final Action action;
        SimpleItemSelected(Action action) { this.action = action; }
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.run(position); }
        @Override public void onNothingSelected(AdapterView<?> parent) {}
    }

    private void configureAddressSuggestions() {
        // Invalidate any suggestion lookup that is still pending.
        addressSuggestionRequestId += 1;
        if (pendingAddressSuggestion != null) addressSuggestionHandler.removeCallbacks(pendingAddressSuggestion);
        onboardingAddress.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        onboardingAddress.addTextChangedListener(new AnonymousClass1());
        onboardingAddress.setOnEditorActionListener(this::onAddressEditorAction);
    }

    private boolean onAddressEditorAction(TextView view, int actionId, KeyEvent event) {
        // Returning false for other actions leaves them to the default handling.
        if (!isKeyboardSubmitAction(actionId, event)) return false;
        hideKeyboard(onboardingAddress);
        onboardingAddress.clearFocus();
        hideAddressSuggestions();
        searchNearbyFromAddress();
        return true;
    }

    private void renderAddressSuggestions(int requestId, String query, List<String> suggestions,
                                          String sourceName, String statusMessage) {
        // Address lookups finish asynchronously. A result is drawn only if onboarding is still on
        // screen and its id is still the latest one, so a slow reply to an earlier keystroke
        // cannot replace newer suggestions.
        if (!onboardingVisible || isFinishing() || isDestroyed() || requestId != addressSuggestionRequestId || onboardingAddress == null) {
            return;
        }
        // A second guard: the query must still equal what the fields now hold, so suggestions for
        // text the user has since changed are dropped.
        if (!query.equals(currentProfileAddress().searchAddress())) return;
        addressSuggestionResults.removeAllViews();
        if (suggestions.isEmpty()) {
            addressSuggestionStatus.setText(statusMessage == null ? "No address match yet. Keep typing." : statusMessage);
            addressSuggestionStatus.setTextColor(MUTED);
            addressSuggestionStatus.setVisibility(View.VISIBLE);
            addressSuggestionResults.setVisibility(View.GONE);
            return;
        }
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
            option.setOnClickListener(v -> onAddressSuggestionClicked(suggestion, v));
            addressSuggestionResults.addView(option);
        }
        addressSuggestionResults.setVisibility(View.VISIBLE);
    }

    private void onAddressSuggestionClicked(String suggestion, View view) {
        ProfileAddress selected = ProfileAddress.parse(suggestion);
        // Text change listeners run synchronously inside setText, so this flag is true only while
        // the fields are filled from a suggestion. That lets the listener added in
        // configureAddressSuggestions tell these edits apart from typing. It must be cleared again
        // before anything below can return.
        applyingAddressSuggestion = true;
        onboardingAddress.setText(selected.street);
        onboardingAddress.setSelection(selected.street.length());
        if (!selected.city.isEmpty()) onboardingCity.setText(selected.city);
        if (!selected.state.isEmpty()) onboardingState.setText(selected.state);
        if (!selected.zip.isEmpty()) onboardingZip.setText(selected.zip);
        applyingAddressSuggestion = false;
        // Bumping the id after filling the fields makes any lookup still in flight, including one
        // started by these setText calls, fail the id check in renderAddressSuggestions.
        addressSuggestionRequestId += 1;
        hideKeyboard(onboardingAddress);
        onboardingAddress.clearFocus();
        hideAddressSuggestions();
        searchNearbyFromAddress();
    }

    private void hideAddressSuggestions() {
        if (addressSuggestionStatus != null) addressSuggestionStatus.setVisibility(View.GONE);
        if (addressSuggestionResults != null) {
            addressSuggestionResults.removeAllViews();
            addressSuggestionResults.setVisibility(View.GONE);
        }
    }

    private void searchNearbyFromAddress() {
        // The same combined string is what renderAddressSuggestions compares against, so both
        // paths must build it from currentProfileAddress.
        String profileAddress = currentProfileAddress().searchAddress();
        if (profileAddress.isEmpty()) {
            Toast.makeText(this, "Enter your home address, city, state, and ZIP.", Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard(onboardingAddress); onboardingAddress.clearFocus(); hideAddressSuggestions();
        nearbySearchStartedAt = System.currentTimeMillis();
        // Disabled while the search runs so repeated taps do not start overlapping searches.
        if (nearbySearchButton != null) {
            nearbySearchButton.setEnabled(false);
            nearbySearchButton.setText("SEARCHING NEARBY STORES…");
        }
        // With the defaults this reads "Finding the 10 closest supported retailers within 25
        // miles…".
        setNearbySearchBusy("Address submitted ✓ Finding the " + nearbyStoreDisplayLimit + " closest supported retailers within " + nearbyRadiusMiles + " miles…");
        nearbyStoreClient().searchAddress(profileAddress, nearbyRadiusMiles,
                new MainActivity$$ExternalSyntheticLambda34(this));
    }

    private ProfileAddress currentProfileAddress() {
        // A field that has not been created yet counts as empty, so this works before the
        // onboarding views exist.
        return new ProfileAddress(
                onboardingAddress == null ? "" : onboardingAddress.getText().toString(),
                onboardingUnit == null ? "" : onboardingUnit.getText().toString(),
                onboardingCity == null ? "" : onboardingCity.getText().toString(),
                onboardingState == null ? "" : onboardingState.getText().toString(),
                onboardingZip == null ? "" : onboardingZip.getText().toString());
    }
}
