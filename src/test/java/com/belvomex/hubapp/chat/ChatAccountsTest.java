package com.belvomex.hubapp.chat;

import static com.belvomex.hubapp.dataaccess.StandIn.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Chat accounts and rosters that stubs/server makes on prosody, seen as XmppChatManager logs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatAccountsTest {

    /** The roster a user gets on logging in to chat with the account's id and password. */
    private static Set<String> roster(String userId, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("chat.messaging.example", 5222);
        config.setCompressionEnabled(false);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        try {
            connection.login(userId, password);
            Set<String> entries = new TreeSet<>();
            for (RosterEntry entry : connection.getRoster().getEntries()) {
                entries.add(entry.getUser() + " " + entry.getType());
            }
            return entries;
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void membersOfAHubAreInEachOthersRosters() throws Exception {
        StandIn.requireRunning();
        Context context = RuntimeEnvironment.getApplication();
        String inviteeEmail = StandIn.uniqueEmail("gus");
        String creator = await(cb -> new HubServer(context).createUser(StandIn.uniqueEmail("flo"), "pw-flo", "Flo", null, cb));
        String invitee = await(cb -> new HubServer(context).createUser(inviteeEmail, "pw-gus", "Gus", null, cb));
        HubServer creatorServer = new HubServer(creator, "pw-flo");
        Group group = await(cb -> creatorServer.createGroup("Band", cb));
        Invitation invite = new Invitation();
        invite.setGroupId(group.getId());
        invite.setEmailAddresses(Collections.singletonList(inviteeEmail));
        StandIn.<Void>await(cb -> creatorServer.createInvitations(Collections.singletonList(invite), cb));
        HubServer inviteeServer = new HubServer(invitee, "pw-gus");
        String inviteId = inviteeServer.synchronousGetInvitations(invitee, "pw-gus").get(0).getId();
        StandIn.<java.util.List<Group>>await(cb -> inviteeServer.acceptInvitations(Arrays.asList(inviteId), cb));

        assertEquals(Collections.singleton(invitee + "@chat.messaging.example both"), roster(creator, "pw-flo"));
        assertEquals(Collections.singleton(creator + "@chat.messaging.example both"), roster(invitee, "pw-gus"));

        StandIn.<Void>await(cb -> inviteeServer.removeUserFromGroup(invitee, group.getId(), cb));
        assertEquals(Collections.emptySet(), roster(creator, "pw-flo"));
    }
}
