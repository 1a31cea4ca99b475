/*
 * Drives HubServer's callback and synchronous calls and the Volley account lookup against the
 * servers that StandIn checks for. Every address comes from uniqueEmail, so repeated runs do not
 * collide on server state that survives between runs. Callback calls finish through StandIn.await
 * and lookups through StandIn.send. signIn replaces the AccountManager account that
 * HubServer(Context) reads, so a signIn must come before each new HubServer(mContext) that should
 * act as that user. HubServer(userId, password) carries its credentials directly and ignores the
 * AccountManager.
 */
package com.belvomex.hubapp.dataaccess;

import static com.belvomex.hubapp.dataaccess.StandIn.await;
import static com.belvomex.hubapp.dataaccess.StandIn.send;
import static com.belvomex.hubapp.dataaccess.StandIn.signIn;
import static com.belvomex.hubapp.dataaccess.StandIn.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;
import com.belvomex.hubapp.auth.AccountLookup;
import com.belvomex.hubapp.auth.AccountLookupRequest;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Sign-up, a first hub and an invitation, through HubServer and the Volley lookup, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HubServerTest {
    private Context mContext;

    @Before
    public void setUp() {
        // Checked before every test, so each test fails fast when the servers are down.
        StandIn.requireRunning();
        mContext = RuntimeEnvironment.getApplication();
    }

    private static AccountLookup lookUp(String email) throws Exception {
        // The future serves as both the success and error listener, so a failed request throws
        // from future.get inside send.
        RequestFuture<AccountLookup> future = RequestFuture.newFuture();
        return send(future, AccountLookupRequest.newRequest(email, future, future));
    }

    private String signUp(String email, String password, String name) throws Exception {
        // Completes with the new user's id; any refusal, such as a duplicate email, is thrown by
        // await.
        return await(cb -> new HubServer(mContext).createUser(email, password, name, null, cb));
    }

    private void invite(HubServer server, Group group, String email) throws Exception {
        Invitation invite = new Invitation();
        invite.setGroupId(group.getId());
        invite.setGroupName(group.getName());
        invite.setInviterName("Al Smith");
        invite.setEmailAddresses(Collections.singletonList(email));
        // The call has no result (Void); only a thrown error matters here.
        StandIn.<Void>await(cb -> server.createInvitations(Collections.singletonList(invite), cb));
    }

    @Test
    public void newUserCreatesHubAndInvitedMemberJoins() throws Exception {
        String email = uniqueEmail("al");
        // The padded, upper-cased form must still return an answer; no account exists yet, so
        // nothing is found and the sign-up title comes back.
        AccountLookup lookup = lookUp(" " + email.toUpperCase() + " ");
        assertFalse(lookup.foundAccount());
        assertFalse(lookup.hasInvites);
        assertEquals("Create your account", lookup.signupTitleText);

        String userId = signUp(email, "secret1", "Al Smith");
        assertEquals(userId, lookUp(email).userId);
        // Must precede the next line, because HubServer(Context) takes its user from the account
        // that signIn leaves.
        signIn(mContext, userId, "secret1");
        HubServer server = new HubServer(mContext);
        Group group = await(cb -> server.createGroup("Smiths", cb));
        assertEquals("Smiths", group.getName());

        String inviteeEmail = uniqueEmail("bo");
        invite(server, group, inviteeEmail);
        AccountLookup invitee = lookUp(inviteeEmail);
        assertFalse(invitee.foundAccount());
        // An invitation is visible through the lookup before the invitee has an account.
        assertTrue(invitee.hasInvites);

        String inviteeId = signUp(inviteeEmail, "secret2", "Bo Smith");
        // The invitee's id and password are passed explicitly, so this works on a HubServer signed
        // in as the inviter.
        List<Invitation> pending = await(cb -> server.getInvitations(inviteeId, "secret2", cb));
        assertEquals(1, pending.size());
        assertEquals("Smiths", pending.get(0).getGroupName());
        assertEquals("INVITED", pending.get(0).getStatus());

        // Switches the stored account to the invitee, so the HubServer built on the next line
        // accepts as the invitee.
        signIn(mContext, inviteeId, "secret2");
        List<Group> joined = await(cb -> new HubServer(mContext).acceptInvitations(
                Arrays.asList(pending.get(0).getId()), cb));
        assertEquals(group.getId(), joined.get(0).getId());
        // After accepting, the invitee has no pending invitations left.
        assertTrue(new HubServer(inviteeId, "secret2").synchronousGetInvitations(inviteeId, "secret2").isEmpty());
    }

    /** A password and a hub name outside Latin-1 reach the server as typed. */
    @Test
    public void textOutsideLatin1IsKept() throws Exception {
        String userId = signUp(uniqueEmail("lu"), "zażółć1", "Łukasz Wróbel");
        signIn(mContext, userId, "zażółć1");
        Group group = await(cb -> new HubServer(mContext).createGroup("Łódź", cb));
        assertEquals("Łódź", group.getName());
    }

    @Test
    public void refusalsReachTheCaller() throws Exception {
        String email = uniqueEmail("cy");
        String userId = signUp(email, "secret3", "Cy Jones");
        // An unknown email yields null rather than an exception.
        assertNull(new HubServer(mContext).synchronousGetUserId(uniqueEmail("nobody")));
        try {
            signUp(email, "other", "Cy Again");
            fail("a second account for one email");
        } catch (Exception expected) {
            // The refusal reaches the callback as an exception whose message carries the server's
            // account_exists code.
            assertTrue(expected.getMessage(), expected.getMessage().contains("account_exists"));
        }
        try {
            // A wrong password surfaces synchronously as HubServerAuthenticationException.
            new HubServer(mContext).synchronousGetInvitations(userId, "wrong");
            fail("wrong password accepted");
        } catch (HubServer.HubServerAuthenticationException expected) {
        }

        signIn(mContext, userId, "secret3");
        HubServer creator = new HubServer(mContext);
        Group group = await(cb -> creator.createGroup("Joneses", cb));
        String inviteeEmail = uniqueEmail("di");
        invite(creator, group, inviteeEmail);
        String inviteeId = signUp(inviteeEmail, "secret4", "Di Jones");
        // The creator's HubServer reads the invitee's invitations because the invitee's
        // credentials are passed explicitly.
        String inviteId = creator.synchronousGetInvitations(inviteeId, "secret4").get(0).getId();

        // Built from explicit credentials, because the AccountManager still holds the creator's
        // account.
        HubServer invitee = new HubServer(inviteeId, "secret4");
        try {
            // A non-member's delete is reported as an authentication refusal.
            StandIn.<Void>await(cb -> invitee.deleteGroup(group.getId(), cb));
            fail("a non-member deleted the hub");
        } catch (HubServer.HubServerAuthenticationException expected) {
        }
        StandIn.<Void>await(cb -> creator.deleteGroup(group.getId(), cb));
        try {
            // With the hub deleted, accepting the earlier invitation fails with the group-deleted
            // exception.
            StandIn.<List<Group>>await(cb -> invitee.acceptInvitations(Arrays.asList(inviteId), cb));
            fail("joined a deleted hub");
        } catch (HubServer.HubAcceptInviteGroupDeletedException expected) {
        }
    }
}
