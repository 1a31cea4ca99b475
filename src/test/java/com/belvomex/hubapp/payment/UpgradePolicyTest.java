/*
 * Tests UpgradePolicy against hubs written straight into local group databases. setUp adds an
 * account and writes a purchase config: a purchase period around now, a cap of 30 tasks, a warning
 * at 25 and 336 free hours, which is 14 days. It then takes the policy and session from a
 * PaymentActivityHelper built on a bare activity. joinHub writes a Group document with a chosen
 * creation date, an optional gracePeriod and a number of open Task documents, makes that group
 * current and reloads the session, so each policy call reads the hub made last.
 */
package com.belvomex.hubapp.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.testing.AppTestRunner;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.util.DocUtils;
import com.couchbase.lite.Database;
import com.couchbase.lite.UnsavedRevision;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * UpgradePolicy's rules as the app's graph binds them for the hub brand (pay by group), for a
 * signed-in member whose current hub is a local group database.
 */
@RunWith(AppTestRunner.class)
public class UpgradePolicyTest {
    private HubApplication mApp;
    private SharedPreferences mConfig;
    private UpgradePolicy mPolicy;
    private Session mSession;
    /**
     * Counter for joinHub's group ids, so one test's hubs are g1, g2 and so on.
     */
    private int mHubs;

    @Before
    public void setUp() {
        mApp = (HubApplication) RuntimeEnvironment.getApplication();
        // u1 is the same id that joinHub writes as the hub's creator and only member.
        AccountManager.get(mApp).addAccountExplicitly(new Account("u1", "com.belvomex.hub"), "pw", null);
        mConfig = mApp.getPreferences();
        mConfig.edit()
                .putBoolean("showHubPurchaseAndroid", true)
                .putStringSet("showHubPurchasePeriodsAndroid", Collections.singleton("2015-01-01:2099-12-31"))
                .putInt("showHubPurchaseNumOfCreateTaskPerMonth", 30)
                .putInt("showHubPurchaseNumOfCreateTaskPerMonthWarning", 25)
                .putInt("showHubPurchaseCapFreePeriodInHours", 336)
                .apply();
        // a payment helper gets the graph's policy and session
        PaymentActivityHelper helper = new PaymentActivityHelper(
                Robolectric.buildActivity(FragmentActivity.class).create().get());
        // Package-visible fields of the helper, reachable because the test shares its package.
        mPolicy = helper.mUpgradePolicy;
        mSession = helper.mSession;
    }

    @Test
    public void promotesUpgradeOnlyToUnpaidHubsCreatedInAPurchasePeriod() throws Exception {
        // Created 3 days ago, inside the purchase period, and unpaid.
        joinHub(daysAgo(3), null, 0);
        assertTrue(mPolicy.shouldPromoteUpgrade());

        // entries without a colon or with bad dates are skipped
        periods("2000-01-01:2001-01-01", "garbage", "x:y");
        // Neither the past period nor the malformed entries contain now, so there is no promotion.
        assertFalse(mPolicy.shouldPromoteUpgrade());

        periods("2000-01-01:2001-01-01", "2015-01-01:2099-12-31");
        mConfig.edit().putBoolean("showHubPurchaseAndroid", false).apply();
        // With a valid period back, the showHubPurchaseAndroid switch alone turns promotion off.
        assertFalse(mPolicy.shouldPromoteUpgrade());

        mConfig.edit().putBoolean("showHubPurchaseAndroid", true).apply();
        // Once the session marks the hub paid, promotion stops.
        mSession.markPaid();
        assertFalse(mPolicy.shouldPromoteUpgrade());
    }

    @Test
    public void capsApplyOnlyAfterTheGracePeriod() throws Exception {
        // At 3 days old the hub is inside its 14 days of grace, so even 30 open tasks, the full
        // cap, are not over it.
        joinHub(daysAgo(3), null, 30);
        assertFalse(mPolicy.hasPassedGracePeriod());
        assertFalse(mPolicy.isOverTaskCap());
        // a new hub in its free period hasn't reached a cap either
        assertFalse(mPolicy.getTaskCapUsage(joinHub(daysAgo(1), null, 0), 0).isCapped());

        // At 20 days old grace has passed, and 30 open tasks reach the cap of 30, which counts as
        // over.
        joinHub(daysAgo(20), null, 30);
        assertTrue(mPolicy.hasPassedGracePeriod());
        assertTrue(mPolicy.isOverTaskCap());
    }

    @Test
    public void theHubsOwnGracePeriodWinsOverTheConfiguredOne() throws Exception {
        // no grace at all for this hub, though the config grants 336 hours
        Group hub = joinHub(daysAgo(3), 0, 30);
        // With a gracePeriod of 0 the hub is not reported past grace, yet the cap applies at once
        // and 30 open tasks are over it.
        assertFalse(mPolicy.hasPassedGracePeriod());
        assertTrue(mPolicy.isOverTaskCap());
        assertEquals(Integer.valueOf(0), hub.getGracePeriod());
    }

    @Test
    public void taskCapCountsOpenAndUnsavedTasksAndWarnsOnceNearIt() throws Exception {
        // 24 open tasks, with grace already passed.
        joinHub(daysAgo(20), null, 24);
        // 24 alone is under the warning at 25; one unsaved task makes 25, and the warning is due.
        assertFalse(mPolicy.shouldShowTaskCapWarning());
        assertTrue(mPolicy.shouldShowTaskCapWarning(1));
        // 24 plus 5 is 29, under the cap of 30; 24 plus 6 is 30, which reaches the cap and counts
        // as over.
        assertFalse(mPolicy.isOverTaskCap(5));
        assertTrue(mPolicy.isOverTaskCap(6));

        // Once the warning is recorded as shown, the same count no longer asks for it.
        mPolicy.taskCapWarningShown();
        assertFalse(mPolicy.shouldShowTaskCapWarning(1));
    }

    @Test
    public void usageShownWithoutConfiguredCaps() throws Exception {
        // With the cap key removed, usage is still counted for display: 2 open tasks and 0 events.
        mConfig.edit().remove("showHubPurchaseNumOfCreateTaskPerMonth").apply();
        Group hub = joinHub(daysAgo(20), null, 2);
        assertEquals(2, mPolicy.getTaskCapUsageForDisplay(hub).getNumUsed());
        assertEquals(0, mPolicy.getEventCapUsageForDisplay(hub).getNumUsed());
    }

    @Test
    public void capWindowsAreMonthsFromTheHubsCreation() throws Exception {
        // Created two months and ten days ago, so the window that holds now runs from creation
        // plus two months to creation plus three.
        Calendar created = Calendar.getInstance();
        created.add(Calendar.MONTH, -2);
        created.add(Calendar.DAY_OF_MONTH, -10);
        Group hub = joinHub(created.getTime(), null, 0);

        UpgradePolicy.CapBounds window = UpgradePolicy.CapBounds.forCriteria(hub);
        Calendar start = (Calendar) created.clone();
        start.add(Calendar.MONTH, 2);
        Calendar end = (Calendar) created.clone();
        end.add(Calendar.MONTH, 3);
        // Divided by 1000, so only whole seconds have to match.
        assertEquals(start.getTimeInMillis() / 1000, window.startDate.getTime() / 1000);
        assertEquals(end.getTimeInMillis() / 1000, window.endDate.getTime() / 1000);
    }

    private void periods(String... periods) {
        // Replaces the whole set of purchase periods.
        mConfig.edit().putStringSet("showHubPurchasePeriodsAndroid",
                new HashSet<>(Arrays.asList(periods))).apply();
    }

    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    /** A hub the user created at createdAt, with openTasks open tasks, becomes current. */
    private Group joinHub(Date createdAt, Integer gracePeriod, int openTasks) throws Exception {
        // Pre-increment, so the first hub is g1.
        String groupId = "g" + (++mHubs);
        Database db = mApp.getDbServer().openDatabase("group_" + groupId, DbUtils.DEFAULT_GET_DB_OPTIONS);
        Map<String, Object> props = new HashMap<>();
        props.put("type", "Group");
        props.put("name", "Hub " + groupId);
        props.put("createdBy", "u1");
        props.put("createdAt", DocUtils.formatDateString(createdAt));
        props.put("userIds", Collections.singletonList("u1"));
        // gracePeriod is written only when given, so null leaves the configured hours in charge.
        if (gracePeriod != null) {
            props.put("gracePeriod", gracePeriod);
        }
        // The group document's id is the group id itself.
        save(db, groupId, props);
        for (int i = 0; i < openTasks; i++) {
            Map<String, Object> task = new HashMap<>();
            task.put("type", "Task");
            task.put("groupId", groupId);
            task.put("createdBy", "u1");
            task.put("createdAt", DocUtils.nowDateString());
            task.put("name", "task " + i);
            task.put("completed", false);
            // A null id saves each task under a generated id.
            save(db, null, task);
        }
        // Registering the group, making it current and reloading the account is what makes
        // getCurrentGroup return this hub.
        mApp.addGroupId(groupId);
        mApp.setCurrentGroupId(groupId);
        mSession.loadAccount();
        // the group's document loads on the session's database thread
        Group hub = mSession.getCurrentGroup();
        // Polls createdAt up to 250 times at 20 ms, about five seconds, and stops early once it is
        // set.
        for (int i = 0; i < 250 && hub.getCreatedAt() == null; i++) {
            Thread.sleep(20);
        }
        // Runs the main-looper tasks posted by the load before the hub is returned.
        ShadowLooper.idleMainLooper();
        return hub;
    }

    private static void save(Database db, String id, Map<String, Object> props) throws Exception {
        // A null id creates a new document; otherwise getDocument returns the one with that id,
        // creating it if absent.
        UnsavedRevision rev = (id == null ? db.createDocument() : db.getDocument(id)).createRevision();
        rev.getProperties().putAll(props);
        rev.save();
    }
}
