/*
 * Stores new cover image bytes for a group and queues them for upload. call first writes the bytes
 * to a private app file with a random name. It then inserts a row pointing at that file into the
 * file upload provider, tagged as a cover image for the group id. Only if the insert returns a row
 * does it request a sync of that provider for the account, which does the upload. The order
 * matters, because the provider row references the file URI.
 */
package com.belvomex.hubapp.group;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belvomex.hubapp.app.providers.FileUploadContract;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.util.SyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;

public class CoverImageUpdate implements Callable<Void> {
    private static final String TAG = "CoverImageUpdate";

    private final Group mGroup;
    private final Account mAccount;
    private final Context mContext;
    private final byte[] mImageData;

    public CoverImageUpdate(Group group, Account account, Context context, byte[] imageData) {
        mGroup = group;
        mAccount = account;
        mContext = context;
        mImageData = imageData;
    }

    @Override
    public Void call() throws Exception {
        // An IOException here leaves call at once, so no provider row is made and no sync is
        // requested.
        Uri imageUri = saveImage();

        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "saved cover image for group " + mGroup.getId() + " to " + imageUri);
        }

        Uri rowUri = saveToProvider(imageUri);

        // A null row URI means the insert failed. It is only logged, no sync is requested, and the
        // written file stays on disk.
        if (rowUri == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "couldn't save cover image to file upload provider");
            }
        } else {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "saved cover image to file upload provider");
            }

            SyncUtils.requestSync(mAccount, "com.belvomex.hubapp.providers.FileUploadProvider", Bundle.EMPTY);
        }

        return null;
    }

    private Uri saveImage() throws IOException {
        // A random UUID name keeps repeated cover updates from overwriting one another's files.
        String name = UUID.randomUUID().toString();

        FileOutputStream output = null;
        try {
            output = mContext.openFileOutput(name, Context.MODE_PRIVATE);
            output.write(mImageData);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }

        // openFileOutput writes into getFilesDir, so this builds the file URI for the same path
        // just written.
        return Uri.fromFile(new File(mContext.getFilesDir() + "/" + name));
    }

    private Uri saveToProvider(Uri imageUri) {
        ContentValues values = new ContentValues();
        values.put("type", Integer.valueOf(FileUploadContract.Files.TYPE_COVER_IMAGE));
        values.put("documentId", mGroup.getId());
        values.put("fileUri", imageUri.toString());

        return mContext.getContentResolver().insert(FileUploadContract.Files.CONTENT_URI, values);
    }
}
