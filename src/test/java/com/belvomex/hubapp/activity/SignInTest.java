package com.belvomex.hubapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** Job 3, sign in: a known email and its password; a wrong one; a forgotten one. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final App mApp = new App();
    private String mEmail;
    private String mUserId;

    @Before
    public void setUp() throws Exception {
        StandIn.assumeRunning();
        mEmail = StandIn.uniqueEmail("di");
        mUserId = Accounts.createUser(mEmail, "Di Green");
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private void enterPassword(String password) {
        mApp.launch();
        Accounts.enterEmail(mApp, mEmail);
        mApp.waitFor("the password field", () -> mApp.top().findViewById(R.id.password).isShown());
        Accounts.type(mApp.top(), R.id.password, password);
        Accounts.click(mApp, mApp.top().findViewById(R.id.signup_button));
    }

    @Test
    public void knownUserSignsInToTheirHubs() throws Exception {
        Group greens = Accounts.createHub(mUserId, "Greens");
        Group work = Accounts.createHub(mUserId, "Work");

        enterPassword(Accounts.PASSWORD);
        Accounts.getStarted(mApp);

        MainActivity main = mApp.waitForScreen(MainActivity.class);
        assertEquals(mUserId, Accounts.application().getCurrentUserId());
        assertEquals(Accounts.PASSWORD, AccountManager.get(main).getPassword(
                Accounts.application().getCurrentUserAccount()));
        assertEquals(new HashSet<String>(Arrays.asList(greens.getId(), work.getId())),
                Accounts.application().getGroupIds());
        String title = Accounts.session().getGroup(Accounts.application().getCurrentGroupId()).getName();
        mApp.waitFor("the current hub's feed", () -> title.equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }

    @Test
    public void userWithoutHubsSignsInToNoHubs() {
        enterPassword(Accounts.PASSWORD);
        mApp.waitForScreen(NoHubsActivity.class);
        assertEquals(mUserId, Accounts.application().getCurrentUserId());
        assertTrue(Accounts.application().getGroupIds().isEmpty());
    }

    @Test
    public void wrongPasswordShowsError() {
        enterPassword("not " + Accounts.PASSWORD);
        String error = mApp.top().getString(R.string.error_incorrect_password);
        mApp.waitFor("the error", () -> findText(mApp.top().getWindow().getDecorView(), error));
        assertTrue(mApp.top() instanceof AuthenticationActivity);
        assertEquals(0, AccountManager.get(mApp.top()).getAccountsByType("com.belvomex.hub").length);
    }

    @Test
    public void forgotPasswordSendsReset() throws Exception {
        mApp.launch();
        Accounts.enterEmail(mApp, mEmail);
        View forgot = mApp.waitFor("forgot password", () -> {
            View view = mApp.top().findViewById(R.id.forgot_password_trigger);
            return view.isShown() ? view : null;
        });
        Accounts.click(mApp, forgot);
        assertFalse(mApp.top().findViewById(R.id.password).isShown());
        Accounts.click(mApp, mApp.top().findViewById(R.id.reset_password_button));
        String sent = mApp.top().getString(R.string.signup_password_reset_success);
        mApp.waitFor("the confirmation", () -> findText(mApp.top().getWindow().getDecorView(), sent));
        assertEquals(1, Accounts.mail(mEmail, "passwordReset").size());
    }

    /** A shown TextView with this text (Crouton messages sit in the activity's views). */
    static boolean findText(View view, String text) {
        if (view instanceof TextView && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
