/*
 * Models a comment stored as a Couchbase Lite document. create writes a new "Comment" document
 * from the setters' values and then fills in the id and creation time. fromDocumentProperties
 * rebuilds a comment from stored properties for display, reading only id, text, creator, creation
 * date and mime type. Group and parent fields stay null on a rebuilt comment.
 */
package com.belvomex.hubapp.group;

import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Date;
import java.util.Map;

public class Comment {
    private String mId;
    private String mText;
    private String mGroupId;
    private String mParentId;
    private String mParentType;
    private String mCreatedBy;
    private Date mCreatedAt;
    private String mMimeType;

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public void setParentType(String parentType) {
        mParentType = parentType;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Each call makes a brand-new document, so calling it twice stores two comments. The caller
     * must set group, parent, text and creator first, or nulls are written.
     */
    public SavedRevision create(Database db) throws CouchbaseLiteException {
        Document doc = db.createDocument();
        UnsavedRevision rev = doc.createRevision();

        Map<String, Object> props = rev.getProperties();
        props.put("type", "Comment");
        props.put("groupId", mGroupId);
        props.put("text", mText);
        // The mimeType key is left out entirely when it is empty, rather than stored as an empty
        // value.
        if (!TextUtils.isEmpty(mMimeType)) {
            props.put("mimeType", mMimeType);
        }
        props.put("parentId", mParentId);
        props.put("parentType", mParentType);
        props.put("createdBy", mCreatedBy);
        // At creation the creator is also the last editor.
        props.put("updatedBy", mCreatedBy);

        // One Date feeds both stamps, so createdAt and updatedAt are identical on a new comment.
        Date now = new Date();
        props.put("createdAt", DocUtils.formatDateString(now));
        props.put("updatedAt", DocUtils.formatDateString(now));

        // If save throws, mId and mCreatedAt below stay unset.
        SavedRevision savedRev = rev.save();

        mId = doc.getId();
        mCreatedAt = now;

        return savedRev;
    }


    public static Comment fromDocumentProperties(Map<String, Object> props) {
        Comment comment = new Comment();
        comment.mId = DocUtils.getString(props, "_id", null);
        // Text defaults to "" so display code never sees null text.
        comment.mText = DocUtils.getString(props, "text", "");
        comment.mCreatedBy = DocUtils.getString(props, "createdBy", null);
        comment.mCreatedAt = DocUtils.getDate(props, "createdAt");
        comment.mMimeType = DocUtils.getString(props, "mimeType");
        return comment;
    }
}
