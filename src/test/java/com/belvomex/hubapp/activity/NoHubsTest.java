package com.belvomex.hubapp.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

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

import java.util.ArrayList;
import java.util.Collections;

/** Job 4, an account with no hub: NoHubsActivity, then a new hub or an accepted invitation. */
@RunWith(RobolectricTestRunner.class)
public class NoHubsTest {
    private final App mApp = new App();
    private String mEmail;
    private String mUserId;

    @Before
    public void setUp() throws Exception {
        StandIn.assumeRunning();
        mEmail = StandIn.uniqueEmail("ed");
        mUserId = Accounts.createUser(mEmail, "Ed Gray");
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private void assertMainScreenOn(String hubId, String hubName) {
        MainActivity main = mApp.waitForScreen(MainActivity.class);
        assertEquals(Collections.singleton(hubId), Accounts.application().getGroupIds());
        assertEquals(hubId, Accounts.application().getCurrentGroupId());
        mApp.waitFor("the hub's feed", () -> hubName.equals(String.valueOf(main.getSupportActionBar().getTitle())));
    }

    @Test
    public void createsHubFromNoHubs() {
        Accounts.signIn(mApp, mUserId, Collections.<String>emptyList());
        NoHubsActivity noHubs = (NoHubsActivity) mApp.launch();
        Accounts.click(mApp, button(noHubs, R.string.layout_no_hubs_create));

        mApp.waitForScreen(AddGroupActivity.class);
        Accounts.click(mApp, mApp.top().findViewById(R.id.create_button));
        assertEquals(noHubs.getString(R.string.add_group_error_missing_name),
                String.valueOf(((EditText) mApp.top().findViewById(R.id.group_name_input)).getError()));
        Accounts.type(mApp.top(), R.id.group_name_input, "Grays");
        Accounts.click(mApp, mApp.top().findViewById(R.id.create_button));

        mApp.waitForScreen(MainActivity.class);
        assertMainScreenOn(Accounts.application().getCurrentGroupId(), "Grays");
    }

    @Test
    public void acceptsInvitationFromNoHubs() throws Exception {
        String inviterId = Accounts.createUser(StandIn.uniqueEmail("fay"), "Fay White");
        Group whites = Accounts.createHub(inviterId, "Whites");
        Accounts.invite(inviterId, whites, mEmail);
        Accounts.signIn(mApp, mUserId, Collections.<String>emptyList());

        NoHubsActivity noHubs = (NoHubsActivity) mApp.launch();
        View review = mApp.waitFor("review invitations", () -> {
            View button = noHubs.findViewById(R.id.review_invites_button);
            return button.getVisibility() == View.VISIBLE ? button : null;
        });
        Accounts.click(mApp, review);
        mApp.waitForScreen(ManageInvitesActivity.class);
        Accounts.click(mApp, mApp.waitFor("the invitation", () -> mApp.top().findViewById(R.id.accept_button)));

        assertMainScreenOn(whites.getId(), "Whites");
    }

    static View button(android.app.Activity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
