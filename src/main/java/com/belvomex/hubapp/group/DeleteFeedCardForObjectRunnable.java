/*
 * Soft-deletes the feed card (Activity document) tied to one object. It finds the card with
 * FeedCardForObjectQuery, loads its document by activityId and applies DeleteDocUpdater stamped
 * with the user. Every failure, missing card or missing document is only logged, so run never
 * throws these to its caller.
 */
package com.belvomex.hubapp.group;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.belvomex.hubapp.util.DeleteDocUpdater;

public class DeleteFeedCardForObjectRunnable implements Runnable {
    private static final String TAG = "DeleteFeedCardForObjectRunnable";

    private final Database mDb;
    private final String mObjectId;
    private final String mUserId;

    public DeleteFeedCardForObjectRunnable(Database db, String objectId, String userId) {
        mDb = db;
        mObjectId = objectId;
        mUserId = userId;
    }

    @Override
    public void run() {
        FeedCardForObjectQuery query = new FeedCardForObjectQuery(mDb, mObjectId);

        FeedCard card;
        try {
            // The query runs on the calling thread, so run should itself be called off the main
            // thread.
            card = query.call();
        } catch (Exception e) {
            Log.e(TAG, "failed to get card for object " + mObjectId, e);
            return;
        }

        if (card == null) {
            Log.w(TAG, "couldn't find feed card for object " + mObjectId);
        } else {
            // activityId holds the stored _id of the first matching Activity row.
            Document cardDoc = mDb.getExistingDocument(card.activityId);
            if (cardDoc == null) {
                Log.w(TAG, "couldn't find document for feed card " + card.activityId);
            } else {
                try {
                    cardDoc.update(new DeleteDocUpdater(mUserId));
                } catch (CouchbaseLiteException e) {
                    Log.w(TAG, "couldn't delete feed card " + card.activityId, e);
                }
            }
        }
    }
}
