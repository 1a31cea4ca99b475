/*
 * Turns a broadcast carrying "alert" and "userId" extras into a status-bar notification. Tapping
 * the notification opens ChatActivity for that sender. Broadcasts that lack either extra are
 * ignored. Each notification gets a new id, so notifications stack rather than replace each other.
 */
package com.belvomex.hubapp.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.ChatActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class ChatNotificationReceiver extends BroadcastReceiver {
    /**
     * Process-wide counter shared by every receiver instance. It supplies the notification ids 0,
     * 1, 2 and so on.
     */
    private final static AtomicInteger mNextId = new AtomicInteger(0);

    public ChatNotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String alert = intent.getStringExtra("alert");
        String fromUserId = intent.getStringExtra("userId");

        if (TextUtils.isEmpty(alert) || TextUtils.isEmpty(fromUserId)) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        builder.setAutoCancel(true);
        // The title is the application's own label.
        builder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
        builder.setContentText(alert);
        builder.setTicker(alert);
        builder.setSmallIcon(R.drawable.hub_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_contact_picture));

        // Creates an Intent for the activity you want to start
        Intent resultIntent = new Intent(context, ChatActivity.class);
        // The sender id plus a fixed chat-domain suffix becomes the intent's data URI, which
        // identifies the conversation to open.
        Uri uri = Uri.parse(fromUserId + "@chat.messaging.example");
        resultIntent.setData(uri);
        // If ChatActivity is already in the task, the activities above it are closed instead of
        // stacking a new copy.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Creates the PendingIntent
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Puts the PendingIntent into the notification builder
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // getAndAdd returns the value before incrementing, so the first notification uses id 0.
        manager.notify(mNextId.getAndAdd(1), notification);
    }
}
