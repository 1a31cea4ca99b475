/*
 * Defines the map function behind the activity feed: each Activity document not flagged deleted is
 * emitted with its updatedAt, or createdAt when that is missing, as the key and no value, so
 * FeedQuery can read rows in key order.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Map;

public class FeedView {
    public static final String NAME = "Activity/all";
    public static final String VERSION = "2";

    private FeedView() {
    }

    public static final Mapper MAPPER = new Mapper() {
        @Override
        public void map(final Map<String, Object> document, final Emitter emitter) {
            Object type = document.get("type");

            if (type != null && type.equals("Activity")) {
                boolean isDeleted = false;

                // An absent isDeleted counts as not deleted.
                if (document.get("isDeleted") != null) {
                    isDeleted = (Boolean) document.get("isDeleted");
                }

                if (!isDeleted) {
                    Object createdAt = document.get("createdAt");
                    Object updatedAt = document.get("updatedAt");
                    if (updatedAt == null) {
                        updatedAt = createdAt;
                    }
                    emitter.emit(updatedAt, null);
                }
            }
        }
    };
}
