/*
 * Models a task list, stored as a document of type "TaskGroup" within a group. create() writes a
 * new document and records its id. update() writes a new revision of the existing document with
 * the editable fields. fromDocumentProperties() rebuilds an instance from stored properties.
 * Getters fill in fallbacks: the position falls back to creation time, and the update time falls
 * back to creation time.
 */
package com.belvomex.hubapp.group;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.belvomex.hubapp.util.DocUtils;

import java.util.Date;
import java.util.Map;

public class TaskList {
    private String mId;
    private String mGroupId;
    private String mName;
    /**
     * It is boxed so that a missing position (null) can be told apart from a position of 0.
     */
    private Double mPosition;
    private Date mCreatedAt;
    private String mCreatedBy;
    private Date mUpdatedAt;
    private String mUpdatedBy;

    public String getId() {
        return mId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public double getPosition() {
        // For example, with no position and createdAt at 1,500,000 ms since the epoch, this
        // returns 1500000.0. With both missing, it returns 0.
        if (mPosition != null) {
            return mPosition;
        } else {
            // lists without an explicit position are ordered by creation time
            return mCreatedAt != null ? mCreatedAt.getTime() : 0;
        }
    }

    public void setPosition(double position) {
        mPosition = position;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    public void setUpdatedBy(String updatedBy) {
        mUpdatedBy = updatedBy;
    }

    public Date getUpdatedAt() {
        // A list never updated reports its creation time as its last update.
        return mUpdatedAt != null ? mUpdatedAt : mCreatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        mUpdatedAt = updatedAt;
    }

    /**
     * The group id, name and creator should be set first. A null position is stored as null, and
     * the creator is also written as the last updater.
     */
    public void create(Database db) throws CouchbaseLiteException {
        Document doc = db.createDocument();
        UnsavedRevision rev = doc.createRevision();
        Map<String, Object> props = rev.getProperties();
        props.put("type", "TaskGroup");
        props.put("groupId", mGroupId);
        props.put("name", mName);
        props.put("position", mPosition);
        props.put("createdBy", mCreatedBy);
        props.put("updatedBy", mCreatedBy);
        // Both timestamps share one string, so a new list shows identical created and updated
        // times.
        String nowStr = DocUtils.nowDateString();
        props.put("createdAt", nowStr);
        props.put("updatedAt", nowStr);
        rev.save();
        // The id is set only after the save succeeds, and update() depends on it.
        mId = doc.getId();
    }

    /**
     * mId must come from create() or fromDocumentProperties(), and a missing document throws with
     * status 404. Only these four properties are written, and the other properties carried by the
     * new revision are left as they are.
     */
    public void update(Database db) throws CouchbaseLiteException {
        Document doc = db.getExistingDocument(mId);
        if (doc == null) {
            throw new CouchbaseLiteException("document " + mId + " not found", 404);
        }

        UnsavedRevision rev = doc.createRevision();
        Map<String, Object> props = rev.getProperties();
        props.put("name", mName);
        props.put("position", mPosition);
        // setUpdatedBy should be called before this, or null is stored as the updater.
        props.put("updatedBy", mUpdatedBy);
        String nowStr = DocUtils.nowDateString();
        props.put("updatedAt", nowStr);

        rev.save();
    }

    /**
     * createdBy is not read here, so mCreatedBy stays null. The name defaults to "" and the
     * position to null, which lets getPosition use its creation-time fallback.
     */
    public static TaskList fromDocumentProperties(Map<String, Object> props) {
        TaskList taskList = new TaskList();
        taskList.mId = DocUtils.getString(props, "_id", null);
        taskList.mGroupId = DocUtils.getString(props, "groupId", null);
        taskList.mName = DocUtils.getString(props, "name", "");
        taskList.mPosition = DocUtils.getDouble(props, "position", null);
        taskList.mCreatedAt = DocUtils.getDate(props, "createdAt");
        taskList.mUpdatedBy = DocUtils.getString(props, "updatedBy", null);
        taskList.mUpdatedAt = DocUtils.getDate(props, "updatedAt");
        return taskList;
    }
}
