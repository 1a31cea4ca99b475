/*
 * Saves a comment on a parent document in the local Couchbase Lite database, then, on a background
 * executor, records an Activity document that summarises the discussion. The synchronous part
 * finds the parent, builds and saves the Comment, and returns it; it returns null if the parent is
 * missing or the save fails. The background part waits on the group's futures for the parent's
 * feed card and comments, and embeds the properties of up to the last two comments. It then either
 * creates a new DISCUSSED activity or updates the one the feed card points to. One shared instance
 * serves all callers.
 */
package com.belvomex.hubapp.auth;

import android.text.TextUtils;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.group.Comment;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.util.DocUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class CommentCreator {

    private static final String TAG = CommentCreator.class.getSimpleName();
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static final CommentCreator INSTANCE = new CommentCreator();

    public static CommentCreator getInstance() {
        return INSTANCE;
    }

    private CommentCreator() {}

    public Comment createComment(final Session session,
                                 final Group group,
                                 final Database database,
                                 final ExecutorService executorService,
                                 String parentId,
                                 String text) {
        // A plain text comment has a null mime type.
        return createComment(session, group, database, executorService, parentId, text, null);
    }

    public Comment createImageComment(final Session session,
                                      final Group group,
                                      final Database database,
                                      final ExecutorService executorService,
                                      String parentId,
                                      String imageUrl) {
        // An image comment stores the image URL as its text and marks it with the image/jpeg mime
        // type.
        return createComment(session, group, database, executorService,
                parentId, imageUrl, "image/jpeg");
    }

    public Comment createComment(final Session session,
                                 final Group group,
                                 final Database database,
                                 final ExecutorService executorService,
                                 final String parentId,
                                 String text,
                                 String mimeType) {
        Comment comment = null;

        // getExistingDocument returns null instead of creating a document, so an unknown parentId
        // produces no comment and no activity.
        final Document parent = database.getExistingDocument(parentId);
        if (parent == null) {
            Log.w(TAG, "couldn't find parent doc " + parentId + " for comment");
        } else {
            String parentDocType = DocUtils.getString(parent.getProperties(), "type", null);
            // RepeatingTask parents are recorded as Task.
            if (TextUtils.equals(parentDocType, "RepeatingTask")) {
                parentDocType = "Task";
            }

            comment = new Comment();
            comment.setGroupId(group.getId());
            comment.setText(text);
            comment.setMimeType(mimeType);
            comment.setCreatedBy(session.getUser().getId());
            comment.setParentId(parentId);
            comment.setParentType(parentDocType);
            try {
                comment.create(database);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "failed to create comment", e);
                // Returning here, before the job is submitted, means a failed save writes no
                // activity.
                return null;
            }

            // fire off a thread to create (or update) an activity for this comment
            final Future<FeedCard> feedCardFuture = group.getFeedCardForObject(parentId);
            final Future<List<Comment>> commentsFuture = group.getComments(parentId);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    FeedCard card = null;
                    List<Comment> comments = null;
                    try {
                        card = feedCardFuture.get();
                        comments = commentsFuture.get();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "attempt to get feed card & comments interrupted", e);
                    } catch (ExecutionException e) {
                        Log.e(TAG, "attempt to get feed card & comments failed", e);
                    }

                    final List<Map<String, Object>> docComments =
                            new ArrayList<Map<String, Object>>(2);
                    if (comments != null) {
                        // Takes the last entries first: with five comments it reads indices 4 then
                        // 3, and with one comment only index 0.
                        for (int i = 0; i < Math.min(2, comments.size()); i++) {
                            Comment comment = comments.get(comments.size() - i - 1);

                            // we need to turn these into docs so we can embed them in the doc
                            Document doc = database.getExistingDocument(comment.getId());
                            if (doc != null) {
                                docComments.add(doc.getProperties());
                            }
                        }
                    }

                    Document activityDoc = null;
                    if (card != null) {
                        // If the card's activityId names a document that no longer exists, this
                        // stays null and a new activity is created.
                        activityDoc = database.getExistingDocument(card.activityId);
                    }

                    if (activityDoc == null) {
                        UnsavedRevision activityRev = database.createDocument().createRevision();
                        Map<String, Object> newDocProps = activityRev.getProperties();
                        newDocProps.put("groupId", group.getId());
                        newDocProps.put("type", "Activity");
                        newDocProps.put("associatedObjectId", parentId);

                        // Applies the same RepeatingTask-to-Task mapping as the comment's
                        // parentType.
                        String activityDocType =
                                DocUtils.getString(parent.getProperties(), "type", null);
                        if (TextUtils.equals(activityDocType, "RepeatingTask")) {
                            activityDocType = "Task";
                        }
                        newDocProps.put("associatedObjectType", activityDocType);

                        // The title falls back to the parent's name, then to null; for example a
                        // parent with only name "Chores" gives the title "Chores".
                        String title = DocUtils.getString(parent.getProperties(), "title",
                                DocUtils.getString(parent.getProperties(), "name", null));
                        newDocProps.put("title", title);

                        newDocProps.put("relatedComments", docComments);
                        newDocProps.put("action", "DISCUSSED");
                        newDocProps.put("createdBy", session.getUser().getId());
                        newDocProps.put("updatedBy", session.getUser().getId());
                        // One timestamp is used for both fields, so createdAt equals updatedAt on
                        // a new activity.
                        String nowString = DocUtils.nowDateString();
                        newDocProps.put("createdAt", nowString);
                        newDocProps.put("updatedAt", nowString);

                        try {
                            activityRev.save();
                        } catch (CouchbaseLiteException e) {
                            Log.e(TAG, "failed to create activity", e);
                        }
                    } else {
                        try {
                            // Replaces relatedComments as a whole and leaves createdAt and
                            // createdBy untouched. Returning true tells update to save the new
                            // revision.
                            activityDoc.update(new Document.DocumentUpdater() {
                                @Override
                                public boolean update(UnsavedRevision newRevision) {
                                    Map<String, Object> newDocProps = newRevision.getProperties();
                                    newDocProps.put("relatedComments", docComments);
                                    newDocProps.put("action", "DISCUSSED");
                                    newDocProps.put("updatedAt", DocUtils.nowDateString());
                                    newDocProps.put("updatedBy", session.getUser().getId());
                                    return true;
                                }
                            });
                        } catch (CouchbaseLiteException e) {
                            Log.e(TAG, "failed to update activity", e);
                        }
                    }
                }
            });
        }

        // This returns before the background job finishes, so the activity may not exist yet when
        // the caller receives the comment.
        return comment;
    }
}
