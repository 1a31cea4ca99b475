/*
 * Soft-deletes a document inside a document update: instead of removing it, the new revision gets
 * an isDeleted flag plus the acting user and the current UTC time.
 */
package com.belvomex.hubapp.util;

import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.Map;

public class DeleteDocUpdater implements Document.DocumentUpdater {

    private final String mUserId;

    public DeleteDocUpdater(String userId) {
        mUserId = userId;
    }

    @Override
    public boolean update(UnsavedRevision newRevision) {
        boolean changed = false;
        Map<String, Object> props = newRevision.getProperties();

        // A document already flagged is left as it is and false is returned, so its earlier
        // updatedBy and updatedAt are kept.
        if (!DocUtils.getBoolean(props, "isDeleted", false)) {
            props.put("isDeleted", true);
            props.put("updatedBy", mUserId);
            props.put("updatedAt", DocUtils.nowDateString());
            changed = true;
        }
        return changed;
    }
}
