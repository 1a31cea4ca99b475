/*
 * Applies the upgrade policy when payment is by user, with the session user as the upgrade
 * criteria and the source of the upgrade URL. Usage counts the tasks and events created within the
 * month bounds that CapBounds derives from that criteria. Warning flags are stored under keys
 * suffixed with that month's formatted start date, so each warning can be shown once per month.
 * Each shouldShow... and its matching ...Shown method must build the same key. Thresholds rise to
 * Integer.MAX_VALUE during a grace period and, in the first month, above the count used during the
 * grace period.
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
 * A subclass of UpgradePolicy to be used when paying by user.
 */
public class ByUserUpgradePolicy extends UpgradePolicy {
    private static final String TAG = "ByUserUpgradePolicy";

    public ByUserUpgradePolicy(Session session, RequestQueue requestQueue,
            SharedPreferences config) {
        super(session, requestQueue, config);
    }

    @Override
    protected Criteria getUpgradeCriteria() {
        return getSession().getUser();
    }

    @Override
    protected String getUpgradeUrl() {
        // Assumes the session has a user; there is no null check here.
        String userId = getSession().getUser().getId();
        return "https://api.service.example/users/" + userId + "/upgrade";
    }

    @Override
    public boolean shouldShowTaskCapWarning(int unsavedTaskUsage) {
        if (!shouldCheckCap()) {
            return false;
        }
        // The month is recomputed on every call, so when it rolls over the key changes, and
        // earlier flags stay stored but are no longer read.
        CapBounds month = CapBounds.forCriteria(getUpgradeCriteria());
        final String hasShownTaskCapWarningDialogKey =
                "hasShownTaskCapWarningDialog"
                + PREF_KEY_FORMAT.get().format(month.startDate);
        if (getConfig().getBoolean(hasShownTaskCapWarningDialogKey, false)) {
            // We've already shown the dialog for this month.
            return false;
        }
        CapUsage capUsage = getTaskCapUsage(unsavedTaskUsage);
        return (!capUsage.isCapped() && capUsage.getNumUsed() >= getTaskWarningThreshold());
    }

    @Override
    public void taskCapWarningShown() {
        // Must build exactly the key used in shouldShowTaskCapWarning; otherwise the warning would
        // never be suppressed.
        final CapBounds month = CapBounds.forCriteria(getUpgradeCriteria());
        final String hasShownTaskCapWarningDialogKey =
                "hasShownTaskCapWarningDialog"
                + PREF_KEY_FORMAT.get().format(month.startDate);
        getConfig().edit()
                .putBoolean(hasShownTaskCapWarningDialogKey, true)
                .apply();
    }

    @Override
    public boolean shouldShowEventCapWarning() {
        if (!shouldCheckCap()) {
            return false;
        }
        final CapBounds month = CapBounds.forCriteria(getUpgradeCriteria());
        final String hasShownEventCapWarningDialogKey =
                "hasShownEventCapWarningDialog"
                + PREF_KEY_FORMAT.get().format(month.startDate);
        if (getConfig().getBoolean(hasShownEventCapWarningDialogKey, false)) {
            // We've already shown the dialog for this month.
            return false;
        }
        CapUsage capUsage = getEventCapUsage();
        return (!capUsage.isCapped() && capUsage.getNumUsed() >= getEventWarningThreshold());
    }

    @Override
    public void eventCapWarningShown() {
        final CapBounds month = CapBounds.forCriteria(getUpgradeCriteria());
        final String hasShownEventCapWarningDialogKey =
                "hasShownEventCapWarningDialog"
                + PREF_KEY_FORMAT.get().format(month.startDate);
        getConfig().edit()
                .putBoolean(hasShownEventCapWarningDialogKey, true)
                .apply();
    }

    @Override
    public CapUsage getTaskCapUsage(Group group, int unsavedTaskUsage) {
        if (group == null) {
            return CapUsage.NONE;
        }
        Criteria upgradeCriteria = getUpgradeCriteria();
        if (upgradeCriteria instanceof Group) {
            // When the criteria is a Group, the group passed in replaces it, so month bounds
            // follow that group rather than the session's.
            upgradeCriteria = group;
        }
        CapBounds month = CapBounds.forCriteria(upgradeCriteria);
        Future<Integer> taskCountFuture = group.getTasksCreatedIn(month);
        try {
            // Counts tasks created in the month plus unsaved ones, e.g. 4 created and 2 unsaved
            // gives 6 used; get() blocks until the count arrives.
            return new CapUsage(taskCountFuture.get() + unsavedTaskUsage, getTaskCap());
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "monthly usage calculation interrupted", e);
            }
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "monthly usage calculation failed", e);
            }
        }
        // Reached only after a caught exception, so a failed lookup reports CapUsage.NONE.
        return CapUsage.NONE;
    }

    @Override
    protected int getTaskWarningThreshold() {
        if (isInGracePeriod()) {
            return Integer.MAX_VALUE;
        } else if (isInFirstMonth()) {
            // In the first month the threshold is at least one above the grace-period usage: with
            // a default of 20 and 25 used during grace, the threshold is 26.
            return Math.max(getDefaultTaskWarningThreshold(), getGracePeriodUsedTaskCount() + 1);
        } else {
            return getDefaultTaskWarningThreshold();
        }
    }

    @Override
    public CapUsage getEventCapUsage(Group group) {
        if (group == null) {
            return CapUsage.NONE;
        }
        Criteria upgradeCriteria = getUpgradeCriteria();
        if (upgradeCriteria instanceof Group) {
            upgradeCriteria = group;
        }
        CapBounds month = CapBounds.forCriteria(upgradeCriteria);
        Future<Integer> eventCountFuture = group.getEventsCreatedIn(month);
        try {
            // Unlike tasks, no unsaved count is added to events.
            return new CapUsage(eventCountFuture.get(), getEventCap());
        } catch (InterruptedException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "monthly usage calculation interrupted", e);
            }
        } catch (ExecutionException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "monthly usage calculation failed", e);
            }
        }
        return CapUsage.NONE;
    }

    @Override
    protected int getEventWarningThreshold() {
        if (isInGracePeriod()) {
            return Integer.MAX_VALUE;
        } else if (isInFirstMonth()) {
            return Math.max(getDefaultEventWarningThreshold(), getGracePeriodUsedEventCount() + 1);
        } else {
            return getDefaultEventWarningThreshold();
        }
    }

    @Override
    public boolean doesIncludeCompletedTasksInCap() {
        return false;
    }
}
