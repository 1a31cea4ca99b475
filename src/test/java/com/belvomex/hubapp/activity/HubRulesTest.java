/*
 * Robolectric tests for the contact picker and for what the hub settings screens allow. The picker
 * tests seed a DeviceContactsProvider, start the picker through the App harness, and read row
 * labels with names(). They then tick rows and check either the drafts in the result intent or the
 * count in the action bar title. The settings tests need StandIn running and build users and a hub
 * there with Accounts before signing the app in. They then inspect the preferences on the opened
 * screen.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.NewInvitationAdapter.DraftInvitation;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The rules under issue 9's jobs: who may do what in a hub's settings, the contact picker's rows. */
@RunWith(AppTestRunner.class)
public class HubRulesTest {
    /**
     * JUnit makes a new test instance for every test method, so each test gets its own App, and
     * tearDown closes it.
     */
    private final App mApp = new App();

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        mApp.close();
    }

    @Test
    public void contactPickerFiltersDeduplicatesAndMergesSameNames() {
        DeviceContactsProvider contacts = DeviceContactsProvider.install();
        contacts.addEmail("Ann O'Brien", "ann@home.example");
        contacts.addEmail("Ann O'Brien", "ann@work.example");
        // Bo Cole and Bo Ray share an address once it is trimmed and lowercased, so only the
        // first, Bo Cole, gets a row. The cy entry's name equals its address, so it gets no row.
        // That leaves the three rows asserted below.
        contacts.addEmail("Bo Cole", " BO@mail.example ");
        contacts.addEmail("Bo Ray", "bo@mail.example");
        contacts.addEmail("cy@mail.example", "cy@mail.example");

        Activity picker = mApp.start(new Intent(Accounts.application(), ContactPickerActivity.class));
        // an address once, under the first name in order; none that is only its own name
        assertEquals(Arrays.asList("Ann O'Brien", "Ann O'Brien", "Bo Cole"), names(picker));
        ((EditText) picker.findViewById(R.id.contact_filter)).setText("o'b");
        // "o'b" matches the two O'Brien rows regardless of case but not Bo Cole. The test polls
        // until only those two rows remain.
        mApp.waitFor("the filtered contacts", () -> names(picker).size() == 2);

        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // Both rows ticked here carry the same name, so the picker is expected to merge them into
        // a single draft.
        list.getAdapter().getView(0, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        shadowOf(picker).clickMenuItem(R.id.done);
        mApp.waitFor("the picker done", () -> picker.isFinishing());

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Parcelable[] drafts = result.getParcelableArrayExtra(ContactPickerActivity.EXTRA_DRAFT_INVITATIONS);
        assertEquals(1, drafts.length);
        DraftInvitation ann = (DraftInvitation) drafts[0];
        assertEquals("Ann O'Brien", ann.name);
        // The merged draft holds both addresses joined by commas. They are compared as sets
        // because the join order is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList("ann@home.example", "ann@work.example")),
                new HashSet<String>(Arrays.asList(ann.email.split(","))));
    }

    @Test
    public void contactPickerTitleCountsTheTickedContacts() {
        DeviceContactsProvider contacts = DeviceContactsProvider.install();
        contacts.addEmail("Ann O'Brien", "ann@home.example");
        contacts.addEmail("Bo Cole", "bo@mail.example");
        ContactPickerActivity picker = (ContactPickerActivity) mApp.start(
                new Intent(Accounts.application(), ContactPickerActivity.class));
        // Called only to wait until the list has rows; the names themselves are not checked.
        names(picker);
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        View ann = list.getAdapter().getView(0, null, list);
        ann.performClick();
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("2 selected", String.valueOf(picker.getSupportActionBar().getTitle()));
        // Clicking the same Ann row again unticks it, so the count drops from 2 to 1.
        ann.performClick();
        assertEquals("1 selected", String.valueOf(picker.getSupportActionBar().getTitle()));
        // Row 1 is clicked through a freshly built view, yet it unticks. The ticked state is
        // therefore kept outside the row views. With nothing ticked, the title falls back to the
        // plain picker title.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(picker.getString(R.string.contact_picker_title), String.valueOf(picker.getSupportActionBar().getTitle()));
    }

    private List<String> names(Activity picker) {
        // Returns the list only once its adapter exists and is non-empty. A picker with no
        // contacts would keep this waiting.
        ListView list = mApp.waitFor("the contacts", () -> {
            ListView view = (ListView) picker.findViewById(android.R.id.list);
            return view.getAdapter() != null && !view.getAdapter().isEmpty() ? view : null;
        });
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter and reads its text1 label, so the names
            // follow the adapter's current filtered order.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void aMemberWhoIsNotTheCreatorCanOnlyLeave() throws Exception {
        StandIn.requireRunning();
        String ann = Accounts.createUser(StandIn.uniqueEmail("ann"), "Ann Lee");
        Group hub = Accounts.createHub(ann, "Lees");
        // Bob joins as an ordinary member, and cy gets a pending invitation. The app is then
        // signed in as Bob, who is not the creator.
        String bob = HubJobsTest.join("Bob Ray", ann, hub);
        Accounts.invite(ann, hub, StandIn.uniqueEmail("cy"));
        Accounts.signIn(mApp, bob, Collections.singletonList(hub.getId()));

        GroupSettingsActivity settings = (GroupSettingsActivity) mApp.start(
                new Intent(Accounts.application(), GroupSettingsActivity.class).putExtra(Constants.ITEM_ID, hub.getId()));
        // Leaving is offered, while renaming, deleting and adding members are all hidden.
        assertNotNull(HubJobsTest.find(settings, settings.getString(R.string.settings_leave_hub)));
        for (int title : new int[] { R.string.settings_rename_group, R.string.settings_delete_group,
                R.string.settings_add_members }) {
            assertNull(HubJobsTest.find(settings, settings.getString(title)));
        }
        // neither the creator nor the invitation opens anything for a member
        Preference creator = mApp.waitFor("the members", () -> HubJobsTest.find(settings, "Ann Lee"));
        assertNull(creator.getOnPreferenceClickListener());
        assertEquals(1, invitations(settings).size());
        assertNull(invitations(settings).get(0).getOnPreferenceClickListener());
    }

    private static List<Preference> invitations(GroupSettingsActivity settings) {
        List<Preference> found = new ArrayList<Preference>();
        // Pending invitations are the rows in the "MEMBERS" group whose title ends in " (invite
        // sent)".
        android.preference.PreferenceGroup members = (android.preference.PreferenceGroup) settings.findPreference("MEMBERS");
        for (int i = 0; i < members.getPreferenceCount(); i++) {
            if (String.valueOf(members.getPreference(i).getTitle()).endsWith(" (invite sent)")) {
                found.add(members.getPreference(i));
            }
        }
        return found;
    }

    @Test
    public void removingAMemberTheServerRefusesKeepsTheScreenAndSendsNoResult() throws Exception {
        StandIn.requireRunning();
        String ann = Accounts.createUser(StandIn.uniqueEmail("ann"), "Ann Lee");
        Group hub = Accounts.createHub(ann, "Lees");
        String bob = HubJobsTest.join("Bob Ray", ann, hub);
        Accounts.signIn(mApp, ann, Collections.singletonList(hub.getId()));
        // Bob has left meanwhile, on another device
        StandIn.<Void>await(cb -> new HubServer(bob, Accounts.PASSWORD).removeUserFromGroup(bob, hub.getId(), cb));

        Intent open = new Intent(Accounts.application(), GroupMemberSettingsActivity.class)
                .putExtra(Constants.ITEM_ID, bob).putExtra(Constants.GROUP_ID, hub.getId());
        GroupMemberSettingsActivity member = (GroupMemberSettingsActivity) mApp.start(open);
        HubJobsTest.find(member, member.getString(R.string.settings_remove_member)).performClick(member.getPreferenceScreen());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close once the server answers, then idles so any follow-up work
        // runs before the checks.
        mApp.waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        mApp.idle();
        assertEquals(member, mApp.top());
        assertFalse(member.isFinishing());
        // After the refusal the screen stays on top, is not finishing, and leaves its result at
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(member).getResultCode());

        // an id that is no member of the hub: nothing to show
        assertEquals(member, mApp.start(new Intent(open).putExtra(Constants.ITEM_ID, "nobody")));
        assertEquals(member.getString(R.string.settings_member_not_found), ShadowToast.getTextOfLatestToast());
    }
}
