/*
 * Sets up a password changed outside the app. setUp signs in with Accounts.PASSWORD, stores a Note
 * in the hub's server documents, changes the password to NEW_PASSWORD, and then launches
 * MainActivity. prompt waits for the confirmPassword dialog fragment and returns its AlertDialog,
 * and storedPassword reads the password AccountManager keeps for the current account. The tests
 * cover a wrong and then a right entry, confirming while another screen is on top, not being asked
 * again after a relaunch, replication of the waiting note, and the neutral button's reset mail.
 */
package com.belvomex.hubapp.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.HelpActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.ServerDocs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Job 6, the password changed elsewhere: the main screen asks for the new one. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPasswordTest {
    private static final String NEW_PASSWORD = "n3w:pass";

    private final App mApp = new App();
    private String mEmail;
    private String mHubId;
    /**
     * Reassigned by confirmAndReopen to the relaunched MainActivity, so prompt and storedPassword
     * then look at the newest screen.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mEmail = StandIn.uniqueEmail("ida");
        String userId = Accounts.createUser(mEmail, "Ida Jay");
        mHubId = Accounts.createHub(userId, "Jays").getId();
        Accounts.signIn(mApp, userId, Collections.singletonList(mHubId));
        // written on another device before the password changed; the app hasn't got it yet
        ServerDocs.put(userId, mHubId, new JSONObject().put("_id", "elsewhere").put("type", "Note").put("text", "Hi"));
        Accounts.changePassword(mEmail, NEW_PASSWORD);
        mApp.launch();
        mMain = mApp.waitForScreen(MainActivity.class);
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private AlertDialog prompt() {
        ConfirmPasswordDialogFragment fragment = mApp.waitFor("the password prompt",
                () -> (ConfirmPasswordDialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("confirmPassword"));
        return (AlertDialog) fragment.getDialog();
    }

    private String storedPassword() {
        return AccountManager.get(mMain).getPassword(Accounts.application().getCurrentUserAccount());
    }

    @Test
    public void asksForTheNewPassword() {
        AlertDialog dialog = prompt();
        EditText input = (EditText) dialog.findViewById(R.id.password_input);

        // The old password first: an error must appear on the input, and the stored password must
        // stay the old one.
        input.setText(Accounts.PASSWORD);
        Accounts.click(mApp, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        String wrong = mMain.getString(R.string.error_incorrect_password);
        mApp.waitFor("the wrong password's error", () -> wrong.equals(String.valueOf(input.getError())));
        assertEquals(Accounts.PASSWORD, storedPassword());

        input.setText(NEW_PASSWORD);
        Accounts.click(mApp, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Polled rather than read once, since the stored password changes some time after the
        // click.
        mApp.waitFor("the new password in use", () -> NEW_PASSWORD.equals(storedPassword()));
        mApp.idle();
        // the prompt doesn't come back
        assertNull(mMain.getSupportFragmentManager().findFragmentByTag("confirmPassword"));
    }

    @Test
    public void passwordConfirmedWhileAnotherScreenIsOpenIsKept() {
        AlertDialog dialog = prompt();
        ((EditText) dialog.findViewById(R.id.password_input)).setText(NEW_PASSWORD);
        // Clicked with performClick directly, and HelpActivity is started before the new password
        // is awaited, so the answer lands while MainActivity is stopped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the server answers once the main screen is stopped under another
        mApp.start(new Intent(mMain, HelpActivity.class));
        mApp.waitFor("the new password in use", () -> NEW_PASSWORD.equals(storedPassword()));
        // Back on MainActivity, the prompt must be gone even though the answer arrived while the
        // screen was stopped.
        mApp.back();
        assertNull(mMain.getSupportFragmentManager().findFragmentByTag("confirmPassword"));
    }

    /** Types the new password into the prompt, then closes the app and opens it again. */
    private void confirmAndReopen() {
        AlertDialog dialog = prompt();
        ((EditText) dialog.findViewById(R.id.password_input)).setText(NEW_PASSWORD);
        Accounts.click(mApp, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        mApp.waitFor("the new password in use", () -> NEW_PASSWORD.equals(storedPassword()));
        // back leaves the main screen and launch opens the app again, so the check runs against a
        // fresh MainActivity.
        mApp.back();
        mMain = (MainActivity) mApp.launch();
    }

    @Test
    public void confirmedPasswordIsNotAskedForAgain() {
        confirmAndReopen();
        assertNull(mMain.getSupportFragmentManager().findFragmentByTag("confirmPassword"));
    }

    @Test
    public void hubsReplicateAgainWithTheConfirmedPassword() {
        confirmAndReopen();
        // The wait holds while the lookup of the document with id elsewhere gives null, and it
        // ends once the hub has replicated using NEW_PASSWORD.
        mApp.waitFor("the note written elsewhere", () -> Accounts.application().getDb(mHubId).getExistingDocument("elsewhere"));
    }

    @Test
    public void forgotPasswordSendsReset() throws Exception {
        // The count before the click, so the check needs one more mail rather than exactly one.
        int sent = Accounts.mail(mEmail, "passwordReset").size();
        AlertDialog dialog = prompt();
        Accounts.click(mApp, dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
        mApp.waitFor("the reset mail", () -> {
            try {
                // Any exception from Accounts.mail is rethrown as an AssertionError, which fails
                // the test.
                return Accounts.mail(mEmail, "passwordReset").size() == sent + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the prompt stays until a password is confirmed
        assertEquals(dialog, prompt());
    }
}
