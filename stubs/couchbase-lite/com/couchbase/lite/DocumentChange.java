// Stands in for Couchbase Lite 1.x's DocumentChange: one revision added to a database.
package com.couchbase.lite;

import com.couchbase.lite.internal.RevisionInternal;

import java.net.URL;

public class DocumentChange {
    private final RevisionInternal mAddedRevision;
    private final URL mSource;

    DocumentChange(RevisionInternal addedRevision, URL source) {
        mAddedRevision = addedRevision;
        mSource = source;
    }

    public String getDocumentId() {
        return mAddedRevision.getDocID();
    }

    public String getRevisionId() {
        return mAddedRevision.getRevID();
    }

    public RevisionInternal getAddedRevision() {
        return mAddedRevision;
    }

    /** The remote a replication brought the revision from; null for a local change. */
    public URL getSource() {
        return mSource;
    }

    @Override
    public String toString() {
        return "DocumentChange[" + getDocumentId() + " " + getRevisionId() + (mSource != null ? " from remote" : "") + "]";
    }
}
