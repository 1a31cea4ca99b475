// Stands in for Couchbase Lite 1.x's replicator.Replication: push or pull of a database with a
// remote CouchDB-style database over HTTP(S) (the subset described in the project's protocol
// notes), one-shot or continuous, on a thread of its own. The URL's user:password is sent as
// basic auth. Checkpoints (last sequence done) are kept in the local database.
package com.couchbase.lite.replicator;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.ReplicationSupport;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * start runs replicate on a daemon thread: one GET of the remote root, then pullBatch or pushBatch
 * in a loop until a batch finds nothing new, where a one-shot run ends and a continuous one goes
 * idle, waiting in a longpoll _changes request (pull) or up to RETRY_MS on mWakeLock, which local
 * database changes and stop() notify (push). Both batches read and advance a sequence checkpoint
 * kept per direction and per remote. In continuous mode, network errors and 5xx answers mark it
 * offline and retry after RETRY_MS; any other failure ends the run and, unless stopped, lands in
 * mLastError. stop() sets a flag, cuts the open connection and wakes the wait.
 */
public class Replication {
    private static final String TAG = "Sync";
    private static final int LONGPOLL_MS = 20000;
    private static final int RETRY_MS = 5000;

    public enum ReplicationStatus {
        REPLICATION_STOPPED, REPLICATION_OFFLINE, REPLICATION_IDLE, REPLICATION_ACTIVE
    }

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    public static class ChangeEvent {
        private final Replication mSource;

        ChangeEvent(Replication source) {
            mSource = source;
        }

        public Replication getSource() {
            return mSource;
        }

        @Override
        public String toString() {
            return "ChangeEvent[" + mSource + "]";
        }
    }

    /** An answer of the remote other than 2xx. */
    static class HttpStatusException extends IOException {
        final int mCode;

        HttpStatusException(int code, String what) {
            super(what + " answered " + code);
            mCode = code;
        }
    }

    private final Database mDatabase;
    private final URL mRemoteUrl;
    private final boolean mPull;
    private final String mBase;
    private final String mAuthorization;
    private final List<ChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private final Object mWakeLock = new Object();
    private final Database.ChangeListener mDbListener = new Database.ChangeListener() {
        @Override
        public void changed(Database.ChangeEvent event) {
            synchronized (mWakeLock) {
                mWakeLock.notifyAll();
            }
        }
    };
    private boolean mContinuous;
    private volatile ReplicationStatus mStatus = ReplicationStatus.REPLICATION_STOPPED;
    private volatile boolean mRunning;
    private volatile boolean mStopRequested;
    private volatile Throwable mLastError;
    private volatile HttpURLConnection mConnection;
    private Thread mThread;

    public Replication(Database database, URL remoteUrl, boolean pull) {
        mDatabase = database;
        mRemoteUrl = remoteUrl;
        mPull = pull;
        String base = remoteUrl.getProtocol() + "://" + remoteUrl.getHost()
                + (remoteUrl.getPort() != -1 ? ":" + remoteUrl.getPort() : "") + remoteUrl.getPath();
        mBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String userInfo = remoteUrl.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            String user = percentDecode(colon < 0 ? userInfo : userInfo.substring(0, colon));
            String password = colon < 0 ? "" : percentDecode(userInfo.substring(colon + 1));
            mAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF8()));
        } else {
            mAuthorization = null;
        }
    }

    public URL getRemoteUrl() {
        return mRemoteUrl;
    }

    public boolean isPull() {
        return mPull;
    }

    public synchronized boolean isContinuous() {
        return mContinuous;
    }

    public synchronized void setContinuous(boolean continuous) {
        mContinuous = continuous;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public ReplicationStatus getStatus() {
        return mStatus;
    }

    public void addChangeListener(ChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        if (mRunning) {
            return;
        }
        if (mThread != null) {
            try {
                mThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mRunning = true;
        mStopRequested = false;
        mLastError = null;
        mStatus = ReplicationStatus.REPLICATION_ACTIVE;
        final boolean continuous = mContinuous;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                replicate(continuous);
            }
        }, (mPull ? "pull " : "push ") + mDatabase.getName());
        mThread.setDaemon(true);
        mThread.start();
    }

    /** Ends the replication soon: the request in progress is cut and the thread finishes. */
    public void stop() {
        mStopRequested = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (RuntimeException e) {
                // HttpURLConnection isn't thread-safe: the request ended on its own thread meanwhile
            }
        }
        synchronized (mWakeLock) {
            mWakeLock.notifyAll();
        }
    }

    private void replicate(boolean continuous) {
        mDatabase.addChangeListener(mDbListener);
        try {
            notifyListeners();
            boolean reached = false;
            while (!mStopRequested) {
                try {
                    if (!reached) {
                        request("GET", "/", null, 0);
                        reached = true;
                    }
                    boolean caughtUp = mPull ? pullBatch(false) : pushBatch();
                    if (caughtUp) {
                        if (!continuous) {
                            break;
                        }
                        setStatus(ReplicationStatus.REPLICATION_IDLE);
                        if (mPull) {
                            pullBatch(true);
                        } else {
                            waitFor(RETRY_MS);
                        }
                    }
                } catch (IOException e) {
                    // Refusals (401, 403, 404...) end it; network trouble and server errors are retried.
                    if (!continuous || mStopRequested
                            || (e instanceof HttpStatusException && ((HttpStatusException) e).mCode < 500)) {
                        throw e;
                    }
                    Log.w(TAG, this + " offline", e);
                    mLastError = e;
                    setStatus(ReplicationStatus.REPLICATION_OFFLINE);
                    waitFor(RETRY_MS);
                }
            }
        } catch (IOException | CouchbaseLiteException | RuntimeException e) {
            if (!mStopRequested) {
                Log.w(TAG, this + " stopped", e);
                mLastError = e;
            }
        } finally {
            mDatabase.removeChangeListener(mDbListener);
            mRunning = false;
            mStatus = ReplicationStatus.REPLICATION_STOPPED;
            notifyListeners();
        }
    }

    /**
     * Pulls the changes after the checkpoint (waiting for some with longpoll) and inserts the
     * revisions not here with their history. True when there was nothing new.
     */
    private boolean pullBatch(boolean longpoll) throws IOException, CouchbaseLiteException {
        long since = checkpoint();
        Map<String, Object> changes = (Map<String, Object>) request("GET", "/_changes?since=" + since
                + "&style=all_docs" + (longpoll ? "&feed=longpoll&timeout=" + LONGPOLL_MS : ""),
                null, longpoll ? LONGPOLL_MS + 30000 : 0);
        List<Map<String, Object>> results = (List<Map<String, Object>>) changes.get("results");
        if (!results.isEmpty()) {
            setStatus(ReplicationStatus.REPLICATION_ACTIVE);
        }
        final List<Map<String, Object>> revs = new ArrayList<>();
        final List<List<String>> histories = new ArrayList<>();
        for (Map<String, Object> result : results) {
            String docId = (String) result.get("id");
            for (Map<String, Object> change : (List<Map<String, Object>>) result.get("changes")) {
                String revId = (String) change.get("rev");
                if (mStopRequested) {
                    return true;
                }
                if (ReplicationSupport.hasRevision(mDatabase, docId, revId)) {
                    continue;
                }
                Map<String, Object> body;
                try {
                    body = (Map<String, Object>) request("GET", "/" + encode(docId) + "?rev=" + encode(revId) + "&revs=true", null, 0);
                } catch (HttpStatusException e) {
                    if (e.mCode == 404) {
                        continue;
                    }
                    throw e;
                }
                Map<String, Object> revisions = (Map<String, Object>) body.remove("_revisions");
                List<String> history = new ArrayList<>();
                if (revisions != null) {
                    int generation = ((Number) revisions.get("start")).intValue();
                    for (Object digest : (List<?>) revisions.get("ids")) {
                        history.add((generation--) + "-" + digest);
                    }
                }
                revs.add(body);
                histories.add(history);
            }
        }
        final CouchbaseLiteException[] failure = new CouchbaseLiteException[1];
        if (!revs.isEmpty()) {
            mDatabase.runInTransaction(new com.couchbase.lite.TransactionalTask() {
                @Override
                public boolean run() {
                    try {
                        for (int i = 0; i < revs.size(); i++) {
                            mDatabase.forceInsert(new RevisionInternal(revs.get(i)), histories.get(i), mRemoteUrl);
                        }
                        return true;
                    } catch (CouchbaseLiteException e) {
                        failure[0] = e;
                        return false;
                    }
                }
            });
            if (failure[0] != null) {
                throw failure[0];
            }
            Log.d(TAG, this + " pulled " + revs.size() + " revisions");
        }
        long lastSeq = ((Number) changes.get("last_seq")).longValue();
        if (lastSeq != since) {
            setCheckpoint(lastSeq);
        }
        return results.isEmpty();
    }

    /** Sends the local revisions the remote lacks, with their history. True when there was nothing new. */
    private boolean pushBatch() throws IOException {
        long since = checkpoint();
        long upTo = ReplicationSupport.lastSequence(mDatabase);
        Map<String, List<String>> changes = ReplicationSupport.changesSince(mDatabase, since);
        if (changes.isEmpty()) {
            if (upTo != since) {
                setCheckpoint(upTo);
            }
            return true;
        }
        setStatus(ReplicationStatus.REPLICATION_ACTIVE);
        Map<String, Object> diff = (Map<String, Object>) request("POST", "/_revs_diff", changes, 0);
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Map.Entry<String, Object> e : diff.entrySet()) {
            List<?> missing = (List<?>) ((Map<String, Object>) e.getValue()).get("missing");
            if (missing == null) {
                continue;
            }
            for (Object revId : missing) {
                Map<String, Object> doc = ReplicationSupport.revisionWithHistory(mDatabase, e.getKey(), (String) revId);
                if (doc != null) {
                    docs.add(doc);
                }
            }
        }
        if (!docs.isEmpty()) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("docs", docs);
            body.put("new_edits", false);
            request("POST", "/_bulk_docs", body, 0);
            Log.d(TAG, this + " pushed " + docs.size() + " revisions");
        }
        setCheckpoint(upTo);
        return false;
    }

    private String checkpointKey() {
        return "checkpoint/" + (mPull ? "pull/" : "push/") + mBase;
    }

    private long checkpoint() {
        Object seq = ReplicationSupport.getLocal(mDatabase, checkpointKey());
        return seq instanceof Number ? ((Number) seq).longValue() : 0;
    }

    private void setCheckpoint(long seq) {
        ReplicationSupport.putLocal(mDatabase, checkpointKey(), seq);
    }

    private Object request(String method, String path, Object body, int readTimeoutMs) throws IOException {
        if (mStopRequested) {
            throw new IOException("stopped");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(mBase + path).openConnection();
        mConnection = connection;
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(readTimeoutMs > 0 ? readTimeoutMs : 60000);
            connection.setRequestProperty("Accept", "application/json");
            if (mAuthorization != null) {
                connection.setRequestProperty("Authorization", mAuthorization);
            }
            if (body != null) {
                byte[] bytes = ReplicationSupport.toJson(body).getBytes(UTF8());
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpStatusException(code, method + " " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return ReplicationSupport.fromJson(new String(bytes.toByteArray(), UTF8()));
        } finally {
            mConnection = null;
            connection.disconnect();
        }
    }

    private void waitFor(long ms) {
        synchronized (mWakeLock) {
            if (!mStopRequested) {
                try {
                    mWakeLock.wait(ms);
                } catch (InterruptedException e) {
                    mStopRequested = true;
                }
            }
        }
    }

    private void setStatus(ReplicationStatus status) {
        if (mStatus != status) {
            mStatus = status;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : mListeners) {
            try {
                listener.changed(event);
            } catch (RuntimeException e) {
                Log.e(TAG, "replication listener failed", e);
            }
        }
    }

    private static java.nio.charset.Charset UTF8() {
        return java.nio.charset.StandardCharsets.UTF_8;
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    /** %XX escapes only ("+" stays "+"); a malformed escape is kept as it is. */
    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(UTF8());
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                out.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return new String(out.toByteArray(), UTF8());
    }

    @Override
    public String toString() {
        return "Replication[" + (mPull ? "pull from " : "push to ") + mBase + " " + mDatabase.getName() + "]";
    }
}
