/*
 * Activity record, mapped to and from JSON by Jackson, that describes one action taken on another
 * object. It carries a title, a detail, the id and type of that object, the action name, related
 * comments and the ids of users it is hidden for. The constructor tags each new instance with the
 * Activity type.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown JSON fields are skipped on read instead of failing, so extra server fields do not break
 * parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Activity extends BaseType {

  public static final String ITEM_TYPE = "Activity";
  /**
   * These match the JSON property names Jackson derives from getAssociatedObjectId and getAction
   * below.
   */
  public static final String ASSOCIATED_OBJ_ID = "associatedObjectId";
  public static final String ACTION = "action";

  private static final long serialVersionUID = -2404609394761652848L;

  private String _title;
  private String _detail;
  private String _associatedOjectId;
  private String _associatedOjectType;
  private String _action;
  private List<Comment> _comments;
  private List<String> _hideForUsers;

  public Activity() {
    // _type is inherited from BaseType and is set here so a freshly built activity already carries
    // its type.
    _type = ITEM_TYPE;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String title) {
    _title = title;
  }

  public String getDetail() {
    return _detail;
  }

  public void setDetail(String detail) {
    _detail = detail;
  }

  public String getAssociatedObjectId() {
    return _associatedOjectId;
  }

  public void setAssociatedObjectId(String id) {
    _associatedOjectId = id;
  }

  public String getAssociatedObjectType() {
    return _associatedOjectType;
  }

  public void setAssociatedObjectType(String type) {
    _associatedOjectType = type;
  }

  public String getAction() {
    return _action;
  }

  public void setAction(String action) {
    _action = action;
  }

  /**
   * The comments list is read and written under the JSON key relatedComments, not comments.
   */
  @JsonProperty("relatedComments")
  public List<Comment> getComments() {
    return _comments;
  }

  @JsonProperty("relatedComments")
  public void setComments(List<Comment> comments) {
    _comments = comments;
  }

  /**
   * This holds the user ids under the JSON key hideForUsers, for both reading and writing.
   */
  @JsonProperty("hideForUsers")
  public List<String> getHideForUsers() {
    return _hideForUsers;
  }

  @JsonProperty("hideForUsers")
  public void setHideForUsers(List<String> userIds) {
    _hideForUsers = userIds;
  }
}
