/*
 * Drives the payment flows end to end through the app's screens. Each test signs a fresh user into
 * a hub just created on the server, waits until the server's config plist has reached the app's
 * preferences, then opens screens through App and asserts on dialogs found by fragment tag. The
 * private helpers build on one another: openTaskList creates a list and navigates to it,
 * sortByDueDate goes through the sort dialog and hands back any purchase dialog, and dialog
 * returns a fragment only while its dialog is showing. Tests write their preference overrides
 * before opening the screen they exercise.
 */
package com.belvomex.hubapp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.SettingsPreferenceActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.task.TaskListActivity;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.testing.ServerDocs;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.UUID;

/**
 * Issue 11's jobs, from the launcher: a user signed in with a new hub of theirs, the config plist
 * from stubs/server, the store's billing stand-in answering unpaid (one test plays a store that sells).
 */
@RunWith(AppTestRunner.class)
public class PaymentTest {
    /**
     * One App per test instance, closed in tearDown after every test, whether it passed or failed.
     */
    private final App mApp = new App();
    private SharedPreferences mConfig;
    private Group mHub;

    @Before
    public void setUp() throws Exception {
        StandIn.requireRunning();
        // The user and hub are created on the server first, and sign-in is then given that hub's
        // id, so the session's current group read next is this hub.
        String me = Accounts.createUser(StandIn.uniqueEmail("pat"), "Pat Lee");
        String hubId = Accounts.createHub(me, "Lees").getId();
        Accounts.signIn(mApp, me, Collections.singletonList(hubId));
        mHub = Accounts.session().getCurrentGroup();
        // The preferences the app reads its config from; edits made here are what the code under
        // test sees.
        mConfig = Accounts.application().getPreferences();
        // the server's plist (the app's own asset lacks the welcome texts)
        mApp.waitFor("the config plist", () -> mConfig.contains("showHubPurchaseCapWelcomeText") ? true : null);
    }

    @After
    public void tearDown() throws Exception {
        mApp.close();
    }

    @Test
    public void lockedFeatureOffersPurchaseWhichTheStoreLeavesUnpaid() {
        // during the free period the plist may keep a feature locked
        mConfig.edit().putBoolean("unlockFeatureDuringGrace-sortTask_3", false).apply();
        // Opened after the flag is written.
        TaskListActivity tasks = openTaskList();

        // With the flag false and the new hub in its free period, picking due date returns the
        // purchase dialog instead of sorting.
        DialogFragment purchase = sortByDueDate(tasks);
        // The purchase entry is the same feature key as the plist flag written above.
        assertEquals("sortTask_3", ((PurchaseDialogFragment) purchase).getPurchaseEntry());
        assertEquals(tasks.getString(R.string.payment_feature_message), message(purchase));
        // The positive button sends the app to the store's purchase screen.
        button(purchase, DialogInterface.BUTTON_POSITIVE);

        // the store's screen came and went without a purchase
        assertEquals(PaymentActivityHelper.PURCHASE_REQUEST_CODE,
                shadowOf(tasks).getLastIntentSenderRequest().requestCode);
        // The billing answer is unpaid, so the app is back on the list with the purchase dialog
        // gone.
        assertTrue(mApp.top() instanceof TaskListActivity);
        assertNull(dialog(tasks, "purchase"));
        // No sort is stored for this list, which shows that the due-date sort was not applied.
        assertFalse(mConfig.contains("taskList_" + tasks.getIntent().getStringExtra("taskGroupId") + "_sort"));
        // still locked; dismissing returns to the list
        button(sortByDueDate(tasks), DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(tasks, "purchase"));
        assertTrue(mApp.top() instanceof TaskListActivity);
    }

    @Test
    public void pastTheTaskCapNothingIsAddedAndNearItTheWarningShowsOnce() throws Exception {
        // no free period: caps apply at once
        mConfig.edit().putInt("showHubPurchaseCapFreePeriodInHours", 0).apply();
        TaskListActivity tasks = openTaskList();
        // The quick-add field: addTask types into it and submits with the keyboard's next action.
        EditText input = (EditText) tasks.findViewById(android.R.id.input);

        // The add menu is clicked once, and all the names below go through the same input.
        shadowOf(tasks).clickMenuItem(R.id.menu_add);
        // After the 25th task the warning shows, with 5 left of a cap of 30, as its message check
        // below expects.
        for (int i = 1; i <= 25; i++) {
            addTask(input, "task " + i);
        }
        DialogFragment warning = dialog(tasks, "warning");
        assertTrue(warning instanceof TaskCapWarningDialogFragment);
        // counted as the check counted, with the tasks not saved yet
        assertTrue(message(warning), message(warning).contains("5 free tasks left this month (25 used)"));
        // The warning is dismissed, and the loop then checks that it does not come back for tasks
        // 26 to 29.
        button(warning, DialogInterface.BUTTON_NEGATIVE);
        for (int i = 26; i <= 30; i++) {
            addTask(input, "task " + i);
            // The 30th is left out of this check because it raises the cap dialog instead.
            if (i < 30) {
                assertNull(dialog(tasks, "warning"));
            }
        }
        // the 30th reaches the cap of 30
        DialogFragment cap = dialog(tasks, "cap");
        assertTrue(cap instanceof TaskCapExceededDialogFragment);
        assertTrue(message(cap), message(cap).contains("30 used"));
        button(cap, DialogInterface.BUTTON_NEGATIVE);
        // The dialogs come before the saves land, so the open count is polled until all 30 are
        // stored.
        mApp.waitFor("30 saved tasks", () -> open(mHub) == 30 ? true : null);

        // Past the cap, the add menu shows the cap dialog again, the input stays hidden and the
        // count stays at 30.
        shadowOf(tasks).clickMenuItem(R.id.menu_add);
        mApp.idle();
        assertTrue(dialog(tasks, "cap") instanceof TaskCapExceededDialogFragment);
        assertFalse(input.isShown());
        assertEquals(30, open(mHub));
    }

    @Test
    public void unpaidWelcomeShowsOnceAndSettingsOffersTheUpgrade() {
        // launch returns the launcher screen, which here is MainActivity.
        MainActivity main = (MainActivity) mApp.launch();
        // waitFor hands back the lambda's result once it yields one, here the welcome fragment
        // while it shows.
        DialogFragment welcome = mApp.waitFor("the welcome", () -> dialog(main, "unpaidWelcome"));
        // the hub's creator gets the creator's text of the plist
        assertEquals("Your new hub is free for 14 days, then up to 30 new events and 30 new tasks a month.",
                message(welcome));
        // Dismissed, then back and a second launch: the welcome does not come again.
        button(welcome, DialogInterface.BUTTON_NEGATIVE);
        mApp.back();
        MainActivity again = (MainActivity) mApp.launch();
        assertNull(dialog(again, "unpaidWelcome"));

        again.findViewById(R.id.settings_button).performClick();
        SettingsPreferenceActivity settings = mApp.waitForScreen(SettingsPreferenceActivity.class);
        Preference upgrade = settings.findPreference("UPGRADE");
        // Calls the preference's listener directly, as a click on its row would.
        upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
        mApp.idle();
        // The offer opens on MainActivity rather than on settings, so the test waits for that
        // screen before looking up the dialog.
        DialogFragment offer = dialog(mApp.waitForScreen(MainActivity.class), "purchase");
        assertTrue(offer instanceof UpgradeDialogFragment);
        // The entry "settings" records where the offer was opened from.
        assertEquals("settings", ((UpgradeDialogFragment) offer).getPurchaseEntry());
    }

    @Test
    public void purchaseTheStoreCompletesUpgradesTheHubAndUnlocksTheFeature() {
        // the test plays a store whose user pays: its purchase screen answers with a purchase
        mApp.answer(PurchaseActivity.class.getName(), request -> {
            try {
                String purchase = new JSONObject()
                        .put("orderId", UUID.randomUUID().toString())
                        .put("packageName", request.getStringExtra(InAppBillingService.EXTRA_PACKAGE))
                        .put("productId", request.getStringExtra(InAppBillingService.EXTRA_SKU))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("developerPayload", request.getStringExtra(InAppBillingService.EXTRA_PAYLOAD))
                        .toString();
                return new Intent().putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_OK)
                        .putExtra(InAppBillingService.PURCHASE_DATA, purchase);
            } catch (JSONException e) {
                // Turns the checked JSON exception into a test failure.
                throw new AssertionError(e);
            }
        });
        // The same lock as the first test, so the positive button leads to the purchase.
        mConfig.edit().putBoolean("unlockFeatureDuringGrace-sortTask_3", false).apply();
        TaskListActivity tasks = openTaskList();

        DialogFragment purchase = sortByDueDate(tasks);
        // the hub's document as the app last wrote it is on the server before the server writes it
        // (two edits of one revision would be a conflict that either may win)
        mApp.waitFor("the hub pushed", () -> mHub.getDocument(mHub.getId()).getProperty("_rev").equals(
                ServerDocs.get(Accounts.session().getUser().getId(), mHub.getId(), mHub.getId()).optString("_rev")) ? true : null);
        button(purchase, DialogInterface.BUTTON_POSITIVE);
        // the server records the upgrade, and the hub's document comes back paid
        mApp.waitFor("the paid hub", () -> mHub.isPaid() ? true : null);
        // The result is a plain AlertDialog rather than a tagged fragment, so it is found as
        // Robolectric's latest dialog and taken only while it shows.
        AlertDialog done = mApp.waitFor("the upgrade's result", () -> {
            android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return shown instanceof AlertDialog && shown.isShowing() ? (AlertDialog) shown : null;
        });
        assertEquals(tasks.getString(R.string.upgrade_success_dialog_message),
                shadowOf(done).getMessage().toString());

        // Once the hub is paid, due date sorts with no purchase dialog and DUE_DATE is stored
        // under the list's sort key.
        sortByDueDate(tasks);
        assertNull(dialog(tasks, "purchase"));
        assertEquals("DUE_DATE", mConfig.getString(
                "taskList_" + tasks.getIntent().getStringExtra("taskGroupId") + "_sort", null));
    }

    /** From the launcher: the tasks tab, then a new list of the hub. */
    private TaskListActivity openTaskList() {
        // The list is created before launch, so the tasks tab can show it.
        String listId = mHub.createTaskList("Chores").getId();
        MainActivity main = (MainActivity) mApp.launch();
        // A new hub may show the welcome on launch, so it is dismissed when present.
        DialogFragment welcome = dialog(main, "unpaidWelcome");
        if (welcome != null) {
            welcome.dismiss();
        }
        // Navigation item 2 is the tasks tab.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        mApp.idle();
        final Fragment lists = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Waits for at least two rows, because the new list is opened from position 1.
        ListView list = mApp.waitFor("the task lists", () -> {
            ListView view = (ListView) lists.getView().findViewById(R.id.taskgroup_list);
            return view.getAdapter() != null && view.getAdapter().getCount() > 1 ? view : null;
        });
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        TaskListActivity tasks = mApp.waitForScreen(TaskListActivity.class);
        // Confirms that the opened screen is the list just created.
        assertEquals(listId, tasks.getIntent().getStringExtra("taskGroupId"));
        return tasks;
    }

    /** Sort by due date (the sort dialog's fourth entry); the purchase dialog if it's locked. */
    private DialogFragment sortByDueDate(TaskListActivity tasks) {
        shadowOf(tasks).clickMenuItem(R.id.menu_sort);
        mApp.idle();
        AlertDialog sort = (AlertDialog) dialog(tasks, "sortDialog").getDialog();
        // Position 3 is the fourth entry, and 3 is passed as its id too.
        sort.getListView().performItemClick(null, 3, 3);
        mApp.idle();
        return dialog(tasks, "purchase");
    }

    private void addTask(EditText input, String name) {
        input.setText(name);
        // Submits the name as the keyboard's next key would; idle then lets the save and any
        // dialog run.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        mApp.idle();
    }

    private static int open(Group hub) {
        try {
            // getOpenTaskCount returns a future; get blocks for the count, and any failure becomes
            // an AssertionError.
            return hub.getOpenTaskCount().get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // A tagged fragment can outlive its dismissal or exist before its dialog does, so only a
        // showing one is returned; anything else gives null.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private static String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void button(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        mApp.idle();
    }
}
