/*
 * Builds the cloud account dialogs on top of an Activity: sign-in and registration, email
 * verification, list backup and restore, account deletion, export, and erasing local data. Every
 * network call goes through run, which lets only one request run at a time through the busy flag
 * and drops responses once the activity is finishing or destroyed. Most confirm actions capture
 * the session's user id and token when their dialog opens, then recheck them with sameAccount
 * before sending, so a sign-in change in between aborts the action. Restore checks the downloaded
 * data, rebuilds manual items and a cart string, and hands the result to AppState.restoreCloud in
 * a single call.
 */
package com.pridatec.savvykin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The panel builds its own SessionStore and CloudAccountClient from the activity, so each instance
 * holds a separate client that close releases.
 */
final class CloudAccountPanel implements AutoCloseable {
    private final Activity activity;
    private final AppState state;
    private final SessionStore session;
    private final CloudAccountClient api;
    /**
     * Set by run before a request starts and cleared when its response arrives. It blocks
     * overlapping requests from any dialog of this panel, and the sign-in button also checks it
     * before changing its own state.
     */
    private boolean busy;

    CloudAccountPanel(Activity activity, AppState state) {
        this.activity = activity;
        this.state = state;
        session = new SessionStore(activity);
        api = new CloudAccountClient(session);
    }

    void show() {
        LinearLayout view = column();
        TextView info = new TextView(activity);
        // The signed-in state comes only from a non-empty token. The stored user id and email are
        // not consulted here.
        boolean signedIn = !session.token().isEmpty();
        info.setText(signedIn
                ? "Signed in as " + session.email() + ". Backups are explicit. Signing in never overwrites this phone's list."
                : "Your profile and list work on this phone. A separate secure cloud account enables backup and email after verification. No password is saved on this device.");
        view.addView(info);
        if (signedIn) {
            button(view, "Verify email address", this::verifyEmail);
            button(view, "Back up this phone's list", this::upload);
            button(view, "Restore cloud list", this::download);
            // The local session and premium flags are cleared whatever the server answers. The
            // status code only picks the wording, so a failed revoke still signs this phone out.
            button(view, "Sign out of cloud account", () -> run("POST", "v1/auth/logout", new JSONObject(), true, (code, response) -> {
                session.clear();
                state.playPremium = false;
                state.premiumSource = "";
                message(code < 300
                        ? "Signed out. Your local list is unchanged."
                        : "Signed out on this phone. The server session could not be revoked; it will expire automatically.");
            }));
            button(view, "Delete cloud account", this::deleteAccount);
        } else {
            button(view, "Sign in", () -> authenticate(false));
            button(view, "Create cloud account", () -> authenticate(true));
        }
        button(view, "Export this phone's shopping list", this::export);
        button(view, "Privacy and local data", this::privacy);
        new AlertDialog.Builder(activity).setTitle("Cloud account & privacy").setView(scrollable(view))
                .setNegativeButton("Close", null).show();
    }

    /**
     * The positive button gets a null listener and is rewired in the show listener, so a click
     * that fails validation leaves the dialog open instead of dismissing it.
     */
    private void authenticate(boolean registering) {
        LinearLayout form = column();
        EditText email = field(form, "Email", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The email field is prefilled from the saved profile email, or left empty when there is
        // none.
        email.setText(state.preferenceString("profile_email", ""));
        EditText password = field(form, "Password (12–128 characters)", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(registering ? "Create secure account" : "Sign in").setView(scrollable(form))
                .setNegativeButton("Cancel", null).setPositiveButton(registering ? "Create account" : "Sign in", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (busy) return;
            String secret = password.getText().toString();
            // The length counts UTF-16 chars: an 11-char password is rejected here with no request
            // sent, and so is a 129-char one.
            if (secret.length() < 12 || secret.length() > 128) {
                password.setError("Use 12–128 characters");
                return;
            }
            JSONObject body = new JSONObject();
            try {
                // Login and registration send the same body, including the profile's first and
                // last name, which default to empty strings.
                body.put("email", email.getText().toString().trim())
                        .put("password", secret)
                        .put("firstName", state.preferenceString("profile_first_name", ""))
                        .put("lastName", state.preferenceString("profile_last_name", ""));
            } catch (Exception e) {
                return;
            }
            // The session is captured before sending. If a sign-in or sign-out changes it while
            // the request is in flight, the response is discarded rather than overwriting the
            // newer session.
            String previousToken = session.token();
            String previousUserId = session.userId();
            // The button stays disabled until the response arrives. The callback re-enables it
            // before any other check, so both the success and error paths leave it usable.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Connecting…");
            run("POST", registering ? "v1/auth/register" : "v1/auth/login", body, false, (code, response) -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(registering ? "Create account" : "Sign in");
                if (!previousToken.equals(session.token()) || !previousUserId.equals(session.userId())) {
                    message("Your sign-in changed. Please try again.");
                    return;
                }
                if (code < 200 || code >= 300) {
                    message(response.optString("error", "Sign-in failed."));
                    return;
                }
                try {
                    JSONObject user = response.getJSONObject("user");
                    // A missing user, token, id or email throws here and ends in the same catch as
                    // a failure to save, so it shows the storage message too.
                    session.save(response.getString("token"), user.getString("id"), user.getString("email"));
                    // Premium flags are reset on every successful sign-in, just as on sign-out and
                    // account deletion.
                    state.playPremium = false;
                    state.premiumSource = "";
                    // The typed password is cleared from the field before the dialog is dismissed.
                    password.getText().clear();
                    dialog.dismiss();
                    message("Signed in. Your phone's list is unchanged. Open Cloud account to verify email or back up.");
                } catch (Exception e) {
                    message("Sign-in succeeded but secure token storage failed. Please try again.");
                }
            });
        }));
        dialog.show();
    }

    /**
     * The user id and token captured here guard both the send action and the verify action in this
     * dialog.
     */
    private void verifyEmail() {
        String userId = session.userId();
        String sentToken = session.token();
        LinearLayout view = column();
        TextView instructions = new TextView(activity);
        instructions.setText("A verification code can be sent only to " + session.email() + ". Email delivery requires the configured server.");
        view.addView(instructions);
        button(view, "Send verification code", () -> {
            // This is a plain view button, not a dialog button, so the dialog stays open while the
            // user waits for the code to arrive.
            if (sameAccount(userId, sentToken)) {
                run("POST", "v1/auth/verification-email", new JSONObject(), true, (code, response) ->
                        message(code < 300 ? "Verification email requested. Check your inbox." : response.optString("error")));
            }
        });
        EditText code = field(view, "Verification code", android.text.InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(activity).setTitle("Verify email").setView(scrollable(view))
                .setNegativeButton("Cancel", null).setPositiveButton("Verify", (dialog, which) -> {
                    // The dialog's own positive button dismisses it automatically, so an account
                    // mismatch only shows the message.
                    if (!sameAccount(userId, sentToken)) return;
                    JSONObject body = new JSONObject();
                    try {
                        body.put("code", code.getText().toString().trim());
                    } catch (Exception ignored) {
                    }
                    run("POST", "v1/auth/verify-email", body, true, (status, result) ->
                            message(status < 300 ? "Email verified." : result.optString("error")));
                }).show();
    }

    /**
     * The backup uses an optimistic revision check: the request carries the last revision synced
     * for this user, and the server answers 409 when its copy has moved on.
     */
    private void upload() {
        String userId = session.userId();
        String sentToken = session.token();
        new AlertDialog.Builder(activity).setTitle("Back up this phone's list?")
                .setMessage("Your shopping items, saved-list data, budget and store choices will be sent to your JustMyPick account. If the cloud copy changed since your last sync, neither copy will be overwritten.")
                .setNegativeButton("Cancel", null).setPositiveButton("Back up", (dialog, which) -> {
                    if (!sameAccount(userId, sentToken)) return;
                    JSONObject body = new JSONObject();
                    try {
                        // The revision is stored per user. For user id "u1" the key is
                        // cloud_revision_u1, and it defaults to 0 when this user has never synced.
                        long baseRevision = state.prefs.getLong(
                                "cloud_revision_" + session.userId(), 0L);
                        body.put("baseRevision", baseRevision).put("data", snapshot());
                    } catch (Exception e) {
                        message("Could not prepare backup.");
                        return;
                    }
                    run("PUT", "v1/shopping-list", body, true, (code, response) -> {
                        if (code >= 200 && code < 300) {
                            // On success the returned revision becomes the new base for the next
                            // backup. It falls back to 0 when the response lacks one.
                            state.prefs.edit().putLong("cloud_revision_" + session.userId(),
                                    response.optLong("revision", 0)).apply();
                            message("List backed up successfully.");
                        } else if (code == 409) {
                            message("The cloud list has changed. Your phone's list is safe. Export it first, then restore the cloud copy to review differences.");
                        } else {
                            message(response.optString("error", "Backup failed. Your local list is unchanged."));
                        }
                    });
                }).show();
    }

    /**
     * The GET is sent as soon as the button is pressed. The captured account is checked only when
     * the user confirms the restore.
     */
    private void download() {
        String userId = session.userId();
        String sentToken = session.token();
        run("GET", "v1/shopping-list", null, true, (code, response) -> {
            if (code < 200 || code >= 300) {
                message(response.optString("error", "Could not retrieve backup."));
                return;
            }
            JSONObject data = response.optJSONObject("data");
            long revision = response.optLong("revision", 0);
            // A missing data object or a revision of 0 is treated as having no backup, even when
            // the request succeeded.
            if (data == null || revision == 0) {
                message("There is no cloud backup yet.");
                return;
            }
            new AlertDialog.Builder(activity).setTitle("Replace this phone's list?")
                    .setMessage("This restores the cloud list and budget. Export the current list first if you need to keep it. Any unsupported fields are preserved in the backup data.")
                    .setNegativeButton("Cancel", null).setPositiveButton("Restore", (dialog, which) -> {
                        if (!sameAccount(userId, sentToken)) return;
                        try {
                            // Only schema version 1 is accepted. A missing version counts as 0 and
                            // is rejected.
                            if (data.optInt("schemaVersion", 0) != 1) {
                                throw new IllegalArgumentException("This backup uses an unsupported version.");
                            }
                            JSONArray rawItems = data.optJSONArray("items");
                            // The items array must be present and hold at most 1000 entries, so
                            // 1001 entries reject the whole backup.
                            if (rawItems == null || rawItems.length() > 1000) {
                                throw new IllegalArgumentException("This backup is invalid.");
                            }
                            // The budget must be a whole JSON number. org.json reads 12.5 as a
                            // Double, which is rejected here, while 1250 passes.
                            Object budgetValue = data.opt("budgetCents");
                            if (!(budgetValue instanceof Number)
                                    || budgetValue instanceof Double
                                    || budgetValue instanceof Float) {
                                throw new IllegalArgumentException(
                                        "This backup has an invalid budget.");
                            }
                            long budgetCents = ((Number) budgetValue).longValue();
                            // Accepted budgets run from 1 to 100,000,000 cents. Zero or a negative
                            // value rejects the backup.
                            if (budgetCents <= 0 || budgetCents > 100000000L) {
                                throw new IllegalArgumentException(
                                        "This backup has an invalid budget.");
                            }
                            // The cart is rebuilt as text: "v1" followed by ";id:quantity" for
                            // each accepted line. Two items give, for example,
                            // "v1;milk:2;manual-…:1", which CartPersistence.decode parses later.
                            StringBuilder selected = new StringBuilder("v1");
                            // This starts from the manual items stored in the backup, and entries
                            // from the items array are merged into it.
                            Map<String, ManualItems.Item> manualItems = ManualItems.decode(data.optString(
                                    "androidManualItemsV1", ""));
                            Set<String> checked = new HashSet<>();
                            int hiddenItems = 0;
                            for (int i = 0; i < rawItems.length(); i++) {
                                JSONObject item = rawItems.optJSONObject(i);
                                if (item == null) continue;
                                // productId wins over id when both are present, and an item with
                                // neither gets an empty identifier.
                                String productIdentifier = item.optString("productId",
                                        item.optString("id", ""));
                                // A built-in product with a manual price is moved to its own
                                // manual id. This is a name-based UUID of "id:productId", so
                                // restoring the same backup twice gives the same id. The edits
                                // change the item inside data, so data.toString() later saves the
                                // rewritten ids.
                                if (CartPersistence.knownProduct(productIdentifier)
                                        && "manual".equals(item.optString("priceSource"))) {
                                    String originalIdentifier = productIdentifier;
                                    productIdentifier = "manual-"
                                            + UUID.nameUUIDFromBytes((item.optString("id",
                                            originalIdentifier) + ":" + originalIdentifier)
                                            .getBytes(StandardCharsets.UTF_8));
                                    item.put("sourceProductId", originalIdentifier)
                                            .put("id", productIdentifier);
                                    item.remove("productId");
                                }
                                String identifier = productIdentifier;
                                int quantity = item.optInt("quantity", 0);
                                // The checked state is recorded by identifier even for items that
                                // later end up hidden.
                                if (item.optBoolean("checked", false)) checked.add(identifier);
                                boolean existingBuiltIn = CartPersistence
                                        .knownProduct(identifier);
                                // Only identifiers that are not built-in products, with a quantity
                                // from 1 to 99, are turned into manual items. Built-in products
                                // skip straight to the visibility check.
                                if (!existingBuiltIn && quantity > 0 && quantity <= 99) {
                                    Long defaultPrice = null;
                                    try {
                                        // Only whole-number prices are taken. A price marked as
                                        // demonstration data is cleared again just below.
                                        Object price = item.opt("unitPriceCents");
                                        if (price instanceof Number
                                                && !(price instanceof Double)
                                                && !(price instanceof Float)) {
                                            defaultPrice = ((Number) price).longValue();
                                        }
                                        if ("demonstration".equals(
                                                item.optString("priceSource"))) {
                                            defaultPrice = null;
                                        }
                                        // The default store falls back to "my-store", the same
                                        // fallback used for selectedStoreId further down.
                                        String defaultStoreIdentifier = data.optString(
                                                "selectedStoreId", "my-store");
                                        ManualItems.Item manualItem =
                                                manualItems.get(identifier);
                                        // An identifier with no manual entry yet gets a new item
                                        // built from the backup name and the default store.
                                        if (manualItem == null) {
                                            manualItem = new ManualItems.Item(
                                                    identifier,
                                                    item.optString("name", ""),
                                                    null,
                                                    defaultStoreIdentifier);
                                        }
                                        JSONObject iosPrices = item.optJSONObject(
                                                "iosManualPricesV1");
                                        // Each whole-number value in the per-store price map is
                                        // applied to its store, and other values are skipped
                                        // silently.
                                        if (iosPrices != null) {
                                            for (Iterator<String> keys = iosPrices.keys();
                                                    keys.hasNext(); ) {
                                                String storeIdentifier = keys.next();
                                                Object value = iosPrices.opt(storeIdentifier);
                                                if (value instanceof Number
                                                        && !(value instanceof Double)
                                                        && !(value instanceof Float)) {
                                                    manualItem = manualItem.withPrice(
                                                            item.optString("name", ""),
                                                            storeIdentifier,
                                                            ((Number) value).longValue());
                                                }
                                            }
                                            String comparisonIdentifier = data.optString(
                                                    "comparisonStoreId",
                                                    "comparison-store");
                                            // When the comparison store differs from the default
                                            // store and has no entry in the map, it is given a
                                            // null price.
                                            if (!comparisonIdentifier
                                                    .equals(defaultStoreIdentifier)
                                                    && !iosPrices.has(comparisonIdentifier)) {
                                                manualItem = manualItem.withPrice(
                                                        item.optString("name", ""),
                                                        comparisonIdentifier, null);
                                            }
                                        }
                                        // The default-store price is applied last, so it overrides
                                        // any value the per-store map gave for that same store id.
                                        manualItem = manualItem.withPrice(
                                                item.optString("name", ""),
                                                defaultStoreIdentifier,
                                                defaultPrice);
                                        manualItems.put(identifier, manualItem);
                                    } catch (RuntimeException invalidItem) {
                                        // Unusable price data is skipped; the item is still checked below.
                                    }
                                }
                                // An item is shown only if its id is built-in or a manual item and
                                // its quantity is 1 to 99. A quantity of 0 or 150 raises
                                // hiddenItems instead.
                                if ((CartPersistence.knownProduct(identifier)
                                        || manualItems.containsKey(identifier))
                                        && quantity > 0 && quantity <= 99) {
                                    selected.append(';').append(identifier).append(':')
                                            .append(quantity);
                                } else {
                                    hiddenItems++;
                                }
                            }
                            // The limit is checked after the merge, so items from the backup
                            // string and from the items array count together.
                            if (manualItems.size() > ManualItems.MAX_ITEMS) {
                                throw new IllegalArgumentException(
                                        "The backup contains too many custom items. Your current list is unchanged.");
                            }
                            ManualItems.encode(manualItems);
                            // The cart accepts only identifiers known as built-in products or
                            // present in the merged manual items.
                            Map<String, Models.CartLine> restoredCart =
                                    CartPersistence.decode(selected.toString(),
                                            identifier -> manualItems.containsKey(identifier)
                                                    || CartPersistence.knownProduct(identifier));
                            String selectedStoreId = data.optString(
                                    "selectedStoreId", "my-store");
                            String comparisonStoreId = data.optString(
                                    "comparisonStoreId", "comparison-store");
                            // Labels are filled only when the backup has a store-name map. A store
                            // id missing from it gets "". When both ids are equal, only one entry
                            // remains.
                            Map<String, String> restoredStoreLabels = new LinkedHashMap<>();
                            JSONObject iosStoreNames = data.optJSONObject("iosStoreNamesV1");
                            if (iosStoreNames != null) {
                                for (String identifier : new String[] {
                                        selectedStoreId, comparisonStoreId}) {
                                    restoredStoreLabels.put(identifier,
                                            iosStoreNames.optString(identifier, ""));
                                }
                            }
                            // Every restored value goes to the state in one call, together with
                            // the raw backup JSON and its revision. A false result means nothing
                            // was persisted.
                            boolean persisted = state.restoreCloud(manualItems, restoredCart,
                                    checked, budgetCents,
                                    selectedStoreId, comparisonStoreId,
                                    data.optString("androidSavedListsV1", ""), userId,
                                    revision, data.toString(), restoredStoreLabels);
                            if (!persisted) {
                                message("The cloud list could not be saved to this phone. Your original list is still in use. Check device storage and try again.");
                                return;
                            }
                            message("Cloud list restored. Reopen the List tab." +
                                    (hiddenItems > 0
                                            ? " " + hiddenItems + " custom or unsupported items are preserved but cannot be shown in this Android version."
                                            : ""));
                        } catch (Exception e) {
                            // Validation failures above throw IllegalArgumentException with text
                            // meant for the user, and that text is shown here after this prefix.
                            message("Backup could not be restored: " + e.getMessage());
                        }
                    }).show();
        });
    }

    /**
     * Combines the current state with the snapshot JSON stored for the signed-in user, or "{}"
     * when there is none. Backup and export both use it, and its exceptions reach the caller.
     */
    private JSONObject snapshot() throws Exception {
        return CloudSnapshot.encode(state, state.preferenceString(
                "cloud_snapshot_" + session.userId(), "{}"));
    }

    /**
     * The current password goes in the DELETE body. The session is cleared only after the server
     * accepts it.
     */
    private void deleteAccount() {
        String userId = session.userId();
        String sentToken = session.token();
        LinearLayout form = column();
        TextView warning = new TextView(activity);
        warning.setText("Permanently deletes this cloud account, sessions and saved shopping data. Store subscriptions must be cancelled with the billing provider first; deleting the account does not cancel charges. Export your data first.");
        form.addView(warning);
        EditText password = field(form, "Confirm account password", android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity).setTitle("Permanently delete cloud account?")
                .setView(scrollable(form)).setNegativeButton("Cancel", null)
                .setPositiveButton("Delete account permanently", (dialog, which) -> {
                    if (!sameAccount(userId, sentToken)) return;
                    JSONObject body = new JSONObject();
                    try { body.put("password", password.getText().toString()); } catch (Exception ignored) { }
                    run("DELETE", "v1/me", body, true, (code, response) -> {
                        // The typed password is cleared whether or not the deletion succeeded, as
                        // long as the callback runs.
                        password.getText().clear();
                        if (code < 300) {
                            session.clear();
                            state.playPremium = false;
                            state.premiumSource = "";
                            message("Cloud account deleted. Local data remains on this phone until you remove it.");
                        } else {
                            message(response.optString("error", "Account could not be deleted."));
                        }
                    });
                }).show();
    }

    /**
     * The snapshot is pretty-printed with a two-space indent. Any exception, including a failed
     * snapshot, shows the no-sharing-app message.
     */
    private void export() {
        try {
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_TEXT, snapshot().toString(2));
            activity.startActivity(Intent.createChooser(send, "Export your shopping list"));
        } catch (Exception e) {
            message("No sharing app is available.");
        }
    }

    private void privacy() {
        new AlertDialog.Builder(activity).setTitle("Privacy & local data")
                .setMessage("Profiles, budgets and lists are stored in this app's private storage. Cloud backup and email happen only when requested. Sign-in tokens are encrypted with Android Keystore; passwords are not saved. Nearby-store/address features send the entered location to their disclosed directory providers. Product research sends product queries to listed providers. Retailer webpages have their own privacy policies. No card details are handled by JustMyPick. Erasing local data does not delete cloud data or cancel a subscription.")
                .setNegativeButton("Close", null).setNeutralButton("Export list", (d, w) -> export())
                .setPositiveButton("Erase this phone's data…", (d, w) ->
                        new AlertDialog.Builder(activity).setTitle("Erase local profile and lists?")
                                .setMessage("This removes your profile, budget, local list history and sign-in from this phone. Export anything you want to keep first.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Erase local data", (dialog, which) -> {
                                    // Local data is erased first. If that fails, the client,
                                    // session, caches and web data are left alone.
                                    if (!state.clearLocalData()) {
                                        message("Could not erase local data. Check device storage and try again.");
                                        return;
                                    }
                                    // After the stored state is cleared, the client is closed and
                                    // the session removed. Then the cache tree, WebView storage
                                    // and cookies are erased, and the activity is recreated so it
                                    // reloads from empty storage.
                                    api.close();
                                    session.clear();
                                    // clearCache deletes the cache directory itself as well as its
                                    // contents.
                                    clearCache(activity.getCacheDir());
                                    WebStorage.getInstance().deleteAllData();
                                    CookieManager.getInstance().removeAllCookies(null);
                                    // flush writes the cookie removal to storage right away,
                                    // before the activity is recreated.
                                    CookieManager.getInstance().flush();
                                    activity.recreate();
                                }).show()).show();
    }

    /**
     * A request made while busy is refused with a message, and its callback never runs.
     */
    private void run(String method, String path, JSONObject body, boolean authenticated,
                     CloudAccountClient.Callback callback) {
        if (busy) {
            message("Please wait for the current request to finish.");
            return;
        }
        busy = true;
        api.request(method, path, body, authenticated, (code, response) -> {
            // busy is cleared before the activity check, so a response that arrives after teardown
            // still frees the panel.
            busy = false;
            if (!activity.isFinishing() && !activity.isDestroyed()) callback.complete(code, response);
        });
    }

    private boolean sameAccount(String userId, String token) {
        // An empty captured token never matches, even when the session token is also empty, so
        // signed-out dialogs cannot send.
        if (userId.equals(session.userId()) && !token.isEmpty() && token.equals(session.token())) {
            return true;
        }
        message("Your sign-in changed. Close this dialog and try again in the intended account.");
        return false;
    }

    private void message(String text) {
        // No dialog is shown once the activity is finishing or destroyed, so late responses
        // produce no message.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity).setMessage(text).setPositiveButton("OK", null).show();
        }
    }

    /**
     * Deletes the tree depth-first. A symbolic link to a directory is deleted as a link, without
     * walking its target. Delete results are ignored, so a directory whose child survives stays in
     * place.
     */
    private void clearCache(File directory) {
        if (directory == null) return;
        if (directory.isDirectory() && !Files.isSymbolicLink(directory.toPath())) {
            File[] children = directory.listFiles();
            if (children != null) for (File child : children) clearCache(child);
        }
        directory.delete();
    }

    private ScrollView scrollable(LinearLayout layout) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(layout);
        return scroll;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20 dp is converted to pixels, so a density of 2.0 gives 40 px on each side.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        // The one-argument setTextSize takes scaled pixels, so 16 follows the user's font-size
        // setting.
        field.setTextSize(16);
        // 54 dp minimum height, for example 108 px at a density of 2.0.
        field.setMinHeight((int) (54 * activity.getResources().getDisplayMetrics().density));
        parent.addView(field);
        return field;
    }

    private void button(LinearLayout parent, String label, Runnable click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(v -> click.run());
        parent.addView(button);
    }

    /**
     * Only the client is closed here, and the session store is left as it is.
     */
    @Override
    public void close() {
        api.close();
    }
}
