package com.belvomex.hubapp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.fragment.TaskGroupFragment;
import com.belvomex.hubapp.group.TaskList;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import dagger.ObjectGraph;

@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    private HubApplication mApp;
    private Session mSession;
    private String mUserId;
    private String mGroupId;

    @Before
    public void setUp() throws Exception {
        StandIn.assumeRunning();
        mApp = (HubApplication) RuntimeEnvironment.getApplication();
        // Parse.initialize (HubApplication.onCreate) made android's SSLCertificateSocketFactory the
        // JVM's default, which can't make sockets under Robolectric.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(javax.net.ssl.SSLContext.getDefault().getSocketFactory());
        String email = StandIn.uniqueEmail("ann");
        mUserId = StandIn.await(cb -> new HubServer(mApp).createUser(email, "secret1", "Ann Smith", null, cb));
        StandIn.signIn(mApp, mUserId, "secret1");
        Group group = StandIn.await(cb -> new HubServer(mApp).createGroup("Smiths", cb));
        mGroupId = group.getId();
        mApp.setGroupIds(Collections.singleton(mGroupId));
        Field f = HubApplication.class.getDeclaredField("mObjectGraph");
        f.setAccessible(true);
        mSession = ((ObjectGraph) f.get(mApp)).get(Session.class);
        mSession.seedDatabase(mUserId, "secret1", Collections.singleton(mGroupId));
        waitFor(() -> mApp.getDb(mGroupId) != null && mApp.getDb(mGroupId).getExistingDocument(mGroupId) != null);
        mApp.setCurrentGroupId(mGroupId);
        mSession.loadAccount();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    private TaskGroupFragment openTaskLists() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportActionBar().getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return (TaskGroupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void taskLists() throws Exception {
        TaskGroupFragment fragment = openTaskLists();
        ListView list = (ListView) fragment.getView().findViewById(R.id.taskgroup_list);

        // New list from the menu and the name box.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_add);
        EditText input = (EditText) fragment.getView().findViewById(android.R.id.input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Groceries");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> list.getAdapter().getCount() == 2);
        TaskList groceries = (TaskList) ((android.util.Pair<?, ?>) list.getAdapter().getItem(1)).first;

        // Two open tasks, one of them assigned to the user, and a completed one.
        TaskListItem milk = item(groceries.getId(), "milk", mUserId, false);
        new TaskListDataStore(mUserId, mGroupId, mApp.getDb(mGroupId)).insertTaskListItems(Arrays.asList(
                milk, item(groceries.getId(), "eggs", null, false), item(groceries.getId(), "bread", null, true)));
        waitFor(() -> "(2)".equals(text(list.getChildAt(1), android.R.id.text2))
                && "(1)".equals(text(list.getChildAt(0), android.R.id.text2)));
        assertEquals("Groceries", text(list.getChildAt(1), android.R.id.text1));

        // Rename in the selection mode, then delete after confirming.
        list.setItemChecked(1, true);
        ShadowLooper.idleMainLooper();
        ((EditText) list.getChildAt(1).findViewById(android.R.id.text1)).setText("Food");
        // Unchecking the last row ends the selection mode, which saves the renamed list.
        list.setItemChecked(1, false);
        waitFor(() -> "Food".equals(text(list.getChildAt(1), android.R.id.text1)));
        assertEquals("Food", mSession.getCurrentGroup().getTaskList(groceries.getId()).getName());
        list.setItemChecked(1, true);
        ShadowLooper.idleMainLooper();
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    private TaskListActivity openList(TaskGroupFragment fragment, String name) throws Exception {
        ListView list = (ListView) fragment.getView().findViewById(R.id.taskgroup_list);
        waitFor(() -> {
            for (int i = 1; i < list.getChildCount(); i++) {
                if (name.equals(text(list.getChildAt(i), android.R.id.text1))) {
                    list.performItemClick(list.getChildAt(i), i, 0);
                    return true;
                }
            }
            return false;
        });
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        return Robolectric.buildActivity(TaskListActivity.class, intent).setup().get();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** The task document of that name that is not deleted, or null. */
    private Document task(String name) throws Exception {
        for (QueryRow row : mApp.getDb(mGroupId).getExistingView("Task/byTaskGroupId").createQuery().run()) {
            if (name.equals(row.getDocument().getProperty("name"))) {
                return row.getDocument();
            }
        }
        return null;
    }

    @Test
    public void tasksInAList() throws Exception {
        String other = mSession.getCurrentGroup().createTaskList("Other").getId();
        mSession.getCurrentGroup().createTaskList("Chores");
        TaskListActivity activity = openList(openTaskLists(), "Chores");
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // Add three tasks, one per "next" on the keyboard.
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        EditText input = (EditText) activity.findViewById(android.R.id.input);
        for (String name : new String[] { "dishes", "laundry", "vacuum" }) {
            input.setText(name);
            input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
        activity.mActionMode.finish();
        waitFor(() -> rows(list).equals(Arrays.asList("vacuum", "laundry", "dishes")) && task("dishes") != null);

        // Drag the first task to the end.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list)).drop(2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("dishes", "vacuum", "laundry"), rows(list));

        // Complete one: it goes to the completed section, which hides and shows.
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("vacuum", "laundry", "1 completed task", "dishes"), rows(list));
        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("vacuum", "laundry", "1 completed task"), rows(list));
        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        // Sorting by name (the hub is in its trial, so the paid sort applies).
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("laundry", "vacuum", "1 completed task", "dishes"), rows(list));

        // Move "vacuum" to the other list.
        shadowOf(activity).clickMenuItem(R.id.menu_move);
        ShadowLooper.idleMainLooper();
        ((CheckBox) list.getChildAt(1).findViewById(android.R.id.checkbox)).setChecked(true);
        activity.mActionMode.finish();
        ShadowLooper.idleMainLooper();
        AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
        ListView lists = (ListView) move.findViewById(android.R.id.list);
        waitFor(() -> lists.getAdapter() != null && lists.getAdapter().getCount() == 1);
        lists.performItemClick(null, 0, 0);
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Document vacuum = task("vacuum");
        waitFor(() -> rows(list).equals(Arrays.asList("laundry", "1 completed task", "dishes")));
        assertEquals(other, vacuum.getProperty("parentId"));

        // Delete "laundry" after confirming.
        Document laundry = task("laundry");
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        ShadowLooper.idleMainLooper();
        ((CheckBox) list.getChildAt(0).findViewById(android.R.id.checkbox)).setChecked(true);
        activity.mActionMode.finish();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList("1 completed task", "dishes")));
        assertEquals(true, laundry.getProperty("isDeleted"));

        // Clear the completed section; leaving the screen saves the completion and the clearing.
        list.getChildAt(0).findViewById(R.id.clear).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getChildCount());
        Document dishes = task("dishes");
        activity.onPause();
        waitFor(() -> Boolean.TRUE.equals(dishes.getProperty("completed")));
        waitFor(() -> Arrays.asList(mUserId).equals(dishes.getProperty("hideForUsers")));
    }

    private static TaskListItem item(String listId, String name, String ownerId, boolean completed) {
        TaskListItem item = new TaskListItem();
        item.setParentId(listId);
        item.setName(name);
        item.setOwnerId(ownerId);
        item.setCompleted(completed);
        return item;
    }
}
