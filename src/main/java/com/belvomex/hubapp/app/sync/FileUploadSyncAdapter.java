/*
 * Uploads files queued in the file-upload content provider to S3 and points the matching group or
 * user record at the public object URL. onPerformSync queries every queued row and uploadFile
 * handles them in cursor order: it checks that the local file exists, routes by row type to the
 * cover-image or avatar upload, and deletes the row only after that upload returns without
 * throwing. Each upload fetches fresh temporary credentials from the hub server through
 * getS3Client. An exception from any row stops the rest of the run and is counted as one I/O
 * error.
 */
package com.belvomex.hubapp.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.belvomex.hubapp.app.providers.FileUploadContract;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.log.RemoteLogger;
import com.belvomex.hubapp.util.SyncDebug;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;
import java.util.UUID;

public class FileUploadSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "FileUploadSyncAdapter";
    /**
     * Columns are looked up by name with getColumnIndexOrThrow, so their order here does not
     * matter, but a missing one throws and ends the whole run.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "type",
            "documentId",
            "fileUri"
    };

    private final Session mSession;
    private final RemoteLogger mLogger;
    private HubServer mHubServer;

    public FileUploadSyncAdapter(Context context, Session session, RemoteLogger logger){
        super(context, true);
        mSession = session;
        mHubServer = new HubServer(context);
        mLogger = logger;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        if(Log.isLoggable(TAG, Log.INFO)){
            Log.i(TAG, "starting sync");
        }

        Cursor cursor = null;

        try {
            // Query and uploads share one try, so any row's failure lands in the catch; rows
            // deleted before the failure stay gone and the rest remain queued for the next run.
            cursor = provider.query(FileUploadContract.Files.CONTENT_URI, PROJECTION, null, null, null);
            uploadFiles(provider, cursor);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't query file uploads", e);
            }
            syncResult.stats.numIoExceptions++;
            // Returning here skips the bandwidth log, which is written only for runs that finish
            // every row.
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "sync finished");
        }

        SyncDebug.logBandwidthUsage(mLogger);
    }

    private void uploadFiles (ContentProviderClient provider, Cursor cursor) throws Exception {
        if (cursor == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                // this shouldn't happen
                Log.e(TAG, "query cursor was null");
            }
        } else {
            while (cursor.moveToNext()) {
                uploadFile(provider, cursor);
            }
        }
    }

    private void uploadFile(ContentProviderClient provider, Cursor cursor) throws Exception {

        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        String documentId = cursor.getString(cursor.getColumnIndexOrThrow("documentId"));
        String localUri = cursor.getString(cursor.getColumnIndexOrThrow("fileUri"));

        // URI.create and the File(URI) constructor throw IllegalArgumentException for a malformed
        // or non-file URI, which propagates and ends the run.
        File file = new File(URI.create(localUri));

        // Returning before the delete keeps the row, so a missing file is looked up and logged
        // again on every later run.
        if(!file.exists()){
            if(Log.isLoggable(TAG, Log.ERROR)){
                Log.e(TAG, "file to upload missing: " + localUri);
            }

            return;
        }

        // documentId holds a group ID for cover images and a user ID for avatars.
        switch (type){
            case FileUploadContract.Files.TYPE_COVER_IMAGE:
                uploadCoverImage(documentId, file);
                break;
            case FileUploadContract.Files.TYPE_AVATAR:
                uploadAvatar(documentId, file);
                break;
            default:
                if(Log.isLoggable(TAG, Log.ERROR)){
                    Log.e(TAG, "can't upload file type " + type);
                }

                return;
        }

        Uri rowUri = ContentUris.withAppendedId(FileUploadContract.Files.CONTENT_URI, id);

        // The delete comes after the upload and record update; if it fails the row stays and the
        // next run uploads the file again under a new timestamped key.
        try {
            provider.delete(rowUri, null, null);
        } catch (RemoteException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't delete row " + rowUri, e);
            }

            return;
        }

        if(Log.isLoggable(TAG, Log.INFO)){
            Log.i(TAG, "file " + id + " uploaded");
        }
    }

    private AmazonS3Client getS3Client() throws Exception {
        // Credentials are fetched anew for each upload; the lookups by "key", "secret" and
        // "sessionToken" must match what getUploadKeys returns.
        Hashtable<String, String> uploadKeys = mHubServer.getUploadKeys();
        return new AmazonS3Client(new BasicSessionCredentials(
                uploadKeys.get("key"),
                uploadKeys.get("secret"),
                uploadKeys.get("sessionToken")));
    }

    private void uploadCoverImage(String groupId, File file) throws Exception {
        // The millisecond suffix keeps keys distinct, e.g. group "g1" at time 1234 gives
        // "images/cover/g1-1234".
        String key = "images/cover/" + groupId + "-" + System.currentTimeMillis();
        PutObjectRequest por = new PutObjectRequest("hub-data", key, file);
        // Public-read lets the plain bucket URL built below be fetched without credentials.
        por.setCannedAcl(CannedAccessControlList.PublicRead);
        getS3Client().putObject(por);

        Group group = mSession.getGroup(groupId);

        // The object is already stored at this point; a missing group only logs and returns
        // normally, so the caller still deletes the row.
        if(group == null){
            if(Log.isLoggable(TAG, Log.ERROR)){
                Log.e(TAG, "can't update group " + groupId + ": missing");
            }

            return;
        }

        String s3Url = "https://hub-data.s3.amazonaws.com/" + key;
        group.updateCoverImageUrl(s3Url);
    }

    private void uploadAvatar(String userId, File file) throws Exception {
        String key;

        // A null user ID gets a "guest_" key with a random UUID instead of a timestamp.
        if(userId != null){
            key = "images/avatar/" + userId + "-" + System.currentTimeMillis();
        } else {
            key = "images/avatar/" + "guest_" + UUID.randomUUID().toString();
        }

        PutObjectRequest por = new PutObjectRequest("hub-data", key, file);
        por.setCannedAcl(CannedAccessControlList.PublicRead);
        getS3Client().putObject(por);

        // The record updated is the session's current user, not one looked up by the row's user
        // ID.
        User user = mSession.getUser();

        if(user == null){
            if(Log.isLoggable(TAG, Log.ERROR)){
                Log.e(TAG, "can't update user: missing");
            }

            return;
        }

        String s3Url = "https://hub-data.s3.amazonaws.com/" + key;
        user.updateAvatarUrl(s3Url);
    }
}
