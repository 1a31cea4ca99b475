/*
 * Identity and audit fields that Group and User inherit, filled and read by Jackson through the
 * getters and setters; each subclass fixes the type in its constructor.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields shared by every document type. The id is the JSON "_id"; unknown JSON properties are
 * skipped on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseType implements Serializable {

  private static final long serialVersionUID = 5118034297214411302L;

  /**
   * Protected so subclass constructors can set it directly, as Group and User do with their
   * ITEM_TYPE; a plain BaseType leaves it null.
   */
  protected String _type;
  private String _id;
  private String _groupId;
  private String _createdBy;
  private String _updatedBy;
  private Date _createdAt;
  private Date _updatedAt;

  public String getType() {
    return _type;
  }

  public void setType(String type) {
    _type = type;
  }

  /**
   * The annotation sits on both accessors so the id is written as well as read under "_id" rather
   * than "id".
   */
  @JsonProperty("_id")
  public String getId() {
    return _id;
  }

  @JsonProperty("_id")
  public void setId(String id) {
    _id = id;
  }

  public String getGroupId() {
    return _groupId;
  }

  public void setGroupId(String groupId) {
    _groupId = groupId;
  }

  public String getCreatedBy() {
    return _createdBy;
  }

  public void setCreatedBy(String createdBy) {
    _createdBy = createdBy;
  }

  public String getUpdatedBy() {
    return _updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    _updatedBy = updatedBy;
  }

  public Date getCreatedAt() {
    return _createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    _createdAt = createdAt;
  }

  public Date getUpdatedAt() {
    return _updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    _updatedAt = updatedAt;
  }
}
