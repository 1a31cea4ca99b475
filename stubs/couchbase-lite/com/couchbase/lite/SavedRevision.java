// Stands in for Couchbase Lite 1.x's SavedRevision: a stored revision of a document.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SavedRevision extends Revision {
    private final Database.Rev mRev;
    private Map<String, Object> mProperties;

    SavedRevision(Document document, Database.Rev rev) {
        super(document);
        mRev = rev;
    }

    Database.Rev getRev() {
        return mRev;
    }

    @Override
    public String getId() {
        return mRev.id;
    }

    @Override
    public synchronized Map<String, Object> getProperties() {
        if (mProperties == null) {
            Map<String, Object> props = Database.properties(getDocument().getId(), mRev);
            mProperties = props == null ? null : Collections.unmodifiableMap(props);
        }
        return mProperties;
    }

    public boolean isDeletion() {
        return mRev.deleted;
    }

    @Override
    public SavedRevision getParent() {
        return getDocument().getRevision(mRev.parent);
    }

    /** This revision and its ancestors, oldest first. */
    public List<SavedRevision> getRevisionHistory() throws CouchbaseLiteException {
        List<SavedRevision> history = new ArrayList<>();
        for (Database.Rev rev : getDatabase().getHistory(getDocument().getId(), mRev.id)) {
            history.add(0, new SavedRevision(getDocument(), rev));
        }
        return history;
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(getDocument(), this);
    }

    @Override
    public String toString() {
        return "SavedRevision[" + getDocument().getId() + " " + mRev.id + "]";
    }
}
