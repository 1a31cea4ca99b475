/*
 * Hides one activity card for one user by adding the user's id to the activity document's
 * hideForUsers list, which FeedQuery checks before building a card. A missing document is only
 * logged.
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

public class HideCardUpdate implements Callable<Void> {
    private static final String TAG = "HideCardUpdate";
    private final Database mDb;
    private final String mActivityId;
    private final String mUserId;

    public HideCardUpdate(Database db, String activityId, String userId) {
        mDb = db;
        mActivityId = activityId;
        mUserId = userId;
    }

    @Override
    public Void call() throws Exception {
        Document doc = mDb.getExistingDocument(mActivityId);

        if (doc == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, String.format("couldn't hide activity %s: document missing", mActivityId));
            }
        } else {
            // Couchbase Lite may call the updater again on a conflict, so the decision is made
            // from the revision passed in.
            doc.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    boolean changed;

                    Map<String, Object> props = newRevision.getProperties();
                    List<?> currentList = DocUtils.getList(props, "hideForUsers");

                    if (currentList == null) {
                        props.put("hideForUsers", Arrays.asList(mUserId));
                        changed = true;
                    } else if (currentList.contains(mUserId)) {
                        changed = false;
                    } else {
                        // Copies the stored list rather than appending to it, and keeps every id
                        // already there.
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
