package com.belvomex.hubapp.app.main;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.calendar.Event;
import com.belvomex.hubapp.calendar.HubCalendar;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.dataaccess.dao.Invitation;
import com.belvomex.hubapp.group.Comment;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.group.Post;
import com.belvomex.hubapp.group.TaskList;
import com.belvomex.hubapp.task.TaskListDataStore;
import com.belvomex.hubapp.task.TaskListItem;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.util.DbUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Another member of a hub (invited by a member, invitation accepted) writing on their own device
 * with the app's classes; {@link #push()} sends it all to stubs/server's group database.
 */
final class OtherMember {
    final String id;
    final String email;
    Database device;
    private Group mHub;

    OtherMember(String name) throws Exception {
        email = StandIn.uniqueEmail(name.toLowerCase().split(" ")[0]);
        id = Accounts.createUser(email, name);
    }

    /** Invited to the hub by a member, accepts, and uses it on this member's device. */
    OtherMember joins(String inviterId, Group hub) throws Exception {
        Accounts.invite(inviterId, hub, email);
        acceptInvitations(id);
        return use(hub);
    }

    /** Accepts every invitation pending for this user, as InvitationsFragment does. */
    static void acceptInvitations(String userId) throws Exception {
        HubServer server = new HubServer(userId, Accounts.PASSWORD);
        List<Invitation> invitations = StandIn.await(cb -> server.getInvitations(userId, Accounts.PASSWORD, cb));
        List<String> ids = new ArrayList<String>();
        for (Invitation invitation : invitations) {
            ids.add(invitation.getId());
        }
        StandIn.<List<Group>>await(cb -> server.acceptInvitations(ids, cb));
    }

    /** The hub's database on this member's own device, with the views the app defines on it. */
    OtherMember use(Group hub) throws Exception {
        mHub = hub;
        final File dir = Files.createTempDirectory("device").toFile();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return dir;
            }
        };
        Manager manager = new Manager(new AndroidContext(context), null);
        device = manager.openDatabase("group_" + hub.getId(), DbUtils.DEFAULT_GET_DB_OPTIONS);
        Field field = HubApplication.class.getDeclaredField("mDbManager");
        field.setAccessible(true);
        Object appManager = field.get(Accounts.application());
        field.set(Accounts.application(), manager);
        try {
            Accounts.application().initDb(device.getName());
        } finally {
            field.set(Accounts.application(), appManager);
        }
        return this;
    }

    /** A post as Group.createPost writes it, with its feed card. */
    String post(String text, String photoUrl) throws Exception {
        Post post = new Post();
        post.groupId = mHub.getId();
        post.createdBy = id;
        post.photoUrl = photoUrl;
        post.setRawText(text);
        post.create(device);
        FeedCard.forNewPost(post).create(device);
        return post.id;
    }

    /** An hour-long event from the given start, as the calendar's editor adds it. */
    String event(String name, Date start, String rrule) {
        Event event = new Event();
        event.setName(name);
        event.setStartDate(start);
        event.setEndDate(new Date(start.getTime() + TimeUnit.HOURS.toMillis(1)));
        event.setTimeZone("UTC");
        event.setRRule(rrule);
        new HubCalendar(RuntimeEnvironment.getApplication(), Accounts.application().getPreferences(),
                id, mHub.getId(), device).addEvent(event);
        return event.getDocumentId();
    }

    /** A task list with new tasks, as the task list screen saves them; the task ids. */
    List<String> taskList(String name, String... tasks) throws Exception {
        TaskList list = new TaskList();
        list.setGroupId(mHub.getId());
        list.setName(name);
        list.setPosition(System.currentTimeMillis());
        list.setCreatedBy(id);
        list.create(device);
        List<TaskListItem> items = new ArrayList<TaskListItem>();
        for (int i = 0; i < tasks.length; i++) {
            TaskListItem item = new TaskListItem();
            item.setName(tasks[i]);
            item.setPosition(i);
            item.setParentId(list.getId());
            items.add(item);
        }
        TaskListDataStore store = new TaskListDataStore(id, mHub.getId(), device);
        store.insertTaskListItems(items);
        store.updateTaskListItems(items, Collections.<TaskListItem>emptyList());
        List<String> ids = new ArrayList<String>();
        for (TaskListItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    /** A comment on one of the hub's items with its DISCUSSED feed card. */
    void comment(String parentId, String parentType, String text) throws Exception {
        Comment comment = new Comment();
        comment.setGroupId(mHub.getId());
        comment.setParentId(parentId);
        comment.setParentType(parentType);
        comment.setCreatedBy(id);
        comment.setText(text);
        comment.create(device);
        FeedCard card = new FeedCard();
        card.action = FeedCard.ACTION_DISCUSSED;
        card.type = parentType;
        card.objectId = parentId;
        card.groupId = mHub.getId();
        card.createdBy = id;
        card.actorId = id;
        card.title = text;
        card.create(device);
    }

    /** A one-shot push of the device's database to the server, as the app's push replication. */
    void push() throws Exception {
        URL url = new URL(String.format("https://%s:%s@replica.example/group_%s",
                id, Uri.encode(Accounts.PASSWORD), mHub.getId()));
        Replication push = device.createPushReplication(url);
        final CountDownLatch stopped = new CountDownLatch(1);
        push.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                    stopped.countDown();
                }
            }
        });
        push.start();
        assertTrue("push still running", stopped.await(30, TimeUnit.SECONDS));
    }
}
