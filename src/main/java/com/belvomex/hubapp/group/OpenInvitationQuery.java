/*
 * Lists invitations that are still open. The view keys every Invitation document by its status.
 * The query asks only for the INVITED key and builds an Invitation from each matching document.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.belvomex.hubapp.auth.Invitation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class OpenInvitationQuery extends ViewQuery<List<Invitation>> {

    public OpenInvitationQuery(Database db) {
        super(db, "Invitation/all", new ViewMapper(), "3.1");
    }

    @Override
    protected List<Invitation> query() throws Exception {
        Query query = getQuery();
        // Invitations with any other status, or with none, fall outside this key and are left out.
        query.setKeys(Arrays.asList((Object) "INVITED"));
        query.setPrefetch(true);

        QueryEnumerator rows = query.run();
        List<Invitation> invites = new ArrayList<Invitation>(rows.getCount());

        for (QueryRow row : rows) {
            invites.add(Invitation.fromDocument(row.getDocument()));
        }

        return invites;
    }

    /**
     * Emits no value; the query reads the documents themselves.
     */
    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            Object type = document.get("type");

            if (type != null && type.equals("Invitation")) {
                emitter.emit(document.get("status"), null);
            }
        }
    }
}
