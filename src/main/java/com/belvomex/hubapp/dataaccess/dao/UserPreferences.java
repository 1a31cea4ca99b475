/*
 * A Jackson-mapped holder of one group's notification flags, with a getter and setter per field
 * and no logic of its own; it doesn't extend BaseType, so it has no id, type or audit fields.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user's notification settings for one group. A flag missing from the JSON reads as false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserPreferences {

  private String _groupId;
  /**
   * Primitives, so a freshly constructed instance also has every kind of notification turned off
   * until a setter or the JSON says otherwise.
   */
  private boolean _receivePostNotifications;
  private boolean _receiveEventNotifications;
  private boolean _receiveNewTaskNotifications;
  private boolean _receiveCompletedTaskNotifications;
  /**
   * Kept apart from the new-task and completed-task flags; nothing in this class keeps the three
   * consistent with each other.
   */
  private boolean _receiveAllTaskNotifications;

  public String getGroupId() {
    return _groupId;
  }

  public void setGroupId(String groupId) {
    _groupId = groupId;
  }

  /**
   * Named with "get" rather than "is"; Jackson still maps it to the "receivePostNotifications"
   * property, pairing it with the setter below.
   */
  public boolean getReceivePostNotifications() {
    return _receivePostNotifications;
  }

  public void setReceivePostNotifications(boolean receive) {
    _receivePostNotifications = receive;
  }

  public boolean getReceiveEventNotifications() {
    return _receiveEventNotifications;
  }

  public void setReceiveEventNotifications(boolean receive) {
    _receiveEventNotifications = receive;
  }

  public boolean getReceiveNewTaskNotifications() {
    return _receiveNewTaskNotifications;
  }

  public void setReceiveNewTaskNotifications(boolean receive) {
    _receiveNewTaskNotifications = receive;
  }

  public boolean getReceiveCompletedTaskNotifications() {
    return _receiveCompletedTaskNotifications;
  }

  public void setReceiveCompletedTaskNotifications(boolean receive) {
    _receiveCompletedTaskNotifications = receive;
  }

  public boolean getReceiveAllTaskNotifications() {
    return _receiveAllTaskNotifications;
  }

  public void setReceiveAllTaskNotifications(boolean receive) {
    _receiveAllTaskNotifications = receive;
  }
}
