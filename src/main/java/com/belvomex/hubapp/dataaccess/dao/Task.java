/*
 * Task record mapped by Jackson. It carries a name, description, parent id, position, completion
 * flag, due date, owner and subscribed users. The full constructor makes the creating user the
 * updater and the only subscriber, and stamps creation and update with the same instant. It also
 * stores the long position argument as a double.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Task extends BaseType {

  public static final String ITEM_TYPE = "Task";

  private static final long serialVersionUID = 7176359338239132656L;

  private String _parentId;
  private String _name;
  private String _description;
  private double _position;
  private boolean _completed;
  private Date _dueDate;
  private String _ownerId;
  private List<String> _subscribedUserIds;

  public Task() {
    super.setType(ITEM_TYPE);
  }

  public Task(
    String groupId,
    String userId,
    String parentId,
    String name,
    long position) {
    this();
    setGroupId(groupId);
    setCreatedBy(userId);
    setUpdatedBy(userId);
    // This is a fixed-size list from Arrays.asList, so adding to it throws; replace the list to
    // add subscribers.
    setSubscribedUserIds(Arrays.asList(userId));
    Date now = new Date();
    setCreatedAt(now);
    setUpdatedAt(now);
    setParentId(parentId);
    setName(name);
    // The long widens to a double here, and values beyond 2^53 can lose precision.
    setPosition(position);
  }

  public String getParentId() {
    return _parentId;
  }

  public void setParentId(String parentId) {
    _parentId = parentId;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  /**
   * The description is read and written under the JSON key desc.
   */
  @JsonProperty("desc")
  public String getDescription() {
    return _description;
  }

  @JsonProperty("desc")
  public void setDescription(String description) {
    _description = description;
  }

  public double getPosition() {
    return _position;
  }

  public void setPosition(double position) {
    _position = position;
  }

  @JsonProperty("completed")
  public boolean isCompleted() {
    return _completed;
  }

  public void setCompleted(boolean completed) {
    _completed = completed;
  }

  public Date getDueDate() {
    return _dueDate;
  }

  public void setDueDate(Date date) {
    _dueDate = date;
  }

  public String getOwnerId() {
    return _ownerId;
  }

  public void setOwnerId(String ownerId) {_ownerId = ownerId; }

  /**
   * An empty list is created on first read when none is set, so callers never see null and may add
   * to the returned list directly.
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
}
