/*
 * Handles the broadcast sent when a group notification is dismissed: it reads the group id extra,
 * builds a GroupNotification for that group and calls clear on it.
 */
package com.belvomex.hubapp.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvomex.hubapp.data.GroupNotification;

/**
 * Clears the group notification on dismiss.
 */
public class NotificationDismissedReceiver extends BroadcastReceiver {
    public static final String EXTRA_GROUP_ID = "com.belvomex.hubapp.groupId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is null when the extra is missing, and it is passed on unchecked.
        String groupId = intent.getStringExtra(EXTRA_GROUP_ID);
        GroupNotification notification = new GroupNotification(context, groupId);
        notification.clear();
    }
}
