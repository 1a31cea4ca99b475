// Stands in for Couchbase Lite 1.x's Revision: one revision of a document and its properties.
package com.couchbase.lite;

import java.util.Map;

public abstract class Revision {
    private final Document mDocument;

    Revision(Document document) {
        mDocument = document;
    }

    public Document getDocument() {
        return mDocument;
    }

    public Database getDatabase() {
        return mDocument.getDatabase();
    }

    public abstract String getId();

    /** Null when the revision's body is no longer kept (compacted, or never received). */
    public abstract Map<String, Object> getProperties();

    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public abstract SavedRevision getParent();
}
