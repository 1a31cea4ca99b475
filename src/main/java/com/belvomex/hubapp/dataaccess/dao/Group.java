package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A hub as the server returns it (POST groups, accepted invitations) or as read from its group
 * document.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group extends BaseType {

  public static final String ITEM_TYPE = "Group";

  private static final long serialVersionUID = -2926081553271357011L;

  private String _name;

  public Group() {
    _type = ITEM_TYPE;
  }

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }
}
