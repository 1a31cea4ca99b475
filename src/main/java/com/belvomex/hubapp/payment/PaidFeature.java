package com.belvomex.hubapp.payment;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvomex.hubapp.util.DocUtils;

import java.util.Date;

public enum PaidFeature {
    EVENT_LOCAL_SHARE_SINGLE("eventLocalShareSingle"),
    EVENT_LOCAL_SHARE_RECURRING("eventLocalShareRecurring"),
    EVENT_WHO("eventWho"),
    EVENT_REMINDER("eventReminder"),
    EVENT_RECURRENCE("eventRecurrence"),
    EVENT_NOTE("eventNote"),

    TASK_DUE_DATE("taskDueDate"),
    TASK_REPEAT("taskRepeat"),
    TASK_DESCRIPTION("taskDesc"),
    TASK_OWNER("taskOwnerId"),

    COMMENT("comment"),

    SORT_TASK_NEWEST("sortTask_1"),
    SORT_TASK_ALPHABETICAL("sortTask_2"),
    SORT_TASK_DUE_DATE("sortTask_3");

    /**
     * Combined with "blockFeatureAfterDate-" and "unlockFeatureDuringGrace-" to form plist keys;
     * changing it detaches the feature from existing configuration.
     */
    private String mPlistSuffix;

    PaidFeature(String plistSuffix) {
        mPlistSuffix = plistSuffix;
    }

    /**
     * Returns true when the user should not be able to use this feature.
     * @param preferences from plist
     * @param userCreatedAt the date when the user was created in the server.
     * @param isInGracePeriod whether the user is currently in a grace period
     */
    public boolean isLocked(SharedPreferences preferences, Date userCreatedAt,
            boolean isInGracePeriod) {
        if (isInGracePeriod) {
            // During the grace period a feature is locked unless the plist unlocks it.
            // (Unlocked by default.)
            return !isUnlockedDuringGracePeriod(preferences);
        } else {
            // Outside the grace period a feature is locked only for users created strictly after
            // the configured cutoff. A missing creation date, or a missing or unparseable cutoff,
            // leaves it unlocked.
            if (userCreatedAt == null) {
                return false;
            }
            final String key = "blockFeatureAfterDate-" + mPlistSuffix;
            final String dateString = preferences.getString(key, null);
            if (TextUtils.isEmpty(dateString)) {
                return false;
            }
            final Date cutoff = DocUtils.parseDateStringOrNull(dateString);
            if (cutoff == null) {
                return false;
            }
            return userCreatedAt.after(cutoff);
        }
    }

    private boolean isUnlockedDuringGracePeriod(SharedPreferences preferences) {
        return preferences.getBoolean("unlockFeatureDuringGrace-" + mPlistSuffix, true);
    }
}
