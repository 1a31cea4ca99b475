/*
 * Event record mapped by Jackson. It carries a title, notes, location, start and end times,
 * separate all-day dates, a recurrence rule string, a devices JSON node, the groups it belongs to
 * and its subscribed users. The calendar and event ids are marked JsonIgnore, so they are kept out
 * of JSON. The user-id constructor makes that user the creator, updater and only subscriber, and
 * stamps both times with one instant.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event extends BaseType {

  public static final String ITEM_TYPE = "Event";

  private static final long serialVersionUID = 174923960472026049L;

  private List<String> _groupIds;
  /**
   * Both ids are longs and read as 0 until they are set.
   */
  private long _calendarId;
  private long _eventId;

  private String _notes;
  private String _title;
  private String _location;
  private Date _dtstart;
  private Date _dtend;
  /**
   * The getter is named getAllDay rather than isAllDay, and Jackson still derives the property
   * name allDay from it.
   */
  private boolean _allDay;
  private Date _allDayStartDate;
  private Date _allDayEndDate;
  /**
   * Devices are held as a raw JsonNode, so whatever structure arrives in the JSON is kept as it
   * is.
   */
  private JsonNode _devices;
  private String _rrule;
  private List<String> _subscribedUserIds;

  public Event() {
    _type = ITEM_TYPE;
  }

  public Event(String userId) {
    this();
    setCreatedBy(userId);
    setUpdatedBy(userId);
    // Arrays.asList gives a fixed-size list, so adding a second subscriber to it throws
    // UnsupportedOperationException; set a new list instead.
    setSubscribedUserIds(Arrays.asList(userId));
    Date now = new Date();
    setCreatedAt(now);
    setUpdatedAt(now);
  }

  public List<String> getGroupIds() {
    return _groupIds;
  }

  public void setGroupIds(List<String> groupIds) {
    _groupIds = groupIds;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String title) {
    _title = title;
  }

  @JsonIgnore
  public void setCalendarId(long id) {
    _calendarId = id;
  }

  @JsonIgnore
  public long getCalendarId() {
    return _calendarId;
  }

  @JsonIgnore
  public void setEventId(long id) {
    _eventId = id;
  }

  @JsonIgnore
  public long getEventId() {
    return _eventId;
  }

  public String getNotes() {
    return _notes;
  }

  public void setNotes(String notes) {
    _notes = notes;
  }

  public String getLocation() {
    return _location;
  }

  public void setLocation(String location) {
    _location = location;
  }

  public Date getStartDate() {
    return _dtstart;
  }

  public void setStartDate(Date date) {
    _dtstart = date;
  }

  public Date getEndDate() {
    return _dtend;
  }

  public void setEndDate(Date date) {
    _dtend = date;
  }

  public boolean getAllDay() {
    return _allDay;
  }

  public void setAllDay(boolean allDay) {
    _allDay = allDay;
  }

  public Date getAllDayStartDate() {
    return _allDayStartDate;
  }

  public void setAllDayStartDate(Date startDate) {
    _allDayStartDate = startDate;
  }

  public Date getAllDayEndDate() {
    return _allDayEndDate;
  }

  public void setAllDayEndDate(Date endDate) {
    _allDayEndDate = endDate;
  }

  public JsonNode getDevices() {
    return _devices;
  }

  public void setDevices(JsonNode devices) {
    _devices = devices;
  }

  /**
   * When no list is set, an empty ArrayList is created on first read, so this getter never returns
   * null. The list itself is returned, so edits to it change the event.
   */
  public List<String> getSubscribedUserIds() {

    if (_subscribedUserIds == null) {
      _subscribedUserIds = new ArrayList<>();
    }

    return _subscribedUserIds;
  }

  public void setSubscribedUserIds(List<String> subscribedUserIds) {
    _subscribedUserIds = subscribedUserIds;
  }

  public String getRrule() {
    return _rrule;
  }

  public void setRrule(String rrule) {
    _rrule = rrule;
  }

}
