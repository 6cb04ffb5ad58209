/*
 * Drives the app through Robolectric to check emailing the list and the cloud account panel:
 * creating and signing in to an account, verifying its address with a mailed code, backing up,
 * restoring, signing out, deleting, exporting and erasing. Every test starts through launch,
 * directly or via demoWithBrawny, and the helpers then chain the user's taps, each one starting
 * from the screen the one before it leaves. After enter or a Close, the Profile tab is showing, so
 * the panel reopens with a single press. Results are read from the top window's text, from toasts
 * posted by background work, and from the local server's outbox of sent mail.
 */
package com.pridatec.savvykin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import com.pridatec.savvykin.stubs.LocalServer;
import com.pridatec.savvykin.stubs.Screen;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 23 and 28-31: emailing the list and the Profile's "Cloud account, backup & privacy" panel.
 * The screen follows the activity (Screen.follow), so "Erase this phone's data" can recreate it; the
 * panel stacks dialogs, so taps go to the newest dialog still showing over the current activity.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * The one password every account step uses; at 21 characters it sits inside the 12–128 rule
     * that the app enforces.
     */
    private static final String PASSWORD = "correct horse battery";
    /**
     * Set by launch; all the other helpers use it, so a test must launch before calling them.
     */
    private Screen ui;

    // ----- the screen follows the activity; texts() and waitFor read only what is on top -----

    private void launch() { ui = Screen.follow(MainActivity.class); }

    /**
     * Reading only the top window means a dialog's message is checked without the panel or
     * activity text underneath it.
     */
    private String texts() { return Screen.texts(ui.top()); }

    /**
     * Polls until the text shows, using the text itself as the failure label, and returns the
     * whole top text so callers can check more than the part they waited for.
     */
    private String waitFor(String text) { ui.until(() -> texts().contains(text), text); return texts(); }

    /** The toast a tap leads to, once background work has posted it. */
    private String toastAfter(String label) {
        // Clearing first stops a toast from an earlier tap from ending the wait at once.
        ShadowToast.reset();
        ui.press(label);
        ui.until(() -> ShadowToast.getTextOfLatestToast() != null, "a toast after " + label);
        return ShadowToast.getTextOfLatestToast();
    }

    // ----- the user's steps -----

    private static String newEmail() { return "cloud-" + UUID.randomUUID() + "@example.com"; }

    /** The newest message of this kind the mail stand-in sent to this address. */
    private static Map<String, Object> lastMail(String kind, String to) {
        // Each match overwrites the last one, so the final match in outbox order is returned; a
        // missing mail fails the test instead of returning null.
        Map<String, Object> last = null;
        for (Map<String, Object> mail : LocalServer.outbox()) if (kind.equals(mail.get("kind")) && to.equals(mail.get("to"))) last = mail;
        if (last == null) throw new AssertionError("no " + kind + " mail to " + to);
        return last;
    }

    /**
     * Gives a list holding one demo product, which later tests count and price.
     */
    private void demoWithBrawny() {
        launch();
        Demo.add(Demo.shop(ui), "Brawny");
    }

    /**
     * Sets the address that the email button and the account form compare against.
     */
    private void setProfileEmail(String email) {
        ui.press("PROFILE");
        ui.press("Update profile and nearby stores");
        ui.type("Email", email);
        ui.press("SAVE PROFILE");
    }

    private void openCloudPanel() {
        ui.press("PROFILE");
        ui.press("Cloud account, backup & privacy");
    }

    /** From the open panel: creates (or signs in to) the account and closes the panel again. */
    private void enter(String action, String email) {
        // The first label opens the form; for "Create cloud account" the submit button is "Create
        // account", while for sign-in both labels are "Sign in".
        ui.press(action);
        ui.type("Email", email);
        ui.type("Password", PASSWORD);
        ui.press(action.equals("Sign in") ? "Sign in" : "Create account");
        // Creating an account and signing in both end in the same message, so one check covers
        // both paths.
        assertTrue(waitFor("Signed in"), texts().startsWith("Signed in. Your phone's list is unchanged."));
        ui.press("OK");
        ui.press("Close");
    }

    /** From the open signed-in panel: mails a code, types it and verifies the address. */
    private void verifyEmail(String email) {
        ui.press("Verify email address");
        // The verify dialog names the signed-in account's address as the only destination for the
        // code.
        assertTrue(texts(), texts().contains("A verification code can be sent only to " + email));
        ui.press("Send verification code");
        waitFor("Verification email requested. Check your inbox.");
        ui.press("OK");
        // The code is read from the local server for this address, so the test never has to parse
        // a mail body.
        ui.type("Verification code", LocalServer.latestVerificationCode(email));
        ui.press("Verify");
        waitFor("Email verified.");
        ui.press("OK");
    }

    // ----- job 23: email & print the list -----

    @Test
    public void job23_listIsEmailedToTheSignedInVerifiedProfileAddress() {
        // A random address per test keeps accounts and outbox lookups from clashing with other
        // tests.
        String email = newEmail();
        demoWithBrawny();
        setProfileEmail(email);
        openCloudPanel();
        enter("Create cloud account", email);
        // enter closed the panel, so it is reopened here to verify the address.
        ui.press("Cloud account, backup & privacy");
        verifyEmail(email);
        ui.press("Close");
        ui.press("LIST");
        // The toast is posted only after background sending finishes, which is why toastAfter
        // waits for it.
        assertEquals("Your printable shopping list was emailed successfully.", toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));
        // The list screen stays in place after emailing.
        assertTrue(texts(), texts().contains("EMAIL & PRINT THIS SHOPPING LIST"));
        Map<String, Object> mail = lastMail("shopping-list", email);
        assertEquals("Your JustMyPick list for Giant — 1 item", mail.get("subject"));
        String body = String.valueOf(mail.get("body"));
        assertTrue(body, body.contains("1 × Brawny 3-Ply Tear-A-Square Paper Towels"));
        // Worked totals: 11.99 + 0.72 = 12.71, and the 200.00 budget minus 12.71 leaves 187.29.
        assertTrue(body, body.contains("Subtotal: $11.99\nTax: $0.72\nTotal: $12.71\nBudget: $200.00\nRemaining: $187.29"));
    }

    @Test
    public void job23_emailIsRefusedUnlessSignedInToTheSameVerifiedAddress() {
        String email = newEmail();
        demoWithBrawny();
        setProfileEmail(email);
        ui.press("LIST");
        // The first refusal: no cloud account is signed in at all.
        assertEquals("Your data is saved on this phone. Sign in to a verified cloud account from Profile to enable email.",
                toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));

        openCloudPanel();
        // Signed in to a different address, the mismatch refusal is shown rather than the one
        // about verification.
        enter("Create cloud account", newEmail());
        ui.press("LIST");
        assertEquals("Email can only be sent to the signed-in, verified account address.",
                toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));

        openCloudPanel();
        ui.press("Sign out of cloud account");
        waitFor("Signed out.");
        ui.press("OK");
        ui.press("Close");
        // Signing out and back in with the profile address moves the refusal on to the unverified
        // state.
        ui.press("Cloud account, backup & privacy");
        enter("Create cloud account", email);
        ui.press("LIST");
        // The same address but not yet verified gives the third refusal.
        assertEquals("Verify your account email before emailing lists.", toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));
    }

    @Test
    public void job23_emailNeedsAValidEmailInTheProfile() {
        launch();
        // Without the demo no profile email is ever saved, so the first check, for a valid profile
        // address, refuses the email.
        ui.press("Start a list now");
        ui.press("+ Add an item");
        ui.type("Item name", "Oat milk");
        ui.press("Add item");
        assertEquals("Add a valid email address to your profile first.", toastAfter("EMAIL & PRINT THIS SHOPPING LIST"));
    }

    // ----- job 28: create account / sign in, verify the email -----

    @Test
    public void job28_accountIsCreatedWithTheProfileEmailAndVerifiedWithTheMailedCode() {
        String email = newEmail();
        demoWithBrawny();
        setProfileEmail(email);
        openCloudPanel();
        // Before any account exists, the panel describes a phone-only setup.
        assertTrue(texts(), texts().contains("Your profile and list work on this phone."));
        ui.press("Create cloud account");
        // The form's email field already holds the profile address, so only the password is typed.
        assertEquals(email, ((EditText) Screen.find(ui.top(), email)).getText().toString());
        ui.type("Password", PASSWORD);
        ui.press("Create account");
        waitFor("Signed in. Your phone's list is unchanged. Open Cloud account to verify email or back up.");
        ui.press("OK");
        ui.press("Close");
        ui.press("Cloud account, backup & privacy");
        assertTrue(texts(), texts().contains("Signed in as " + email + ". Backups are explicit."));
        verifyEmail(email);
        // Confirms that the code used came from a mail of the verification kind.
        assertEquals("Your JustMyPick verification code", lastMail("verification", email).get("subject"));
    }

    @Test
    public void job28_job30_shortOrLongPasswordsWrongCodesAndWrongPasswordsAreRefused() {
        String email = newEmail();
        launch();
        ui.press("Start a list now");
        openCloudPanel();
        ui.press("Create cloud account");
        ui.type("Email", email);
        // 11 and 129 characters lie just outside the 12–128 range on each side.
        for (String password : new String[] {"elevenchars", "x".repeat(129)}) {
            ui.type("Password", password);
            ui.press("Create account");
            // The error sits on the password field itself, and the form stays open for another
            // try.
            EditText field = (EditText) Screen.find(ui.top(), password);
            assertEquals("Use 12–128 characters", String.valueOf(field.getError()));
            assertTrue(texts(), texts().startsWith("Create secure account"));
        }
        // 128 characters is accepted, so the upper bound is inclusive.
        ui.type("Password", "x".repeat(128));
        ui.press("Create account");
        waitFor("Signed in.");
        ui.press("OK");
        ui.press("Close");

        ui.press("Cloud account, backup & privacy");
        ui.press("Verify email address");
        ui.press("Send verification code");
        waitFor("Verification email requested.");
        ui.press("OK");
        // A wrong code is refused with its own message rather than closing the flow.
        ui.type("Verification code", "not-the-code");
        ui.press("Verify");
        waitFor("That verification code is not correct.");
        ui.press("OK");

        ui.press("Delete cloud account");
        // The account's password here is 128 x's, so PASSWORD is the wrong one and deletion must
        // fail.
        ui.type("Confirm account password", PASSWORD);
        ui.press("Delete account permanently");
        waitFor("The password is not correct.");
        ui.press("OK");
        ui.press("Close");
        ui.press("Cloud account, backup & privacy");
        // The refused deletion left the account signed in.
        assertTrue(texts(), texts().contains("Signed in as " + email));
    }

    // ----- job 29: back up and restore -----

    @Test
    public void job29_thisPhonesListIsBackedUpAndRestoredFromTheCloud() {
        demoWithBrawny();
        ui.press("LIST");
        // "+" raises the product to quantity 2, and "Picked up" checks it, so the restore must
        // bring back both values.
        ui.press("+");
        ui.press("Picked up");
        ui.press("+ Add an item");
        ui.type("Item name", "Oat milk");
        ui.type("Unit price", "3.49");
        ui.press("Add item");
        openCloudPanel();
        enter("Create cloud account", newEmail());
        ui.press("Cloud account, backup & privacy");
        ui.press("Back up this phone's list");
        // Backing up asks for confirmation before anything is sent.
        assertTrue(texts(), texts().startsWith("Back up this phone's list?"));
        ui.press("Back up");
        waitFor("List backed up successfully.");
        ui.press("OK");
        ui.press("Close");

        ui.press("LIST");
        // Two removals empty the list, so anything shown after the restore came from the cloud.
        ui.press("Remove");
        ui.press("Remove");
        assertTrue(texts(), texts().contains("Your shopping list is ready"));
        ui.press("PROFILE");
        ui.press("Cloud account, backup & privacy");
        ui.press("Restore cloud list");
        waitFor("Replace this phone's list?");
        ui.press("Restore");
        waitFor("Cloud list restored. Reopen the List tab.");
        ui.press("OK");
        ui.press("Close");
        ui.press("LIST");
        String list = texts();
        // 2 × 11.99 = 23.98, which shows the quantity survived the round trip.
        assertTrue(list, list.contains("$23.98 • Aisle 12 • Shelf B\n−\n  2  \n+"));
        assertTrue(list, list.contains("Oat milk\nYour item · User-entered price"));
        assertTrue(list, list.contains("$3.49 • User-entered price"));
        // The count adds up quantities: 2 of the demo product plus 1 oat milk gives 3.
        assertTrue(list, list.contains("LIST\n3 items"));
        // The picked-up check survives the round trip too.
        assertTrue(((CheckBox) Screen.button(ui.top(), "Picked up")).isChecked());
    }

    @Test
    public void job29_aBackupOverAChangedCloudListIsRefusedWithTheConflictMessage() {
        String email = newEmail();
        demoWithBrawny();
        openCloudPanel();
        enter("Create cloud account", email);
        ui.press("Cloud account, backup & privacy");
        ui.press("Restore cloud list");
        // Before the first backup, restore reports that there is nothing to restore.
        waitFor("There is no cloud backup yet.");
        ui.press("OK");
        ui.press("Back up this phone's list");
        ui.press("Back up");
        waitFor("List backed up successfully.");
        ui.press("OK");

        ui.press("Privacy and local data");
        ui.press("Erase this phone's data…");
        // Erasing recreates the activity; running 650 ms of the main looper lets the new activity
        // take the screen before the next tap.
        ui.press("Erase local data");
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        ui.press("Start a list now");
        openCloudPanel();
        enter("Sign in", email);
        ui.press("Cloud account, backup & privacy");
        ui.press("Back up this phone's list");
        ui.press("Back up");
        // Backing up the now-empty phone list over the existing cloud copy is refused, and the
        // phone's list is kept.
        waitFor("The cloud list has changed. Your phone's list is safe. Export it first, then restore the cloud copy to review differences.");
        ui.press("OK");
        ui.press("Restore cloud list");
        waitFor("Replace this phone's list?");
        ui.press("Restore");
        waitFor("Cloud list restored.");
        ui.press("OK");
        ui.press("Close");
        ui.press("LIST");
        // Restoring after the refusal brings back the product from the first backup.
        assertTrue(texts(), texts().contains("Brawny 3-Ply Tear-A-Square Paper Towels"));
    }

    // ----- job 30: sign out, delete the account -----

    @Test
    public void job30_signOutThenDeleteTheAccountWithItsPassword() {
        String email = newEmail();
        launch();
        ui.press("Start a list now");
        openCloudPanel();
        enter("Create cloud account", email);
        ui.press("Cloud account, backup & privacy");
        ui.press("Sign out of cloud account");
        waitFor("Signed out. Your local list is unchanged.");
        ui.press("OK");
        ui.press("Close");
        ui.press("Cloud account, backup & privacy");
        // Signing out returns the panel to its signed-out choices.
        assertTrue(texts(), texts().contains("Sign in\nCreate cloud account"));

        enter("Sign in", email);
        ui.press("Cloud account, backup & privacy");
        ui.press("Delete cloud account");
        assertTrue(texts(), texts().startsWith("Permanently delete cloud account?"));
        ui.type("Confirm account password", PASSWORD);
        ui.press("Delete account permanently");
        // With the right password the deletion goes through and the local data stays.
        waitFor("Cloud account deleted. Local data remains on this phone until you remove it.");
        ui.press("OK");
        ui.press("Close");
        ui.press("Cloud account, backup & privacy");
        ui.press("Sign in");
        ui.type("Email", email);
        ui.type("Password", PASSWORD);
        ui.press("Sign in");
        // The server answers 401 "Email or password is not correct."; the JDK's HttpURLConnection
        // (this host's) drops the body of a 401 to a fixed-length POST, so the app's own fallback shows.
        String refused = waitFor("\nOK\n");
        assertTrue(refused, refused.startsWith("Email or password is not correct.") || refused.startsWith("Sign-in failed."));
        // A failed sign-in stores no session.
        assertTrue(ui.current().getSharedPreferences("savvykin_session", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    // ----- job 31: export, erase -----

    @Test
    public void job31_exportTheListThenEraseThisPhonesData() {
        demoWithBrawny();
        openCloudPanel();
        enter("Create cloud account", newEmail());
        ui.press("Cloud account, backup & privacy");
        ui.press("Export this phone's shopping list");
        // Export starts a share chooser rather than writing a file.
        Intent chooser = shadowOf(ui.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export your shopping list", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        // The wrapped send intent carries the list as JSON text.
        String json = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(json, json.contains("\"schemaVersion\": 1"));
        assertTrue(json, json.contains("\"name\": \"Brawny 3-Ply Tear-A-Square Paper Towels\""));

        // Kept so the test can show that erasing replaced the activity.
        Activity before = ui.current();
        ui.press("Privacy and local data");
        ui.press("Erase this phone's data…");
        assertTrue(texts(), texts().startsWith("Erase local profile and lists?"));
        ui.press("Erase local data");
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS);
        assertNotSame(before, ui.current());
        assertTrue(texts(), texts().contains("Your shopper profile"));
        // Erasing clears the onboarded flag, which is why onboarding shows again.
        assertFalse(ui.current().getSharedPreferences("savvykin_state_v1", Context.MODE_PRIVATE).contains("onboarded"));
        assertTrue(ui.current().getSharedPreferences("savvykin_session", Context.MODE_PRIVATE).getAll().isEmpty());
        ui.press("Start a list now");
        assertTrue(texts(), texts().contains("Your shopping list is ready"));
        openCloudPanel();
        // The cloud session was erased along with the local data, so the panel is signed out.
        assertTrue(texts(), texts().contains("Sign in\nCreate cloud account"));
    }
}
