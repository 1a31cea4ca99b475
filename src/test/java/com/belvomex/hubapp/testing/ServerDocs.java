package com.belvomex.hubapp.testing;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A hub's database on stubs/server, read and written as another member's device would through
 * replication (user id and Accounts.PASSWORD).
 */
public final class ServerDocs {
    private ServerDocs() {
    }

    /** The document, or null while the hub's database on the server has none of that id. */
    public static JSONObject get(String userId, String groupId, String docId) {
        try {
            HttpURLConnection connection = open(userId, "group_" + groupId + "/" + docId);
            if (connection.getResponseCode() == 404) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a new document (with its "_id") into the hub's database on the server. */
    public static void put(String userId, String groupId, JSONObject doc) throws Exception {
        bulkDocs(userId, groupId, new JSONObject().put("docs", new JSONArray().put(doc)));
    }

    /**
     * Pushes a revision of a document (its "_id" and "_rev") as a device that made it offline
     * does: kept beside the server's own (new_edits false), the higher generation winning.
     */
    public static void push(String userId, String groupId, JSONObject doc) throws Exception {
        bulkDocs(userId, groupId, new JSONObject().put("docs", new JSONArray().put(doc)).put("new_edits", false));
    }

    private static void bulkDocs(String userId, String groupId, JSONObject body) throws Exception {
        HttpURLConnection connection = open(userId, "group_" + groupId + "/_bulk_docs");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    private static HttpURLConnection open(String userId, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://replica.server.example/" + path).openConnection();
        String credentials = userId + ":" + Accounts.PASSWORD;
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return connection;
    }
}
