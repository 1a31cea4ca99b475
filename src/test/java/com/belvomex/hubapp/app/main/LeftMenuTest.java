package com.belvomex.hubapp.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.ManageInvitesActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.user.GroupOrderRequest;
import com.android.volley.toolbox.RequestFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5, the left menu: the user's hubs, switching hubs, settings and invitations. */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {
    private final App mApp = new App();
    private String mUserId;
    private com.belvomex.hubapp.dataaccess.dao.Group mAlphas;
    private com.belvomex.hubapp.dataaccess.dao.Group mBetas;

    @Before
    public void setUp() throws Exception {
        StandIn.assumeRunning();
        String email = StandIn.uniqueEmail("gus");
        mUserId = Accounts.createUser(email, "Gus Hill");
        mAlphas = Accounts.createHub(mUserId, "Alphas");
        mBetas = Accounts.createHub(mUserId, "Betas");
        String inviterId = Accounts.createUser(StandIn.uniqueEmail("hal"), "Hal Ives");
        Accounts.invite(inviterId, Accounts.createHub(inviterId, "Ives"), email);
        Accounts.signIn(mApp, mUserId, Arrays.asList(mAlphas.getId(), mBetas.getId()));
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Group) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private MainActivity openMenu() {
        MainActivity main = mApp.waitForScreen(MainActivity.class);
        main.showMenu();
        mApp.idle();
        return main;
    }

    @Test
    public void listsHubsSwitchesAndOpensSettingsAndInvitations() {
        Accounts.session().getGroup(mBetas.getId()).createPost("Hello Betas");
        mApp.launch();
        MainActivity main = openMenu();
        mApp.waitFor("the hub's feed", () -> "Alphas".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        ListView list = (ListView) main.findViewById(R.id.group_list);
        mApp.waitFor("both hubs", () -> names(list).containsAll(Arrays.asList("Alphas", "Betas")));

        int betas = names(list).indexOf("Betas");
        list.performItemClick(null, betas, list.getItemIdAtPosition(betas));
        mApp.idle();
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals(mBetas.getId(), Accounts.application().getCurrentGroupId());
        mApp.waitFor("the other hub's title", () -> "Betas".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        mApp.waitFor("the other hub's post", () -> findText(main.findViewById(R.id.content_frame), "Hello Betas"));

        openMenu();
        Accounts.click(mApp, main.findViewById(R.id.settings_button));
        mApp.waitForScreen(SettingsPreferenceActivity.class);
        mApp.back();
        openMenu();
        Button invites = mApp.waitFor("the invitations button", () -> {
            Button button = (Button) main.findViewById(R.id.invites_button);
            return button.getVisibility() == View.VISIBLE ? button : null;
        });
        assertEquals(main.getString(R.string.left_menu_invitations_format, 1), invites.getText().toString());
        Accounts.click(mApp, invites);
        assertTrue(mApp.waitForScreen(ManageInvitesActivity.class) != null);
    }

    /** The drawer order on the server, as the app reads it (GroupOrderRequest). */
    private static List<String> serverOrder() throws Exception {
        RequestFuture<List<String>> future = RequestFuture.newFuture();
        return StandIn.send(future, new GroupOrderRequest(Accounts.session(), future, future));
    }

    /** The hubs follow the drawer order saved on the server (here by another device). */
    @Test
    public void followsTheSavedOrder() throws Exception {
        com.belvomex.hubapp.dataaccess.dao.Group gammas = Accounts.createHub(mUserId, "Gammas");
        Accounts.session().updateGroupOrder(Arrays.asList(gammas.getId(), mBetas.getId()));
        mApp.waitFor("the saved order", () -> {
            try {
                return serverOrder().subList(0, 2).equals(Arrays.asList(gammas.getId(), mBetas.getId()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Accounts.application().addGroupId(gammas.getId());
        // this device hasn't seen that order yet
        Accounts.application().getPreferences().edit().remove("groupOrder").apply();

        mApp.launch();
        ListView list = (ListView) openMenu().findViewById(R.id.group_list);
        mApp.waitFor("the hubs in order", () -> names(list).equals(Arrays.asList("Gammas", "Betas", "Alphas")));
    }

    static boolean findText(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View match : found) {
            if (match.isShown()) {
                return true;
            }
        }
        return false;
    }
}
