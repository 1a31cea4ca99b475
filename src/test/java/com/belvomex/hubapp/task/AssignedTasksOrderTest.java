/*
 * Checks the Task/byAssignedTo Couchbase Lite view built by AssignedTasksView.MAPPER, the
 * AssignedTaskListLoader that reads it, and DeleteDocUpdater when its save meets a conflict. setUp
 * opens a local database through Robolectric's application and registers the map function; no
 * server is involved. The tests save documents with GroupQueriesTest.save, then run the loader or
 * query the view directly.
 */
package com.belvomex.hubapp.task;

import static org.junit.Assert.assertEquals;

import com.belvomex.hubapp.group.AssignedTasksView;
import com.belvomex.hubapp.group.GroupQueriesTest;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DeleteDocUpdater;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Task/byAssignedTo index as HubApplication.initDb registers it, and updates that meet a conflict. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AssignedTasksOrderTest {
    private Database mDb;

    @Before
    public void setUp() throws Exception {
        Manager manager = new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), null);
        mDb = manager.openDatabase("group_g1", DbUtils.DEFAULT_GET_DB_OPTIONS);
        // Couchbase Lite rebuilds the index when this version string changes, so it must change
        // whenever the mapper does.
        mDb.getView("Task/byAssignedTo").setMap(AssignedTasksView.MAPPER, "4");
    }

    /**
     * Builds an open task in list1; a null owner leaves ownerId out entirely, while a null
     * position is stored as given. The document id is returned.
     */
    private String task(String name, Double position, String ownerId) throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("type", "Task");
        props.put("name", name);
        props.put("position", position);
        props.put("parentId", "list1");
        props.put("completed", false);
        if (ownerId != null) {
            props.put("ownerId", ownerId);
        }
        return GroupQueriesTest.save(mDb.createDocument(), props);
    }

    @Test
    public void assignedTasksComeHighestPositionFirst() throws Exception {
        // The tasks are saved out of order, so the order in the result can come only from the
        // index.
        task("b", 2.0, "u1");
        task("c", 3.0, "u1");
        task("a", 1.0, "u1");
        task("no position", null, "u1");
        task("other owner", 5.0, "u2");
        task("unassigned", 4.0, null);
        // The task is marked deleted by user u1; it appears neither in the loader's result nor in
        // the index keys below.
        mDb.getExistingDocument(task("deleted", 9.0, "u1")).update(new DeleteDocUpdater("u1"));
        Map<String, Object> user = new HashMap<>();
        user.put("type", "User");
        user.put("fullName", "Ann Marie Smith");
        // A User document whose id is the owner id supplies the owner's name to the loader.
        GroupQueriesTest.save(mDb.getDocument("u1"), user);

        List<Map<String, Object>> rows = new AssignedTaskListLoader(RuntimeEnvironment.getApplication(), mDb, "u1")
                .loadInBackground();

        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            names.add((String) row.get("name"));
        }
        // Only u1's tasks that have a position come back, highest first: c (3), b (2), a (1). The
        // task with no position, the other owner's task, the unassigned task and the deleted task
        // are all left out.
        assertEquals(Arrays.asList("c", "b", "a"), names);
        // The name is shortened to its first word and the initial of its second: "Ann Marie Smith"
        // becomes "Ann M.".
        assertEquals("Ann M.", rows.get(0).get("ownerName"));

        // The whole index in key order: null before numbers, owner strings before the empty map
        // of unassigned tasks.
        List<Object> keys = new ArrayList<>();
        for (QueryRow row : mDb.getExistingView("Task/byAssignedTo").createQuery().run()) {
            keys.add(row.getKey());
        }
        assertEquals(Arrays.<Object>asList(Arrays.asList("u1", null), Arrays.asList("u1", 1.0), Arrays.asList("u1", 2.0),
                Arrays.asList("u1", 3.0), Arrays.asList("u2", 5.0), Arrays.asList(Collections.emptyMap(), 4.0)), keys);
    }

    @Test
    public void updateMeetingAConflictRunsAgainOnTheNewRevision() throws Exception {
        final Document doc = mDb.getExistingDocument(task("dishes", 1.0, "u1"));
        final DeleteDocUpdater delete = new DeleteDocUpdater("u2");
        // A one-element array lets the anonymous updater count its calls.
        final int[] calls = { 0 };

        SavedRevision saved = doc.update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision newRevision) {
                // Only the first call saves a competing revision, so saving this first newRevision
                // conflicts and update calls the updater again on the new current revision.
                if (calls[0]++ == 0) {
                    // Someone else renames the task before this revision is saved.
                    UnsavedRevision other = doc.createRevision();
                    other.getProperties().put("name", "wash dishes");
                    try {
                        other.save();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
                // Each call, including the retry, hands the revision to DeleteDocUpdater, which
                // flags it deleted.
                return delete.update(newRevision);
            }
        });

        // Two calls: the first attempt met the conflict, and the second was saved.
        assertEquals(2, calls[0]);
        assertEquals(saved.getId(), doc.getCurrentRevision().getId());
        // The rename survives because the retry was built on the renamed revision.
        assertEquals("wash dishes", doc.getProperty("name"));
        assertEquals(true, doc.getProperty("isDeleted"));
        // The history holds three revisions: the original, the rename and the delete flag.
        assertEquals(3, saved.getRevisionHistory().size());
        // The current revision is counted among the conflicting ones, so 1 means no other branch
        // remains.
        assertEquals(1, doc.getConflictingRevisions().size());
        // Already flagged: the updater declines and no revision is saved.
        assertEquals(null, doc.update(delete));
        assertEquals(saved.getId(), doc.getCurrentRevision().getId());
    }
}
