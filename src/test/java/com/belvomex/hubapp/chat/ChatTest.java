/*
 * Runs the app's chat end to end on Robolectric against a running backend: the app is signed in as
 * mMe through the App driver, while other hub members connect as ordinary XMPP clients built with
 * Smack. setUp creates mMe and a hub; each test joins members by invitation and acceptance, opens
 * their devices, then drives screens and polls view contents or provider rows with mApp.waitFor
 * until the expected state appears. The helpers at the end read roster and message rows off the
 * list adapters, count ChatProvider and RosterProvider rows, and list posted notifications.
 */
package com.belvomex.hubapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.ChatActivity;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.fragment.RosterFragment;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Issue 10's jobs: chat between members of a hub, the app signed in as one of them and the others
 * on their own devices (plain XMPP clients), against stubs/server and prosody.
 */
@RunWith(AppTestRunner.class)
public class ChatTest {
    /**
     * Appended to a user id to form the bare chat address; send() addresses messages with it and
     * the sender check compares against it.
     */
    private static final String DOMAIN = "@chat.messaging.example";

    private final App mApp = new App();
    /**
     * Every connection device() opens, kept so tearDown can disconnect each one.
     */
    private final List<XMPPConnection> mDevices = new ArrayList<XMPPConnection>();
    private String mMe;
    /**
     * The hub mMe creates in setUp; member() joins users to it.
     */
    private Group mHub;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mMe = Accounts.createUser(StandIn.uniqueEmail("mia"), "Mia Ross");
        mHub = Accounts.createHub(mMe, "Rosses");
    }

    @After
    public void tearDown() throws Exception {
        mApp.close();
        for (XMPPConnection device : mDevices) {
            device.disconnect();
        }
    }

    @Test
    public void rosterListsTheHubsMembersByLatestMessageThenOtherHubs() throws Exception {
        // Two members of Rosses and one of Band give five roster rows: two headers and three
        // members.
        String ben = member("Ben Ross", mHub);
        String cal = member("Cal Ross", mHub);
        Group band = Accounts.createHub(mMe, "Band");
        member("Dee Day", band);
        XMPPConnection benDevice = device(ben);
        XMPPConnection calDevice = device(cal);

        // Signed in to both hubs with Rosses first; the expected rows below list Rosses' members
        // first and Band's under the other-groups header.
        Accounts.signIn(mApp, mMe, Arrays.asList(mHub.getId(), band.getId()));
        final MainActivity main = (MainActivity) mApp.launch();
        final RosterFragment roster = (RosterFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.roster_frame);
        // Each condition answers null until its state holds; here that state is the five rows.
        mApp.waitFor("the roster", () -> rows(roster).size() == 5 ? true : null);

        // one at a time: Robolectric mixes up ordered broadcasts to one receiver that overlap
        send(benDevice, mMe, "from ben");
        // Waiting for the first notification ensures Ben's message is handled before Cal's is
        // sent.
        mApp.waitFor("ben's notification", () -> notifications().size() == 1 ? true : null);
        send(calDevice, mMe, "from cal");

        // Cal's message is the later one, so Cal comes first; each shows its last message and one
        // unread. Dee has exchanged nothing, so text and badge are empty, giving "Dee Day:  ()".
        mApp.waitFor("the roster by latest message", () -> rows(roster).equals(Arrays.asList(
                "Rosses", "Cal Ross: from cal (1)", "Ben Ross: from ben (1)",
                main.getString(R.string.roster_other_groups), "Dee Day:  ()")) ? true : null);
    }

    @Test
    public void chatWindowSendsReceivesMarksReadAndDeletes() throws Exception {
        String ben = member("Ben Ross", mHub);
        XMPPConnection benDevice = device(ben);
        BlockingQueue<Message> benReceived = inbox(benDevice);
        // Sent before the app signs in, so the server holds it until Mia connects.
        send(benDevice, mMe, "sent while you were away");
        // sentBy is read after the send and the app connects only two seconds later, so a stored
        // date at or before sentBy can come only from the delay stamp, not from arrival.
        long sentBy = System.currentTimeMillis();
        Thread.sleep(2000);

        Accounts.signIn(mApp, mMe, Collections.singletonList(mHub.getId()));
        MainActivity main = (MainActivity) mApp.launch();
        RosterFragment roster = (RosterFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.roster_frame);
        mApp.waitFor("Ben in the roster", () -> rows(roster).size() == 2 ? true : null);
        ListView rosterList = roster.getListView();
        // Position 1 is Ben, below the hub header at position 0.
        rosterList.performItemClick(null, 1, rosterList.getItemIdAtPosition(1));
        final ChatActivity chat = mApp.waitForScreen(ChatActivity.class);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        mApp.waitFor("the message kept by the server", () -> messages(messages)
                .equals(Collections.singletonList("sent while you were away")) ? true : null);
        // dated by the server's delay stamp, not when it arrived
        try (Cursor kept = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ChatProvider.CONTENT_URI, new String[] {"date"}, null, null, null)) {
            kept.moveToFirst();
            assertTrue(kept.getLong(0) <= sentBy);
        }

        // the input beside the send button (message rows have text views of that id too)
        View input = ((View) chat.findViewById(R.id.button).getParent()).findViewById(R.id.text);
        ((EditText) input).setText("hello Ben");
        chat.findViewById(R.id.button).performClick();
        // Waits up to 30 seconds for the message on Ben's queue, filled by inbox().
        Message got = benReceived.poll(30, TimeUnit.SECONDS);
        assertEquals("hello Ben", got.getBody());
        // The sender comes as a full address with a resource after '/'; only the bare part is
        // compared.
        assertEquals(mMe + DOMAIN, got.getFrom().split("/")[0]);

        send(benDevice, mMe, "hi Mia");
        mApp.waitFor("the answer", () -> messages(messages).equals(Arrays.asList(
                "sent while you were away", "hello Ben", "hi Mia")) ? true : null);
        // incoming messages are marked read a moment after they show
        mApp.waitFor("read messages", () -> count("from_me = 0 AND read = 0") == 0 ? true : null);

        // back from another screen, the window still reloads when a member's details change
        mApp.start(new Intent(chat, android.app.Activity.class));
        mApp.back();
        // settled() returns only once pending loads, including the one after marking read, have
        // landed, so the cursor can change after this only through the broadcast.
        final Cursor shown = settled(messages);
        // An UPDATE broadcast with item type User; the reload shows as a cursor object other than
        // shown.
        chat.sendBroadcast(new Intent("com.belvomex.hub.intent.UPDATE")
                .putExtra("com.belvomex.hub.item.Type", "User"));
        mApp.waitFor("a reload", () -> ((CursorAdapter) messages.getAdapter()).getCursor() != shown ? true : null);

        // Position 1 is "hello Ben", the message Mia sent; checking it starts the list's choice
        // action mode.
        messages.setItemChecked(1, true);
        mApp.idle();
        ActionMode mode = choiceActionMode(messages);
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        mApp.waitFor("the deleted message gone", () -> messages(messages).equals(Arrays.asList(
                "sent while you were away", "hi Mia")) ? true : null);
        // count(null) counts every stored message, so 2 shows the row was removed from the
        // provider, not only from the list.
        assertEquals(2, count(null));
    }

    @Test
    public void messageOutsideTheChatWindowNotifiesAndOpensTheConversation() throws Exception {
        String ben = member("Ben Ross", mHub);
        XMPPConnection benDevice = device(ben);
        Accounts.signIn(mApp, mMe, Collections.singletonList(mHub.getId()));
        mApp.launch();
        // the app is connected once the roster is in
        mApp.waitFor("the roster", () -> count(null) == 0 && rosterCount() == 1 ? true : null);

        send(benDevice, mMe, "are you there?");
        // The condition returns the first notification itself, which waitFor hands back once it is
        // non-null.
        Notification notification = mApp.waitFor("a notification", () ->
                notifications().isEmpty() ? null : notifications().get(0));
        assertEquals("are you there?", shadowOf(notification).getContentText().toString());

        // The notification's PendingIntent is unwrapped to the Intent it would fire, and starting
        // it opens the screen a tap would open.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        final ChatActivity chat = (ChatActivity) mApp.start(open);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        mApp.waitFor("the conversation", () -> messages(messages)
                .equals(Collections.singletonList("are you there?")) ? true : null);

        // with the window in front, no notification
        send(benDevice, mMe, "ok, talk now");
        mApp.waitFor("the second message", () -> messages(messages).size() == 2 ? true : null);
        // Still only the first notification: the second message arrived while the chat window was
        // in front.
        assertEquals(1, notifications().size());
    }

    @Test
    public void messageSentRightAfterAQuickReturnFromSettingsIsDelivered() throws Exception {
        XMPPConnection benDevice = device(member("Ben Ross", mHub));
        BlockingQueue<Message> benReceived = inbox(benDevice);
        Accounts.signIn(mApp, mMe, Collections.singletonList(mHub.getId()));
        MainActivity main = (MainActivity) mApp.launch();
        RosterFragment roster = (RosterFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.roster_frame);
        mApp.waitFor("Ben in the roster", () -> rows(roster).size() == 2 ? true : null);

        // the chat connection closes while the screen is away, and opens again at its return
        Accounts.click(mApp, main.findViewById(R.id.settings_button));
        // The settings screen is opened and left at once, before anything is sent.
        mApp.waitForScreen(SettingsPreferenceActivity.class);
        mApp.back();
        ListView rosterList = roster.getListView();
        rosterList.performItemClick(null, 1, rosterList.getItemIdAtPosition(1));
        ChatActivity chat = mApp.waitForScreen(ChatActivity.class);
        ((EditText) ((View) chat.findViewById(R.id.button).getParent()).findViewById(R.id.text))
                .setText("Are you home yet?");
        chat.findViewById(R.id.button).performClick();
        Message got = benReceived.poll(30, TimeUnit.SECONDS);
        // A missing message is compared as null, so it fails as an assertion rather than a
        // NullPointerException.
        assertEquals("Are you home yet?", got == null ? null : got.getBody());
    }

    @Test
    public void memberRemovedFromTheHubLeavesTheRoster() throws Exception {
        String ben = member("Ben Ross", mHub);
        Accounts.signIn(mApp, mMe, Collections.singletonList(mHub.getId()));
        mApp.launch();
        mApp.waitFor("Ben in the roster", () -> rosterCount() == 1 ? true : null);

        HubServer mine = new HubServer(mMe, Accounts.PASSWORD);
        // Removed through the backend as Mia, the hub's creator; the app must learn of it with no
        // further action in the test.
        StandIn.<Void>await(cb -> mine.removeUserFromGroup(ben, mHub.getId(), cb));
        // The roster held only Ben, so a count of 0 means he has left it.
        mApp.waitFor("Ben gone from the roster", () -> rosterCount() == 0 ? true : null);
    }

    private static List<Notification> notifications() {
        // All notifications posted so far, as recorded by Robolectric's NotificationManager
        // shadow.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A user who joins the hub (invited by me, accepting). */
    private String member(String name, Group hub) throws Exception {
        // The lowercased first name seeds a unique address; for "Ben Ross" that is ben.
        String email = StandIn.uniqueEmail(name.split(" ")[0].toLowerCase());
        String id = Accounts.createUser(email, name);
        Accounts.invite(mMe, hub, email);
        HubServer theirs = new HubServer(id, Accounts.PASSWORD);
        // The user is new, so the first pending invitation is the one just sent.
        String inviteId = theirs.synchronousGetInvitations(id, Accounts.PASSWORD).get(0).getId();
        // Blocks until the acceptance callback returns.
        StandIn.<List<Group>>await(cb -> theirs.acceptInvitations(Collections.singletonList(inviteId), cb));
        return id;
    }

    /** That member's own chat client, signed in. */
    private XMPPConnection device(String userId) throws Exception {
        // Connects to port 5222 on the chat domain, as the member's own device would.
        ConnectionConfiguration config = new ConnectionConfiguration("chat.messaging.example", 5222);
        // A dropped connection stays down instead of reconnecting on its own during the test.
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(userId, Accounts.PASSWORD);
        mDevices.add(connection);
        return connection;
    }

    private static BlockingQueue<Message> inbox(XMPPConnection device) {
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        // Smack calls the listener on its own thread; the blocking queue hands messages to the
        // test thread, and the filter passes only Message packets, so the cast holds.
        device.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                inbox.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        return inbox;
    }

    private static void send(XMPPConnection device, String to, String body) {
        // Addressed to the recipient's bare address, with type chat.
        Message message = new Message(to + DOMAIN, Message.Type.chat);
        message.setBody(body);
        device.sendPacket(message);
    }

    /** The roster's rows: headers, and members as "name: last message (unread)". */
    private static List<String> rows(RosterFragment roster) {
        List<String> rows = new ArrayList<String>();
        ListView list = roster.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, so the result does not depend on
            // which rows the list has laid out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.text);
            // Header rows have an R.id.text view; member rows instead have text1 for the name,
            // text2 for the last message and a badge.
            if (header != null) {
                rows.add(String.valueOf(header.getText()));
            } else {
                rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                        + ((TextView) row.findViewById(android.R.id.text2)).getText() + " ("
                        + ((TextView) row.findViewById(R.id.badge)).getText() + ")");
            }
        }
        return rows;
    }

    private static List<String> messages(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Each message row's text is in its R.id.text view.
            texts.add(String.valueOf(((TextView) row.findViewById(R.id.text)).getText()));
        }
        return texts;
    }

    /**
     * The list's cursor once the loads under way have been delivered (and the rows shown were
     * marked read, which reloads too).
     */
    private Cursor settled(ListView list) throws InterruptedException {
        Cursor cursor;
        // Each pass samples the cursor, waits 2.5 seconds and runs pending work; the loop ends
        // when a pass leaves the same cursor in place, so it always takes at least 2.5 seconds.
        do {
            cursor = ((CursorAdapter) list.getAdapter()).getCursor();
            Thread.sleep(2500);
            mApp.idle();
        } while (cursor != ((CursorAdapter) list.getAdapter()).getCursor());
        return cursor;
    }

    /**
     * A null selection counts every stored chat message.
     */
    private static int count(String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ChatProvider.CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Rows in the roster provider; members only, so one member gives 1.
     */
    private static int rosterCount() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(com.belvomex.hubapp.provider.RosterProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The action mode a long press or check starts on a multiple-choice list. */
    private static ActionMode choiceActionMode(ListView list) throws Exception {
        // AbsListView keeps the action mode started by multiple-choice checking in a private
        // field, so reflection reads it from the list.
        java.lang.reflect.Field field = android.widget.AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(list);
    }
}
