/*
 * Finds the feed card that refers to a given object. The "Activity/byAssociatedItemId" view keys
 * each Activity document by associatedObjectId, with updatedAt as the value. query looks up
 * exactly one object id and builds a FeedCard from the first matching row's document, or returns
 * null when none match.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.util.Collections;
import java.util.Map;

public class FeedCardForObjectQuery extends ViewQuery<FeedCard> {
    private static final ViewMapper MAPPER = new ViewMapper();

    private final String mObjectId;

    public FeedCardForObjectQuery(Database db, String objectId) {
        super(db, "Activity/byAssociatedItemId", MAPPER, "1.0");
        mObjectId = objectId;
    }

    @Override
    protected FeedCard query() throws Exception {
        Query query = getQuery();
        query.setPrefetch(true);
        // setKeys asks for exact key matches only, with no range.
        query.setKeys(Collections.<Object>singletonList(mObjectId));

        QueryEnumerator results = query.run();
        // When several activities share the object id, only the first row is used.
        return results.getCount() == 0 ? null : FeedCard.fromDocumentProperties(results.getRow(0).getDocumentProperties());
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            Object type = document.get("type");
            Object objectId = document.get("associatedObjectId");

            if (type != null && type.equals("Activity")) {
                // Activities without associatedObjectId emit a null key, which never matches a
                // non-null object id.
                emitter.emit(objectId, document.get("updatedAt"));
            }
        }
    }

}
