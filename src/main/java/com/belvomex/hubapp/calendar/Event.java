/*
 * Holds one calendar event as plain mutable state with a getter and setter for each field. Except
 * for the associated user id list, the setters store values as given without checks. The detail
 * screen reads the name, dates, description, location, all-day flag, recurrence rule, deleted flag
 * and the two calendar ids from it. isHubEvent reports whether a document id has been set.
 */
package com.belvomex.hubapp.calendar;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Simple object representation of a calendar event.
 */
public class Event {

  private String mDocumentId;
  private String mGroupId;
  private String mName;
  private Date mStartDate;
  private Date mEndDate;
  private String mLocation;
  private String mDescription;
  private boolean mAllDay;
  private String mRRule;
  private String mCreatedBy;

  /**
   * The calendar id and the event id together identify the event for HubCalendar.getDeviceEvent
   * and for the edit screen.
   */
  private long mCalendarId;
  private long mCalendarEventId;
  private boolean mDeleted;
  /**
   * Defaults to -1L rather than 0 until setReminderOffset is called.
   */
  private long mReminderOffset = -1L;

  private String mExDate;
  /**
   * Starts as an empty immutable list, so the getter does not return null before the setter runs.
   */
  private List<String> mAssociatedUserIds = Collections.emptyList();

  private boolean mSharedWithAttendees;
  private boolean mIsOrganizerOfShareEvent;
  private String mTimeZone;

  private String mParentId;

  public String getDocumentId() {
    return mDocumentId;
  }

  public void setDocumentId(String documentId) {
    this.mDocumentId = documentId;
  }

  public String getGroupId() {
    return mGroupId;
  }

  public void setGroupId(String groupId) {
    this.mGroupId = groupId;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public Date getStartDate() {
    return mStartDate;
  }

  public void setStartDate(Date startDate) {
    this.mStartDate = startDate;
  }

  public Date getEndDate() {
    return mEndDate;
  }

  public void setEndDate(Date endDate) {
    this.mEndDate = endDate;
  }

  public String getLocation() {
    return mLocation;
  }

  public void setLocation(String location) {
    this.mLocation = location;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    this.mDescription = description;
  }

  public boolean isAllDay() {
    return mAllDay;
  }

  public void setAllDay(boolean allDay) {
    this.mAllDay = allDay;
  }

  public String getRRule() {
    // The detail screen treats a null or empty rule as a one-off event, and any other value as
    // recurring.
    return mRRule;
  }

  public void setRRule(String RRule) {
    this.mRRule = RRule;
  }

  public String getCreatedBy() {
    return mCreatedBy;
  }

  public void setCreatedBy(String createdBy) {
    this.mCreatedBy = createdBy;
  }

  public long getCalendarId() {
    return mCalendarId;
  }

  public void setCalendarId(long calendarId) {
    this.mCalendarId = calendarId;
  }

  public long getCalendarEventId() {
    return mCalendarEventId;
  }

  public void setCalendarEventId(long calendarEventId) {
    this.mCalendarEventId = calendarEventId;
  }

  public boolean isDeleted() {
    // When true, the detail screen builds no edit or delete menu.
    return mDeleted;
  }

  public void setDeleted(boolean deleted) {
    this.mDeleted = deleted;
  }

  public long getReminderOffset() {
    return mReminderOffset;
  }

  public void setReminderOffset(long reminderOffset) {
    this.mReminderOffset = reminderOffset;
  }

  public boolean isHubEvent() {
    // Depends only on whether a non-null document id has been set.
    return mDocumentId != null;
  }

  public String getExDate() {
    return mExDate;
  }

  public void setExDate(String exDate) {
    this.mExDate = exDate;
  }

  public List<String> getAssociatedUserIds() {
    return mAssociatedUserIds;
  }

  public void setAssociatedUserIds(List<String> associatedUserIds) {
    // Wraps the given list in an unmodifiable view, so callers cannot change it through the
    // getter, while changes to the passed list still show through. Passing null throws
    // NullPointerException.
    this.mAssociatedUserIds = Collections.unmodifiableList(associatedUserIds);
  }

  public boolean isSharedWithAttendees() {
    return mSharedWithAttendees;
  }

  public void setSharedWithAttendees(boolean sharedWithAttendees) {
    this.mSharedWithAttendees = sharedWithAttendees;
  }

  public boolean isOrganizerOfShareEvent() {
    return mIsOrganizerOfShareEvent;
  }

  public void setOrganizerOfShareEvent(boolean organizerOfShareEvent) {
    this.mIsOrganizerOfShareEvent = organizerOfShareEvent;
  }

  public String getTimeZone() {
    return mTimeZone;
  }

  public void setTimeZone(String timeZone) {
    this.mTimeZone = timeZone;
  }

  public String getParentId() {
    return mParentId;
  }

  public void setParentId(String parentId) {
    this.mParentId = parentId;
  }
}
