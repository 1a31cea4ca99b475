package com.belvomex.hubapp.group;

import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sets a group document's coverImage to a given URL, stamping updatedAt and updatedBy, through
 * Couchbase Lite's document updater. The updater may run again on a conflict, so it recomputes its
 * change from each fresh revision. A missing group document is logged and skipped without an
 * error.
 */
public class CoverImageUrlUpdate implements Callable<Void> {
    private static final String TAG = "CoverImageUrlUpdate";

    private final Database mDb;
    private final String mGroupId;
    private final String mUserId;
    private final String mUrl;

    public CoverImageUrlUpdate(Database db, String groupId, String userId, String url) {
        mDb = db;
        mGroupId = groupId;
        mUserId = userId;
        mUrl = url;
    }

    @Override
    public Void call() throws Exception {
        Document groupDoc = mDb.getExistingDocument(mGroupId);
        if (groupDoc == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "group doc missing");
            }

            return null;
        }

        groupDoc.update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision newRevision) {
                Map<String, Object> props = newRevision.getProperties();

                boolean dirty = false;

                // TextUtils.equals treats two nulls as equal. An unchanged URL, or a null URL on a
                // document without coverImage, leaves dirty false, and returning false saves
                // nothing.
                if (!TextUtils.equals(mUrl, DocUtils.getString(props, "coverImage", null))) {
                    props.put("coverImage", mUrl);
                    props.put("updatedAt", DocUtils.nowDateString());
                    // With no user id, updatedBy is removed, so a former editor is not credited
                    // with this change.
                    if (!TextUtils.isEmpty(mUserId)) {
                        props.put("updatedBy", mUserId);
                    } else {
                        props.remove("updatedBy");
                    }
                    dirty = true;
                }

                return dirty;
            }
        });

        // This is logged even when the URL was already current and nothing was saved.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "cover image for group " + mGroupId + " updated");
        }

        return null;
    }
}
