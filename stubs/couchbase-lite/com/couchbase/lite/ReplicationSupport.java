// Part of the Couchbase Lite 1.x stand-in: what replicator.Replication reads and writes in a
// Database (changes, revisions with their history, checkpoints, JSON).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReplicationSupport {
    private ReplicationSupport() {
    }

    public static long lastSequence(Database db) {
        return db.getLastSequenceNumber();
    }

    public static boolean hasRevision(Database db, String docId, String revId) {
        Database.Rev rev = db.getRev(docId, revId);
        return rev != null && rev.body != null;
    }

    public static Map<String, List<String>> changesSince(Database db, long since) {
        return db.changesSince(since);
    }

    /** The revision's body with _id, _rev, _deleted and _revisions; null when it isn't kept here. */
    public static Map<String, Object> revisionWithHistory(Database db, String docId, String revId) {
        List<Database.Rev> history = db.getHistory(docId, revId);
        Map<String, Object> props = history.isEmpty() ? null : Database.properties(docId, history.get(0));
        if (props == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (Database.Rev rev : history) {
            ids.add(rev.id.substring(rev.id.indexOf('-') + 1));
        }
        Map<String, Object> revisions = new LinkedHashMap<>();
        revisions.put("start", Database.generation(revId));
        revisions.put("ids", ids);
        props.put("_revisions", revisions);
        return props;
    }

    public static Object getLocal(Database db, String key) {
        return db.getLocal(key);
    }

    public static void putLocal(Database db, String key, Object value) {
        db.putLocal(key, value);
    }

    public static String toJson(Object value) {
        return Json.write(value);
    }

    public static Object fromJson(String json) {
        try {
            return Json.MAPPER.readValue(json, Object.class);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("bad JSON from remote: " + e.getMessage(), e);
        }
    }
}
