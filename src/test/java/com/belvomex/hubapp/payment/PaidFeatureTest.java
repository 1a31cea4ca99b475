/*
 * Checks PaidFeature.isLocked against a preferences file that plays the config: a per-feature
 * cutoff date locks a feature for users created after it, and during the grace period a feature
 * stays open unless its unlock flag is false.
 */
package com.belvomex.hubapp.payment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvomex.hubapp.util.DocUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Blocked-after dates and grace-period unlocks of the paid features. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaidFeatureTest {
    /**
     * A field initializer, so each test gets it anew, because JUnit builds a new instance for
     * every test method.
     */
    private final SharedPreferences mConfig = RuntimeEnvironment.getApplication()
            .getSharedPreferences("config", Context.MODE_PRIVATE);

    @Test
    public void locksForUsersCreatedAfterTheFeaturesCutoff() {
        // Only eventWho gets a cutoff, so the assertions below rely on EVENT_WHO reading this key.
        mConfig.edit().putString("blockFeatureAfterDate-eventWho", "2016-01-01T00:00:00Z").apply();

        // A creation date one month past the cutoff locks, with the grace argument false.
        assertTrue(PaidFeature.EVENT_WHO.isLocked(mConfig,
                DocUtils.parseDateStringOrNull("2016-02-01T00:00:00Z"), false));
        // A creation date one month before the cutoff stays unlocked.
        assertFalse(PaidFeature.EVENT_WHO.isLocked(mConfig,
                DocUtils.parseDateStringOrNull("2015-12-01T00:00:00Z"), false));
        // no cutoff for this one
        assertFalse(PaidFeature.EVENT_NOTE.isLocked(mConfig,
                DocUtils.parseDateStringOrNull("2016-02-01T00:00:00Z"), false));
    }

    @Test
    public void duringGraceLocksOnlyWhatThePlistKeepsLocked() {
        // Only sortTask_3 is turned off for the grace period.
        mConfig.edit().putBoolean("unlockFeatureDuringGrace-sortTask_3", false).apply();

        // With a null creation date no cutoff can apply, so the false flag alone locks it; this
        // relies on SORT_TASK_DUE_DATE being the feature keyed sortTask_3.
        assertTrue(PaidFeature.SORT_TASK_DUE_DATE.isLocked(mConfig, null, true));
        // A feature with no unlock flag in the config stays open during grace, so a missing flag
        // counts as unlocked.
        assertFalse(PaidFeature.SORT_TASK_NEWEST.isLocked(mConfig, null, true));
    }
}
