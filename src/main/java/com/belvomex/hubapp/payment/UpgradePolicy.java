/*
 * Decides whether the current user or group should be pushed toward a paid subscription and, once
 * the grace period after the upgrade criteria's creation has ended, whether task and event
 * creation caps apply; it also sends completed purchases to the server. Settings come from the
 * SharedPreferences given to the constructor, and most decisions start from shouldPromoteUpgrade,
 * which checks paid state, a feature flag and whether the criteria's creation date falls in a
 * configured purchase period. Subclasses supply the criteria, the upgrade URL, the warning
 * thresholds and the real usage counts, while this class turns configured caps and thresholds into
 * effective caps. upgrade builds a JSON body, queues an authenticated POST on the Volley queue and
 * returns a future the caller can wait on.
 */
package com.belvomex.hubapp.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class UpgradePolicy {
    private static final String TAG = "UpgradePolicy";

    /**
     * Cached once because values() returns a new array on each call; enum declaration order is the
     * order pendingWarningMessage tries warnings, and the first match wins.
     */
    private static final ExpiryWarning[] EXPIRY_WARNINGS = ExpiryWarning.values();
    
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; with the UTC
     * zone, a period day such as the end of a purchase window parses to midnight UTC of that day.
     */
    private static final ThreadLocal<SimpleDateFormat> PURCHASE_PERIOD_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override public SimpleDateFormat initialValue() {
                    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format;
                }
            };

    /**
     * Same per-thread pattern as above with a compact day format, protected so subclasses can
     * share one instance per thread.
     */
    protected static final ThreadLocal<SimpleDateFormat> PREF_KEY_FORMAT =
            new ThreadLocal<SimpleDateFormat>() {
                @Override public SimpleDateFormat initialValue() {
                    final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return format;
                }
            };

    private Session mSession;
    private RequestQueue mRequestQueue;

    /**
     * The fallback product id is used both when the key is missing and when it holds an empty
     * string.
     */
    public String getMonthlySku() {
        String monthly = mConfig.getString(
                "androidMonthlySubscriptionProduct",
                "com.belvomex.hub.1.month.ra");

        if (TextUtils.isEmpty(monthly)) {
            monthly = "com.belvomex.hub.1.month.ra";
        }

        return monthly;
    }

    public String getYearlySku() {
        String yearly = mConfig.getString(
                "androidYearlySubscriptionProduct",
                "com.belvomex.hub.1.year.ra");

        if (TextUtils.isEmpty(yearly))
        {
            yearly = "com.belvomex.hub.1.year.ra";
        }

        return yearly;
    }

    /**
     * Returns true only if a user and a current group exist, criteria are present, upgrade is
     * promoted, the config flag is on, the welcome text for the user's role is set and the dialog
     * has not been marked as shown.
     */
    public boolean shouldShowUnpaidWelcomeDialog() {
        boolean show = true;
        User user = mSession.getUser();
        Group group = mSession.getCurrentGroup();
        if (user == null || group == null) {
            show = false;
        } else {
            boolean isCreator = TextUtils.equals(user.getId(), group.getCreatedBy());
            // Since && binds tighter than ||, the group's creator needs the creator-specific text
            // key and any other member needs the general text key.
            boolean hasText = isCreator &&
                    !TextUtils.isEmpty(mConfig.getString("showHubPurchaseCapWelcomeTextForCreator", null)) ||
                    !isCreator &&
                            !TextUtils.isEmpty(mConfig.getString("showHubPurchaseCapWelcomeText", null));

            // The null criteria check comes first so shouldPromoteUpgrade, which calls methods on
            // the criteria, is skipped when there are none.
            show = show
                    && getUpgradeCriteria() != null
                    && shouldPromoteUpgrade()
                    && mConfig.getBoolean("showHubPurchaseCapShowWelcomeText", false)
                    && hasText;
        }

        // unpaidWelcomeDialogShown writes this key, so after it has been called this method always
        // returns false.
        show = show && !mConfig.getBoolean("unpaidWelcomeDialogShown", false);

        return show;
    }

    /**
     * Writes into the same preferences the policy reads its config from; apply updates the
     * in-memory value at once and saves to disk in the background.
     */
    public void unpaidWelcomeDialogShown() {
        SharedPreferences.Editor edit = mConfig.edit();
        edit.putBoolean("unpaidWelcomeDialogShown", true);
        edit.apply();
    }

    public boolean isOverTaskCap() {
        return isOverTaskCap(0);
    }
    /**
     * unsavedTaskUsage lets a caller count tasks it has not saved yet; while upgrade is not
     * promoted or the grace period is running, no usage is computed and the result is false.
     */
    public boolean isOverTaskCap(int unsavedTaskUsage) {
        boolean overCap = false;

        if (shouldCheckCap()) {
            CapUsage capUsage = getTaskCapUsage(unsavedTaskUsage);
            overCap = capUsage.isCapped();
        }

        return overCap;
    }

    public boolean isOverEventCap() {
        boolean overCap = false;

        if (shouldCheckCap()) {
            CapUsage capUsage = getEventCapUsage();
            overCap = capUsage.isCapped();
        }

        return overCap;
    }

    /**
     * The feature decides the lock from the config, the user's creation date and the grace state;
     * without a user, a known user creation date or upgrade promotion, nothing is restricted.
     */
    public boolean shouldApplyFeatureRestriction(PaidFeature feature) {
        boolean apply = false;

        User user = mSession.getUser();

        if (user != null && user.getCreatedAt() != null) {
            apply = shouldPromoteUpgrade() &&
                    feature.isLocked(mConfig, user.getCreatedAt(), isInGracePeriod());
        }

        return apply;
    }

    /**
     * With a configured grace period of zero or less this returns false, so a false result does
     * not by itself mean the grace period is still running.
     */
    public boolean hasPassedGracePeriod() {
        boolean passed = false;

        int gracePeriodInHours = getGracePeriodInHours();

        if (gracePeriodInHours > 0) {
            passed = !isInGracePeriod();
        }

        return passed;
    }

    /**
     * When the subclass criteria are a Group, the given group replaces them so its own creation
     * date and stored grace period are used; otherwise the argument is ignored. Reading the grace
     * period may store the configured value on that criteria.
     */
    public boolean hasPassedGracePeriod(Group group) {
        boolean passed = false;

        Criteria criteria = getUpgradeCriteria();

        if (criteria instanceof Group) {
            criteria = (Group) group;
        }

        int gracePeriodInHours = getGracePeriodInHours(criteria);

        if (gracePeriodInHours > 0) {
            passed = !isInGracePeriod(criteria);
        }

        return passed;
    }

    /**
     * check whether the current user is eligible for upgrade
     * taking into consideration the paid state of the group and the current upgrade configuration
     *
     * @return true iff the user is not upgraded and is eligible to include subscription
     */
    public boolean shouldPromoteUpgrade() {
        // Checks run in order: any paid state, then the feature flag, then whether the criteria's
        // creation date lies inside at least one configured purchase period.
        UpgradePolicy.Criteria criteria = getUpgradeCriteria();

        if (mSession.isPaid() || criteria.isPaid()) {
            return false;
        }

        if (!mConfig.getBoolean("showHubPurchaseAndroid", false)) {
            return false;
        }

        // Each entry must look like from:to in yyyy-MM-dd form; entries without a colon are
        // skipped, and entries that fail to parse are logged and skipped.
        Set<String> periods = mConfig.getStringSet(
                "showHubPurchasePeriodsAndroid",
                Collections.<String>emptySet());

        if (periods.isEmpty()) {
            return false;
        }

        boolean include = false;
        for (String period : periods) {
            if (!period.contains(":")) {
                continue;
            }

            String[] fromToStrings = period.split(":", 2);
            if (fromToStrings.length != 2) {
                continue;
            }

            try {
                final Date from = PURCHASE_PERIOD_FORMAT.get().parse(fromToStrings[0]);
                final Date to = PURCHASE_PERIOD_FORMAT.get().parse(fromToStrings[1]);

                // Both ends are inclusive, but the end parses to midnight UTC, so criteria created
                // at noon UTC on the end day fall after it and are not included.
                if (criteria.getCreatedAt() != null &&
                        from.compareTo(criteria.getCreatedAt()) <= 0 &&
                        to.compareTo(criteria.getCreatedAt()) >= 0) {
                    include = true;
                    break;
                }
            } catch (ParseException ex) {
                Log.w(TAG, "failed to parse period " + period, ex);
            }
        }

        return include;
    }

    /**
     * Returns null when upgrade is not promoted, no grace period is configured, there is no
     * current group or creation date, or no warning matches.
     */
    public String pendingWarningMessage(Context context) {
        String message = null;

        if (!shouldPromoteUpgrade()) {
            return message;
        }

        int gracePeriod = getGracePeriodInHours();
        if (gracePeriod <= 0) {
            return message;
        }

        Group group = mSession.getCurrentGroup();
        if (group == null || group.getCreatedAt() == null) {
            return message;
        }

        // Expiry is the current group's creation time plus the grace hours; for example a group
        // created at 22:00 with 4 hours of grace expires at 02:00 the next day.
        Calendar createdAt = Calendar.getInstance();
        createdAt.setTime(group.getCreatedAt());
        createdAt.add(Calendar.HOUR, gracePeriod);

        Calendar expiration = Calendar.getInstance();
        // clear() and setting only year, month and day drop the time of day, so in the example
        // above dateOfExpiry is local midnight of that next day and warnings compare whole days.
        expiration.clear();
        expiration.set(createdAt.get(Calendar.YEAR), createdAt.get(Calendar.MONTH), createdAt.get(Calendar.DAY_OF_MONTH));
        Date dateOfExpiry = expiration.getTime();

        for (ExpiryWarning warning : EXPIRY_WARNINGS) {
            if (warning.shouldShow(context, mConfig, group.getId(), dateOfExpiry)) {
                message = warning.getText(context, mConfig);
                break;
            }
        }

        return message;
    }

    /**
     * check whether app should worry about task/event cap for the current group
     * this really just depends on whether a) upgrade is promoted for the group and b) grace period
     * @return cap restrictions are in play
     */
    protected boolean shouldCheckCap() {
        return shouldPromoteUpgrade() && !isInGracePeriod();
    }

    /**
     * get the number of tasks used in the given cap window
     * @return number of tasks that count against cap
     */
    public CapUsage getTaskCapUsage() {
        return getTaskCapUsage(0);
    }

    public CapUsage getTaskCapUsage(int unsavedTaskUsage) {
        return getTaskCapUsage(mSession.getCurrentGroup(), unsavedTaskUsage);
    }

    public CapUsage getTaskCapUsage(Group group) {
        return getTaskCapUsage(group, 0);
    }

    /**
     * Gives the same result as getTaskCapUsage(group) in this class; because both are public and
     * not final, subclasses can override them separately.
     */
    public CapUsage getTaskCapUsageForDisplay(Group group) {
        return getTaskCapUsage(group, 0);
    }

    public CapUsage getEventCapUsage() {
        return getEventCapUsage(mSession.getCurrentGroup());
    }

    public CapUsage getEventCapUsageForDisplay(Group group) {
        return getEventCapUsage(group);
    }

    public abstract boolean doesIncludeCompletedTasksInCap();

    /**
     * get the number of tasks used in the given cap window
     * @return number of tasks that count against cap
     */
    public abstract CapUsage getTaskCapUsage(Group group, int unsavedTaskUsage);

    /**
     * get the number of events used in the given cap window
     * @return number of events that count against cap
     */
    public abstract CapUsage getEventCapUsage(Group group);

    protected int getTaskCap() {
        final Integer standardCap = getPlistTaskCap();

        // This shifts the configured cap by how far the subclass threshold differs from the
        // configured default. For example, cap 50, threshold 40 and default 45 give a cap of 45.
        // With no configured cap, the base is Integer.MAX_VALUE, and the sum stops there.
        return (int) Math.min(Integer.MAX_VALUE, (long) (standardCap == null ? Integer.MAX_VALUE : standardCap) +
                getTaskWarningThreshold() - getDefaultTaskWarningThreshold());
    }

    /**
     * A missing key or a value of zero or less means no cap and gives null, which getTaskCap
     * treats as Integer.MAX_VALUE.
     */
    protected Integer getPlistTaskCap() {
        final int plistCap = mConfig.getInt(
                        CapBounds.KEY_NUM_OF_CREATE_TASK_PER_MONTH,
                        0);

        return plistCap > 0 ? plistCap : null;
    }

    /**
     * The cast to long keeps the sum from wrapping before min clamps it; with no configured cap
     * and no default threshold, MAX_VALUE + threshold - MAX_VALUE leaves just the subclass
     * threshold, e.g. 10.
     */
    protected int getEventCap() {
        final Integer standardCap = getPlistEventCap();

        return (int) Math.min(Integer.MAX_VALUE, (long) (standardCap == null ? Integer.MAX_VALUE : standardCap) +
                getEventWarningThreshold() - getDefaultEventWarningThreshold());
    }

    protected Integer getPlistEventCap() {
        final int plistCap = mConfig.getInt(
                CapBounds.KEY_NUM_OF_CREATE_EVENT_PER_MONTH,
                0);

        return plistCap > 0 ? plistCap : null;
    }

    /**
     * Counts tasks the current group created between the criteria's creation and the end of the
     * grace hours, blocking the calling thread until the group's future completes; on interruption
     * or failure it logs and returns 0.
     */
    protected int getGracePeriodUsedTaskCount() {
        int gracePeriodUsed = 0;

        final Group group = mSession.getCurrentGroup();
        if (group != null && getUpgradeCriteria().getCreatedAt() != null) {
            Future<Integer> usedFuture = group.getTasksCreatedIn(
                    CapBounds.gracePeriodFor(getUpgradeCriteria().getCreatedAt(),
                            getGracePeriodInHours()));
            try {
                gracePeriodUsed = usedFuture.get();
            } catch (InterruptedException ex) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "monthly usage calculation interrupted", ex);
                }
            } catch (ExecutionException ex) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "monthly usage calculation failed", ex);
                }
            }
        }

        return gracePeriodUsed;
    }

    /**
     * Same as the task count above but for events, with the same window, blocking and
     * zero-on-failure behaviour.
     */
    protected int getGracePeriodUsedEventCount() {
        int gracePeriodUsed = 0;

        final Group group = mSession.getCurrentGroup();
        if (group != null && getUpgradeCriteria().getCreatedAt() != null) {
            Future<Integer> usedFuture = group.getEventsCreatedIn(
                    CapBounds.gracePeriodFor(getUpgradeCriteria().getCreatedAt(),
                            getGracePeriodInHours())
            );

            try {
                gracePeriodUsed = usedFuture.get();
            } catch (InterruptedException ex) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "monthly usage calculation interrupted", ex);
                }
            } catch (ExecutionException ex) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "monthly usage calculation failed", ex);
                }
            }
        }

        return gracePeriodUsed;
    }

    protected boolean isInGracePeriod() {
        return isInGracePeriod(getUpgradeCriteria());
    }

    /**
     * Grace lasts freeHours from the criteria's creation, compared with the current wall-clock
     * time; zero hours or an unknown creation date mean the grace period is not running.
     */
    private boolean isInGracePeriod(Criteria criteria) {
        boolean gracePeriod = false;
        final int freeHours = getGracePeriodInHours(criteria);

        if (freeHours != 0 && criteria.getCreatedAt() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(criteria.getCreatedAt());
            calendar.add(Calendar.HOUR, freeHours);

            gracePeriod = calendar.getTimeInMillis() > new Date().getTime();
        }

        return gracePeriod;
    }

    private int getGracePeriodInHours() {
        return getGracePeriodInHours(getUpgradeCriteria());
    }

    /**
     * Reading can also write: the first time a criteria has no stored value, the configured hours
     * are passed to updateGracePeriod, and its future is not waited on. Once the criteria report a
     * stored value, later config changes no longer affect it.
     */
    private int getGracePeriodInHours(Criteria criteria) {
        final Integer usedGracePeriod = criteria.getGracePeriod();

        // first, check if we've locked in a grace period for the criteria; if so, use it
        // rather than any global config
        final int gracePeriod;
        if (usedGracePeriod != null) {
            gracePeriod = usedGracePeriod;
        } else {
            gracePeriod = mConfig.getInt(CapBounds.KEY_FREE_PERIOD_IN_HOURS, 0);
            // if there wasn't one set, use the global one, set it, and move on
            criteria.updateGracePeriod(gracePeriod);
        }

        return gracePeriod;
    }

    /**
     * Calendar month arithmetic is used, so the first month ends on the same day-of-month one
     * month after creation, not after a fixed number of days.
     */
    protected boolean isInFirstMonth() {
        boolean firstMonth = false;

        if (getUpgradeCriteria().getCreatedAt() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getUpgradeCriteria().getCreatedAt());
            calendar.add(Calendar.MONTH, 1);

            firstMonth = calendar.getTimeInMillis() > new Date().getTime();
        }

        return firstMonth;
    }

    /**
     * A missing key yields Integer.MAX_VALUE, which in getTaskCap turns the shift into the
     * subclass threshold minus MAX_VALUE.
     */
    protected int getDefaultTaskWarningThreshold() {
        return mConfig.getInt(CapBounds.KEY_NUM_OF_CREATE_TASK_PER_MONTH_WARNING, Integer.MAX_VALUE);
    }

    protected int getDefaultEventWarningThreshold() {
        return mConfig.getInt(CapBounds.KEY_NUM_OF_CREATE_EVENT_PER_MONTH_WARNING, Integer.MAX_VALUE);
    }

    public boolean shouldShowTaskCapWarning() {
        return shouldShowTaskCapWarning(0);
    }
    public abstract boolean shouldShowTaskCapWarning(int unsavedTaskUsage);

    public abstract boolean shouldShowEventCapWarning();

    protected abstract void taskCapWarningShown();
    protected abstract void eventCapWarningShown();

    protected abstract int getTaskWarningThreshold();
    protected abstract int getEventWarningThreshold();

    /**
     * what data forms the basis of determine whether we should upgrade
     */
    public interface Criteria {
        boolean isPaid();

        Date getCreatedAt();

        Integer getGracePeriod();

        /**
         * Returns a future; callers in this class do not wait on it.
         */
        Future<Void> updateGracePeriod(int gracePeriod);
    }

    public static class CapUsage {
        /**
         * Zero used against an unlimited cap, so NONE is never capped.
         */
        public static final CapUsage NONE = new CapUsage(0, Integer.MAX_VALUE);

        private int mUsed;
        private int mCap;

        protected CapUsage(int used, int cap) {
            mUsed = used;
            mCap = cap;
        }

        public int getNumUsed() {
            return mUsed;
        }

        /**
         * Clamped at zero, so overuse never goes negative: 55 used against a cap of 50 gives 0
         * remaining and isCapped returns true.
         */
        public int getNumRemaining() {
            return Math.max(mCap - mUsed, 0);
        }

        /**
         * the total cap for the window
         * @return number allowed during window
         */
        public int getCap() {
            return mCap;
        }

        /**
         * whether remaining capacity is zero
         * @return true if capped, false otherwise
         */
        public boolean isCapped() {
            return getNumRemaining() == 0;
        }
    }

    /**
     * The keys are private to this nested class, yet the outer policy can still read them because
     * both belong to the same top-level class; startDate and endDate are public and mutable.
     */
    public static class CapBounds {
        private static final String KEY_NUM_OF_CREATE_TASK_PER_MONTH = "showHubPurchaseNumOfCreateTaskPerMonth";
        private static final String KEY_NUM_OF_CREATE_EVENT_PER_MONTH = "showHubPurchaseNumOfShareOrCreateEventPerMonth";
        private static final String KEY_FREE_PERIOD_IN_HOURS = "showHubPurchaseCapFreePeriodInHours";
        private static final String KEY_NUM_OF_CREATE_TASK_PER_MONTH_WARNING = "showHubPurchaseNumOfCreateTaskPerMonthWarning";
        private static final String KEY_NUM_OF_CREATE_EVENT_PER_MONTH_WARNING = "showHubPurchaseNumOfCreateEventPerMonthWarning";

        public Date startDate;
        public Date endDate;

        private CapBounds(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        /**
         * get the cap window for the given cap criteria; the cap criteria is taken to define the
         * schedule of 1-month periods (starting at the criteria created date), within which cap is tracked
         * @param criteria cap criteria to be used to figure out 1-month cap window
         * @return cap window containing current date
         */
        public static CapBounds forCriteria(Criteria criteria) {
            Calendar now = Calendar.getInstance();
            // Cloning keeps the current time of day, so when the creation date is unknown the
            // window starts on the first of this month at the current clock time.
            Calendar startDate = (Calendar) now.clone();
            if (criteria.getCreatedAt() != null) {
                startDate.setTime(criteria.getCreatedAt());
            } else {
                // if we don't know when the criteria was created (someone didn't set it), let's
                // just use the first of the month
                startDate.set(Calendar.DAY_OF_MONTH, 1);
            }

            Calendar endDate = (Calendar) startDate.clone();
            endDate.add(Calendar.MONTH, 1);

            // A window whose end equals now still counts, because the test is strict; for criteria
            // created on the 10th and now being the 12th two months later, the window moves twice
            // and covers the 10th of this month to the 10th of next month.
            while (now.compareTo(endDate) > 0) {
                // we still haven't found the window containing now; let's create a new window that
                // starts where the previous one ended
                startDate.add(Calendar.MONTH, 1);
                endDate.add(Calendar.MONTH, 1);
            }

            return new CapBounds(startDate.getTime(), endDate.getTime());
        }

        /**
         * get the period for the given start date and free period length (in hours)
         * @param createdAt period start date
         * @param gracePeriodInHours length of the grace period (in hours)
         * @return span of time defined by start + length
         */
        public static CapBounds gracePeriodFor(Date createdAt, int gracePeriodInHours) {
            // The end is the start plus the given hours, worked out with Calendar; the start is
            // stored as the same Date object that was passed in.
            Calendar endDate = Calendar.getInstance();
            endDate.setTime(createdAt);
            endDate.add(Calendar.HOUR, gracePeriodInHours);

            return new CapBounds(createdAt, endDate.getTime());
        }
    }

    /**
     * Volley requests are sent through requestQueue, and config provides every setting read by
     * this policy.
     */
    public UpgradePolicy(Session session, RequestQueue requestQueue, SharedPreferences config) {
        mSession = session;
        mRequestQueue = requestQueue;
        mConfig = config;
    }

    protected abstract Criteria getUpgradeCriteria();

    protected abstract String getUpgradeUrl();

    /**
     * Non-static so it can call the enclosing policy's getUpgradeUrl and getSession; the URL is
     * read once, when the request is built. The future serves as both listener and error listener,
     * so either a response or an error completes it.
     */
    private class UpgradeRequest extends JsonObjectRequest {
        public UpgradeRequest(JSONObject jsonRequest, RequestFuture<JSONObject> future) {
            super(Request.Method.POST, getUpgradeUrl(), jsonRequest, future, future);
        }

        /**
         * Volley calls this when it sends the request; with no current user the AuthFailureError
         * makes the request fail and reaches the caller through the future.
         */
        @Override public Map<String, String> getHeaders() throws AuthFailureError {
            User user = getSession().getUser();
            if (user == null) {
                throw new AuthFailureError("no current user");
            }

            Map<String, String> headers = new HashMap<String, String>();

            // add auth header so that upgrade works
            final String payload = String.format("%s:%s", user.getId(), user.getPassword());
            // Basic auth carries the Base64 of id:password; NO_WRAP keeps the value on one header
            // line, and getBytes uses the platform's default charset.
            final String authString = "Basic " + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", authString);

            return headers;
        }
    }

    private SharedPreferences mConfig;

    /**
     * If building the body throws, the error is logged and the request is still sent with the
     * fields set so far; a null country leaves that field out, since org.json removes a key put
     * with a null value.
     */
    public Future<JSONObject> upgrade(String sku, String token, String entry) {
        JSONObject postBody = new JSONObject();
        try {
            postBody.put("subscription", sku);
            postBody.put("androidPurchaseToken", token);
            postBody.put("entry", entry);
            postBody.put("country", getCountry());
        } catch (JSONException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't create post body for upgrade", e);
            }
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        UpgradeRequest upgradeRequest = new UpgradeRequest(postBody, future);

        Request<JSONObject> request = mRequestQueue.add(upgradeRequest);
        // Linking the request after it is queued lets cancelling the returned future cancel the
        // queued request as well.
        future.setRequest(request);

        return future;
    }

    /**
     * Returns the three-letter ISO country code of the default locale; if the lookup throws, the
     * error is logged and null is returned.
     */
    private String getCountry() {
        String country = null;

        try {
            final Locale locale = Locale.getDefault();

            if (locale != null) {
                country = locale.getISO3Country();
            }
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "error getting country for purchase", ex);
            }
        }

        return country;
    }

    /**
     * Used by subclasses and by the inner UpgradeRequest to reach the user for the auth header.
     */
    protected Session getSession() {
        return mSession;
    }

    /**
     * Gives subclasses the same preferences this class reads caps, flags and thresholds from.
     */
    protected SharedPreferences getConfig() {
        return mConfig;
    }
}
