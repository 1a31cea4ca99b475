package com.belvomex.hubapp.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.belvomex.hubapp.BuildConfig;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.AuthenticationActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;
import com.belvomex.hubapp.fragment.AddGroupFragment;
import com.belvomex.hubapp.fragment.AddMembersFragment;
import com.belvomex.hubapp.fragment.CreateAccountFragment;
import com.belvomex.hubapp.fragment.GetStartedFragment;
import com.belvomex.hubapp.replication.CouchDbPullService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Users for tests against stubs/server. Either through the app's own sign-up screens
 * (AuthenticationActivity, step by step), or, to set up another area's test, through the same
 * server calls and with the same account state that flow leaves: the account (type
 * com.belvomex.hub, name = user id, password), the hubs and the current hub on HubApplication,
 * their databases seeded, and Session.loadAccount().
 */
public final class Accounts {
    public static final String PASSWORD = "s3cret:pw";

    private Accounts() {
    }

    // ---- through the app's screens (AuthenticationActivity must be on top) ----

    /** LoginFragment: types the email and continues. */
    public static void enterEmail(App app, String email) {
        AuthenticationActivity auth = app.waitForScreen(AuthenticationActivity.class);
        type(auth, R.id.email_address, email);
        click(app, auth.findViewById(R.id.signup_button));
    }

    /** CreateAccountFragment (an unknown email): name and password, continue. */
    public static CreateAccountFragment createAccount(App app, String name, String password) {
        CreateAccountFragment fragment = waitForStep(app, CreateAccountFragment.class);
        type(app.top(), R.id.name_input, name);
        type(app.top(), R.id.password_input, password);
        click(app, app.top().findViewById(R.id.continue_button));
        return fragment;
    }

    /** AddGroupFragment: names the first hub and creates it. */
    public static void createFirstHub(App app, String hubName) {
        waitForStep(app, AddGroupFragment.class);
        type(app.top(), R.id.group_name_input, hubName);
        click(app, app.top().findViewById(R.id.create_button));
    }

    /** AddMembersFragment: "Next" with no one to invite. */
    public static void skipInvites(App app) {
        waitForStep(app, AddMembersFragment.class);
        android.app.Activity top = app.top();
        shadowOf(top).clickMenuItem(R.id.menu_next);
        app.idle();
    }

    /** GetStartedFragment: waits until the hubs' databases are here, then "Get started". */
    public static void getStarted(App app) {
        waitForStep(app, GetStartedFragment.class);
        final View button = app.waitFor("the get started button", new Supplier<View>() {
            @Override
            public View get() {
                View view = app.top().findViewById(R.id.button);
                return view != null && view.isEnabled()
                        && app.top().getString(R.string.welcome_get_started)
                                .equals(((android.widget.TextView) view).getText().toString())
                        ? view : null;
            }
        });
        click(app, button);
    }

    /** The whole sign-up of a new user with a first hub, up to the main screen; the user id. */
    public static String signUpThroughApp(App app, String email, String name, String hubName) {
        app.launch();
        enterEmail(app, email);
        createAccount(app, name, PASSWORD);
        createFirstHub(app, hubName);
        skipInvites(app);
        getStarted(app);
        app.waitForScreen(com.belvomex.hubapp.activity.MainActivity.class);
        return application().getCurrentUserId();
    }

    /** The fragment of this class once it is the shown step of the top screen. */
    public static <T extends Fragment> T waitForStep(final App app, final Class<T> step) {
        return app.waitFor("sign-in step " + step.getSimpleName(), new Supplier<T>() {
            @Override
            public T get() {
                if (!(app.top() instanceof FragmentActivity)) {
                    return null;
                }
                Fragment shown = ((FragmentActivity) app.top()).getSupportFragmentManager()
                        .findFragmentById(R.id.active_fragment);
                return step.isInstance(shown) && shown.isResumed() ? step.cast(shown) : null;
            }
        });
    }

    // ---- through the server, for other areas' setup ----

    /** A new user on the server; the user id. */
    public static String createUser(String email, String name) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        return StandIn.await(cb -> new HubServer(context).createUser(email, PASSWORD, name, null, cb));
    }

    /** A hub created by this user on the server. */
    public static Group createHub(String userId, String hubName) throws Exception {
        return StandIn.await(cb -> new HubServer(userId, PASSWORD).createGroup(hubName, cb));
    }

    /** An invitation to the hub for this email, sent by a member (as AddMembersFragment does). */
    public static void invite(String inviterId, Group hub, String email) throws Exception {
        Invitation invite = new Invitation();
        invite.setInviterId(inviterId);
        invite.setInviterName("A Member");
        invite.setGroupId(hub.getId());
        invite.setGroupName(hub.getName());
        invite.setStatus("INVITED");
        invite.setEmailAddresses(Collections.singletonList(email));
        StandIn.<Void>await(cb -> new HubServer(inviterId, PASSWORD)
                .createInvitations(Collections.singletonList(invite), cb));
    }

    /** The mail the backend stand-in would have sent to this address, of this kind, latest first. */
    public static List<JSONObject> mail(String email, String kind) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1/_admin/mail").openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject mail = all.getJSONObject(i);
                if (email.equals(mail.optString("to")) && kind.equals(mail.optString("kind"))) {
                    found.add(mail);
                }
            }
            return found;
        } finally {
            connection.disconnect();
        }
    }

    /** Changes the password on the server, as a reset from another device does. */
    public static void changePassword(String email, String newPassword) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIn.<Void>await(cb -> new HubServer(context).resetPassword(email, cb));
        String token = mail(email, "passwordReset").get(0).getString("token");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.service.example/password/reset/" + token).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("password", newPassword).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new AssertionError("password reset refused: " + connection.getResponseCode());
        }
        connection.disconnect();
    }

    /**
     * The state sign-in leaves for this user and these hubs (the first one current): databases
     * seeded from the server as GetStartedFragment does, the account added, the session loaded.
     */
    public static void signIn(App app, String userId, Collection<String> groupIds) {
        final HubApplication application = application();
        application.setGroupIds(groupIds);
        if (!groupIds.isEmpty()) {
            application.setCurrentGroupId(groupIds.iterator().next());
        }
        final Set<String> pending = new HashSet<String>(groupIds);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pending.remove(intent.getStringExtra(CouchDbPullService.BROADCAST_EXTRA_GROUP_ID));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(application);
        broadcasts.registerReceiver(receiver, new IntentFilter(CouchDbPullService.BROADCAST_ACTION));
        try {
            Session session = session();
            session.seedDatabase(userId, PASSWORD, groupIds);
            app.waitFor("seeded hub databases", () -> pending.isEmpty());
            AccountManager.get(application).addAccountExplicitly(
                    new Account(userId, BuildConfig.ACCOUNT_TYPE), PASSWORD, null);
            session.loadAccount();
            app.idle();
        } finally {
            broadcasts.unregisterReceiver(receiver);
        }
    }

    public static HubApplication application() {
        return (HubApplication) RuntimeEnvironment.getApplication();
    }

    /** The app's Session (the graph's singleton). */
    public static Session session() {
        return App.fromGraph(Session.class);
    }

    public static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(App app, View view) {
        view.performClick();
        app.idle();
    }
}
