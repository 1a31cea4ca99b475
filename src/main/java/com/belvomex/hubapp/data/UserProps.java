/*
 * Field keys for a user's full name and avatar image.
 */
package com.belvomex.hubapp.data;

public class UserProps extends DocumentProps {

  public final static String FULL_NAME = "fullName";
  public final static String AVATAR_URL = "profileImage";

  private UserProps() {}
}
