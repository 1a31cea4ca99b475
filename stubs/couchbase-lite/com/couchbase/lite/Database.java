// Stands in for Couchbase Lite 1.x's Database: documents with revision trees (ids
// "<generation>-<md5>"), views, transactions, change listeners and replications. The whole
// database is kept in memory and written to one JSON file under the manager's directory on
// every committed change. All state is guarded by this object's monitor.
package com.couchbase.lite;

import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Database {
    private static final String TAG = "Database";

    /** One revision of a document; body is its JSON without "_" keys, null once compacted away. */
    static final class Rev {
        final String id;
        final String parent;
        final boolean deleted;
        final long seq;
        volatile String body;

        Rev(String id, String parent, boolean deleted, long seq, String body) {
            this.id = id;
            this.parent = parent;
            this.deleted = deleted;
            this.seq = seq;
            this.body = body;
        }
    }

    static final class Doc {
        final Map<String, Rev> revs = new LinkedHashMap<>();
        long maxSeq;
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Database mSource;
        private final List<DocumentChange> mChanges;

        ChangeEvent(Database source, List<DocumentChange> changes) {
            mSource = source;
            mChanges = changes;
        }

        public Database getSource() {
            return mSource;
        }

        public List<DocumentChange> getChanges() {
            return mChanges;
        }
    }

    private final Manager mManager;
    private final String mName;
    private final File mFile;
    private final Map<String, Doc> mDocs = new LinkedHashMap<>();
    private final Map<String, Object> mLocalDocs = new HashMap<>();
    private final ConcurrentHashMap<String, View> mViews = new ConcurrentHashMap<>();
    private final Map<String, Document> mDocuments = new HashMap<>();
    private final List<ChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<Replication> mReplications = new CopyOnWriteArrayList<>();
    private long mLastSeq;
    private boolean mOpen = true;
    private int mTxDepth;
    private final List<DocumentChange> mPending = new ArrayList<>();
    private final List<Object[]> mUndo = new ArrayList<>();

    Database(Manager manager, String name, File file) {
        mManager = manager;
        mName = name;
        mFile = file;
    }

    public String getName() {
        return mName;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    public synchronized boolean exists() {
        return mOpen && mFile.exists();
    }

    public synchronized int getDocumentCount() {
        int count = 0;
        for (Doc doc : mDocs.values()) {
            Rev winner = winner(doc);
            if (winner != null && !winner.deleted) {
                count++;
            }
        }
        return count;
    }

    synchronized long getLastSequenceNumber() {
        return mLastSeq;
    }

    /**
     * Each Document stays in this map for the life of the database, so every call with the same id
     * gives the same instance. The library keeps its documents in a cache that can let unused ones
     * go.
     */
    public synchronized Document getDocument(String docId) {
        Document document = mDocuments.get(docId);
        if (document == null) {
            document = new Document(this, docId);
            mDocuments.put(docId, document);
        }
        return document;
    }

    /** Null when the document has no revision or its current revision is a deletion. */
    public synchronized Document getExistingDocument(String docId) {
        Rev winner = docId == null ? null : winner(mDocs.get(docId));
        return winner == null || winner.deleted ? null : getDocument(docId);
    }

    public Document createDocument() {
        return getDocument(UUID.randomUUID().toString().replace("-", ""));
    }

    /** Views take no database lock, so registering one never waits for a transaction. */
    public View getView(final String name) {
        View view = mViews.get(name);
        if (view == null) {
            View created = new View(this, name);
            view = mViews.putIfAbsent(name, created);
            view = view != null ? view : created;
        }
        return view;
    }

    /**
     * Only a view made by getView in this process is found here. The library also finds a view
     * stored in the database by an earlier run.
     */
    public View getExistingView(String name) {
        return mViews.get(name);
    }

    public void addChangeListener(ChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        mListeners.remove(listener);
    }

    /** Runs the task holding the database; other threads wait. False or a throw rolls back its changes. */
    public boolean runInTransaction(TransactionalTask task) {
        boolean ok = false;
        int undoMark;
        int pendingMark;
        long seqMark;
        List<DocumentChange> fire = null;
        synchronized (this) {
            mTxDepth++;
            undoMark = mUndo.size();
            pendingMark = mPending.size();
            seqMark = mLastSeq;
            try {
                ok = task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "transaction failed in " + mName, e);
            } finally {
                if (!ok) {
                    rollback(undoMark, pendingMark, seqMark);
                }
                mTxDepth--;
                if (mTxDepth == 0) {
                    fire = commit();
                }
            }
        }
        fire(fire);
        return ok;
    }

    /**
     * Only the bodies of non-leaf revisions are dropped, and every revision id stays in the tree.
     * The library's compaction also prunes the tree to its maximum depth and removes attachments
     * that no revision uses.
     */
    public void compact() throws CouchbaseLiteException {
        synchronized (this) {
            checkOpen();
            for (Doc doc : mDocs.values()) {
                Set<String> leaves = leafIds(doc);
                for (Rev rev : doc.revs.values()) {
                    if (!leaves.contains(rev.id)) {
                        rev.body = null;
                    }
                }
            }
            if (mTxDepth == 0) {
                save();
            }
        }
    }

    public void delete() throws CouchbaseLiteException {
        synchronized (this) {
            checkOpen();
            mOpen = false;
            if (mFile.exists() && !mFile.delete()) {
                throw new CouchbaseLiteException("couldn't delete " + mFile, 500);
            }
        }
        for (Replication replication : mReplications) {
            replication.stop();
        }
        mManager.forgetDatabase(this);
    }

    public Replication createPullReplication(URL remote) {
        Replication replication = new Replication(this, remote, true);
        mReplications.add(replication);
        return replication;
    }

    public Replication createPushReplication(URL remote) {
        Replication replication = new Replication(this, remote, false);
        mReplications.add(replication);
        return replication;
    }

    public List<Replication> getAllReplications() {
        return new ArrayList<>(mReplications);
    }

    /**
     * Inserts a revision made elsewhere with its history (its own id first, then its ancestors';
     * a history of ancestors only is taken too), keeping the ids. Ancestors not known here are
     * added without bodies. A known revision is left alone.
     */
    public void forceInsert(RevisionInternal rev, List<String> revHistory, URL source)
            throws CouchbaseLiteException {
        String docId = rev.getDocID();
        String revId = rev.getRevID();
        if (docId == null || revId == null || generation(revId) <= 0) {
            throw new CouchbaseLiteException("bad revision " + docId + " " + revId, 400);
        }
        List<String> history = new ArrayList<>();
        if (revHistory == null || revHistory.isEmpty() || !revId.equals(revHistory.get(0))) {
            history.add(revId);
        }
        if (revHistory != null) {
            history.addAll(revHistory);
        }
        List<DocumentChange> fire;
        synchronized (this) {
            checkOpen();
            Doc doc = mDocs.get(docId);
            if (doc != null && doc.revs.containsKey(revId)) {
                Rev known = doc.revs.get(revId);
                if (known.body == null && !rev.isDeleted()) {
                    known.body = Json.write(body(rev.getProperties()));
                    if (mTxDepth == 0) {
                        save();
                    }
                }
                return;
            }
            if (doc == null) {
                doc = new Doc();
                mDocs.put(docId, doc);
            }
            for (int i = history.size() - 1; i >= 1; i--) {
                if (!doc.revs.containsKey(history.get(i))) {
                    addRev(docId, doc, new Rev(history.get(i),
                            i + 1 < history.size() ? history.get(i + 1) : null, false, ++mLastSeq, null));
                }
            }
            Rev added = new Rev(revId, history.size() > 1 ? history.get(1) : null, rev.isDeleted(),
                    ++mLastSeq, Json.write(body(rev.getProperties())));
            addRev(docId, doc, added);
            fire = changed(docId, added, source);
        }
        fire(fire);
    }

    // ---- used by Document, revisions, views and replications ----

    /** Saves a new revision on a leaf (parentId) or as a new document (null); else 409. */
    Rev putRevision(String docId, String parentId, Map<String, Object> properties, boolean deleted)
            throws CouchbaseLiteException {
        Rev rev;
        List<DocumentChange> fire;
        synchronized (this) {
            checkOpen();
            Doc doc = mDocs.get(docId);
            Rev parent = null;
            if (parentId != null) {
                parent = doc == null ? null : doc.revs.get(parentId);
                if (parent == null) {
                    throw new CouchbaseLiteException("no revision " + parentId + " of " + docId, 404);
                }
                if (!leafIds(doc).contains(parentId)) {
                    throw new CouchbaseLiteException("conflict: " + parentId + " of " + docId + " is not current", 409);
                }
            } else if (doc != null) {
                parent = winner(doc);
                if (parent != null && !parent.deleted) {
                    throw new CouchbaseLiteException("conflict: " + docId + " exists", 409);
                }
            } else if (deleted) {
                throw new CouchbaseLiteException("no document " + docId + " to delete", 404);
            }
            String body = Json.write(body(properties));
            String revId = (parent == null ? 1 : generation(parent.id) + 1) + "-"
                    + Json.md5Hex((parent == null ? "" : parent.id) + (deleted ? "D" : "") + body);
            if (doc == null) {
                doc = new Doc();
                mDocs.put(docId, doc);
            }
            if (doc.revs.containsKey(revId)) {
                throw new CouchbaseLiteException("conflict: " + revId + " of " + docId + " exists", 409);
            }
            rev = new Rev(revId, parent == null ? null : parent.id, deleted, ++mLastSeq, body);
            addRev(docId, doc, rev);
            fire = changed(docId, rev, null);
        }
        fire(fire);
        return rev;
    }

    synchronized Rev getRev(String docId, String revId) {
        Doc doc = mDocs.get(docId);
        return doc == null || revId == null ? null : doc.revs.get(revId);
    }

    synchronized Rev getWinner(String docId) {
        return winner(mDocs.get(docId));
    }

    synchronized List<Rev> getLeaves(String docId) {
        List<Rev> leaves = new ArrayList<>();
        Doc doc = mDocs.get(docId);
        if (doc != null) {
            Set<String> ids = leafIds(doc);
            for (Rev rev : doc.revs.values()) {
                if (ids.contains(rev.id)) {
                    leaves.add(rev);
                }
            }
        }
        return leaves;
    }

    /** The revision and its ancestors, newest first. */
    synchronized List<Rev> getHistory(String docId, String revId) {
        List<Rev> history = new ArrayList<>();
        Doc doc = mDocs.get(docId);
        Rev rev = doc == null ? null : doc.revs.get(revId);
        while (rev != null) {
            history.add(rev);
            rev = rev.parent == null ? null : doc.revs.get(rev.parent);
        }
        return history;
    }

    /** A revision's properties with _id, _rev and _deleted; null when its body is gone. */
    static Map<String, Object> properties(String docId, Rev rev) {
        if (rev == null || rev.body == null) {
            return null;
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("_id", docId);
        props.put("_rev", rev.id);
        if (rev.deleted) {
            props.put("_deleted", true);
        }
        props.putAll(Json.readMap(rev.body));
        return props;
    }

    /** Ids of documents changed after a sequence, with their leaf revision ids. */
    synchronized Map<String, List<String>> changesSince(long since) {
        Map<String, List<String>> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Doc> e : mDocs.entrySet()) {
            if (e.getValue().maxSeq > since) {
                List<String> ids = new ArrayList<>(leafIds(e.getValue()));
                changes.put(e.getKey(), ids);
            }
        }
        return changes;
    }

    /** Updates a view's index: the documents changed since it was last brought up to date. */
    synchronized long indexChangedDocs(View view, long since) {
        for (Map.Entry<String, Doc> e : mDocs.entrySet()) {
            if (e.getValue().maxSeq > since) {
                Rev winner = winner(e.getValue());
                view.reindex(e.getKey(), winner == null || winner.deleted ? null : properties(e.getKey(), winner));
            }
        }
        return mLastSeq;
    }

    synchronized Object getLocal(String key) {
        return mLocalDocs.get(key);
    }

    synchronized void putLocal(String key, Object value) {
        mLocalDocs.put(key, value);
        if (mTxDepth == 0 && mOpen) {
            save();
        }
    }

    void fire(List<DocumentChange> changes) {
        if (changes == null || changes.isEmpty()) {
            return;
        }
        ChangeEvent event = new ChangeEvent(this, Collections.unmodifiableList(changes));
        for (ChangeListener listener : mListeners) {
            try {
                listener.changed(event);
            } catch (RuntimeException e) {
                Log.e(TAG, "change listener failed on " + mName, e);
            }
        }
    }

    // ---- storage ----

    synchronized void load() throws IOException {
        Map<String, Object> state = Json.MAPPER.readValue(mFile, Map.class);
        mLastSeq = ((Number) state.get("lastSeq")).longValue();
        Map<String, Object> docs = (Map<String, Object>) state.get("docs");
        for (Map.Entry<String, Object> e : docs.entrySet()) {
            Doc doc = new Doc();
            for (Map<String, Object> r : (List<Map<String, Object>>) e.getValue()) {
                addRev(null, doc, new Rev((String) r.get("id"), (String) r.get("parent"),
                        Boolean.TRUE.equals(r.get("deleted")), ((Number) r.get("seq")).longValue(),
                        (String) r.get("body")));
            }
            mDocs.put(e.getKey(), doc);
        }
        mLocalDocs.putAll((Map<String, Object>) state.get("local"));
    }

    /**
     * A failed write is only logged, so the change stays in memory and the caller sees success.
     * The library reports a failed SQLite write as a CouchbaseLiteException.
     */
    synchronized void save() {
        Map<String, Object> docs = new LinkedHashMap<>();
        for (Map.Entry<String, Doc> e : mDocs.entrySet()) {
            List<Map<String, Object>> revs = new ArrayList<>();
            for (Rev rev : e.getValue().revs.values()) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", rev.id);
                r.put("parent", rev.parent);
                r.put("deleted", rev.deleted);
                r.put("seq", rev.seq);
                r.put("body", rev.body);
                revs.add(r);
            }
            docs.put(e.getKey(), revs);
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("lastSeq", mLastSeq);
        state.put("docs", docs);
        state.put("local", mLocalDocs);
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            Json.MAPPER.writeValue(tmp, state);
            if (!tmp.renameTo(mFile)) {
                throw new IOException("couldn't rename " + tmp);
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to write database " + mName, e);
        }
    }

    // ---- internals, called holding the monitor ----

    private void checkOpen() throws CouchbaseLiteException {
        if (!mOpen) {
            throw new CouchbaseLiteException("database " + mName + " is closed", 500);
        }
    }

    static int generation(String revId) {
        try {
            return Integer.parseInt(revId.substring(0, revId.indexOf('-')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> body(Map<String, Object> properties) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (properties != null) {
            for (Map.Entry<String, Object> e : properties.entrySet()) {
                String key = e.getKey();
                if (!key.equals("_id") && !key.equals("_rev") && !key.equals("_deleted")
                        && !key.equals("_revisions") && !key.equals("_conflicts")) {
                    body.put(key, Json.normalize(e.getValue()));
                }
            }
        }
        return body;
    }

    private static Set<String> leafIds(Doc doc) {
        Set<String> parents = new HashSet<>();
        for (Rev rev : doc.revs.values()) {
            if (rev.parent != null) {
                parents.add(rev.parent);
            }
        }
        Set<String> leaves = new HashSet<>();
        for (String id : doc.revs.keySet()) {
            if (!parents.contains(id)) {
                leaves.add(id);
            }
        }
        return leaves;
    }

    /** Not deleted before deleted, then the higher generation, then the greater id. */
    private static Rev winner(Doc doc) {
        if (doc == null) {
            return null;
        }
        Rev best = null;
        Set<String> leaves = leafIds(doc);
        for (Rev rev : doc.revs.values()) {
            if (leaves.contains(rev.id) && (best == null || beats(rev, best))) {
                best = rev;
            }
        }
        return best;
    }

    private static boolean beats(Rev a, Rev b) {
        if (a.deleted != b.deleted) {
            return !a.deleted;
        }
        int ga = generation(a.id);
        int gb = generation(b.id);
        return ga != gb ? ga > gb : a.id.compareTo(b.id) > 0;
    }

    private void addRev(String docId, Doc doc, Rev rev) {
        doc.revs.put(rev.id, rev);
        doc.maxSeq = Math.max(doc.maxSeq, rev.seq);
        if (docId != null) {
            mUndo.add(new Object[] { docId, rev.id });
        }
    }

    private List<DocumentChange> changed(String docId, Rev rev, URL source) {
        mPending.add(new DocumentChange(new RevisionInternal(docId, rev.id, rev.deleted, properties(docId, rev)), source));
        return mTxDepth == 0 ? commit() : null;
    }

    private List<DocumentChange> commit() {
        mUndo.clear();
        List<DocumentChange> fire = new ArrayList<>(mPending);
        mPending.clear();
        if (mOpen) {
            save();
        }
        return fire;
    }

    private void rollback(int undoMark, int pendingMark, long seqMark) {
        for (int i = mUndo.size() - 1; i >= undoMark; i--) {
            Object[] undo = mUndo.remove(i);
            Doc doc = mDocs.get(undo[0]);
            doc.revs.remove(undo[1]);
            doc.maxSeq = 0;
            for (Rev rev : doc.revs.values()) {
                doc.maxSeq = Math.max(doc.maxSeq, rev.seq);
            }
            if (doc.revs.isEmpty()) {
                mDocs.remove(undo[0]);
            }
        }
        mPending.subList(pendingMark, mPending.size()).clear();
        mLastSeq = seqMark;
        for (View view : mViews.values()) {
            view.resetIndex();
        }
    }
}
