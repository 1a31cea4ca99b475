// Stands in for Couchbase Lite 1.x's Document: one document of a Database, read through its
// current (winning) revision, written through new revisions.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Document {
    private final Database mDatabase;
    private final String mId;

    public interface DocumentUpdater {
        /** Changes the new revision's properties; false saves nothing. */
        boolean update(UnsavedRevision newRevision);
    }

    Document(Database database, String id) {
        mDatabase = database;
        mId = id;
    }

    public Database getDatabase() {
        return mDatabase;
    }

    public String getId() {
        return mId;
    }

    /** Null when the document doesn't exist or is deleted. */
    public SavedRevision getCurrentRevision() {
        Database.Rev winner = mDatabase.getWinner(mId);
        return winner == null || winner.deleted ? null : new SavedRevision(this, winner);
    }

    public Map<String, Object> getProperties() {
        SavedRevision current = getCurrentRevision();
        return current == null ? null : current.getProperties();
    }

    public Object getProperty(String key) {
        Map<String, Object> props = getProperties();
        return props == null ? null : props.get(key);
    }

    public SavedRevision getRevision(String revId) {
        Database.Rev rev = mDatabase.getRev(mId, revId);
        return rev == null ? null : new SavedRevision(this, rev);
    }

    /** The live (not deleted) leaf revisions; more than one means the document is in conflict. */
    public List<SavedRevision> getConflictingRevisions() throws CouchbaseLiteException {
        List<SavedRevision> revisions = new ArrayList<>();
        for (Database.Rev rev : mDatabase.getLeaves(mId)) {
            if (!rev.deleted) {
                revisions.add(new SavedRevision(this, rev));
            }
        }
        return revisions;
    }

    public UnsavedRevision createRevision() {
        return new UnsavedRevision(this, getCurrentRevision());
    }

    /** Runs the updater on a fresh revision and saves it, again from the new current revision after a conflict. */
    public SavedRevision update(DocumentUpdater updater) throws CouchbaseLiteException {
        while (true) {
            UnsavedRevision newRevision = createRevision();
            if (!updater.update(newRevision)) {
                return null;
            }
            try {
                return newRevision.save();
            } catch (CouchbaseLiteException e) {
                if (e.getCode() != 409) {
                    throw e;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Document[" + mId + "]";
    }
}
