/*
 * Holds an activity feed card and its mapping to an "Activity" document. create saves a new
 * document and sets activityId. forNewPost builds an unsaved card for a newly created post.
 * fromDocumentProperties reads a stored document back. Fields are renamed on storage: objectId
 * becomes associatedObjectId, type becomes associatedObjectType, description becomes detail and
 * actorId becomes updatedBy.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.List;
import java.util.Map;

public class FeedCard {
    private static final String TAG = "FeedCard";

    public static final String ACTION_CREATED = "CREATED";
    public static final String ACTION_DISCUSSED = "DISCUSSED";

    public String activityId;
    public String groupId;
    public String createdBy;
    /**
     * Type of the object this card refers to, stored as {@code associatedObjectType}.
     */
    public String type;
    public String actorId;
    public String action;
    public String objectId;
    /**
     * objectIsDeleted, imageUrl, timestamp, tasks and comments are neither written by create nor
     * read by fromDocumentProperties.
     */
    public boolean objectIsDeleted;
    public String title;
    public String description;
    public String imageUrl;
    public String timestamp;
    public List<Task> tasks;
    /**
     * This Comment is the nested FeedCard.Comment, not the group package's Comment model.
     */
    public List<Comment> comments;

    public void create(Database db) throws CouchbaseLiteException {
        Document doc = db.createDocument();
        UnsavedRevision rev = doc.createRevision();

        Map<String, Object> props = rev.getProperties();
        props.put("type", "Activity");
        props.put("action", action);
        props.put("associatedObjectId", objectId);
        props.put("associatedObjectType", type);
        props.put("createdBy", createdBy);
        // The actor is stored as updatedBy, and fromDocumentProperties reads it back from there.
        props.put("updatedBy", actorId);
        props.put("groupId", groupId);
        props.put("title", title);
        // detail is left out when the description is empty.
        if (!TextUtils.isEmpty(description)) {
            props.put("detail", description);
        }

        // One timestamp string is used, so createdAt equals updatedAt on a new card.
        String now = DocUtils.nowDateString();
        props.put("createdAt", now);
        props.put("updatedAt", now);

        rev.save();

        // activityId is set only after save succeeds. If save throws, it keeps its earlier value.
        activityId = doc.getId();
    }

    /**
     * The card is only built here. The caller must still call create to store it. post.getTitle()
     * must be non-null, as its length is read.
     */
    public static FeedCard forNewPost(Post post) {
        FeedCard card = new FeedCard();
        card.action = ACTION_CREATED;
        card.objectId = post.id;
        card.type = "Note";
        card.createdBy = post.createdBy;
        card.actorId = post.createdBy;
        card.groupId = post.groupId;
        card.title = post.getTitle();

        // With a body, the description is title and body joined by a newline, for example "Hi" and
        // "there" give "Hi\nthere". Without a body, a title over 40 characters is repeated as the
        // description; a shorter one leaves it null.
        if (!TextUtils.isEmpty(post.getBody())) {
            card.description = post.getTitle() + "\n" + post.getBody();
        } else if (post.getTitle().length() > 40) {
            card.description = post.getTitle();
        }

        card.imageUrl = post.photoUrl;
        return card;
    }

    public static FeedCard fromDocumentProperties(Map<String, Object> props) {
        FeedCard card = new FeedCard();
        card.activityId = DocUtils.getString(props, "_id");
        card.groupId = DocUtils.getString(props, "groupId");
        card.createdBy = DocUtils.getString(props, "createdBy");
        // A document without updatedBy falls back to its creator as the actor.
        card.actorId = DocUtils.getString(props, "updatedBy", DocUtils.getString(props, "createdBy"));
        card.type = DocUtils.getString(props, "associatedObjectType");
        card.objectId = DocUtils.getString(props, "associatedObjectId");
        card.action = DocUtils.getString(props, "action");
        // Title defaults to "" while other fields may stay null.
        card.title = DocUtils.getString(props, "title", "");
        card.description = DocUtils.getString(props, "detail");
        return card;
    }

    public static class Task {
        public String id;
        public String name;
    }

    public static class Comment {
        public String userId;
        public String message;
        public boolean isImage;
    }
}
