package com.belvomex.hubapp.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.config.PlistUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * An enum representing the various grace period expiry warning dialogs. The following are
 * configurable through the plist:
 *
 * showHubPurchaseGracePeriodShowWarning1Text (boolean): whether to show the "is expiring soon"
 *         warning
 * showHubPurchaseGracePeriodShowWarning2Text (boolean): whether to show the "is expiring today"
 *         warning
 * showHubPurchaseGracePeriodShowWarning3Text (boolean): whether to show the "has expired" warning
 * showHubPurchaseGracePeriodWarning1Text (string):
 *         message for "is expiring soon" dialog
 * showHubPurchaseGracePeriodWarning1Range (string "(number)-(number)" or null):
 *         how many days we should show the "is expiring soon" warning message between.
 *         If null, then we don't show this at all.
 * showHubPurchaseGracePeriodWarning2Text (string):
 *         message for "is expiring today" dialog
 * showHubPurchaseGracePeriodWarning3Text (string):
 *         message for "has expired" dialog
 */
public enum ExpiryWarning {
    EXPIRING_SOON(
            "showHubPurchaseGracePeriodShowWarning1Text",
            "showHubPurchaseGracePeriodWarning1Text",
            R.string.payment_grace_period_warning_1,
            new ExpiringSoonDateRule()),
    EXPIRING_TODAY(
            "showHubPurchaseGracePeriodShowWarning2Text",
            "showHubPurchaseGracePeriodWarning2Text",
            R.string.payment_grace_period_warning_2,
            new ExpiringTodayDateRule()),
    HAS_EXPIRED(
            "showHubPurchaseGracePeriodShowWarning3Text",
            "showHubPurchaseGracePeriodWarning3Text",
            R.string.payment_grace_period_warning_3,
            new ExpiredDateRule());

    /**
     * Plist boolean that must be true for the warning to appear; if it is absent, the warning is
     * off.
     */
    private final String mEnabledPlistKey;
    private final String mTextPlistKey;
    private final int mTextResId;
    private final ExpiryDateRule mExpiryDateRule;

    ExpiryWarning(String enabledPlistKey, String textPlistKey, int textResId,
            ExpiryDateRule dateRule) {
        mEnabledPlistKey = enabledPlistKey;
        mTextPlistKey = textPlistKey;
        mTextResId = textResId;
        mExpiryDateRule = dateRule;
    }

    /**
     * Each rule reads the clock itself, so the result changes over time for the same expiry date.
     */
    private interface ExpiryDateRule {
        public boolean inDateRange(SharedPreferences preferences, Date capExpiryDate);
    }

    /**
     * Decides whether this warning should be shown now: it must be enabled, not yet shown for
     * this group, have text to show, and the date rule must match. When it returns true, the
     * warning is marked as shown; it's up to the caller to show the dialog.
     *
     * @return true if the dialog should be shown, false if not.
     */
    public boolean shouldShow(final Context context,
            final SharedPreferences preferences,
            String groupId,
            final Date capExpiryDate) {
        // The cheap preference checks run before the date rule. The seen flag is written only when
        // every check passes, so calling this has a side effect and the caller must then show the
        // dialog.
        if (!preferences.getBoolean(mEnabledPlistKey, false)) {
            return false;
        }
        // Seen flags are kept per warning type and per group, keyed as the text key plus "_" plus
        // the group id.
        final String key = mTextPlistKey + "_" + groupId;
        if (preferences.getBoolean(key, false)) {
            return false; // if the user's seen this message already, don't show it again
        }
        final String text = getText(context, preferences);
        if (TextUtils.isEmpty(text)) {
            return false; // if there's no text to show in the dialog, don't
        }
        boolean shouldShow = mExpiryDateRule.inDateRange(preferences, capExpiryDate);
        if (shouldShow) {
            // Remember that we've shown this message for this group.
            preferences.edit().putBoolean(key, true).apply();
        }
        return shouldShow;
    }

    /**
     * Looks up the warning message for this warning type within the specified preferences and
     * returns it, with <newline> replaced by a newline character.
     */
    public String getText(final Context context, final SharedPreferences preferences) {
        // A null lookup result is returned unchanged.
        final String raw = PlistUtils.getText(context, preferences, mTextPlistKey, mTextResId);
        if (raw != null) {
            return raw.replace("<newline>", "\n");
        }
        return raw;
    }

    /**
     * Considered in range when now > w1ExpiryDate + 1 day
     * (so that it follows the EXPIRING_TODAY warning.)
     */
    private static class ExpiredDateRule implements ExpiryDateRule {
        @Override
        public boolean inDateRange(SharedPreferences preferences, Date capExpiryDate) {
            final Date w1ExpiryDate = capExpiryDate;
            final Date now = new Date();
            // Only strictly later than one day after expiry, so it never overlaps EXPIRING_TODAY.
            final Date w3ExpiryDate = new Date(
                    w1ExpiryDate.getTime() + TimeUnit.DAYS.toMillis(1));
            return now.after(w3ExpiryDate);
        }
    }

    /**
     * Considered in range when now > w1ExpiryDate && now < w1ExpiryDate + 1 day
     */
    private static class ExpiringTodayDateRule implements ExpiryDateRule {
        @Override
        public boolean inDateRange(SharedPreferences preferences, Date capExpiryDate) {
            final Date w1ExpiryDate = capExpiryDate;
            final Date now = new Date();
            final Date w2ExpiryDate = new Date(
                    w1ExpiryDate.getTime() + TimeUnit.DAYS.toMillis(1));
            // Window is (expiry, expiry + 1 day), with both ends exclusive.
            return now.after(w1ExpiryDate) && now.before(w2ExpiryDate);
        }
    }

    /**
     * Considered in range when now lies strictly between expiry minus (larger day count - 1) days
     * and expiry minus (smaller day count - 1) days, using the configured day range, and the
     * expiry date hasn't passed yet.
     */
    private static class ExpiringSoonDateRule implements ExpiryDateRule {
        private static final String TAG = "ExpiringSoonDateRule";
        @Override
        public boolean inDateRange(SharedPreferences preferences, Date capExpiryDate) {
            final Date w1ExpiryDate = capExpiryDate;
            Date now = new Date();
            if (now.after(w1ExpiryDate)) {
                // We don't show the 'expiring soon' warning after the expiry date.
                return false;
            }

            String w1Range = preferences.getString("showHubPurchaseGracePeriodWarning1Range", null);
            if (TextUtils.isEmpty(w1Range)) {
                // The plist doesn't specify a range for when we should show warning 1.
                // We don't show it at all, ever.
                return false;
            }

            Pair<Integer, Integer> daysRange = parseDayRange(w1Range);
            if (daysRange == null) {
                return false;
            }

            // Example: range "3-7" gives until = expiry - 2 days and from = expiry - 6 days, and
            // the warning shows strictly between the two. Values below 1 clamp to 0, so "0-1"
            // collapses to an empty window at the expiry time.
            final int daysBeforeExpiryUntil = Math.max(daysRange.first - 1, 0);
            // The int day count is multiplied by a long, so the offset is computed in long
            // milliseconds and cannot overflow int.
            final Date showWarningUntil = new Date(
                    w1ExpiryDate.getTime() - daysBeforeExpiryUntil * TimeUnit.DAYS.toMillis(1));

            final int daysBeforeExpiryFrom = Math.max(daysRange.second - 1, 0);
            final Date showWarningFrom = new Date(
                    w1ExpiryDate.getTime() - daysBeforeExpiryFrom * TimeUnit.DAYS.toMillis(1));

            // Exclusive range (from, until), not including either end-point.
            return now.after(showWarningFrom) && now.before(showWarningUntil);
        }

        /**
         * Returns a {@link Pair} of Integer objects representing some number of days before the
         * grace period ends, between which we should show the "expiring soon" warning.
         * The returned object will be null if the input string doesn't have the expected shape.
         */
        private Pair<Integer, Integer> parseDayRange(String rawRange) {
            // A limit of 2 keeps everything after the first '-' in the second part, so "3-7-9"
            // fails parsing. A leading minus sign leaves an empty first part, so negative starts
            // are rejected. Surrounding spaces also make parsing fail.
            String[] split = rawRange.split("-", 2);
            if (split.length != 2) {
                return null;
            }
            final Integer first, second;
            try {
                first = Integer.parseInt(split[0]);
                second = Integer.parseInt(split[1]);
            } catch (NumberFormatException e) {
                return null;
            }
            // Order the resulting pair so that first is not larger than second.
            return (second < first)
                    ? new Pair<>(second, first) : new Pair<>(first, second);
        }
    }
}
