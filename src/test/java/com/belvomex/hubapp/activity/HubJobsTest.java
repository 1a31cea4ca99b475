/*
 * End-to-end tests of the app's hub, member, invitation, notification, settings, profile and help
 * screens against a running server. setUp makes a fresh creator and hub; each test signs in
 * through Accounts, launches through App and moves between screens with the helpers here
 * (openHubSettings, shown, backToMain). Both screens and server load in the background, so each
 * step polls with mApp.waitFor until a view, value or document appears. Results are checked on
 * screen and also where they end up: the server's JSON, the device's Couchbase Lite databases, or
 * a second device's database pulled into a temporary folder.
 */
package com.belvomex.hubapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.app.providers.FileUploadContract;
import com.belvomex.hubapp.app.settings.PendingInvitePreferenceActivity;
import com.belvomex.hubapp.app.settings.ProfileActivity;
import com.belvomex.hubapp.auth.Invitation;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.belvomex.hubapp.util.DbUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Issue 9's jobs: hubs, members, invitations, settings and profile, from the launcher. */
@RunWith(AppTestRunner.class)
public class HubJobsTest {
    /**
     * Each memberDevice call takes a new folder from here, so a member's database never shares
     * files with the app's own; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Shared by the test and every helper; tearDown closes it after each test.
     */
    private final App mApp = new App();
    private String mUserId;
    private Group mHub;

    /**
     * Every test starts with a new creator and that creator's hub, the one opened by name through
     * openHubSettings.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("ann"), "Ann Lee");
        mHub = Accounts.createHub(mUserId, "Lees");
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    // ---- job 1: hub settings ----

    @Test
    public void creatorRenamesHubForEveryMember() throws Exception {
        // The second member joins before sign-in, so their device can pull the hub's document at
        // the end and check the rename reached it.
        String bob = join("Bob Ray", mUserId, mHub);
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        // the server's config (past the free period: caps counted at once) shows cap usage
        SharedPreferences config = Accounts.application().getPreferences();
        // Waits for the server's config to arrive in the preferences before overriding one key, so
        // the override is written after those values.
        mApp.waitFor("the config plist", () -> config.contains("showHubPurchaseCapWelcomeText"));
        config.edit().putInt("showHubPurchaseCapFreePeriodInHours", 0).apply();
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        // what the screen wrote into the hub's document (its grace period) is pushed while it is
        // open, so the rename on the server doesn't conflict with it
        mApp.waitFor("the grace period pushed", () -> ServerDocs.get(mUserId, mHub.getId(), mHub.getId())
                .has("gracePeriod") && pushed(mHub.getId()));

        // the members, and the month's usage
        assertNotNull(find(hubSettings, "Ann Lee"));
        assertNotNull(find(hubSettings, "Bob Ray"));
        // Expects no events or tasks used of the cap of 30 each; getView with a null convert view
        // inflates the row so its usage text can be read.
        assertEquals("This month: 0 of 30 events, 0 of 30 tasks",
                ((android.widget.TextView) find(hubSettings, GroupSettingsActivity.CapUsagePreference.class)
                        .getView(null, hubSettings.getListView()).findViewById(R.id.usage)).getText().toString());

        // Rename opens a dialog whose name field is filled and confirmed.
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.settings_rename_group)));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Lee family");
        confirm();
        // String.valueOf turns a missing subtitle into "null", so the check keeps polling instead
        // of throwing.
        mApp.waitFor("the new name on the screen",
                () -> "Lee family".equals(String.valueOf(hubSettings.getSupportActionBar().getSubtitle())));

        // backToMain also waits for the hub's document to be pushed, so the member's device pulls
        // the renamed version.
        MainActivity main = backToMain();
        mApp.waitFor("the new name in the feed",
                () -> "Lee family".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        // A separate database pulled once from the server shows what another member's device would
        // receive.
        assertEquals("Lee family", memberDevice(bob, mHub.getId()).getExistingDocument(mHub.getId())
                .getProperties().get("name"));
    }

    @Test
    public void creatorRenamesHubAfterTurningTheDevice() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.settings_rename_group)));
        // Recreating the activity while the rename dialog is open, as a rotation does; the dialog
        // must still be there for the new instance.
        hubSettings.recreate();
        mApp.idle();
        // The new instance, not the old one, must show the new subtitle.
        GroupSettingsActivity turned = mApp.waitForScreen(GroupSettingsActivity.class);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Lee family");
        confirm();
        mApp.waitFor("the new name on the screen",
                () -> "Lee family".equals(String.valueOf(turned.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void creatorDeletesHubAndMovesToTheOtherOne() throws Exception {
        // A second hub, so after the delete the app has one left to switch to.
        Group work = Accounts.createHub(mUserId, "Work");
        Accounts.signIn(mApp, mUserId, Arrays.asList(mHub.getId(), work.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.settings_delete_group)));
        confirm();

        SettingsPreferenceActivity settings = mApp.waitForScreen(SettingsPreferenceActivity.class);
        // After the delete only the other hub is known and it becomes the current one.
        assertEquals(Collections.singleton(work.getId()), Accounts.application().getGroupIds());
        assertEquals(work.getId(), Accounts.application().getCurrentGroupId());
        // The deleted hub's local database is gone too.
        assertNull(Accounts.application().getDbServer().getExistingDatabase("group_" + mHub.getId()));
        assertNull(find(settings, "Lees"));
        assertNotNull(find(settings, "Work"));
    }

    @Test
    public void memberLeavesTheirOnlyHub() throws Exception {
        String bob = join("Bob Ray", mUserId, mHub);
        Accounts.signIn(mApp, bob, Collections.singletonList(mHub.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        // A member who is not the creator gets no delete entry, only leave.
        assertNull(find(hubSettings, hubSettings.getString(R.string.settings_delete_group)));
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.settings_leave_hub)));
        confirm();

        // Leaving the only hub ends on the no-hubs screen.
        mApp.waitForScreen(NoHubsActivity.class);
        assertTrue(Accounts.application().getGroupIds().isEmpty());
        // deleted; AppService's calendar clean may open it again, empty, under the stale current id
        Database left = Accounts.application().getDbServer().getExistingDatabase("group_" + mHub.getId());
        assertTrue(left == null || left.getDocumentCount() == 0);
        // On the server the member's user record lists no hubs at all.
        assertEquals(0, get(bob, "https://api.service.example/users/" + bob).getJSONArray("groupIds").length());
    }

    // ---- job 2: member settings ----

    @Test
    public void creatorRemovesMembers() throws Exception {
        String bob = join("Bob Ray", mUserId, mHub);
        join("Cy Dunn", mUserId, mHub);
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        // A copy of the hub's document before any removal, pushed back later as a stale edit.
        JSONObject beforeRemovals = ServerDocs.get(mUserId, mHub.getId(), mHub.getId());
        click(hubSettings, find(hubSettings, "Bob Ray"));

        GroupMemberSettingsActivity member = mApp.waitForScreen(GroupMemberSettingsActivity.class);
        assertEquals("Bob Ray", String.valueOf(member.getSupportActionBar().getTitle()));
        click(member, find(member, member.getString(R.string.settings_remove_member)));
        confirm();

        // Removing finishes the member screen and returns to the same hub settings instance, which
        // then lists the members again.
        assertEquals(hubSettings, shown(mApp.waitForScreen(GroupSettingsActivity.class)));
        assertNull(find(hubSettings, "Bob Ray"));
        assertNotNull(find(hubSettings, "Ann Lee"));
        // The removed member's own user record on the server no longer lists the hub.
        assertEquals(0, get(bob, "https://api.service.example/users/" + bob).getJSONArray("groupIds").length());

        // a second one; then a device offline meanwhile pushes its older edit of the hub's
        // document, which wins: the list, shown again, still leaves both out
        click(hubSettings, find(hubSettings, "Cy Dunn"));
        GroupMemberSettingsActivity second = mApp.waitForScreen(GroupMemberSettingsActivity.class);
        click(second, find(second, second.getString(R.string.settings_remove_member)));
        confirm();
        shown(mApp.waitForScreen(GroupSettingsActivity.class));
        // The old copy is pushed under an explicit _rev, so it becomes a revision on the server
        // that the device then pulls.
        ServerDocs.push(mUserId, mHub.getId(), beforeRemovals.put("_rev", "99-0ff11e"));
        // The stale document still lists the first removed member, so this waits until the device
        // has pulled it.
        mApp.waitFor("the offline edit on the device", () -> Accounts.session().getCurrentGroup().getUserIds().contains(bob));
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.notifications_title)));
        // Opening notifications and coming back makes the hub settings show again, which is when
        // the list is rebuilt.
        mApp.back();
        assertEquals(hubSettings, shown(mApp.top()));
        assertNull(find(hubSettings, "Cy Dunn"));
        assertNull(find(hubSettings, "Bob Ray"));
    }

    // ---- job 3: invite members ----

    @Test
    public void creatorInvitesContactsAndTypedAddresses() throws Exception {
        DeviceContactsProvider contacts = DeviceContactsProvider.install();
        // Two addresses for device contacts and one typed by hand, each unique on the server.
        String cy = StandIn.uniqueEmail("cy"), di = StandIn.uniqueEmail("di"), gus = StandIn.uniqueEmail("gus");
        contacts.addEmail("Cy Dunn", cy);
        contacts.addEmail("Di Eve", di);
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.settings_add_members)));

        // the picker of InviteUsersActivity, then the one of AddMembersFragment's blank row
        pickContact(mApp.waitForScreen(InviteUsersActivity.class), "Cy Dunn");
        // waitFor returns the view once it exists; the same container is read again after each
        // pick.
        ViewGroup rows = mApp.waitFor("the drafts", () -> (ViewGroup) mApp.top().findViewById(R.id.list_container));
        InviteUsersActivity invite = (InviteUsersActivity) mApp.top();
        shadowOf(invite).clickMenuItem(R.id.menu_pick);
        // The first row's add button opens the contact picker for a second contact; afterwards
        // both picked addresses fill the first two rows in picking order.
        Accounts.click(mApp, rows.getChildAt(0).findViewById(R.id.add));
        pickContact(mApp.waitForScreen(ContactPickerActivity.class), "Di Eve");
        mApp.waitForScreen(InviteUsersActivity.class);
        assertEquals(Arrays.asList(cy, di), Arrays.asList(text(rows, 0, R.id.email_input), text(rows, 1, R.id.email_input)));

        // a phone number, and a name alone, which is refused until it has an address
        shadowOf(invite).clickMenuItem(R.id.menu_pick);
        Accounts.type(invite, R.id.phone_input, "(555) 123-4567");
        shadowOf(invite).clickMenuItem(R.id.menu_pick);
        Accounts.type(invite, R.id.name_input, "Gus Hill");
        // Next is refused while a draft has a name but no address; that draft's row is the first
        // child at this point and shows the error.
        shadowOf(invite).clickMenuItem(R.id.menu_next);
        mApp.idle();
        EditText gusEmail = (EditText) rows.getChildAt(0).findViewById(R.id.email_input);
        assertEquals(invite.getString(R.string.add_members_must_provide_email), String.valueOf(gusEmail.getError()));
        gusEmail.setText(gus);
        // With the address added, Next sends all four drafts and returns to the hub settings.
        shadowOf(invite).clickMenuItem(R.id.menu_next);

        // the hub's pending invitations, once the server's are pulled
        mApp.waitForScreen(GroupSettingsActivity.class);
        backToMain();
        // Four pending invitations: two picked contacts, one typed address and one phone number. A
        // failure from get() turns into an assertion error, so the wait ends at once.
        mApp.waitFor("the invitations pulled", () -> {
            try {
                return Accounts.session().getCurrentGroup().getOpenInvitations().get().size() == 4;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        GroupSettingsActivity again = openHubSettings("Lees");
        // The phone number typed as "(555) 123-4567" is listed normalized as "+5551234567".
        for (String sent : Arrays.asList(cy, di, gus, "+5551234567")) {
            assertNotNull(sent, find(again, sent + " (invite sent)"));
        }
        // each carries only the address typed or picked
        List<String> addresses = new ArrayList<String>();
        for (Invitation sent : Accounts.session().getCurrentGroup().getOpenInvitations().get()) {
            addresses.addAll(sent.getEmailAddresses());
            addresses.addAll(sent.getPhoneNumbers());
        }
        // The union of all addresses and numbers equals exactly the four sent, so none carries an
        // extra one, such as another of the contact's addresses.
        assertEquals(new HashSet<String>(Arrays.asList(cy, di, gus, "+5551234567")), new HashSet<String>(addresses));
    }

    @Test
    public void draftsSurviveTurningTheDevice() throws Exception {
        String cy = StandIn.uniqueEmail("cy");
        // One picked draft, then the invite screen is recreated as on rotation.
        pickedDraft("Cy Dunn", cy).recreate();
        mApp.idle();
        InviteUsersActivity invite = mApp.waitForScreen(InviteUsersActivity.class);
        ViewGroup rows = mApp.waitFor("the drafts again", () -> (ViewGroup) invite.findViewById(R.id.list_container));
        // The picked address is still in the first row after recreation.
        assertEquals(cy, text(rows, 0, R.id.email_input));
        // Next still works on the recreated screen and returns to the hub settings.
        shadowOf(invite).clickMenuItem(R.id.menu_next);
        mApp.waitForScreen(GroupSettingsActivity.class);
    }

    @Test
    public void invitationIsSentWhileTheDeviceTurns() throws Exception {
        String cyEmail = StandIn.uniqueEmail("cy");
        String cy = Accounts.createUser(cyEmail, "Cy Dunn");
        InviteUsersActivity invite = pickedDraft("Cy Dunn", cyEmail);
        // Next starts the send and the screen is recreated at once, before the send can finish.
        shadowOf(invite).clickMenuItem(R.id.menu_next);
        invite.recreate();
        // Gives the background send time to finish before the main looper runs what is queued.
        Thread.sleep(2000);
        mApp.idle();
        // Exactly one invitation reached the invitee: the send was neither lost nor repeated by
        // the recreation.
        assertEquals(1, new HubServer(cy, Accounts.PASSWORD).synchronousGetInvitations(cy, Accounts.PASSWORD).size());
    }

    /** The hub's add members, with this contact of the device's picked. */
    private InviteUsersActivity pickedDraft(String name, String email) {
        // Installs a new contacts provider holding only this one contact.
        DeviceContactsProvider.install().addEmail(name, email);
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.settings_add_members)));
        pickContact(mApp.waitForScreen(InviteUsersActivity.class), name);
        mApp.waitFor("the drafts", () -> mApp.top().findViewById(R.id.list_container));
        // App.top's result is taken as an InviteUsersActivity, the screen just waited for.
        return mApp.top();
    }

    // ---- job 4: pending invites ----

    @Test
    public void creatorResendsAndCancelsInvitation() throws Exception {
        String cyEmail = StandIn.uniqueEmail("cy");
        String cy = Accounts.createUser(cyEmail, "Cy Dunn");
        Accounts.invite(mUserId, mHub, cyEmail);
        // The invitation's id as the invitee sees it, used to read its document on the server.
        String inviteId = new HubServer(cy, Accounts.PASSWORD).synchronousGetInvitations(cy, Accounts.PASSWORD).get(0).getId();
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();

        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        clickInvite(hubSettings, cyEmail, R.string.pref_resend_invite_button_key);
        // One resend is counted on the server's copy of the invitation.
        assertEquals(1, ServerDocs.get(mUserId, mHub.getId(), inviteId).getInt("resendCount"));

        // The first action closed the invite screen; the hub settings must list members again
        // before the next invite is opened.
        clickInvite(shown(mApp.waitForScreen(GroupSettingsActivity.class)), cyEmail, R.string.pref_cancel_invite_button_key);
        assertEquals("CANCELLED", ServerDocs.get(mUserId, mHub.getId(), inviteId).getString("status"));
        // A cancelled invitation is no longer listed for the invitee.
        assertTrue(new HubServer(cy, Accounts.PASSWORD).synchronousGetInvitations(cy, Accounts.PASSWORD).isEmpty());
    }

    /** Opens the pending invite of this address and clicks one of its actions, which closes it. */
    private void clickInvite(GroupSettingsActivity hubSettings, String email, int actionKey) {
        click(hubSettings, find(hubSettings, email + " (invite sent)"));
        PendingInvitePreferenceActivity invite = mApp.waitForScreen(PendingInvitePreferenceActivity.class);
        assertEquals(email, String.valueOf(invite.getSupportActionBar().getTitle()));
        // The actions sit in a framework PreferenceFragment placed in the content view, not on the
        // activity's own preference screen.
        PreferenceFragment actions = (PreferenceFragment) invite.getFragmentManager().findFragmentById(android.R.id.content);
        actions.findPreference(invite.getString(actionKey)).performClick(actions.getPreferenceScreen());
        // Each action ends by closing the invite screen; isDestroyed shows it has gone.
        mApp.waitFor("the invite screen closed", () -> invite.isDestroyed());
    }

    // ---- job 5: review invitations ----

    @Test
    public void memberAcceptsOneInvitationAndIgnoresAnother() throws Exception {
        Group work = Accounts.createHub(mUserId, "Work");
        String bobEmail = StandIn.uniqueEmail("bob");
        String bob = Accounts.createUser(bobEmail, "Bob Ray");
        // The invitee gets a hub of their own, so there is a hub to sign in with before accepting.
        Group rays = Accounts.createHub(bob, "Rays");
        Accounts.invite(mUserId, mHub, bobEmail);
        Accounts.invite(mUserId, work, bobEmail);
        Accounts.signIn(mApp, bob, Collections.singletonList(rays.getId()));

        MainActivity main = (MainActivity) mApp.launch();
        // Returns the invites button only once it is visible, so waitFor keeps polling until the
        // count is known.
        View invites = mApp.waitFor("the invitations in the left menu", () -> {
            View button = main.findViewById(R.id.invites_button);
            return button.getVisibility() == View.VISIBLE ? button : null;
        });
        // Both invitations are counted on the button.
        assertEquals("Invitations (2)", ((TextView) invites).getText().toString());
        Accounts.click(mApp, invites);
        ManageInvitesActivity manage = mApp.waitForScreen(ManageInvitesActivity.class);

        Accounts.click(mApp, mApp.waitFor("the invitations", () -> inviteRow(manage, "Lees")).findViewById(R.id.accept_button));
        // Accepting adds the hub to the known ids and pulls its document into a local database.
        mApp.waitFor("the hub's database", () -> Accounts.application().getGroupIds().contains(mHub.getId())
                && Accounts.application().getDb(mHub.getId()).getExistingDocument(mHub.getId()) != null);
        // Ignoring hides the invitation; show ignored brings it back, while the accepted one stays
        // gone.
        Accounts.click(mApp, inviteRow(manage, "Work").findViewById(R.id.ignore_button));
        mApp.waitFor("the ignored invitation gone", () -> inviteRow(manage, "Work") == null);
        Accounts.click(mApp, mApp.waitFor("show ignored", () -> row(manage, R.id.view_ignored_button))
                .findViewById(R.id.view_ignored_button));
        mApp.waitFor("the ignored invitation back", () -> inviteRow(manage, "Work"));
        assertNull(inviteRow(manage, "Lees"));

        mApp.back();
        ListView hubs = (ListView) mApp.waitForScreen(MainActivity.class).findViewById(R.id.group_list);
        // Back on the main screen, the left menu's adapter must list the accepted hub; its items
        // are auth Groups, not the dao Group used elsewhere.
        mApp.waitFor("the new hub in the left menu", () -> {
            for (int i = 0; i < hubs.getAdapter().getCount(); i++) {
                if ("Lees".equals(((com.belvomex.hubapp.auth.Group) hubs.getAdapter().getItem(i)).getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The row of the invitations list with an invitation to this hub, or null. */
    private static View inviteRow(ManageInvitesActivity manage, String hubName) {
        // The expected row text: the same format string filled with "A Member" and the hub's name.
        String text = manage.getString(R.string.pending_invite_format, "A Member", hubName);
        ListView list = (ListView) manage.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view inflates a fresh row for each item, so rows are
            // checked whether or not they are on screen; hidden rows are skipped.
            View row = list.getAdapter().getView(i, null, list);
            TextView details = (TextView) row.findViewById(R.id.invite_details);
            if (details != null && text.equals(details.getText().toString()) && row.getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        return null;
    }

    /** The first row of the invitations list that has a view of this id, or null. */
    private static View row(ManageInvitesActivity manage, int id) {
        ListView list = (ListView) manage.findViewById(android.R.id.list);
        // The null check in the loop condition lets the lookup be polled before the list exists;
        // it returns null then.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(id) != null) {
                return row;
            }
        }
        return null;
    }

    // ---- job 6: notification settings ----

    @Test
    public void notificationSettingsLoadFromAndSaveToServer() throws Exception {
        NotificationSettingsActivity notifications = openNotificationSettings();
        // the server has every kind on, "all tasks" included, which hides new and completed tasks
        SwitchPreference allTasks = (SwitchPreference) notifications.findPreference("receiveAllTaskNotifications");
        assertNull(notifications.findPreference("receiveNewTaskNotifications"));
        assertNull(notifications.findPreference("receiveCompletedTaskNotifications"));

        click(notifications, notifications.findPreference("receivePostNotifications"));
        // Switching "all tasks" off reveals the switches for new and completed tasks.
        click(notifications, allTasks);
        assertNotNull(notifications.findPreference("receiveNewTaskNotifications"));
        assertNotNull(notifications.findPreference("receiveCompletedTaskNotifications"));
        mApp.back();

        String url = "https://api.service.example/preferences/" + mHub.getId();
        // optBoolean gives false for a missing key too, so this stops once the key is false or
        // absent; the reads below then check the values.
        mApp.waitFor("the settings saved", () -> !get(mUserId, url).optBoolean("receiveAllTaskNotifications"));
        JSONObject saved = get(mUserId, url);
        assertFalse(saved.getBoolean("receivePostNotifications"));
        // The event switch was not touched and stays on; new-task notifications keep the on they
        // had on the server.
        assertTrue(saved.getBoolean("receiveEventNotifications"));
        assertTrue(saved.getBoolean("receiveNewTaskNotifications"));
    }

    @Test
    public void notificationChangeStaysOnReturnToTheScreen() throws Exception {
        NotificationSettingsActivity notifications = openNotificationSettings();
        SwitchPreference posts = (SwitchPreference) notifications.findPreference("receivePostNotifications");
        click(notifications, posts);

        // another screen, and back; a reload from the server would be in by now
        mApp.start(new Intent(notifications, HelpActivity.class));
        mApp.back();
        // Time for a reload from the server to arrive, had one been started; the switch must still
        // show the local change.
        Thread.sleep(2000);
        mApp.idle();
        assertFalse(posts.isChecked());
        mApp.back();
        // The default of true makes a missing key count as not yet saved.
        mApp.waitFor("the change saved", () -> !get(mUserId, "https://api.service.example/preferences/" + mHub.getId())
                .optBoolean("receivePostNotifications", true));
    }

    /** Signs in, opens the hub's notification settings and waits for the server's values to show. */
    private NotificationSettingsActivity openNotificationSettings() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        mApp.launch();
        GroupSettingsActivity hubSettings = openHubSettings("Lees");
        click(hubSettings, find(hubSettings, hubSettings.getString(R.string.notifications_title)));
        NotificationSettingsActivity notifications = mApp.waitForScreen(NotificationSettingsActivity.class);
        // The all-tasks switch turns on only once the server's values are applied, so tests start
        // from those values.
        mApp.waitFor("the server's settings",
                () -> ((SwitchPreference) notifications.findPreference("receiveAllTaskNotifications")).isChecked());
        return notifications;
    }

    // ---- job 7: settings (its upgrade entry: PaymentTest) ----

    @Test
    public void settingsListHubsAndOpenTheirScreens() throws Exception {
        Group work = Accounts.createHub(mUserId, "Work");
        // The hubs are given in the order Work, then the creator's hub; the list below shows them
        // in the other order.
        Accounts.signIn(mApp, mUserId, Arrays.asList(work.getId(), mHub.getId()));
        final List<Intent> mails = new ArrayList<Intent>();
        // Sending mail is answered by recording the request and returning an empty result, so no
        // app is started.
        mApp.answer(Intent.ACTION_SEND, request -> {
            mails.add(request);
            return new Intent();
        });
        SettingsPreferenceActivity settings = openSettings();

        PreferenceGroup hubs = (PreferenceGroup) settings.findPreference("MANAGE_HUBS");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < hubs.getPreferenceCount(); i++) {
            titles.add(String.valueOf(hubs.getPreference(i).getTitle()));
        }
        assertEquals(Arrays.asList("Lees", "Work", settings.getString(R.string.settings_create_hub)), titles);

        opens(settings, settings.findPreference("PROFILE"), ProfileActivity.class);
        opens(settings, settings.findPreference("CALENDAR"), CalendarSettingsActivity.class);
        // The third entry of the hubs group is the create-hub entry, after the two hubs.
        opens(settings, hubs.getPreference(2), AddGroupActivity.class);
        click(settings, settings.findPreference("FEEDBACK"));
        assertEquals(1, mails.size());
        // The feedback mail is sent as a message/rfc822 intent with a single recipient.
        assertEquals("message/rfc822", mails.get(0).getType());
        assertEquals(Arrays.asList("feedback+a@app.example"),
                Arrays.asList(mails.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    // ---- job 8: profile ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileChangesNameEmailAndAvatar() throws Exception {
        String taken = StandIn.uniqueEmail("zed");
        // Another account owns this address, so changing to it must be refused.
        Accounts.createUser(taken, "Zed Young");
        String fresh = StandIn.uniqueEmail("ann.lee");
        // A request for content is answered with the temporary photo file, as a gallery would
        // return it.
        mApp.answer(Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(photo())));
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        SettingsPreferenceActivity settings = openSettings();
        click(settings, settings.findPreference("PROFILE"));
        ProfileActivity profile = mApp.waitForScreen(ProfileActivity.class);

        // another account's address is refused, the dialog comes back with the error
        Accounts.click(mApp, profile.findViewById(R.id.email));
        changeEmail(profile, taken);
        // The refused change shows the email dialog again, with an error on its field; waitFor
        // returns the field once the error is set.
        EditText input = mApp.waitFor("the duplicate error", () -> {
            EditText shown = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.email);
            return shown != null && shown.getError() != null ? shown : null;
        });
        assertEquals(profile.getString(R.string.settings_change_email_duplicate_error), input.getError().toString());
        changeEmail(profile, fresh);
        mApp.waitFor("the new email", () -> fresh.equals(((TextView) profile.findViewById(R.id.email)).getText().toString()));
        // the server's change of the user reaches the hub's database, and the user keeps the hub
        mApp.waitFor("the changed user on the device", () -> fresh.equals(Accounts.application()
                .getDb(mHub.getId()).getExistingDocument(mUserId).getProperty("email")) ? true : null);
        // (the app reads the user's hubs from it on a background task)
        Thread.sleep(2000);
        mApp.idle();
        // Changing the email keeps the user in exactly the hub they were in.
        assertEquals(Collections.singleton(mHub.getId()), Accounts.application().getGroupIds());

        // a photo from the gallery, cropped and queued for upload as the avatar
        Accounts.click(mApp, profile.findViewById(R.id.set_profile_pic_button));
        PickerDialogFragment picker = mApp.waitFor("the picker", () -> (PickerDialogFragment)
                profile.getSupportFragmentManager().findFragmentByTag(PickerDialogFragment.DIALOG_PICKER));
        ((ListView) picker.getDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        mApp.waitFor("the avatar queued for upload", () -> {
            // Exactly one file, the cropped avatar, is queued in the upload provider.
            try (Cursor cursor = profile.getContentResolver().query(FileUploadContract.Files.CONTENT_URI, null, null, null, null)) {
                return cursor.getCount() == 1;
            }
        });

        // the name, saved on leaving (typed last: a change of the user reloads the screen)
        Accounts.type(profile, R.id.name_input, "Ann Lee-Ray");
        // The name shown updates from the input as it is typed.
        assertEquals("Ann Lee-Ray", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        mApp.back();
        JSONObject user = mApp.waitFor("the new name saved", () -> {
            JSONObject saved = get(mUserId, "https://api.service.example/users/" + mUserId);
            return "Ann Lee-Ray".equals(saved.optString("fullName")) ? saved : null;
        });
        // The saved user record keeps the new email too.
        assertEquals(fresh, user.getString("email"));
    }

    @Test
    public void restorePurchaseIsOfferedUntilPaid() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        SettingsPreferenceActivity settings = openSettings();
        click(settings, settings.findPreference("PROFILE"));
        ProfileActivity profile = mApp.waitForScreen(ProfileActivity.class);
        View restore = profile.findViewById(R.id.restore_button);
        Accounts.click(mApp, restore);
        // The store finds no purchase to restore, and the button stays visible and enabled.
        mApp.waitFor("the store's answer", () -> "Couldn't find any previous purchases to restore."
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, restore.getVisibility());
        assertTrue(restore.isEnabled());

        // Once paid, reopening the profile hides the restore button.
        Accounts.session().markPaid();
        mApp.back();
        click(settings, settings.findPreference("PROFILE"));
        assertEquals(View.GONE, mApp.waitForScreen(ProfileActivity.class).findViewById(R.id.restore_button).getVisibility());
    }

    private void changeEmail(ProfileActivity profile, String email) {
        // Polls for the dialog fragment tagged "emailDialog" while its dialog shows, so this also
        // finds the dialog shown again after an error.
        AlertDialog dialog = mApp.waitFor("the email dialog", () -> {
            DialogFragment shown = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("emailDialog");
            return shown != null && shown.getDialog() != null && shown.getDialog().isShowing() ? (AlertDialog) shown.getDialog() : null;
        });
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        // OK, then idle so the change is sent before the caller checks the result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.idle();
    }

    private static File photo() throws Exception {
        // A 400 by 300 bitmap in one solid color, written as a JPEG at quality 90 to a temporary
        // file.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 80, 200));
        // A file in the default temp directory, not in mFolder.
        File file = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    // ---- job 9: help ----

    @Test
    public void helpOpensFromSettings() throws Exception {
        Accounts.signIn(mApp, mUserId, Collections.singletonList(mHub.getId()));
        SettingsPreferenceActivity settings = openSettings();
        click(settings, settings.findPreference("HELP"));
        HelpActivity help = mApp.waitForScreen(HelpActivity.class);
        // The help screen's title comes from the same string resource as its settings entry.
        assertEquals(help.getString(R.string.pref_title_help), String.valueOf(help.getSupportActionBar().getTitle()));
        // The help text includes the feedback mail address.
        assertTrue(((TextView) help.findViewById(R.id.help_text)).getText().toString().contains("feedback+a@app.example"));
    }

    // ---- helpers ----

    /** A new user who has joined the hub through the inviter's invitation; the user id. */
    static String join(String name, String inviterId, Group hub) throws Exception {
        // The email prefix is the first word of the name, lowercased: "Max Ray" gives "max".
        String email = StandIn.uniqueEmail(name.split(" ")[0].toLowerCase());
        String memberId = Accounts.createUser(email, name);
        Accounts.invite(inviterId, hub, email);
        HubServer member = new HubServer(memberId, Accounts.PASSWORD);
        // The new user has only this invitation, so the first entry is it.
        String inviteId = member.synchronousGetInvitations(memberId, Accounts.PASSWORD).get(0).getId();
        // Accepting completes through a callback; await blocks until it is called.
        StandIn.<List<Group>>await(cb -> member.acceptInvitations(Collections.singletonList(inviteId), cb));
        return memberId;
    }

    /** Checks the contact in the picker on this screen and is done. */
    private void pickContact(Activity picker, String name) {
        // Contacts load in the background, so this waits until the list has an adapter with rows.
        ListView list = mApp.waitFor("the contacts", () -> {
            ListView view = (ListView) picker.findViewById(android.R.id.list);
            return view != null && view.getAdapter() != null && !view.getAdapter().isEmpty() ? view : null;
        });
        // Every row whose text matches is clicked, so two contacts with the same name would both
        // be checked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                row.performClick();
            }
        }
        // Done on the picker, then idle so the picked contacts reach the screen that opened it.
        shadowOf(picker).clickMenuItem(R.id.done);
        mApp.idle();
    }

    private static String text(ViewGroup rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** From the launcher: the left menu's settings. */
    private SettingsPreferenceActivity openSettings() {
        // Launching returns the main screen, whose left-menu settings button is clicked.
        Accounts.click(mApp, ((MainActivity) mApp.launch()).findViewById(R.id.settings_button));
        return mApp.waitForScreen(SettingsPreferenceActivity.class);
    }

    /** The preference opens a screen of this class; Back returns to the one it is on. */
    private void opens(PreferenceActivity screen, Preference preference, Class<? extends Activity> opened) {
        click(screen, preference);
        mApp.waitForScreen(opened);
        mApp.back();
        // Back returns to the very same screen instance, not a new one.
        assertEquals(screen, mApp.waitForScreen(screen.getClass()));
    }

    /** From the main screen: the left menu's settings, then the hub's entry. */
    private GroupSettingsActivity openHubSettings(String hubName) {
        // Starts from the main screen already shown; it does not launch.
        Accounts.click(mApp, mApp.waitForScreen(MainActivity.class).findViewById(R.id.settings_button));
        SettingsPreferenceActivity settings = mApp.waitForScreen(SettingsPreferenceActivity.class);
        click(settings, find(settings, hubName));
        // Waits until the members are listed, so callers can find them right away.
        return shown(mApp.waitForScreen(GroupSettingsActivity.class));
    }

    /** The hub's settings once its members are listed (they load in the background). */
    private GroupSettingsActivity shown(GroupSettingsActivity hubSettings) {
        // The creator is a member of every hub in these tests, so their entry marks the list as
        // loaded.
        mApp.waitFor("the members", () -> find(hubSettings, "Ann Lee"));
        return hubSettings;
    }

    /**
     * Back to the main screen, and until the server has this device's revision of the hub's
     * document: what the screens wrote there (grace period, cap bookkeeping) is pushed, so a
     * later change on the server doesn't conflict with it.
     */
    private MainActivity backToMain() {
        // Backs out of every screen on top until the main screen is there.
        while (!(mApp.top() instanceof MainActivity)) {
            mApp.back();
        }
        // The current hub, which may differ from mHub after a switch.
        final String hubId = Accounts.application().getCurrentGroupId();
        mApp.waitFor("the hub document pushed", () -> pushed(hubId));
        return (MainActivity) mApp.top();
    }

    /** The server has this device's revision of the hub's document. */
    private boolean pushed(String hubId) {
        // optString gives "" for a missing _rev, which never equals a local revision id, so the
        // wait goes on until the server has it.
        Object local = Accounts.application().getDb(hubId).getExistingDocument(hubId).getProperties().get("_rev");
        return local.equals(get(mUserId, "https://replica.example/group_" + hubId + "/" + hubId).optString("_rev"));
    }

    /** GET with the user's credentials, as JSON. */
    static JSONObject get(String userId, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Basic authentication: the base64 of "userId:password" in UTF-8.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (userId + ":" + Accounts.PASSWORD).getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = connection.getInputStream()) {
                // The whole body is read and parsed as one JSON object.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any failure, such as an error status (getInputStream throws for it) or JSON that
            // does not parse, becomes an AssertionError. Lambdas passed to waitFor can then call
            // this without checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The hub's database on the other member's device, pulled from the server once. */
    private Database memberDevice(String memberId, String hubId) throws Exception {
        final File dir = mFolder.newFolder();
        // A context whose files directory is the temporary folder, so the Manager keeps this
        // database apart from the app's.
        Context context = new ContextWrapper(Accounts.application()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        Database db = new Manager(new AndroidContext(context), null).openDatabase("group_" + hubId,
                DbUtils.DEFAULT_GET_DB_OPTIONS);
        // Credentials go in the replication URL, with the password URI-encoded so its characters
        // keep the URL valid.
        Replication pull = db.createPullReplication(new URL(String.format(
                "https://%s:%s@replica.example/group_%s", memberId, android.net.Uri.encode(Accounts.PASSWORD), hubId)));
        pull.start();
        // A pull made this way stops when done, so it is finished once it no longer runs.
        mApp.waitFor("the pull on the member's device", () -> !pull.isRunning());
        return db;
    }

    private void click(PreferenceActivity screen, Preference preference) {
        // Clicks as if inside the screen's root, then idle so whatever the click started runs
        // before the next step.
        preference.performClick(screen.getPreferenceScreen());
        mApp.idle();
    }

    /** The preference with this title, anywhere on the screen, or null. */
    static Preference find(PreferenceActivity screen, CharSequence title) {
        // Titles are compared as strings; the first match in order is returned.
        return find(screen.getPreferenceScreen(), title.toString(), Preference.class);
    }

    static <T extends Preference> T find(PreferenceActivity screen, Class<T> type) {
        // With no title, the first preference of this class anywhere on the screen is returned.
        return find(screen.getPreferenceScreen(), null, type);
    }

    private static <T extends Preference> T find(PreferenceGroup group, String title, Class<T> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // A group can match itself before its children are searched; the search is depth-first
            // in list order.
            if (type.isInstance(preference)
                    && (title == null || title.equals(String.valueOf(preference.getTitle())))) {
                return type.cast(preference);
            }
            if (preference instanceof PreferenceGroup) {
                // The search goes into nested groups; a miss there moves on to the next sibling.
                T inner = find((PreferenceGroup) preference, title, type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** OK on the dialog on top. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle after OK, so the action runs before the test goes on.
        mApp.idle();
    }
}
