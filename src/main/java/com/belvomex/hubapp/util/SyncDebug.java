/*
 * Tracks per-group push timing in SharedPreferences for diagnostics sent through RemoteLogger.
 * pushRequested stores the request time; pushCompleted stores the completion time, then logs the
 * gap to the stored request and the app's traffic counters. reportSyncHealth later compares the
 * two stored times for each group to flag pushes that seem stalled. Keys are built from the group
 * id, so each group is tracked on its own.
 */
package com.belvomex.hubapp.util;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.util.Log;

import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.log.RemoteLogger;

import java.util.concurrent.TimeUnit;

public class SyncDebug {
    private static final String TAG = "SyncDebug";

    private static final long SYNC_WARNING_THRESHOLD
            = TimeUnit.HOURS.toMillis(1);

    private SyncDebug() { super(); }

    /**
     * Byte counts are the totals TrafficStats keeps for this app's uid, not the traffic of a
     * single push.
     */
    public static void logBandwidthUsage(RemoteLogger logger) {
        int uid = android.os.Process.myUid();
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        logger.log(Log.INFO, TAG, "bandwidth: "
                + rx + " down, " + tx + " up");
    }

    public static void pushRequested(SharedPreferences prefs, String groupId) {
        prefs.edit()
                .putLong(lastPushRequestKey(groupId), System.currentTimeMillis())
                .apply();
    }

    public static void pushCompleted(SharedPreferences prefs, String groupId, RemoteLogger logger) {
        long completed = System.currentTimeMillis();
        prefs.edit().putLong(lastPushKey(groupId), completed).apply();
        long requested = prefs.getLong(lastPushRequestKey(groupId), 0L);
        logger.log(Log.INFO, TAG,
                "group " + groupId + " pushed after "
                        + (completed - requested) + "ms");
        logBandwidthUsage(logger);
    }

    public static void reportSyncHealth(SharedPreferences prefs, Iterable<Group> groups, RemoteLogger logger) {
        for (Group group : groups) {
            String groupId = group.getId();
            long lastRequested = prefs.getLong(lastPushRequestKey(groupId), 0);
            // Groups with no stored request are skipped; a warning needs the last completion to be
            // older than the last request and that request to be over an hour old, e.g. a request
            // 90 minutes ago gives 5400000 ms against the 3600000 ms limit.
            if (lastRequested > 0) {
                long lastCompleted = prefs.getLong(lastPushKey(groupId), 0L);
                if (lastCompleted < lastRequested) {
                    long timeSinceCompleted = System.currentTimeMillis() - lastRequested;
                    if (timeSinceCompleted > SYNC_WARNING_THRESHOLD) {
                        logger.log(Log.WARN, TAG, "group " + groupId
                                + " last pushed " + timeSinceCompleted + "ms ago");
                    }
                }
            }
        }
    }

    private static String lastPushRequestKey(String groupId) {
        return "LAST_PUSH_REQUEST_" + groupId;
    }

    private static String lastPushKey(String groupId) {
        return "LAST_PUSH_" + groupId;
    }
}
