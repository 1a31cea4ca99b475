/*
 * Hides one comment document for one user by recording the user's id in its hideForUsers list;
 * when the document cannot be found the call only logs an error and returns.
 */
package com.belvomex.hubapp.group;

import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class HideCommentUpdate implements Callable<Void> {
    private static final String TAG = "HideCommentUpdate";
    private final Database mDb;
    private final String mCommentId;
    private final String mUserId;

    public HideCommentUpdate(Database db, String commentId, String userId) {
        mDb = db;
        mCommentId = commentId;
        mUserId = userId;
    }

    @Override
    public Void call() throws Exception {
        Document doc = mDb.getExistingDocument(mCommentId);

        if (doc == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "failed to hide comment " + mCommentId + ": document missing");
            }
        } else {
            // The updater decides from the revision it is handed, so a retried update sees the
            // latest list.
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    boolean changed;

                    Map<String, Object> props = newRevision.getProperties();
                    List<?> currentList = DocUtils.getList(props, "hideForUsers");

                    // With no list yet, a one-element list is stored: hiding a fresh comment for
                    // u1 stores [u1], and a second hide for u1 returns false and saves nothing.
                    if (currentList == null) {
                        props.put("hideForUsers", Arrays.asList(mUserId));
                        changed = true;
                    } else if (currentList.contains(mUserId)) {
                        changed = false;
                    } else {
                        // Existing ids are kept and the new one is appended to a copy, so [u1]
                        // becomes [u1, u2].
                        List<Object> newList = new ArrayList<Object>(currentList);
                        newList.add(mUserId);
                        props.put("hideForUsers", newList);
                        changed = true;
                    }

                    return changed;
                }
            });
        }

        return null;
    }
}
