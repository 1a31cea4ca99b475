/*
 * Walks the sign-up flow from the launcher with a new email, through the account form's validation
 * errors, the first hub, the invitations step and the get-started step, ending on MainActivity. A
 * second test signs up with a password containing URL-reserved characters. A third invites the
 * email before sign-up, so the flow stops at InvitationsFragment and joins that hub instead of
 * creating one. The tests end by checking the stored account and group ids or the action bar
 * title.
 */
package com.belvomex.hubapp.activity;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.EditText;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.fragment.InvitationsFragment;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Job 2, sign up: from the launcher, a new email to the first hub's feed. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final App mApp = new App();

    @Before
    public void setUp() {
        StandIn.requireRunning();
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void newUserSignsUpAndOpensFirstHub() {
        mApp.launch();
        Accounts.enterEmail(mApp, StandIn.uniqueEmail("al"));

        // a name without a space and an empty password are refused
        Accounts.createAccount(mApp, "Al", "");
        // Both errors are read after a single submit of the form.
        assertEquals(mApp.top().getString(R.string.signup_error_missing_full_name),
                String.valueOf(((EditText) mApp.top().findViewById(R.id.name_input)).getError()));
        assertEquals(mApp.top().getString(R.string.signup_error_missing_password),
                String.valueOf(((EditText) mApp.top().findViewById(R.id.password_input)).getError()));

        Accounts.createAccount(mApp, "Al Smith", Accounts.PASSWORD);
        Accounts.createFirstHub(mApp, "Smiths");
        Accounts.skipInvites(mApp);
        Accounts.getStarted(mApp);

        final MainActivity main = mApp.waitForScreen(MainActivity.class);
        HubApplication application = Accounts.application();
        // Exactly one account of the app's type; its stored password is the one typed and its name
        // is the current user id.
        Account[] accounts = AccountManager.get(main).getAccountsByType("com.belvomex.hub");
        assertEquals(1, accounts.length);
        assertEquals(Accounts.PASSWORD, AccountManager.get(main).getPassword(accounts[0]));
        assertEquals(accounts[0].name, application.getCurrentUserId());
        String groupId = application.getCurrentGroupId();
        // The first hub's id is taken from the application, and it must be the only group id.
        assertEquals(Collections.singleton(groupId), application.getGroupIds());
        mApp.waitFor("the hub's feed", () -> "Smiths".equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }

    /** A password with '#', '/' and '?': the first hub is still pulled. */
    @Test
    public void passwordWithUrlCharactersSignsUp() {
        mApp.launch();
        Accounts.enterEmail(mApp, StandIn.uniqueEmail("di"));
        Accounts.createAccount(mApp, "Di Okafor", "Enugu#77/river?");
        Accounts.createFirstHub(mApp, "Okafors");
        Accounts.skipInvites(mApp);
        Accounts.getStarted(mApp);
        // No account or group assertions follow; getting through createFirstHub and getStarted to
        // MainActivity is all this test requires.
        mApp.waitForScreen(MainActivity.class);
    }

    /** With an invitation waiting, sign-up joins the invited hub instead of creating one. */
    @Test
    public void invitedUserSignsUpIntoInvitedHub() throws Exception {
        String inviterId = Accounts.createUser(StandIn.uniqueEmail("bo"), "Bo Brown");
        Group hub = Accounts.createHub(inviterId, "Browns");
        String email = StandIn.uniqueEmail("cy");
        Accounts.invite(inviterId, hub, email);

        mApp.launch();
        Accounts.enterEmail(mApp, email);
        Accounts.createAccount(mApp, "Cy Brown", Accounts.PASSWORD);
        // No createFirstHub or skipInvites here: after the account form the flow must stop at
        // InvitationsFragment.
        Accounts.waitForStep(mApp, InvitationsFragment.class);
        Accounts.click(mApp, mApp.waitFor("the invitation", () -> mApp.top().findViewById(R.id.accept_button)));
        Accounts.getStarted(mApp);

        final MainActivity main = mApp.waitForScreen(MainActivity.class);
        // Only the invited hub's id, so no other hub was created alongside it.
        assertEquals(Collections.singleton(hub.getId()), Accounts.application().getGroupIds());
        mApp.waitFor("the invited hub's feed", () -> "Browns".equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }
}
