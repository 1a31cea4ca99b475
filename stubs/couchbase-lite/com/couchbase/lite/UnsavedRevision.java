// Stands in for Couchbase Lite 1.x's UnsavedRevision: a new revision being edited, saved as a
// child of the revision it was made from.
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

public class UnsavedRevision extends Revision {
    private final SavedRevision mParent;
    private Map<String, Object> mProperties;

    UnsavedRevision(Document document, SavedRevision parent) {
        super(document);
        mParent = parent;
        // A fresh copy, nested maps and lists included, so edits never reach stored revisions.
        Map<String, Object> props = parent == null ? null : Database.properties(document.getId(), parent.getRev());
        mProperties = props != null ? props : new LinkedHashMap<String, Object>();
        mProperties.put("_id", document.getId());
    }

    @Override
    public String getId() {
        return null;
    }

    /** The properties to save, mutable. */
    @Override
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    public void setProperties(Map<String, Object> properties) {
        mProperties = new LinkedHashMap<>(properties);
    }

    /** Replaces the properties not starting with "_", keeping _id and _rev. */
    public void setUserProperties(Map<String, Object> userProperties) {
        Map<String, Object> props = new LinkedHashMap<>();
        for (String key : new String[] { "_id", "_rev" }) {
            if (mProperties.containsKey(key)) {
                props.put(key, mProperties.get(key));
            }
        }
        for (Map.Entry<String, Object> e : userProperties.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                props.put(e.getKey(), e.getValue());
            }
        }
        mProperties = props;
    }

    @Override
    public SavedRevision getParent() {
        return mParent;
    }

    /** Fails with 409 when the parent is no longer current. */
    public SavedRevision save() throws CouchbaseLiteException {
        Database.Rev rev = getDatabase().putRevision(getDocument().getId(), mParent == null ? null : mParent.getId(),
                mProperties, Boolean.TRUE.equals(mProperties.get("_deleted")));
        return new SavedRevision(getDocument(), rev);
    }
}
