/*
 * Loads a group's members by id. The User view keys each User document by its own id. The query
 * asks for exactly the given ids and turns each returned document into a GroupMember.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GroupMemberQuery extends ViewQuery<List<GroupMember>> {
    private final List<String> mMemberIds;

    public GroupMemberQuery(Database db, List<String> memberIds) {
        super(db, "User/all", new ViewMapper(), "2");
        mMemberIds = memberIds;
    }

    @Override
    protected List<GroupMember> query() throws Exception {
        List<GroupMember> members;

        Query query = getQuery();
        // Ids with no User document produce no row, so the result can be shorter than the id list;
        // prefetch supplies the document properties.
        query.setKeys(new ArrayList<Object>(mMemberIds));
        query.setPrefetch(true);
        QueryEnumerator rows = query.run();

        if (rows.getCount() == 0) {
            // This empty list is immutable, unlike the list built below.
            members = Collections.emptyList();
        } else {
            members = new ArrayList<GroupMember>(rows.getCount());

            for (QueryRow row : rows) {
                Map<String, Object> props = row.getDocumentProperties();
                GroupMember member = new GroupMember();
                member.id = row.getDocumentId();
                // Missing names become empty strings, so getFirstName gets a non-null value;
                // missing images stay null.
                member.fullName = DocUtils.getString(props, "fullName", "");
                member.avatarUrl = DocUtils.getString(props, "profileImage", null);
                members.add(member);
            }
        }

        return members;
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            Object type = document.get("type");
            Object id = document.get("_id");

            if (type != null && type.equals("User")) {
                emitter.emit(id, null);
            }
        }
    }
}
