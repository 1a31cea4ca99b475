/*
 * Applies the upgrade policy when payment is by group. The session's current group is the upgrade
 * criteria and sets the upgrade URL, and caps come from the group's own maximums when it has them.
 * Usage is counted from the group's open tasks and future events. Each warning check reads usage
 * through the base class and compares it with a threshold that a grace period raises to
 * Integer.MAX_VALUE. A check stays off once a fixed preference flag is set by the matching
 * ...Shown method, so callers ask shouldShow... first and then report the dialog as shown.
 */
package com.belvomex.hubapp.payment;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A subclass of UpgradePolicy to be used when paying by group.
 */
public class ByGroupUpgradePolicy extends UpgradePolicy {
    private static final String TAG = "ByGroupUpgradePolicy";

    public ByGroupUpgradePolicy(Session session, RequestQueue requestQueue,
            SharedPreferences config) {
        super(session, requestQueue, config);
    }

    @Override
    protected Criteria getUpgradeCriteria() {
        return getSession().getCurrentGroup();
    }

    @Override
    protected String getUpgradeUrl() {
        // Assumes the session has a current group; unlike getTaskCap, this path has no null check.
        String groupId = getSession().getCurrentGroup().getId();
        return "https://api.service.example/groups/" + groupId + "/upgrade";
    }

    @Override
    public boolean shouldShowTaskCapWarning(int unsavedTaskUsage) {
        if (!shouldCheckCap()) {
            return false;
        } else if (getConfig().getBoolean("hasShownTaskCapWarningDialog", false)) {
            // We've already shown the dialog.
            return false;
        }
        CapUsage capUsage = getTaskCapUsage(unsavedTaskUsage);
        // Warns only while usage is not reported as capped and has reached the threshold; with a
        // threshold of 8, using 8 of a cap of 10 warns but using 7 does not.
        return (!capUsage.isCapped() && capUsage.getNumUsed() >= getTaskWarningThreshold());
    }

    @Override
    public void taskCapWarningShown() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next shouldShowTaskCapWarning already sees the flag.
        getConfig().edit()
                .putBoolean("hasShownTaskCapWarningDialog", true)
                .apply();
    }

    @Override
    public boolean shouldShowEventCapWarning() {
        if (!shouldCheckCap()) {
            return false;
        } else if (getConfig().getBoolean("hasShownEventCapWarningDialog", false)) {
            // We've already shown the dialog.
            return false;
        }
        CapUsage capUsage = getEventCapUsage();
        return (!capUsage.isCapped() && capUsage.getNumUsed() >= getEventWarningThreshold());
    }

    @Override
    public void eventCapWarningShown() {
        getConfig().edit()
                .putBoolean("hasShownEventCapWarningDialog", true)
                .apply();
    }

    @Override
    public CapUsage getTaskCapUsage(Group group, int unsavedTaskUsage) {
        if (group == null) {
            return CapUsage.NONE;
        }
        // get() blocks the calling thread until the group's count is available.
        Future<Integer> taskCountFuture = group.getOpenTaskCount();
        CapUsage usage;
        try {
            // Unsaved tasks are added to the stored count, e.g. 9 open plus 1 unsaved gives 10
            // used against the cap.
            usage = new CapUsage(taskCountFuture.get() + unsavedTaskUsage, getTaskCap());
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "task cap usage calculation interrupted", e);
            }
            // Both failure paths return CapUsage.NONE and skip the bookkeeping below; they log
            // only when the tag is loggable at that level.
            return CapUsage.NONE;
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "task cap usage calculation failed", e);
            }
            return CapUsage.NONE;
        }
        Integer plistMax = getPlistTaskCap();
        if (plistMax != null) {
            // Bookkeeping runs only when a plist task cap is configured, and only after usage was
            // computed.
            group.updateTaskCapBookkeeping(plistMax, usage);
        }
        return usage;
    }

    @Override
    public CapUsage getTaskCapUsageForDisplay(Group group) {
        CapUsage usage = getTaskCapUsage(group, 0);
        Integer plistCap = getPlistTaskCap();
        if (plistCap == null) {
            return usage;
        }
        int displayCap = plistCap;
        // Keeps the real remaining count and rescales it to the plist cap: 3 remaining with a
        // plist cap of 10 gives 7 used of 10, while 15 remaining clamps to 0 used.
        int displayUsed = Math.min(usage.getNumRemaining(), displayCap);
        return new CapUsage(displayCap - displayUsed, displayCap);
    }

    @Override
    protected int getTaskCap() {
        final Group currentGroup = getSession().getCurrentGroup();
        // The group's own maximum overrides the base default; a missing group or missing maximum
        // falls back to it.
        if (currentGroup != null && currentGroup.hasMaxTaskCount()) {
            return currentGroup.getMaxTaskCount();
        }
        return super.getTaskCap();
    }

    @Override
    public CapUsage getEventCapUsage(Group group) {
        if (group == null) {
            return CapUsage.NONE;
        }
        Future<Integer> eventCountFuture = group.getFutureEventCount();
        CapUsage usage;
        try {
            usage = new CapUsage(eventCountFuture.get(), getEventCap());
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "event cap usage calculation interrupted", e);
            }
            return CapUsage.NONE;
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "event cap usage calculation failed", e);
            }
            return CapUsage.NONE;
        }
        Integer plistMax = getPlistEventCap();
        if (plistMax != null) {
            group.updateEventCapBookkeeping(plistMax, usage);
        }
        return usage;
    }

    @Override
    public CapUsage getEventCapUsageForDisplay(Group group) {
        CapUsage usage = getEventCapUsage(group);
        Integer plistCap = getPlistEventCap();
        if (plistCap == null) {
            return usage;
        }
        int displayCap = plistCap;
        int displayUsed = Math.min(usage.getNumRemaining(), displayCap);
        return new CapUsage(displayCap - displayUsed, displayCap);
    }

    @Override
    protected int getEventCap() {
        final Group currentGroup = getSession().getCurrentGroup();
        if (currentGroup != null && currentGroup.hasMaxEventCount()) {
            return currentGroup.getMaxEventCount();
        }
        return super.getEventCap();
    }

    @Override
    protected int getTaskWarningThreshold() {
        // During a grace period the threshold is Integer.MAX_VALUE, so the >= check in
        // shouldShow... fails for any realistic count.
        return isInGracePeriod() ? Integer.MAX_VALUE: getDefaultTaskWarningThreshold();
    }

    @Override
    protected int getEventWarningThreshold() {
        return isInGracePeriod() ? Integer.MAX_VALUE: getDefaultEventWarningThreshold();
    }

    @Override
    public boolean doesIncludeCompletedTasksInCap() {
        return true;
    }
}
