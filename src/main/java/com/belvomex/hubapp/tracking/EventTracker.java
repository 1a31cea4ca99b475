/*
 * Reports analytics to Mixpanel along three paths: named events through `track`, profile
 * properties through the People handle, and super properties that Mixpanel attaches to every later
 * event. An observer on the session keeps the active-hub super properties in step with the
 * session's current group. SharedPreferences hold counters, one-shot flags and the last-seen test
 * variants, so some properties are sent only once per install or only when a value changes.
 * `PurchaseProperties` gathers the context of a purchase and turns it into the JSON properties of
 * the purchase events.
 */
package com.belvomex.hubapp.tracking;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.dataaccess.dao.User;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.util.DocUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {
    private static final String TAG = "EventTracker";

    /**
     * `SimpleDateFormat` is not thread-safe, so each thread gets its own formatter. It writes
     * second-precision timestamps in UTC with no zone suffix and is used for `paidDate`.
     */
    private static final ThreadLocal<SimpleDateFormat> MP_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            result.setTimeZone(TimeZone.getTimeZone("UTC"));
            return result;
        }
    };

    private MixpanelAPI mMixpanelApi;
    /**
     * Taken once from the Mixpanel instance in the constructor and used for every profile update.
     */
    private MixpanelAPI.People mPeopleApi;
    private Session mSession;

    private SharedPreferences mPreferences;
    private UpgradePolicy mUpgradePolicy;
    /**
     * Last group pushed to the super properties. It is compared by reference with the session's
     * group, not with `equals`.
     */
    private Group mCurrentGroup;

    public EventTracker(SharedPreferences preferences, UpgradePolicy upgradePolicy, MixpanelAPI mixpanelApi, Session session) {
        mPreferences = preferences;
        mUpgradePolicy = upgradePolicy;
        mMixpanelApi = mixpanelApi;
        mPeopleApi = mixpanelApi.getPeople();
        mSession = session;
        // The observer runs on every session notification but pushes only when the group reference
        // has changed. If the session's group becomes null, `mCurrentGroup` becomes null too, but
        // `setCurrentGroup` ignores null, so the old `activeHubId` and `testVariant` stay
        // registered.
        mSession.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (mCurrentGroup == null || mCurrentGroup != mSession.getCurrentGroup()){
                    mCurrentGroup = mSession.getCurrentGroup();
                    setCurrentGroup(mCurrentGroup);
                }
            }
        });

    }

    public void setAppVersion(String version) {
        mPeopleApi.set("androidAppVersion", version, getIgnoreTimeParams());
    }

    /**
     * Email is stored twice: as a super property, so later events carry it, and as the reserved
     * `$email` profile field.
     */
    public void setEmail(String email) {
        addSuperProperty("email", email);
        mPeopleApi.set("$email", email, getIgnoreTimeParams());
    }

    public void setUser(User user) {
        setUserId(user.getId());
        setEmail(user.getEmail());
        setName(user.getName());
        setCreatedAt(user.getCreatedAt());
    }

    /**
     * Same four setters as the other overloads. Only `fullName` has a fallback: a missing name
     * becomes the empty string.
     */
    public void setUser(Map<String, Object> props) {
        setUserId(DocUtils.getString(props, "_id"));
        setEmail(DocUtils.getString(props, "email"));
        setName(DocUtils.getString(props, "fullName", ""));
        setCreatedAt(DocUtils.getDate(props, "createdAt"));
    }

    public void setUser(com.belvomex.hubapp.auth.User user) {
        setUserId(user.getId());
        setEmail(user.getEmail());
        setName(user.getName());
        setCreatedAt(user.getCreatedAt());
    }

    /**
     * Example: hub A is paid and created by the user, and hub B has `paymentTrialType`
     * "freeTrial". The result is `inPaidHub` YES, `paidMode` freeTrial and `creatorOfGroup`
     * "A:1,B:0". `groupNames` is a set, so two hubs with the same name give one `hubsIn` entry,
     * while `creatorOfGroup` keeps both. `currentUserId` must be non-null because `.equals` is
     * called on it.
     */
    public void setGroupProperties(Collection<Group> groups, String currentUserId) {
        // set the hub names
        HashSet<String> groupNames = new HashSet<>(groups.size());

        boolean inPaidHub = false;
        // Starts as "cap". Any one group with a free trial switches it, and nothing switches it
        // back.
        String paidMode = "cap";

        for (Group group : groups) {
            groupNames.add(group.getName());

            // If the user created several hubs that have trial dates, the one iterated last
            // decides `trialStart`.
            if (currentUserId.equals(group.getCreatedBy())) {
                if (group.getFreeTrialStartDate() != null) {
                    mPeopleApi.set("trialStart", group.getFreeTrialStartDate(), getIgnoreTimeParams());
                }
            }

            if (group.getPaymentTrialType() != null && group.getPaymentTrialType().equals("freeTrial")) {
                paidMode = "freeTrial";
            }

            if (group.isPaid()) {
                inPaidHub = true;
            }
        }

        recordTestVariants(groups);

        addSuperProperty("inPaidHub", inPaidHub ? "YES" : "NO");
        addSuperProperty("paidMode", paidMode);
        mPeopleApi.set("hubsIn", groupNames, getIgnoreTimeParams());

        // record for each hub whether the user created it
        List<String> creatorOfGroup = new ArrayList<>(groups.size());
        for (Group group : groups) {
            // `TextUtils.equals` tolerates a null `createdBy`, which then counts as 0.
            int isCreatedByUser = TextUtils.equals(group.getCreatedBy(), currentUserId) ? 1 : 0;

            creatorOfGroup.add(group.getName() + ":" + isCreatedByUser);
        }
        // Unlike the other profile updates here, this one is sent without the ignore-time flag.
        mPeopleApi.set("creatorOfGroup", TextUtils.join(",", creatorOfGroup));
    }

    /**
     * Example: the stored value is "x,y" and the groups now give x and z. Then `oldTests` becomes
     * [x, y] and "x,z" is stored. The first time, with nothing stored, it only stores and sends no
     * `oldTests`. The comparison is between joined strings, so the same variants in a different
     * iteration order count as a change.
     */
    private void recordTestVariants(Collection<Group> groups) {
        ArrayList<String> testVariants = new ArrayList<>(groups.size());

        for (Group group : groups) {
            if (group.getTestVariantName() != null)
                testVariants.add(group.getTestVariantName());
        }

        if (!testVariants.isEmpty()) {
            mPeopleApi.set("activeTests", testVariants, getIgnoreTimeParams());

            // remember the active tests locally and report the previous ones when they change
            String localActiveTests = mPreferences.getString("localActiveTests", null);
            String currentlyActiveTestsString = TextUtils.join(",", testVariants);
            if (localActiveTests == null)
                mPreferences.edit().putString("localActiveTests", currentlyActiveTestsString).apply();
            else if (!TextUtils.equals(currentlyActiveTestsString, localActiveTests)) {
                mPeopleApi.set("oldTests", localActiveTests.split(","), getIgnoreTimeParams());
                mPreferences.edit().putString("localActiveTests", currentlyActiveTestsString).apply();
            }
        } else {
            // set stuff to empty in the mixpanel
            mPeopleApi.set("activeTests", new ArrayList(), getIgnoreTimeParams());
            mPeopleApi.set("oldTests", new ArrayList(), getIgnoreTimeParams());
            mPreferences.edit().remove("localActiveTests").apply();
        }
    }

    /**
     * These counters overwrite rather than increment, so callers pass totals, not deltas.
     */
    public void setTaskGroupCounts(int tasklistsCreated, int tasklistsReceived) {
        mPeopleApi.set("createdTaskgroups", tasklistsCreated, getIgnoreTimeParams());
        mPeopleApi.set("receivedTaskgroups", tasklistsReceived, getIgnoreTimeParams());
    }

    public void setTaskCounts(int tasksCreated, int tasksReceived) {
        mPeopleApi.set("createdTasks", tasksCreated, getIgnoreTimeParams());
        mPeopleApi.set("receivedTasks", tasksReceived, getIgnoreTimeParams());
    }

    public void setEventCounts(int eventsCreated, int eventsReceived) {
        mPeopleApi.set("createdEvents", eventsCreated, getIgnoreTimeParams());
        mPeopleApi.set("receivedEvents", eventsReceived, getIgnoreTimeParams());
    }

    public void setFriendCount(int friendCount) {
        mPeopleApi.set("Friends", friendCount, getIgnoreTimeParams());
    }

    /**
     * Keeps a deduplicated, persistent set of prompt entries. `payPrompts` is pushed only when a
     * new entry appears. Null or empty entries are ignored.
     */
    private void recordPayPromptEntry(String entry) {

        if (TextUtils.isEmpty(entry))
            return;

        // Android forbids changing the set returned by `getStringSet`, so a copy is edited and a
        // fresh copy is written back.
        Set<String> entries = new HashSet<>(mPreferences.getStringSet("payPromptEntries", new HashSet<String>()));
        if (!entries.contains(entry)) {
            entries.add(entry);
            mPreferences.edit().putStringSet("payPromptEntries", new HashSet<>(entries)).apply();

            JSONArray entriesProperty = new JSONArray();
            for (String e : entries)
                entriesProperty.put(e);
            mPeopleApi.set("payPrompts", entriesProperty);
        }

        // Each cap-hit timestamp is recorded once per install. After that, the stored flag
        // suppresses it even though the entry keeps being counted.
        if (entry.equals("taskCap") && !mPreferences.getBoolean("hasSetTaskCapHit", false)) {
            mPeopleApi.set("taskCapHit", new Date());
            mPreferences.edit().putBoolean("hasSetTaskCapHit", true).apply();
        }

        if (entry.equals("eventCap") && !mPreferences.getBoolean("hasSetEventCapHit", false)) {
            mPeopleApi.set("eventCapHit", new Date());
            mPreferences.edit().putBoolean("hasSetEventCapHit", true).apply();
        }
    }

    /**
     * `paidDate` is sent as a formatted UTC string, while other dates go out as `Date` objects.
     * None of these updates carries the ignore-time flag.
     */
    private void setPurchaseProperties(PurchaseProperties properties, String paidPeriod) {
        mPeopleApi.set("paidPrompt", properties.entry);
        mPeopleApi.set("paidPeriod", paidPeriod);
        mPeopleApi.set("inPaidHub", true);
        mPeopleApi.set("paidDate", MP_DATE_FORMAT.get().format(new Date()));
    }

    private void setUserId(String userId) {
        addSuperProperty("userId", userId);
        mPeopleApi.set("userId", userId, getIgnoreTimeParams());
    }

    private void setName(String name) {
        addSuperProperty("name", name);
        mPeopleApi.set("$name", name, getIgnoreTimeParams());
    }

    private void setCreatedAt(Date createdAt) {
        addSuperProperty("userCreatedAt", createdAt);
        mPeopleApi.set("userCreatedAt", createdAt, getIgnoreTimeParams());
    }

    /**
     * Registers one property per call. Mixpanel merges it into the existing super properties, so
     * earlier keys stay. `org.json` drops a key whose value is null, so a null value registers an
     * empty object and does not clear an earlier value.
     */
    private void addSuperProperty(String name, Object value) {
        JSONObject superProps = new JSONObject();
        try {
            superProps.put(name, value);
        } catch (JSONException ex) {
            Log.wtf(TAG, "couldn't set super property " + name, ex);
        }
        mMixpanelApi.registerSuperProperties(superProps);
    }

    /**
     * Sends no properties of its own; only the registered super properties go with the event.
     */
    public void track(String event) {
        mMixpanelApi.track(event, null);
    }

    /**
     * Counts the distinct calendar days the app was opened, in the device's default time zone. The
     * stored time defaults to 0, so the first call always counts day 1. Example: last open on day
     * 40, today day 41 of the same year, so the count goes up by one and today's time is stored. A
     * second open on day 41 changes nothing and does not refresh the stored time.
     */
    public void trackAppOpen() {
        Calendar lastOpen = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        long dailyOpenTime = mPreferences.getLong("preferences_dailyOpenTime", 0);
        lastOpen.setTimeInMillis(dailyOpenTime);

        // If the stored time is later than now, for instance after the clock was moved back, the
        // day count is skipped.
        if (lastOpen.getTimeInMillis() < today.getTimeInMillis()) {
            // increment daily open count but only if we are on another day
            if (lastOpen.get(Calendar.YEAR) < today.get(Calendar.YEAR) ||
                    lastOpen.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) {

                int dailyOpenCount = mPreferences.getInt("preferences_dailyOpenCount", 0) + 1;
                mPeopleApi.set("daysUsed", dailyOpenCount);

                mPreferences.edit().putInt("preferences_dailyOpenCount", dailyOpenCount)
                        .putLong("preferences_dailyOpenTime", today.getTimeInMillis())
                        .apply();
            }
        }

        // track when it marks the first time the user opens the app after the grace period
        if (mUpgradePolicy.hasPassedGracePeriod() && !mPreferences.getBoolean("preferences_firstOpenAfterGraceMarked", false)) {
            mPeopleApi.set("graceExpired", new Date());
            mMixpanelApi.track("a-general: graceExpired", null);
            mPreferences.edit().putBoolean("preferences_firstOpenAfterGraceMarked", true).apply();
        }
    }

    public void trackUserActivated() {
        // The same instant goes to the profile and to the super property, so both values match.
        Date date = new Date();
        mPeopleApi.set("activatedDate", date, getIgnoreTimeParams());
        addSuperProperty("userActivatedDate", date);
        mMixpanelApi.track("a-mobileauth: userActivated", null);
    }

    public void trackFeedCardTapped() {
        mMixpanelApi.track("a-activity: tapped on activity card", null);
    }

    public void trackGroupCreated(String groupName, boolean inSignupFlow) {
        JSONObject properties = new JSONObject();
        try {
            properties.put("name", groupName);
            // Sent here as a boolean, while `trackInvitationsSent` sends the same key as "YES" or
            // "NO".
            properties.put("signup flow", inSignupFlow);
        } catch (JSONException ex) {
            Log.wtf(TAG, "couldn't set group created property", ex);
        }
        mMixpanelApi.track("a-general: hub created", properties);
        mPeopleApi.increment("hubsCreated", 1.0);
    }

    public void trackInvitationsSent(int invitesSent, boolean inSignupFlow) {
        // A zero or negative count sends nothing and leaves the counter unchanged.
        if (invitesSent <= 0) {
            return;
        }

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("signup flow", inSignupFlow ? "YES" : "NO");
        } catch (JSONException ex) {
            Log.wtf(TAG, "couldn't set invite sent property", ex);
        }

        // One event per invite: three invites give three identical events, sharing one properties
        // object, and add 3 to `invitesSent`.
        for (int i = 0; i < invitesSent; i++) {
            mMixpanelApi.track("a-mobileauth: invite sent", eventProperties);
        }
        mPeopleApi.increment("invitesSent", invitesSent);
    }

    public void trackCoverImagePressed() {
        mMixpanelApi.track("a-activity: cover image button pressed", null);
    }

    public void trackAddPostPressed() {
        mMixpanelApi.track("a-post: add button pressed", null);
    }

    public void trackSettingsButtonPressed() {
        mMixpanelApi.track("a-leftmenu: settings button pressed", null);
    }

    public void trackLeftMenuChangeGroup() {
        track("a-leftmenu: changed group");
    }

    public void trackViewInvitesPressed() {
        track("a-leftmenu: invitation button pressed");
    }

    public void trackNewPost(boolean hasText, boolean hasImage) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("text", hasText ? "YES" : "NO");
            eventProperties.put("picture", hasImage ? "YES" : "NO");
        } catch (JSONException ex) {
            Log.wtf(TAG, "couldn't set new post property", ex);
        }
        mMixpanelApi.track("a-post: sent", eventProperties);
    }

    public void trackPurchaseDialogShown(PurchaseProperties properties) {
        // The prompt entry is recorded before the shown event is sent, so the profile's
        // `payPrompts` already includes it.
        recordPayPromptEntry(properties.entry);

        mMixpanelApi.track("a-purchase: hub upgrade shown", properties.toJSONObject());
    }

    public void trackYearlyPurchasePressed(PurchaseProperties properties) {
        mMixpanelApi.track("a-purchase: hub upgrade yearly pressed", properties.toJSONObject());
    }

    public void trackMonthlyPurchasePressed(PurchaseProperties properties) {
        mMixpanelApi.track("a-purchase: hub upgrade monthly pressed", properties.toJSONObject());
    }

    public void trackPurchaseDialogDismissed(PurchaseProperties properties) {
        mMixpanelApi.track("a-purchase: hub upgrade dialog dismissed", properties.toJSONObject());
    }

    public void trackPlayStorePurchaseSucceeded(PurchaseProperties properties) {
        mMixpanelApi.track("a-purchase: hub upgrade play store purchase succeed", properties.toJSONObject());
    }

    public void trackPlayStorePurchaseCancelled(PurchaseProperties properties) {
        mMixpanelApi.track("a-purchase: hub upgrade play store purchase cancelled", properties.toJSONObject());
    }

    public void trackPlayStorePurchaseError(PurchaseProperties properties, String reason) {
        // `toJSONObject` builds a new object on each call, so adding `reason` affects only this
        // event.
        JSONObject props = properties.toJSONObject();
        try {
            props.put("reason", reason);
        } catch (JSONException ex) {
            Log.wtf("couldn't add reason to properties", ex);
        }

        mMixpanelApi.track("a-purchase: hub upgrade play store purchase cancelled with error", props);
    }

    public void trackYearlyPurchase(PurchaseProperties properties) {
        // Profile fields are set first, then a fixed charge of 25.19 is recorded, then the event
        // is sent with the purchase context.
        setPurchaseProperties(properties, "Yearly");

        mPeopleApi.trackCharge(25.19, null);
        mMixpanelApi.track("a-purchase: hub upgrade yearly purchase", properties.toJSONObject());

    }

    public void trackMonthlyPurchase(PurchaseProperties properties) {
        setPurchaseProperties(properties, "Monthly");

        // Same order as the yearly purchase, with a fixed charge of 3.49.
        mPeopleApi.trackCharge(3.49, null);
        mMixpanelApi.track("a-purchase: hub upgrade monthly purchase", properties.toJSONObject());
    }

    public void trackUpgradeError(PurchaseProperties properties, String errorMessage) {
        JSONObject props = properties.toJSONObject();
        try {
            props.put("error", errorMessage);
        } catch (JSONException ex) {
            Log.wtf("couldn't add error to properties", ex);
        }

        mMixpanelApi.track("a-purchase: hub upgrade failed", props);
    }

    public void trackEventAdded() {
        mMixpanelApi.track("a-calendar: added event", null);
    }

    public void setCurrentGroup(Group currentGroup) {
        // A null group is ignored. A null variant name registers nothing, because
        // `addSuperProperty` drops null values, so the previous variant stays attached to events.
        if (currentGroup != null) {
            addSuperProperty("activeHubId", currentGroup.getId());
            addSuperProperty("testVariant", currentGroup.getTestVariantName());
        }
    }

    public void setTestVariant(String testVariantName) {
        addSuperProperty("testVariant", testVariantName);
    }

    public void trackInvalidPasswordPrompted() {
        mMixpanelApi.track("a-debug: invalid password prompted", null);
    }

    public void trackResetPasswordFromPasswordPrompt() {
        mMixpanelApi.track("a-debug: reset password from invalid password prompt", null);
    }

    public void trackSubmittedPasswordFromPasswordPrompt() {
        mMixpanelApi.track("a-debug: entered in password from invalid password prompt", null);
    }

    public void trackInviteResend() {
        mMixpanelApi.track("a-mobileauth: user invite resend", null);
    }

    public void trackInviteCancelled() {
        mMixpanelApi.track("a-mobileauth: invite cancelled", null);
    }

    public void trackChatOpened() {
        mMixpanelApi.track("a-chat: dialog opened", null);
    }

    /**
     * Carries the context of one purchase flow. `entry` is public because
     * `trackPurchaseDialogShown` reads it for the prompt record. `buyer`, `group` and `sku` may be
     * null; their keys are then left out.
     */
    public static class PurchaseProperties {
        public String entry;
        private com.belvomex.hubapp.auth.User buyer;
        private Group group;
        private String sku;

        public PurchaseProperties(String entry, com.belvomex.hubapp.auth.User buyer, Group group, String sku) {
            this.entry = entry;
            this.buyer = buyer;
            this.group = group;
            this.sku = sku;
        }

        /**
         * A null `entry` is dropped by `org.json`, so the object can end up without `entry`. On a
         * JSONException, the keys added before the failure are still returned.
         */
        private JSONObject toJSONObject() {
            JSONObject props = new JSONObject();
            try {
                props.put("entry", entry);
                if (sku != null)
                    props.put("purchasedProductId", sku);

                if (buyer != null) {
                    props.put("buyerUserId", buyer.getId());
                    props.put("buyerUserEmail", buyer.getEmail());
                    props.put("buyerUserCreatedAt", buyer.getCreatedAt());
                }
                if (group != null) {
                    props.put("groupCreatedAt", group.getCreatedAt());
                    props.put("hubName", group.getName());
                    props.put("hubId", group.getId());
                }
            } catch (JSONException ex) {
                Log.wtf(TAG, "couldn't create purchase tracking properties", ex);
            }

            return props;
        }
    }

    /**
     * Returns a new object each call, carrying Mixpanel's `$ignore_time` flag, which keeps a
     * profile update from changing the profile's last-seen time. If building it fails, an empty
     * object is returned, and the update is then treated normally.
     */
    private JSONObject getIgnoreTimeParams() {
        JSONObject params;
        try {
            params = new JSONObject().put("$ignore_time", true);
        } catch (JSONException e) {
            Log.e(TAG, "couldn't get ignore time params (should never happen)", e);
            params = new JSONObject();
        }
        return params;
    }
}
