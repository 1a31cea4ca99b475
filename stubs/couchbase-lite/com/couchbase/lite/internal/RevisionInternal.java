// Stands in for Couchbase Lite 1.x's RevisionInternal: a revision as plain properties
// (_id, _rev, _deleted and the body), as given to Database.forceInsert.
package com.couchbase.lite.internal;

import java.util.Collections;
import java.util.Map;

/**
 * Holds a revision's ids, deletion flag and a read-only view of its properties; the map
 * constructor reads them from _id, _rev and _deleted.
 */
public class RevisionInternal {
    private final String mDocId;
    private final String mRevId;
    private final boolean mDeleted;
    private final Map<String, Object> mProperties;

    public RevisionInternal(Map<String, Object> properties) {
        this((String) properties.get("_id"), (String) properties.get("_rev"),
                Boolean.TRUE.equals(properties.get("_deleted")), properties);
    }

    public RevisionInternal(String docId, String revId, boolean deleted, Map<String, Object> properties) {
        mDocId = docId;
        mRevId = revId;
        mDeleted = deleted;
        mProperties = properties == null ? null : Collections.unmodifiableMap(properties);
    }

    public String getDocID() {
        return mDocId;
    }

    public String getRevID() {
        return mRevId;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public Map<String, Object> getProperties() {
        return mProperties;
    }

    public Object getPropertyForKey(String key) {
        return mProperties == null ? null : mProperties.get(key);
    }
}
