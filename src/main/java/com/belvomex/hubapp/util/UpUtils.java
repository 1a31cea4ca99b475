/*
 * Navigates an activity up to its declared parent activity without a transition animation.
 */
package com.belvomex.hubapp.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;

public class UpUtils {
    private UpUtils() {
        super();
    }

    public static boolean navigateUp(Activity activity) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        // skip the transition animation when going up
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        NavUtils.navigateUpTo(activity, upIntent);

        // Always returns true, whatever navigateUpTo did.
        return true;
    }
}
