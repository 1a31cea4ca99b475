/*
 * Lists one parent's comments that the current user may see, from the "Comment/all" view. The view
 * is keyed by [parentId, createdAt] and carries the whole document. query reads a key range for
 * the parent in createdAt order, then drops comments whose hideForUsers list contains the current
 * user.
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
import java.util.List;
import java.util.Map;

public class CommentsQuery extends ViewQuery<List<Comment>> {
    private final String mParentId;
    private final String mUserId;

    private static final ViewMapper MAPPER = new ViewMapper();

    public CommentsQuery(Database db, String parentId, String currentUserId) {
        super(db, "Comment/all", MAPPER, "1.2");
        mParentId = parentId;
        mUserId = currentUserId;
    }

    @Override
    protected List<Comment> query() throws Exception {
        Query query = getQuery();
        // The range runs from [parentId, ""] to [parentId, "ZZZ"], covering string createdAt
        // values below "ZZZ", such as timestamps starting with digits. Rows therefore come back in
        // createdAt string order. A comment with null createdAt collates before "" and is left
        // out.
        query.setStartKey(new Object[] { mParentId, "" });
        query.setEndKey(new Object[] { mParentId, "ZZZ" });
        // Prefetch loads document bodies with the rows, so getDocumentProperties needs no extra
        // load per row.
        query.setPrefetch(true);

        QueryEnumerator results = query.run();

        List<Comment> comments = new ArrayList<>(results.getCount());

        for (QueryRow queryRow : results) {
            Map<String, Object> props = queryRow.getDocumentProperties();
            List<?> hideFor = DocUtils.getList(props, "hideForUsers");
            // A missing hideForUsers list means the comment is visible to everyone.
            if (hideFor == null || !hideFor.contains(mUserId)) {
                comments.add(Comment.fromDocumentProperties(props));
            }
        }

        return comments;
    }

    private static class ViewMapper implements Mapper {
        @Override
        public void map(Map<String, Object> document, Emitter emitter) {
            Object type = document.get("type");
            Object parentId = document.get("parentId");
            Object createdAt = document.get("createdAt");
            if (type != null && type.equals("Comment")) {
                emitter.emit(new Object[] { parentId, createdAt }, document);
            }
        }
    }
}
