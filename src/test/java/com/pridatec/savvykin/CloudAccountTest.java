package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import com.pridatec.savvykin.stubs.LocalServer;
import com.pridatec.savvykin.stubs.Screen;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 23 and 28-31: emailing the list and the Profile's "Cloud account, backup & privacy" panel.
 * The activity is kept by its controller, so "Erase this phone's data" can recreate it; the panel
 * stacks dialogs, so taps go to the newest dialog still showing over the current activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    private static final String PASSWORD = "correct horse battery";
    private ActivityController<MainActivity> app;

    // ----- a tiny screen driver over the controller's current activity -----

    private void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
    }

    private View top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == app.get()) return shown.get(i).getWindow().getDecorView();
        }
        return app.get().getWindow().getDecorView();
    }

    private String texts() { return Screen.texts(top()); }

    /** Taps the button whose label (first line) is exactly this: in the top dialog, else on the screen. */
    private void tap(String label) {
        View button = button(top(), label);
        if (button == null) button = button(app.get().getWindow().getDecorView(), label);
        if (button == null) throw new AssertionError("no button " + label + "\n" + texts());
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View button(View view, String label) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().split("\n")[0].equals(label)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private void type(String hint, String text) { ((EditText) Screen.find(top(), hint)).setText(text); }

    private void until(BooleanSupplier done, String what) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("not shown: " + what + "\n" + texts());
    }

    private String waitFor(String text) { until(() -> texts().contains(text), text); return texts(); }

    /** The toast a tap leads to, once background work has posted it. */
    private String toastAfter(String label) {
        ShadowToast.reset();
        tap(label);
        until(() -> ShadowToast.getTextOfLatestToast() != null, "a toast after " + label);
        return ShadowToast.getTextOfLatestToast();
    }

    // ----- the user's steps -----

    private static String newEmail() { return "cloud-" + UUID.randomUUID() + "@example.com"; }

    /** The newest message of this kind the mail stand-in sent to this address. */
    private static Map<String, Object> lastMail(String kind, String to) {
        Map<String, Object> last = null;
        for (Map<String, Object> mail : LocalServer.outbox()) if (kind.equals(mail.get("kind")) && to.equals(mail.get("to"))) last = mail;
        if (last == null) throw new AssertionError("no " + kind + " mail to " + to);
        return last;
    }

    private void demoWithBrawny() {
        launch();
        tap("Explore the demo catalog");
        tap("Got it");
        type("Product name or UPC", "Brawny");
        tap("Search");
        tap("Add to list");
    }

    private void setProfileEmail(String email) {
        tap("PROFILE");
        tap("Update profile and nearby stores");
        type("Email", email);
        tap("SAVE PROFILE");
    }

    private void openCloudPanel() {
        tap("PROFILE");
        tap("Cloud account, backup & privacy");
    }

    /** From the open panel: creates (or signs in to) the account and closes the panel again. */
    private void enter(String action, String email) {
        tap(action);
        type("Email", email);
        type("Password", PASSWORD);
        tap(action.equals("Sign in") ? "Sign in" : "Create account");
        assertTrue(waitFor("Signed in"), texts().startsWith("Signed in. Your phone's list is unchanged."));
        tap("OK");
        tap("Close");
    }

    /** From the open signed-in panel: mails a code, types it and verifies the address. */
    private void verifyEmail(String email) {
        tap("Verify email address");
        assertTrue(texts(), texts().contains("A verification code can be sent only to " + email));
        tap("Send verification code");
        waitFor("Verification email requested. Check your inbox.");
        tap("OK");
        type("Verification code", LocalServer.latestVerificationCode(email));
        tap("Verify");
        waitFor("Email verified.");
        tap("OK");
    }

    // ----- job 23: email & print the list -----

    @Test
    public void job23_listIsEmailedToTheSignedInVerifiedProfileAddress() {
        String email = newEmail();
        demoWithBrawny();
        setProfileEmail(email);
        openCloudPanel();
        enter("Create cloud account", email);
        tap("Cloud account, backup & privacy");
        verifyEmail(email);
        tap("Close");
        tap("LIST");
        assertEquals("Your printable shopping list was emailed successfully.", toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));
        assertTrue(texts(), texts().contains("EMAIL & PRINT THIS SHOPPING LIST"));
        Map<String, Object> mail = lastMail("shopping-list", email);
        assertEquals("Your JustMyPick list for Giant — 1 item", mail.get("subject"));
        String body = String.valueOf(mail.get("body"));
        assertTrue(body, body.contains("1 × Brawny 3-Ply Tear-A-Square Paper Towels"));
        assertTrue(body, body.contains("Subtotal: $11.99\nTax: $0.72\nTotal: $12.71\nBudget: $200.00\nRemaining: $187.29"));
    }

    @Test
    public void job23_emailIsRefusedUnlessSignedInToTheSameVerifiedAddress() {
        String email = newEmail();
        demoWithBrawny();
        setProfileEmail(email);
        tap("LIST");
        assertEquals("Your data is saved on this phone. Sign in to a verified cloud account from Profile to enable email.",
                toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));

        openCloudPanel();
        enter("Create cloud account", newEmail());
        tap("LIST");
        assertEquals("Email can only be sent to the signed-in, verified account address.",
                toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));

        openCloudPanel();
        tap("Sign out of cloud account");
        waitFor("Signed out.");
        tap("OK");
        tap("Close");
        tap("Cloud account, backup & privacy");
        enter("Create cloud account", email);
        tap("LIST");
        assertEquals("Verify your account email before emailing lists.", toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));
    }

    @Test
    public void job23_emailNeedsAValidEmailInTheProfile() {
        launch();
        tap("Start a list now");
        tap("+ Add an item");
        type("Item name", "Oat milk");
        tap("Add item");
        assertEquals("Add a valid email address to your profile first.", toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));
    }

    // ----- job 28: create account / sign in, verify the email -----

    @Test
    public void job28_accountIsCreatedWithTheProfileEmailAndVerifiedWithTheMailedCode() {
        String email = newEmail();
        demoWithBrawny();
        setProfileEmail(email);
        openCloudPanel();
        assertTrue(texts(), texts().contains("Your profile and list work on this phone."));
        tap("Create cloud account");
        assertEquals(email, ((EditText) Screen.find(top(), email)).getText().toString());
        type("Password", PASSWORD);
        tap("Create account");
        waitFor("Signed in. Your phone's list is unchanged. Open Cloud account to verify email or back up.");
        tap("OK");
        tap("Close");
        tap("Cloud account, backup & privacy");
        assertTrue(texts(), texts().contains("Signed in as " + email + ". Backups are explicit."));
        verifyEmail(email);
        assertEquals("Your JustMyPick verification code", lastMail("verification", email).get("subject"));
    }

    @Test
    public void job28_job30_shortOrLongPasswordsWrongCodesAndWrongPasswordsAreRefused() {
        String email = newEmail();
        launch();
        tap("Start a list now");
        openCloudPanel();
        tap("Create cloud account");
        type("Email", email);
        for (String password : new String[] {"elevenchars", "x".repeat(129)}) {
            type("Password", password);
            tap("Create account");
            EditText field = (EditText) Screen.find(top(), password);
            assertEquals("Use 12–128 characters", String.valueOf(field.getError()));
            assertTrue(texts(), texts().startsWith("Create secure account"));
        }
        type("Password", "x".repeat(128));
        tap("Create account");
        waitFor("Signed in.");
        tap("OK");
        tap("Close");

        tap("Cloud account, backup & privacy");
        tap("Verify email address");
        tap("Send verification code");
        waitFor("Verification email requested.");
        tap("OK");
        type("Verification code", "not-the-code");
        tap("Verify");
        waitFor("That verification code is not correct.");
        tap("OK");

        tap("Delete cloud account");
        type("Confirm account password", PASSWORD);
        tap("Delete account permanently");
        waitFor("The password is not correct.");
        tap("OK");
        tap("Close");
        tap("Cloud account, backup & privacy");
        assertTrue(texts(), texts().contains("Signed in as " + email));
    }

    // ----- job 29: back up and restore -----

    @Test
    public void job29_thisPhonesListIsBackedUpAndRestoredFromTheCloud() {
        demoWithBrawny();
        tap("LIST");
        tap("+");
        tap("Picked up");
        tap("+ Add an item");
        type("Item name", "Oat milk");
        type("Unit price", "3.49");
        tap("Add item");
        openCloudPanel();
        enter("Create cloud account", newEmail());
        tap("Cloud account, backup & privacy");
        tap("Back up this phone's list");
        assertTrue(texts(), texts().startsWith("Back up this phone's list?"));
        tap("Back up");
        waitFor("List backed up successfully.");
        tap("OK");
        tap("Close");

        tap("LIST");
        tap("Remove");
        tap("Remove");
        assertTrue(texts(), texts().contains("Your shopping list is ready"));
        tap("PROFILE");
        tap("Cloud account, backup & privacy");
        tap("Restore cloud list");
        waitFor("Replace this phone's list?");
        tap("Restore");
        waitFor("Cloud list restored. Reopen the List tab.");
        tap("OK");
        tap("Close");
        tap("LIST");
        String list = texts();
        assertTrue(list, list.contains("$23.98 • Aisle 12 • Shelf B\n−\n  2  \n+"));
        assertTrue(list, list.contains("Oat milk\nYour item · User-entered price"));
        assertTrue(list, list.contains("$3.49 • User-entered price"));
        assertTrue(list, list.contains("LIST\n3 items"));
        assertTrue(((CheckBox) button(top(), "Picked up")).isChecked());
    }

    @Test
    public void job29_aBackupOverAChangedCloudListIsRefusedWithTheConflictMessage() {
        String email = newEmail();
        demoWithBrawny();
        openCloudPanel();
        enter("Create cloud account", email);
        tap("Cloud account, backup & privacy");
        tap("Restore cloud list");
        waitFor("There is no cloud backup yet.");
        tap("OK");
        tap("Back up this phone's list");
        tap("Back up");
        waitFor("List backed up successfully.");
        tap("OK");

        tap("Privacy and local data");
        tap("Erase this phone's data…");
        tap("Erase local data");
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        tap("Start a list now");
        openCloudPanel();
        enter("Sign in", email);
        tap("Cloud account, backup & privacy");
        tap("Back up this phone's list");
        tap("Back up");
        waitFor("The cloud list has changed. Your phone's list is safe. Export it first, then restore the cloud copy to review differences.");
        tap("OK");
        tap("Restore cloud list");
        waitFor("Replace this phone's list?");
        tap("Restore");
        waitFor("Cloud list restored.");
        tap("OK");
        tap("Close");
        tap("LIST");
        assertTrue(texts(), texts().contains("Brawny 3-Ply Tear-A-Square Paper Towels"));
    }

    // ----- job 30: sign out, delete the account -----

    @Test
    public void job30_signOutThenDeleteTheAccountWithItsPassword() {
        String email = newEmail();
        launch();
        tap("Start a list now");
        openCloudPanel();
        enter("Create cloud account", email);
        tap("Cloud account, backup & privacy");
        tap("Sign out of cloud account");
        waitFor("Signed out. Your local list is unchanged.");
        tap("OK");
        tap("Close");
        tap("Cloud account, backup & privacy");
        assertTrue(texts(), texts().contains("Sign in\nCreate cloud account"));

        enter("Sign in", email);
        tap("Cloud account, backup & privacy");
        tap("Delete cloud account");
        assertTrue(texts(), texts().startsWith("Permanently delete cloud account?"));
        type("Confirm account password", PASSWORD);
        tap("Delete account permanently");
        waitFor("Cloud account deleted. Local data remains on this phone until you remove it.");
        tap("OK");
        tap("Close");
        tap("Cloud account, backup & privacy");
        tap("Sign in");
        type("Email", email);
        type("Password", PASSWORD);
        tap("Sign in");
        // The server answers 401 "Email or password is not correct."; the JDK's HttpURLConnection
        // (this host's) drops the body of a 401 to a fixed-length POST, so the app's own fallback shows.
        String refused = waitFor("\nOK\n");
        assertTrue(refused, refused.startsWith("Email or password is not correct.") || refused.startsWith("Sign-in failed."));
        assertTrue(app.get().getSharedPreferences("savvykin_session", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    // ----- job 31: export, erase -----

    @Test
    public void job31_exportTheListThenEraseThisPhonesData() {
        demoWithBrawny();
        openCloudPanel();
        enter("Create cloud account", newEmail());
        tap("Cloud account, backup & privacy");
        tap("Export this phone's shopping list");
        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export your shopping list", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        String json = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(json, json.contains("\"schemaVersion\": 1"));
        assertTrue(json, json.contains("\"name\": \"Brawny 3-Ply Tear-A-Square Paper Towels\""));

        MainActivity before = app.get();
        tap("Privacy and local data");
        tap("Erase this phone's data…");
        assertTrue(texts(), texts().startsWith("Erase local profile and lists?"));
        tap("Erase local data");
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        assertNotSame(before, app.get());
        assertTrue(texts(), texts().contains("Your shopper profile"));
        assertFalse(app.get().getSharedPreferences("savvykin_state_v1", Context.MODE_PRIVATE).contains("onboarded"));
        assertTrue(app.get().getSharedPreferences("savvykin_session", Context.MODE_PRIVATE).getAll().isEmpty());
        tap("Start a list now");
        assertTrue(texts(), texts().contains("Your shopping list is ready"));
        openCloudPanel();
        assertTrue(texts(), texts().contains("Sign in\nCreate cloud account"));
    }
}
