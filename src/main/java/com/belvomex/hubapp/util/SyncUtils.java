/*
 * Requests a manual sync for an account and content authority, first making sure the pair is
 * marked syncable and set to sync automatically.
 */
package com.belvomex.hubapp.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

public class SyncUtils {
    private SyncUtils() {
        super();
    }

    public static void requestSync(Account account, String authority, Bundle extras) {

        if (ContentResolver.getIsSyncable(account, authority) < 1) {
            ContentResolver.setIsSyncable(account, authority, 1);
        }

        if (!ContentResolver.getSyncAutomatically(account, authority)) {
            ContentResolver.setSyncAutomatically(account, authority, true);
        }

        // Bundle.EMPTY is unmodifiable, so it is replaced before the manual flag is added; a
        // bundle supplied by the caller is changed in place.
        if (extras == null || extras == Bundle.EMPTY) {
            extras = new Bundle();
        }

        // A manual value the caller already set is kept as given.
        if (!extras.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL)) {
            extras.putBoolean(
                    ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }

        ContentResolver.requestSync(
                account, authority, extras);
    }
}
