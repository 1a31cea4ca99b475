/*
 * Drives the task screens through the UI as a user would: creating, renaming and deleting lists;
 * adding, reordering, completing, sorting, moving and deleting tasks; the assigned-to-me list;
 * task detail edits; reminders; and changes that another device makes on the server. setUp creates
 * a user with one hub and signs in. Most tests reach their screen through openTaskLists and then
 * openList. Saves, queries and replication finish later than the clicks that start them, so checks
 * go through waitFor or follow mApp.idle. Documents are read back by name with task, and items are
 * inserted with TaskListDataStore.
 */
package com.belvomex.hubapp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.TaskDetailActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.fragment.TaskGroupFragment;
import com.belvomex.hubapp.group.TaskList;
import com.belvomex.hubapp.service.ReminderReceiver;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;
import com.belvomex.hubapp.util.DocUtils;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Issue 8's jobs from the launcher, for a user signed in (as sign-in leaves it) with one hub.
 */
@RunWith(AppTestRunner.class)
public class TaskJobsTest {
    private final App mApp = new App();
    private HubApplication mApplication;
    private Session mSession;
    private String mUserId;
    private String mGroupId;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        mUserId = Accounts.createUser(StandIn.uniqueEmail("ann"), "Ann Smith");
        mGroupId = Accounts.createHub(mUserId, "Smiths").getId();
        Accounts.signIn(mApp, mUserId, Collections.singleton(mGroupId));
        mApplication = Accounts.application();
        // The session gives access to the current hub, where tests create lists directly without
        // going through the UI.
        mSession = Accounts.session();
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    private void waitFor(Supplier<Boolean> condition) {
        // Every wait shares one label, used when a wait fails.
        mApp.waitFor("the screen", condition);
    }

    /** The launcher's main screen, on its task lists tab. */
    private TaskGroupFragment openTaskLists() {
        mApp.launch();
        MainActivity activity = mApp.waitForScreen(MainActivity.class);
        // Selecting the tab replaces content_frame; idling lets that transaction run before the
        // fragment is looked up.
        activity.getSupportActionBar().getTabAt(2).select();
        mApp.idle();
        return (TaskGroupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden view reads as "", so a row without a count compares equal to "" instead of to
        // stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void taskLists() throws Exception {
        TaskGroupFragment fragment = openTaskLists();
        // Row 0 is the assigned-to-me row, and the task lists follow from row 1.
        ListView list = (ListView) fragment.getView().findViewById(R.id.taskgroup_list);

        // New list from the menu and the name box.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.menu_add);
        EditText input = (EditText) fragment.getView().findViewById(android.R.id.input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Groceries");
        // DONE submits the typed name as a new list.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A count of 2 means the assigned-to-me row plus the new list.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Each adapter item is a Pair whose first element is the TaskList.
        TaskList groceries = (TaskList) ((android.util.Pair<?, ?>) list.getAdapter().getItem(1)).first;

        // Two open tasks, one of them assigned to the user, and a completed one.
        TaskListItem milk = item(groceries.getId(), "milk", mUserId, false);
        insertTasks(milk, item(groceries.getId(), "eggs", null, false), item(groceries.getId(), "bread", null, true));
        // The list's row counts its two open tasks, milk and eggs. The assigned-to-me row counts
        // only milk, the one open task assigned to the user.
        waitFor(() -> "(2)".equals(text(list.getChildAt(1), android.R.id.text2))
                && "(1)".equals(text(list.getChildAt(0), android.R.id.text2)));
        assertEquals("Groceries", text(list.getChildAt(1), android.R.id.text1));

        // Rename in the selection mode, then delete after confirming.
        list.setItemChecked(1, true);
        // Idling lets the selection mode draw its editable row before the name is changed.
        mApp.idle();
        ((EditText) list.getChildAt(1).findViewById(android.R.id.text1)).setText("Food");
        // Unchecking the last row ends the selection mode, which saves the renamed list.
        list.setItemChecked(1, false);
        waitFor(() -> "Food".equals(text(list.getChildAt(1), android.R.id.text1)));
        // The new name is saved to the hub's data, not just to the row's view.
        assertEquals("Food", mSession.getCurrentGroup().getTaskList(groceries.getId()).getName());
        list.setItemChecked(1, true);
        mApp.idle();
        // The delete button in the selected row asks for confirmation first.
        list.getChildAt(1).findViewById(R.id.delete).performClick();
        mApp.idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the assigned-to-me row remains.
        waitFor(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void moveDialogClosedBeforeItsListsArrive() throws Exception {
        String chores = mSession.getCurrentGroup().createTaskList("Chores").getId();
        insertTasks(item(chores, "dishes", null, false));
        TaskListActivity activity = openList(openTaskLists(), "Chores");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.menu_move);
        mApp.idle();
        ((CheckBox) list.getChildAt(0).findViewById(android.R.id.checkbox)).setChecked(true);
        // The lists load as the dialog opens, and the dialog is closed before they are handed over.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Finishing the move mode with a task checked opens the move dialog, whose lists load as
        // it opens.
        activity.mActionMode.finish();
        // Running the pending transactions makes the dialog fragment findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("moveDialog")).dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        mApp.idle();
        // The task screen is still on top after the lists arrive for the closed dialog.
        assertEquals(activity, mApp.top());
    }

    private TaskListActivity openList(TaskGroupFragment fragment, String name) {
        ListView list = (ListView) fragment.getView().findViewById(R.id.taskgroup_list);
        // The click is inside the wait, so it is retried until the row has been drawn; it starts
        // at 1 to skip the assigned-to-me row.
        waitFor(() -> {
            for (int i = 1; i < list.getChildCount(); i++) {
                if (name.equals(text(list.getChildAt(i), android.R.id.text1))) {
                    list.performItemClick(list.getChildAt(i), i, 0);
                    return true;
                }
            }
            return false;
        });
        return mApp.waitForScreen(TaskListActivity.class);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Only the children currently laid out are read, so off-screen rows are missing from the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    /** The task document of that name that is not deleted, or null. */
    private Document task(String name) {
        try {
            // The first matching row wins; the returned Document reflects later revisions, so
            // tests fetch it once and then wait on its properties.
            for (QueryRow row : mApplication.getDb(mGroupId).getExistingView("Task/byTaskGroupId").createQuery().run()) {
                if (name.equals(row.getDocument().getProperty("name"))) {
                    return row.getDocument();
                }
            }
        } catch (CouchbaseLiteException e) {
            throw new AssertionError(e);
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
            // NEXT adds the typed task and keeps the box open for the next one.
            input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        }
        activity.mActionMode.finish();
        // New tasks go on top; the wait also requires dishes to be saved, so that task can find
        // it.
        waitFor(() -> rows(list).equals(Arrays.asList("vacuum", "laundry", "dishes")) && task("dishes") != null);

        // Drag the first task to the end.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        // Reflection reaches the list's private drop listener so the drop can be made without a
        // touch gesture.
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(list)).drop(2, 0);
        mApp.idle();
        assertEquals(Arrays.asList("dishes", "vacuum", "laundry"), rows(list));

        // Complete one: it goes to the completed section, which hides and shows.
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        mApp.idle();
        // The completed task moves under a "1 completed task" header at the end.
        assertEquals(Arrays.asList("vacuum", "laundry", "1 completed task", "dishes"), rows(list));
        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
        mApp.idle();
        assertEquals(Arrays.asList("vacuum", "laundry", "1 completed task"), rows(list));
        ((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();
        mApp.idle();

        // Sorting by name (the hub is in its trial, so the paid sort applies).
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        mApp.idle();
        // Item 2 of the sort dialog sorts by name; the completed section stays below the open
        // tasks.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        mApp.idle();
        assertEquals(Arrays.asList("laundry", "vacuum", "1 completed task", "dishes"), rows(list));

        // Move "vacuum" to the other list.
        shadowOf(activity).clickMenuItem(R.id.menu_move);
        mApp.idle();
        ((CheckBox) list.getChildAt(1).findViewById(android.R.id.checkbox)).setChecked(true);
        activity.mActionMode.finish();
        mApp.idle();
        AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
        ListView lists = (ListView) move.findViewById(android.R.id.list);
        // Only one list is offered with two lists in the hub, so the list being shown is not
        // offered as a target.
        waitFor(() -> lists.getAdapter() != null && lists.getAdapter().getCount() == 1);
        lists.performItemClick(null, 0, 0);
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The document is fetched before the move, and its parentId is then read from the current
        // revision.
        Document vacuum = task("vacuum");
        waitFor(() -> rows(list).equals(Arrays.asList("laundry", "1 completed task", "dishes")));
        assertEquals(other, vacuum.getProperty("parentId"));

        // Delete "laundry" after confirming.
        Document laundry = task("laundry");
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        mApp.idle();
        ((CheckBox) list.getChildAt(0).findViewById(android.R.id.checkbox)).setChecked(true);
        activity.mActionMode.finish();
        mApp.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList("1 completed task", "dishes")));
        // The deletion sets the isDeleted flag on the document.
        assertEquals(true, laundry.getProperty("isDeleted"));

        // Clear the completed section; leaving the screen saves the completion and the clearing.
        list.getChildAt(0).findViewById(R.id.clear).performClick();
        mApp.idle();
        assertEquals(0, list.getChildCount());
        Document dishes = task("dishes");
        mApp.back();
        waitFor(() -> Boolean.TRUE.equals(dishes.getProperty("completed")));
        // Clearing hides the task for this user only, by listing the user's id in hideForUsers.
        waitFor(() -> Arrays.asList(mUserId).equals(dishes.getProperty("hideForUsers")));
    }

    @Test
    public void blankTextEndingAddModeAddsNoTask() throws Exception {
        mSession.getCurrentGroup().createTaskList("Chores");
        TaskListActivity activity = openList(openTaskLists(), "Chores");
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        ((EditText) activity.findViewById(android.R.id.input)).setText("  ");
        activity.mActionMode.finish();
        mApp.idle();
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getChildCount());
    }

    @Test
    public void assignedToMe() throws Exception {
        String groceries = mSession.getCurrentGroup().createTaskList("Groceries").getId();
        String garden = mSession.getCurrentGroup().createTaskList("Garden").getId();
        TaskListItem leaves = item(garden, "rake leaves", mUserId, false);
        // Position 2 puts rake leaves above milk, whose position is left unset.
        leaves.setPosition(2);
        insertTasks(item(groceries, "milk", mUserId, false), item(groceries, "eggs", null, false), leaves);
        TaskGroupFragment fragment = openTaskLists();
        ListView list = (ListView) fragment.getView().findViewById(R.id.taskgroup_list);
        // The assigned-to-me count covers milk and rake leaves across both lists; eggs is
        // unassigned.
        waitFor(() -> "(2)".equals(text(list.getChildAt(0), android.R.id.text2)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AssignedTaskListActivity activity = mApp.waitForScreen(AssignedTaskListActivity.class);
        ListView tasks = (ListView) activity.findViewById(android.R.id.list);
        // Across lists, highest position first, each with its assignee's initials.
        waitFor(() -> rows(tasks).equals(Arrays.asList("rake leaves (Ann S.)", "milk (Ann S.)")));
    }

    @Test
    public void aTaskDeletedElsewhereLeavesAssignedToMe() throws Exception {
        String chores = mSession.getCurrentGroup().createTaskList("Chores").getId();
        TaskListItem milk = item(chores, "milk", mUserId, false);
        insertTasks(milk, item(chores, "eggs", mUserId, false));
        ListView list = (ListView) openTaskLists().getView().findViewById(R.id.taskgroup_list);
        waitFor(() -> "(2)".equals(text(list.getChildAt(0), android.R.id.text2)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ListView tasks = (ListView) mApp.waitForScreen(AssignedTaskListActivity.class).findViewById(android.R.id.list);
        waitFor(() -> rows(tasks).size() == 2);
        // Once the deletion replicates down, milk drops out of the open assigned list.
        deleteElsewhere(milk.getId());
        waitFor(() -> rows(tasks).equals(Arrays.asList("eggs (Ann S.)")));
    }

    /** The tasks, as the list screen saves them. */
    private void insertTasks(TaskListItem... items) {
        new TaskListDataStore(mUserId, mGroupId, mApplication.getDb(mGroupId)).insertTaskListItems(Arrays.asList(items));
    }

    /** Another device deletes the document, and replication brings the deletion here. */
    private void deleteElsewhere(String id) throws Exception {
        // The wait returns the server's copy once the document has replicated up, so its current
        // revision is known.
        JSONObject doc = mApp.waitFor("the document on the server", () -> ServerDocs.get(mUserId, mGroupId, id));
        // The tombstone must name the current _rev; a stale revision would be refused as a
        // conflict.
        ServerDocs.put(mUserId, mGroupId, new JSONObject().put("_id", id).put("_rev", doc.getString("_rev")).put("_deleted", true));
    }

    @Test
    public void taskDetail() throws Exception {
        String chores = mSession.getCurrentGroup().createTaskList("Chores").getId();
        // Other is created after Chores and so gets the higher position; the lists dialog below
        // shows it first.
        String other = mSession.getCurrentGroup().createTaskList("Other").getId();
        insertTasks(item(chores, "dishes", null, false));
        TaskListActivity tasks = openList(openTaskLists(), "Chores");
        ListView list = (ListView) tasks.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.text_container).performClick();
        TaskDetailActivity detail = mApp.waitForScreen(TaskDetailActivity.class);
        // The intent is kept so the detail screen can be opened again after the task has been
        // completed.
        Intent intent = detail.getIntent();
        Document dishes = task("dishes");

        EditText name = (EditText) detail.findViewById(R.id.name);
        name.setText("wash dishes");
        // DONE saves the name at once, so the assertion needs no wait.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("wash dishes", dishes.getProperty("name"));

        // Month 0 is January, as the date picker counts months from zero.
        setDueDate(detail, 2030, 0, 15, 9, 30);
        assertEquals("2030-01-15T09:30:00Z", dishes.getProperty("dueDate"));

        detail.findViewById(R.id.repetition).performClick();
        mApp.idle();
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) repeat.findViewById(R.id.amount)).setSelection(1);
        ((Spinner) repeat.findViewById(R.id.unit)).setSelection(1);
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.idle();
        assertEquals("2-Weeks", dishes.getProperty("rrule"));
        assertEquals("Every 2 weeks", ((TextView) detail.findViewById(R.id.repetition)).getText().toString());

        // Completing the repeating task in its list moves it to its next date.
        mApp.back();
        waitFor(() -> rows(list).equals(Arrays.asList("wash dishes")));
        list.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        // Leaving the list screen saves the completion.
        mApp.back();
        // A repeating task comes back open with the old due date as its anchor.
        waitFor(() -> "2030-01-15T09:30:00Z".equals(dishes.getProperty("anchorDate")));
        assertEquals(false, dishes.getProperty("completed"));
        detail = (TaskDetailActivity) mApp.start(intent);
        // The next due date is Jan 15 plus 14 days, which is Tuesday, Jan 29, 2030.
        assertTrue(((TextView) detail.findViewById(R.id.due_date)).getText().toString().startsWith("Tuesday, January 29, 2030"));

        // An effectively final copy lets the lambda use the reopened screen.
        TaskDetailActivity shown = detail;
        AlertDialog assignees = mApp.waitFor("the assignee dialog", () -> {
            // The click is repeated on each try until the latest dialog is showing with a list.
            shown.findViewById(R.id.assignee).performClick();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && latest.getListView() != null ? latest : null;
        });
        // Item 1 assigns the signed-in user, as the assertions below confirm.
        shadowOf(assignees).clickOnItem(1);
        assertEquals(mUserId, dishes.getProperty("ownerId"));
        assertEquals("Ann Smith", ((TextView) detail.findViewById(R.id.assignee)).getText().toString());

        detail.findViewById(R.id.task_list).performClick();
        mApp.idle();
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        // Lists come highest position (the newest) first.
        assertEquals("Other", lists.getListView().getAdapter().getItem(0));
        shadowOf(lists).clickOnItem(0);
        waitFor(() -> other.equals(dishes.getProperty("parentId")));
        assertEquals("Other", ((TextView) detail.findViewById(R.id.task_list)).getText().toString());

        ((EditText) detail.findViewById(R.id.comment_text)).setText("done by noon?");
        // Sending the comment adds to the screen's comment list; the wait expects two entries in
        // its adapter.
        detail.findViewById(R.id.comment_send).performClick();
        ListView comments = (ListView) detail.findViewById(android.R.id.list);
        waitFor(() -> comments.getAdapter().getCount() == 2);
    }

    /** The due date picked in the date, then the time dialog. */
    private void setDueDate(TaskDetailActivity detail, int year, int month, int day, int hour, int minute) {
        detail.findViewById(R.id.due_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.idle();
        // The time dialog is opened only by confirming the date dialog, so it is the latest dialog
        // after the idle.
        TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mApp.idle();
    }

    @Test
    public void aTaskDeletedElsewhereLeavesTheList() throws Exception {
        String chores = mSession.getCurrentGroup().createTaskList("Chores").getId();
        TaskListItem dishes = item(chores, "dishes", null, false);
        insertTasks(dishes, item(chores, "laundry", null, false));
        ListView list = (ListView) openList(openTaskLists(), "Chores").findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        deleteElsewhere(dishes.getId());
        waitFor(() -> rows(list).equals(Arrays.asList("laundry")));
    }

    @Test
    public void taskReminder() throws Exception {
        String chores = mSession.getCurrentGroup().createTaskList("Chores").getId();
        TaskListItem dishes = item(chores, "dishes", mUserId, false);
        insertTasks(dishes);
        TaskListActivity tasks = openList(openTaskLists(), "Chores");
        ListView list = (ListView) tasks.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.text_container).performClick();
        TaskDetailActivity detail = mApp.waitForScreen(TaskDetailActivity.class);

        // A due date on the user's task sets the alarm for it.
        setDueDate(detail, 2030, 0, 15, 9, 30);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The alarm is set for exactly the due instant, in milliseconds.
        assertEquals(DocUtils.parseDateString("2030-01-15T09:30:00Z").getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The alarm's notification opens the task.
        new ReminderReceiver().onReceive(mApplication, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        Notification notification = shadowOf((NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The text is "Task due: " followed by the task's name.
        assertEquals("Task due: dishes", shadowOf(notification).getContentText().toString());
        TaskDetailActivity opened = (TaskDetailActivity) mApp.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("dishes", ((TextView) opened.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aTaskHiddenElsewhereLeavesTheList() throws Exception {
        String chores = mSession.getCurrentGroup().createTaskList("Chores").getId();
        TaskListItem dishes = item(chores, "dishes", null, true);
        insertTasks(dishes, item(chores, "laundry", null, false));
        ListView list = (ListView) openList(openTaskLists(), "Chores").findViewById(android.R.id.list);
        // The completed task shows under the completed header.
        waitFor(() -> rows(list).equals(Arrays.asList("laundry", "1 completed task", "dishes")));
        // The user clears the completed tasks on another device.
        JSONObject doc = mApp.waitFor("the task on the server", () -> ServerDocs.get(mUserId, mGroupId, dishes.getId()));
        // Putting back the fetched document keeps its _rev, so the server accepts the change.
        ServerDocs.put(mUserId, mGroupId, doc.put("hideForUsers", new JSONArray().put(mUserId)));
        // Hidden for this user, the task leaves the list, and the completed header goes with it.
        waitFor(() -> rows(list).equals(Arrays.asList("laundry")));
    }

    /**
     * No position is set here; tests that need one set it on the returned item.
     */
    private static TaskListItem item(String listId, String name, String ownerId, boolean completed) {
        TaskListItem item = new TaskListItem();
        item.setParentId(listId);
        item.setName(name);
        item.setOwnerId(ownerId);
        item.setCompleted(completed);
        return item;
    }

    @Test
    public void completingATaskDeletedMeanwhileSavesNothing() throws Exception {
        Database db = mApplication.getDb(mGroupId);
        TaskListItem dishes = item(mSession.getCurrentGroup().createTaskList("Chores").getId(), "dishes", null, false);
        TaskListDataStore store = new TaskListDataStore(mUserId, mGroupId, db);
        store.insertTaskListItems(Arrays.asList(dishes));
        // The deletion is saved as a raw revision, so the dishes object still describes the task
        // as it was before.
        UnsavedRevision deletion = db.getExistingDocument(dishes.getId()).createRevision();
        deletion.getProperties().put("_deleted", true);
        deletion.save();
        dishes.setCompleted(true);
        // Updating a task whose document was deleted meanwhile must not bring the document back.
        store.updateTaskListItems(Collections.<TaskListItem>emptyList(), Arrays.asList(dishes));
        assertNull(db.getExistingDocument(dishes.getId()));
    }
}
