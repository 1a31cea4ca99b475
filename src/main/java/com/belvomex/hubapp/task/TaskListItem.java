/*
 * Holds one task's fields as they are read from or written to storage, with plain getters and
 * setters. The due date given to callers comes either from a repetition rule applied to an anchor
 * date or from a fixed due date. The class does not override equals or hashCode, so sets and
 * lookups treat each instance as distinct.
 */
package com.belvomex.hubapp.task;

import java.util.Date;

/**
 * Model class for an item in a task list
 */
public class TaskListItem {
    private String mParentId;
    private Date mCreatedAt;
    private String mId;
    /**
     * The sort key within the list, saved as a double in the task document.
     */
    private double mPosition;
    private boolean mCompleted;
    private String mName;
    private String mOwnerId;
    private String mOwnerName;
    private Date mDueDate;
    private TaskRepetition mRepetition;
    private Date mAnchorDate;
    private boolean mHidden;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public double getPosition() {
        return mPosition;
    }

    public void setPosition(double position) {
        mPosition = position;
    }

    public boolean getCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(String ownerId) {
        mOwnerId = ownerId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public void setDueDate(Date dueDate) {
        mDueDate = dueDate;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    public void setOwnerName(String ownerName) {
        mOwnerName = ownerName;
    }

    public void setRrule(String rrule) {
        // isRepeating is true only when parse returns a non-null repetition.
        mRepetition = TaskRepetition.parse(rrule);
    }

    public String getRrule() {
        return mRepetition == null ? null : mRepetition.getRrule();
    }

    public Date getNextDueDate() {
        // The repetition is used only when both a rule and an anchor date are set. A repeating
        // task without an anchor falls back to the fixed due date, which may be null.
        return (mRepetition != null && mAnchorDate != null) ? mRepetition.getNextDueDate(mAnchorDate) : ( mDueDate != null ? mDueDate : null);
    }

    public void setAnchorDate(Date anchorDate) {
        mAnchorDate = anchorDate;
    }

    public boolean isRepeating() {
        return mRepetition != null;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setIsHidden(boolean isHidden) {
        mHidden = isHidden;
    }
}
