/*
 * Writes the avatar bytes to a new private file in the app's internal storage, inserts a row
 * pointing at that file into the file upload content provider, and asks for a sync of the upload
 * provider for the account only if that insert returns a URI. call() runs these steps in that
 * order on whichever thread executes the task. An IOException while writing propagates out of
 * call(), and then nothing is inserted.
 */
package com.belvomex.hubapp.user;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.hubapp.app.providers.FileUploadContract;
import com.belvomex.hubapp.util.SyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A task to save a new avatar image to local storage and then queue an 
 * upload.
 */
public class AvatarUpdate implements Callable<Void> {
    private final static String TAG = AvatarUpdate.class.getSimpleName();

    private final Context mContext;
    private final Account mAccount;
    private final String mUserId;
    private final byte[] mImageData;

    /**
     * Create a new avatar save task.
     * @param context Context
     * @param account User account
     * @param userId Current user's I.D.
     * @param imageData Avatar image data
     */
    public AvatarUpdate(Context context, Account account, 
            String userId, byte[] imageData) {
        mContext = context;
        mAccount = account;
        mUserId = userId;
        mImageData = imageData;
    }

    @Override
    public Void call() throws Exception {
        Uri imageUri = saveImage();
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "saved avatar to " + imageUri);
        }

        Uri uri = saveToProvider(imageUri);
        // A null URI from the insert means no upload row exists, so no sync is requested.
        if (uri == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't save avatar to file upload provider");
            }
        } else {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "saved avatar to file upload provider");
            }

            SyncUtils.requestSync(mAccount, "com.belvomex.hubapp.providers.FileUploadProvider",
                    Bundle.EMPTY);
        }

        return null;
    }

    private Uri saveImage() throws IOException {
        // A random UUID names the file, so each run writes a separate file rather than replacing
        // one that may still be queued for upload.
        String filename = UUID.randomUUID().toString();
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE creates the file in the directory returned by getFilesDir(), which is
            // why the URI below is built from that directory and the same name.
            out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            out.write(mImageData);
        } finally {
            if (out != null) {
                try {
                    // A failure on close is ignored, so once the bytes are written the method
                    // still returns the file URI.
                    out.close();
                } catch (IOException e2) {
                    // Do nothing
                }
            }
        }

        File root = mContext.getFilesDir();
        File file = new File(root + "/" + filename);
        return Uri.fromFile(file);
    }

    private Uri saveToProvider(Uri imageUri) {
        ContentValues values = new ContentValues();
        values.put("type", Integer.valueOf(FileUploadContract.Files.TYPE_AVATAR));
        values.put("documentId", mUserId);
        values.put("fileUri", imageUri.toString());

        ContentResolver resolver = mContext.getContentResolver();
        return resolver.insert(FileUploadContract.Files.CONTENT_URI, values);
    }

}
