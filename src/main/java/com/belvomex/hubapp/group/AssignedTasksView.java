/*
 * Indexes live Task and RepeatingTask documents in a Couchbase Lite map function, keyed by owner
 * and position. The view name and version are published with the mapper so callers can register
 * and query the same view.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;

import java.util.Collections;
import java.util.Map;

public class AssignedTasksView {
    public static final String NAME = "Task/byAssignedTo";
    public static final String VERSION = "4";

    public static final Mapper MAPPER = new Mapper() {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            Object type = document.get("type");
            if (!"Task".equals(type) && !"RepeatingTask".equals(type)) {
                return;
            }

            Object position = document.get("position");
            Object assignedTo = document.get("ownerId");
            // A missing isDeleted counts as not deleted, so older documents without the flag are
            // still indexed.
            Boolean isDeleted = false;
            if (document.get("isDeleted") != null) {
                isDeleted = (Boolean) document.get("isDeleted");
            }

            if (!isDeleted) {
                // Key is [owner, position]. A missing ownerId becomes an empty map, which collates
                // after every string, so unassigned tasks sort after all assigned ones.
                emitter.emit(new Object[] { assignedTo == null ? Collections.emptyMap() : assignedTo, position }, null);
            }
        }
    };

    private AssignedTasksView() {
    }
}
