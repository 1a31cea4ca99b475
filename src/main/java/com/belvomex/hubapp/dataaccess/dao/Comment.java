/*
 * Comment attached to a parent object, which is identified by its id and type. The no-argument
 * constructor only sets the type. The full constructor also fills the group, author and editor,
 * and stamps creation and update with the same instant, so the two times start out equal.
 */
package com.belvomex.hubapp.dataaccess.dao;

import java.util.Date;

public class Comment extends BaseType {

  public static final String ITEM_TYPE = "Comment";

  private static final long serialVersionUID = 4827880248898568207L;

  private String _parentId;
  private String _parentType;
  private String _text;

  public Comment() {
    _type = ITEM_TYPE;
  }

  public Comment(
    String groupId,
    String parentId,
    String parentType,
    String userId,
    String text) {

    this();
    setGroupId(groupId);
    setCreatedBy(userId);
    setUpdatedBy(userId);
    Date now = new Date();
    setCreatedAt(now);
    setUpdatedAt(now);

    _parentId = parentId;
    _parentType = parentType;
    _text = text;
  }

  public String getParentId() {
    return _parentId;
  }

  public void setParentId(String id) {
    _parentId = id;
  }

  public String getParentType() {
    return _parentType;
  }

  public void setParentType(String type) {
    _parentType = type;
  }

  public String getText() {
    return _text;
  }

  public void setText(String text) {
    _text = text;
  }
}
