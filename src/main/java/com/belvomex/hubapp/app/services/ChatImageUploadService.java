package com.belvomex.hubapp.app.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.util.IOUtils;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.S3UploadKeys;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.UploadKeysRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

/**
 * Service used to upload images sent to a group chat. Cache the local image in the
 * request queue so it will show up in UI even when offline. Saves an image
 * message to the group and uploads the image once the device is online.
 */
public class ChatImageUploadService extends Service {
    private static final String TAG = ChatImageUploadService.class.getSimpleName();

    /**
     * A string set of local image paths that are still waiting to upload. It persists, so uploads
     * resume after a restart.
     */
    private static final String PREF_PENDING_UPLOADS = "ChatImageUploadService.pendingUploads";

    public static final String EXTRA_LOCAL_IMAGE_URI = "imageUri";
    public static final String EXTRA_GROUP_ID = "groupId";
    public static final String EXTRA_PARENT_ID = "parentId";

    @Inject
    Session mSession;
    @Inject
    RequestQueue mRequestQueue;
    @Inject
    SharedPreferences mPreferences;

    /**
     * A single thread runs commands one at a time in order, so reads and writes of the pending set
     * do not interleave.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        ((HubApplication) getApplicationContext()).inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mExecutorService.submit(new PhotoUploadRunnable(startId, intent));
        // Sticky, so the system restarts the service if it is killed while uploads are pending.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutorService.shutdown();
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A connecting network counts as online. If an upload then fails, the connectivity
        // receiver is registered again.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Registered when offline or after a failed upload. Once a connectivity change finds the
     * device online, it unregisters itself and starts the service with no extras, which only
     * drains the pending set. The sticky broadcast that registering delivers at once is skipped,
     * as after a failed upload it would start the service again straight away.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isOnline(context) && !isInitialStickyBroadcast()) {
                try {
                    // A second broadcast can reach an instance that is already unregistered, and
                    // unregisterReceiver then throws.
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
                Intent serviceIntent = new Intent(context, ChatImageUploadService.class);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * One runnable per start command. It stops the service with its own start id only after every
     * pending path has been tried.
     */
    private class PhotoUploadRunnable implements Runnable {
        private final int mStartId;
        private final Intent mIntent;
        private boolean mRetryRegistered;

        public PhotoUploadRunnable(int startId, Intent intent) {
            mStartId = startId;
            mIntent = intent;
        }

        @Override
        public void run() {
            Set<String> pendingUploads = mPreferences.getStringSet(PREF_PENDING_UPLOADS, Collections.<String>emptySet());
            String newUri = mIntent != null ? mIntent.getStringExtra(EXTRA_LOCAL_IMAGE_URI) : null;
            String groupId = mIntent != null ? mIntent.getStringExtra(EXTRA_GROUP_ID) : null;
            String parentId = mIntent != null ? mIntent.getStringExtra(EXTRA_PARENT_ID) : null;
            // Without all three extras, as on a restart from ConnectivityReceiver, no message is
            // created; only pending uploads run. A path that is already pending already has its
            // message saved, so it creates none either, which avoids a duplicate chat message.
            if (groupId != null && parentId != null && newUri != null && !pendingUploads.contains(newUri)) {
                // put the uri in the pending set if this was a new photo
                pendingUploads = new HashSet<String>(pendingUploads);
                // The set returned by getStringSet must not be modified, so it is copied before
                // adding.
                pendingUploads.add(newUri);
                mPreferences.edit().putStringSet(PREF_PENDING_UPLOADS, pendingUploads).apply();
                // load the file path into the cache and append new comment to group
                Uri photoUri = Uri.parse(newUri);
                String photoName = photoUri.getLastPathSegment();
                // This must equal the S3 key built in uploadPhoto ("images/chat/" plus the file
                // name), so the cached bytes answer requests for the final URL.
                String remoteUrl = "https://s3.amazonaws.com/hub-data/images/chat/" + photoName;
                try {
                    // The extra is opened as a plain file path, not through a content resolver.
                    FileInputStream is = new FileInputStream(newUri);
                    Cache.Entry entry = new Cache.Entry();
                    try {
                        entry.data = IOUtils.toByteArray(is);
                    } finally {
                        is.close();
                    }
                    // Maximum TTLs keep the local bytes served from the Volley cache until the
                    // entry is replaced.
                    entry.ttl = Long.MAX_VALUE; // never expire
                    entry.softTtl = Long.MAX_VALUE;
                    mRequestQueue.getCache().put(remoteUrl, entry);
                } catch (IOException e) {
                    Log.w(TAG, "couldn't cache image " + newUri, e);
                }
                // The message is saved even if caching failed or the device is offline.
                saveMessage(groupId, parentId, remoteUrl);
            }
            // upload all pending files; when offline, wait for connectivity without stopping
            Iterator<String> itr = pendingUploads.iterator();
            while (itr.hasNext()) {
                String file = itr.next();
                boolean isOnline = isOnline(ChatImageUploadService.this);
                if (isOnline) {
                    doUpload(file);
                } else {
                    // Returning without stopSelfResult keeps the service running until the
                    // receiver starts it again.
                    registerReceiver(new ConnectivityReceiver(),
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    return;
                }
            }
            // stopSelfResult stops the service only if mStartId is the latest start id, so a newer
            // queued command keeps it alive.
            stopSelfResult(mStartId);
        }

        private void saveMessage(String groupId, String parentId, String imageUrl) {
            Group group = mSession.getGroup(groupId);
            if (group == null) {
                Log.e(TAG, "couldn't save chat message for group " + groupId + " (missing group)");
                return;
            }
            // save new message to group
            group.createImageComment(parentId, imageUrl);
        }

        /**
         * The path leaves the pending set only when uploadPhoto returns normally. On any exception
         * it stays pending until the next connectivity change.
         */
        private void doUpload(String uri) {
            try {
                uploadPhoto(uri);
                // after successful upload remove entry from pending set if present
                Set<String> pendingUploads = mPreferences.getStringSet(PREF_PENDING_UPLOADS, null);
                if (pendingUploads != null) {
                    pendingUploads = new HashSet<String>(pendingUploads);
                    pendingUploads.remove(uri);
                    mPreferences.edit().putStringSet(PREF_PENDING_UPLOADS, pendingUploads).apply();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Photo upload failed", ex);
                if (!mRetryRegistered) {
                    mRetryRegistered = true;
                    getApplicationContext().registerReceiver(new ConnectivityReceiver(),
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }


        private AmazonS3Client getS3Client() throws Exception {
            RequestFuture<S3UploadKeys> future = RequestFuture.newFuture();
            Request<S3UploadKeys> request =
                    mRequestQueue.add(new UploadKeysRequest(mSession, future, future));

            future.setRequest(request);
            // Blocks the upload thread until Volley delivers the keys. A failed request is
            // rethrown from get().
            S3UploadKeys s3Keys = future.get();
            BasicSessionCredentials credentials = new BasicSessionCredentials(s3Keys.awsAccessKey, s3Keys.awsSecretKey, s3Keys.sessionToken);

            return new AmazonS3Client(credentials);
        }



        private void uploadPhoto(String imagePath) throws Exception {
            Log.d(TAG, "Starting photo upload " + imagePath);

            File cacheDir = getFilesDir();
            if (cacheDir == null) {
                Log.wtf(TAG, "getFilesDir() was null");
                return;
            }

            File file = new File(imagePath);
            // A missing file returns normally, so doUpload drops the path from the pending set.
            if (!file.exists()) {
                Log.w(TAG, "Photo file does not exist");
                return;
            }

            String s3FileName = "images/chat/" + file.getName();
            PutObjectRequest por = new PutObjectRequest(
                    "hub-data", s3FileName, file);

            // Public read lets the URL stored in the chat message be fetched without credentials.
            por.setCannedAcl(CannedAccessControlList.PublicRead);

            AmazonS3Client client = getS3Client();
            client.putObject(por);

            Log.i(TAG, "Photo " + imagePath + " uploaded.");
            // delete the local image once it has been uploaded
            if (!file.delete()) {
                Log.w(TAG, "failed to delete local image " + imagePath);
            }
        }
    }


}
