/*
 * Writes Couchbase Lite documents into a group database and checks the group package's queries and
 * updates against them. The covered areas are per-list and per-creator task counts, list order,
 * comments and feed cards hidden per user, and member lookup. Tasks and user documents go in as
 * raw property maps through createTask and save; lists, posts, cards and comments go in through
 * their own create methods. setUp opens the database through a new Manager before each test.
 */
package com.belvomex.hubapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DeleteDocUpdater;
import com.belvomex.hubapp.util.DocUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Documents written as group/ and the task screens write them, read back through group/'s queries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GroupQueriesTest {
    private Database mDb;

    @Before
    public void setUp() throws Exception {
        Manager manager = new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), null);
        // openDatabase creates group_g1 if it does not exist yet.
        mDb = manager.openDatabase("group_g1", DbUtils.DEFAULT_GET_DB_OPTIONS);
    }

    /** A task document with the fields TaskListDataStore.createTaskDocument writes. */
    static String createTask(Database db, String listId, String name, Double position, boolean completed, String ownerId) throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("type", "Task");
        props.put("groupId", "g1");
        props.put("createdBy", "u1");
        props.put("createdAt", DocUtils.nowDateString());
        props.put("name", name);
        props.put("position", position);
        props.put("parentId", listId);
        props.put("completed", completed);
        // ownerId is written only when given, so unassigned tasks have no such key at all.
        if (ownerId != null) {
            props.put("ownerId", ownerId);
        }
        return save(db.createDocument(), props);
    }

    public static String save(Document doc, Map<String, Object> props) throws Exception {
        UnsavedRevision rev = doc.createRevision();
        // putAll adds to the properties the new revision starts with, so save can also update an
        // existing document.
        rev.getProperties().putAll(props);
        rev.save();
        // For a document from db.getDocument(id), the returned id is the one asked for.
        return doc.getId();
    }

    private TaskList createList(String name, double position) throws Exception {
        TaskList list = new TaskList();
        list.setGroupId("g1");
        list.setName(name);
        list.setPosition(position);
        list.setCreatedBy("u1");
        list.create(mDb);
        return list;
    }

    @Test
    public void taskCountsPerListAndInAll() throws Exception {
        TaskList groceries = createList("Groceries", 1);
        TaskList chores = createList("Chores", 2);
        // Groceries gets milk and eggs (open) and bread (completed); Chores gets dishes (open) and
        // laundry, deleted below. Pending is therefore 2 and 1, and open is 3 in all.
        createTask(mDb, groceries.getId(), "milk", 1.0, false, null);
        createTask(mDb, groceries.getId(), "eggs", 2.0, false, "u2");
        createTask(mDb, groceries.getId(), "bread", 3.0, true, null);
        createTask(mDb, chores.getId(), "dishes", 1.0, false, null);
        String deleted = createTask(mDb, chores.getId(), "laundry", 2.0, false, null);
        // Removed through the app's own delete updater, so the queries see a task deleted the way
        // the app deletes one.
        mDb.getExistingDocument(deleted).update(new DeleteDocUpdater("u1"));

        Map<String, Integer> pending = new HashMap<>();
        pending.put(groceries.getId(), 2);
        pending.put(chores.getId(), 1);
        assertEquals(pending, new PendingTaskCountQuery(mDb).call());
        assertEquals(Integer.valueOf(3), new OpenTaskCountQuery(mDb).call());
        // The two lists, both created by u1, give 2.
        assertEquals(java.util.Collections.singletonMap("u1", 2), new TaskGroupCountsByCreatorQuery(mDb).call());
        // The per-creator task count includes the completed and the deleted task, so all five
        // count.
        assertEquals(java.util.Collections.singletonMap("u1", 5), new TaskCountsByCreatorQuery(mDb).call());

        List<TaskList> lists = new TaskListsQuery(mDb).call();
        // Chores comes first even though its position (2) is higher than Groceries' (1).
        assertEquals(Arrays.asList("Chores", "Groceries"), Arrays.asList(lists.get(0).getName(), lists.get(1).getName()));

        // The same documents come back through a new Manager, as after a restart of the app.
        Database reopened = new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), null)
                .getExistingDatabase("group_g1");
        // A second Manager reads the same stored files, so the count stays 3.
        assertEquals(Integer.valueOf(3), new OpenTaskCountQuery(reopened).call());
        // A database that was never created comes back as null.
        assertNull(new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), null).getExistingDatabase("group_g2"));
    }

    @Test
    public void postCardAndCommentsHiddenPerUser() throws Exception {
        Post post = new Post();
        post.groupId = "g1";
        post.createdBy = "u1";
        post.setRawText("Picnic\nSaturday at noon");
        post.create(mDb);
        FeedCard card = FeedCard.forNewPost(post);
        card.create(mDb);

        Comment first = comment(post.id, "I'll bring cake");
        Comment second = comment(post.id, "Can't make it");
        // A comment under a different parent must not show up among the post's comments.
        comment(card.activityId, "elsewhere");
        // Hidden for u2 only; u1 still sees both comments.
        new HideCommentUpdate(mDb, second.getId(), "u2").call();

        assertEquals(new HashSet<>(Arrays.asList(first.getId(), second.getId())),
                ids(new CommentsQuery(mDb, post.id, "u1").call()));
        assertEquals(new HashSet<>(Arrays.asList(first.getId())), ids(new CommentsQuery(mDb, post.id, "u2").call()));

        FeedCard found = new FeedCardForObjectQuery(mDb, post.id).call();
        assertEquals(card.activityId, found.activityId);

        // A feed of at most 10 cards for u2; its one card carries the post's full text, newline
        // included.
        List<FeedCard> feed = new FeedQuery(RuntimeEnvironment.getApplication(), mDb, "u2", 10).call();
        assertEquals(1, feed.size());
        assertEquals(post.id, feed.get(0).objectId);
        assertEquals("Picnic\nSaturday at noon", feed.get(0).description);
        // After u2 hides the card, u2's feed is empty while u1's still holds it.
        new HideCardUpdate(mDb, card.activityId, "u2").call();
        assertEquals(0, new FeedQuery(RuntimeEnvironment.getApplication(), mDb, "u2", 10).call().size());
        assertEquals(1, new FeedQuery(RuntimeEnvironment.getApplication(), mDb, "u1", 10).call().size());
    }

    @Test
    public void groupMembersInTheOrderAsked() throws Exception {
        for (String[] user : new String[][] { { "u1", "Ann Smith" }, { "u2", "Bob Jones" } }) {
            Map<String, Object> props = new HashMap<>();
            props.put("type", "User");
            props.put("fullName", user[1]);
            props.put("profileImage", "https://hub-data.s3.amazonaws.com/" + user[0] + ".jpg");
            // getDocument with the user id makes the document id equal the id that
            // GroupMemberQuery is given.
            save(mDb.getDocument(user[0]), props);
        }

        // The unknown id is skipped, and the rest come back in the order asked: u2, then u1.
        List<GroupMember> members = new GroupMemberQuery(mDb, Arrays.asList("u2", "nobody", "u1")).call();

        assertEquals(2, members.size());
        assertEquals("u2", members.get(0).id);
        // The first name is the first word of fullName.
        assertEquals("Bob", members.get(0).getFirstName());
        assertEquals("https://hub-data.s3.amazonaws.com/u1.jpg", members.get(1).avatarUrl);
    }

    private Comment comment(String parentId, String text) throws Exception {
        Comment comment = new Comment();
        comment.setGroupId("g1");
        comment.setParentId(parentId);
        comment.setParentType("Note");
        comment.setCreatedBy("u1");
        comment.setText(text);
        comment.create(mDb);
        return comment;
    }

    /**
     * A set, so the comparison ignores the order in which CommentsQuery returns comments.
     */
    private static HashSet<String> ids(List<Comment> comments) {
        HashSet<String> ids = new HashSet<>();
        for (Comment comment : comments) {
            ids.add(comment.getId());
        }
        return ids;
    }
}
