// Stands in for Couchbase Lite 1.x's QueryRow: one row of a query's result.
package com.couchbase.lite;

import java.util.Map;

public class QueryRow {
    private final Database mDatabase;
    private final Object mKey;
    private final Object mValue;
    private final String mDocumentId;
    private final Map<String, Object> mDocumentProperties;

    QueryRow(Database database, Object key, Object value, String documentId, Map<String, Object> documentProperties) {
        mDatabase = database;
        mKey = key;
        mValue = value;
        mDocumentId = documentId;
        mDocumentProperties = documentProperties;
    }

    /** The emitted key; arrays come back as lists. */
    public Object getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    /** Null for a reduced row. */
    public String getDocumentId() {
        return mDocumentId;
    }

    public Document getDocument() {
        return mDocumentId == null ? null : mDatabase.getDocument(mDocumentId);
    }

    /** The document's properties when the query ran; only with prefetch, else null. */
    public Map<String, Object> getDocumentProperties() {
        return mDocumentProperties;
    }

    @Override
    public String toString() {
        return "QueryRow[key=" + mKey + " value=" + mValue + " id=" + mDocumentId + "]";
    }
}
