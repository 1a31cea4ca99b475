/*
 * Handles incoming GCM pushes and turns each one into a status-bar notification. It first asks
 * SyncManager for a one-time pull of the group named in "gids". When "gids" is present,
 * GroupNotification keeps the group's message lines, so a single line is shown as plain text and
 * several lines as an inbox list. The content intent opens a note, the invites screen or the main
 * activity, depending on "t" and on the line count. A single-line notification waits for the
 * sender's avatar to be fetched through Volley by AvatarListener. Every other case is posted at
 * once by showNotification.
 */
package com.belvomex.hubapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.gcm.GcmListenerService;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.MainActivity;
import com.belvomex.hubapp.activity.ManageInvitesActivity;
import com.belvomex.hubapp.activity.NoteDetailActivity;
import com.belvomex.hubapp.app.receivers.NotificationDismissedReceiver;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.data.GroupNotification;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.replication.SyncManager;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.inject.Inject;

public class HubGcmListenerService extends GcmListenerService {

    private static final String TAG = "HubGcmListenerService";

    private static final Random RANDOM = new Random();

    @Inject
    Session mSession;

    @Inject
    RequestQueue mRequestQueue;

    @Inject
    SyncManager mSyncManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        ((HubApplication) getApplication()).inject(this);

        mSession.getUser();
        // The "gids" value is the group ID; when the session has no group for it, g is null, so no
        // sync runs and the title stays the app label.
        String gid = data.getString("gids");
        Group g = mSession.getGroup(gid);

        if (g != null) {
            mSyncManager.pullOnce(g.getId());
        }

        NotificationCompat.Builder noti = new NotificationCompat.Builder(this);
        noti.setDefaults(Notification.DEFAULT_ALL);
        noti.setAutoCancel(true);
        noti.setSmallIcon(R.drawable.hub_icon);

        int labelId = getApplicationInfo().labelRes;
        noti.setContentTitle(this.getString(labelId));
        if (g != null) {
            noti.setContentTitle(g.getName());
        }

        String msg = data.getString("message");
        // An empty message posts no notification at all, although the sync pull above has already
        // been requested.
        if (TextUtils.isEmpty(msg)) {
            Log.e(TAG, "notification had empty 'message' field");
        } else {
            noti.setTicker(msg);
            GroupNotification gn = null;
            List<String> lines = Collections.emptyList();

            // A GroupNotification is made from the group ID even when g is null, so lines can pile
            // up for a group the session does not know.
            if (gid != null) {
                gn = new GroupNotification(this, gid);
                gn.addLine(msg);
                lines = gn.getLines();

                // One stored line is shown as plain text; two or more switch to InboxStyle, one
                // row per stored line.
                if (lines.size()==1) {
                    noti.setContentText(lines.get(0));
                } else {
                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    for(String s : lines) {
                        style.addLine(s);
                    }
                    // Example: with 5 stored lines and moreCount 3 the summary reads "+3 more";
                    // with 4 lines and moreCount 0 it reads "4 updates".
                    int moreCount = gn.getMoreCount();
                    if (moreCount > 0) {
                        style.setSummaryText(String.format("+%d more", moreCount));
                    } else {
                        style.setSummaryText(String.format("%d updates", lines.size()+moreCount));
                    }
                    noti.setStyle(style);
                }

                // notify the receiver when the user dismisses the notification
                Intent i = new Intent(getApplicationContext(), NotificationDismissedReceiver.class);
                i.putExtra("com.belvomex.hubapp.groupId", gid);
                // The group's notification ID is the request code, which gives each group its own
                // dismissal PendingIntent carrying its group ID.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), gn.getNotificationId(), i, 0);
                noti.setDeleteIntent(pendingIntent);
            } else {
                // Without a group ID, lines stays the empty list, so the routing below opens
                // MainActivity and the avatar branch is taken.
                noti.setContentText(msg);
            }

            // "aids" holds the item ID and "t" the item type; both, plus the group ID, go into the
            // content intent as extras.
            String nid = data.getString("aids");
            String type = data.getString("t");
            Intent i = new Intent();
            i.putExtra("com.belvomex.hubapp.fromNotification", true);

            i.putExtra("com.belvomex.hub.item.Type", type);
            if (!TextUtils.isEmpty(nid)) {
                i.putExtra("com.belvomex.hub.item.Id", nid);
            }
            if (!TextUtils.isEmpty(gid)) {
                i.putExtra("com.belvomex.hub.CURRENT_GROUP_ID", gid);
            }
            // Opening a specific screen requires exactly one stored line. When several updates are
            // bundled, or there is no group ID, the main activity opens instead.
            if ((lines.size() == 1) && TextUtils.equals("Note", type)) {
                i.setClass(this, NoteDetailActivity.class);
            } else if ((lines.size() == 1) && TextUtils.equals("Invitation", type)) {
                i.setClass(this, ManageInvitesActivity.class);
                // For an invitation, an UPDATE broadcast with the type is also sent right away, so
                // listening components can refresh before the user taps.
                Intent up = new Intent("com.belvomex.hub.intent.UPDATE");
                up.putExtra("com.belvomex.hub.item.Type", type);
                sendBroadcast(up);
            } else {
                i.setClass(this, MainActivity.class);
            }

            // Like the delete intent, the request code gives each group's notification its own
            // PendingIntent; FLAG_UPDATE_CURRENT gives it the latest push's extras.
            noti.setContentIntent(PendingIntent.getActivity(this, ((gn!=null) ? gn.getNotificationId() : RANDOM.nextInt()), i, PendingIntent.FLAG_UPDATE_CURRENT));

            // The sender is looked up only when the group is known and "uid" is non-empty;
            // otherwise member stays null and the placeholder icon is used.
            GroupMember member = null;
            String uid = data.getString("uid");
            if ((g != null) && !TextUtils.isEmpty(uid)) {
                member = g.getGroupMember(uid);
            }

            // The inbox style is posted without a large icon and without fetching an avatar.
            if (lines.size() > 1) {
                showNotification(this, noti, gn);
            } else if ((member == null) || TextUtils.isEmpty(member.avatarUrl)) {
                //use placeholder drawable for this case i.e. We don't know who it is from, so there is no avatar we could use
                noti.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture));
                showNotification(this, noti, gn);
            } else {
                // One AvatarListener serves as both the success and the error callback, and
                // posting waits until the image request finishes.
                AvatarListener ai = new AvatarListener(this, noti, gn);
                // Max width and height of 0 put no size limit on the decoded image; onResponse
                // scales it afterwards.
                ImageRequest ir = new ImageRequest(member.avatarUrl, ai, 0, 0, null, ai);
                mRequestQueue.add(ir);
            }
        }
    }

    private static void showNotification(Context context, NotificationCompat.Builder builder, GroupNotification gn) {
        // Post a notification
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A group's notification reuses its ID, so it replaces the previous one. Pushes without a
        // group ID get a random ID, so each appears as a separate notification.
        int notificationId = ((gn!=null) ? gn.getNotificationId() : RANDOM.nextInt());
        nm.notify(notificationId, builder.build());
    }


    /**
     * Holds the half-built notification until the avatar download finishes; each of the two
     * callbacks sets a large icon and posts the notification.
     */
    private static class AvatarListener implements Response.Listener<Bitmap>, Response.ErrorListener {
        private final NotificationCompat.Builder mBuilder;
        private final Context mContext;
        private final GroupNotification mGroupNotification;

        AvatarListener(Context context, NotificationCompat.Builder builder, GroupNotification gn) {
            mContext = context;
            mBuilder = builder;
            mGroupNotification = gn;
        }

        @Override
        public void onResponse(Bitmap bitmap) {
            // The bitmap is scaled to a square whose side is the platform's large-icon width,
            // whatever the downloaded image's size or aspect ratio.
            int dimen = mContext.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, dimen, dimen, true);
            mBuilder.setLargeIcon(bmp);
            showNotification(mContext, mBuilder, mGroupNotification);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, "Failed to download avatar image", volleyError);
            // A failed download falls back to the same placeholder contact picture used when no
            // avatar is known, so the notification is still posted.
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_contact_picture));
            showNotification(mContext, mBuilder, mGroupNotification);
        }
    }
}
