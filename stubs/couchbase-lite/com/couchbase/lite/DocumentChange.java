// Stands in for Couchbase Lite 1.x's DocumentChange: one revision added to a database.
package com.couchbase.lite;

import com.couchbase.lite.internal.RevisionInternal;

import java.net.URL;

public class DocumentChange {
    private final RevisionInternal mAddedRevision;
    private final String mWinningRevisionId;
    private final boolean mConflict;
    private final URL mSource;

    DocumentChange(RevisionInternal addedRevision, String winningRevisionId, boolean conflict, URL source) {
        mAddedRevision = addedRevision;
        mWinningRevisionId = winningRevisionId;
        mConflict = conflict;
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

    public boolean isCurrentRevision() {
        return mAddedRevision.getRevID().equals(mWinningRevisionId);
    }

    public boolean isConflict() {
        return mConflict;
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
