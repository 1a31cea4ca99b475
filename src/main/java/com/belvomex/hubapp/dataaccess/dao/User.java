package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An account as the server returns it: id ("_id"), display name ("name", or "fullName" as in user
 * documents), email, createdAt and the ids of the user's hubs ("groupIds", which sign-in reads).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends BaseType {

  public static final String ITEM_TYPE = "User";

  private static final long serialVersionUID = 7751625180385536911L;

  private String _name;
  private String _email;
  private List<String> _groupIds;

  public User() {
    _type = ITEM_TYPE;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  @JsonProperty("fullName")
  public void setFullName(String fullName) {
    _name = fullName;
  }

  public String getEmail() {
    return _email;
  }

  public void setEmail(String email) {
    _email = email;
  }

  public List<String> getGroupIds() {
    return _groupIds;
  }

  public void setGroupIds(List<String> groupIds) {
    _groupIds = groupIds;
  }
}
