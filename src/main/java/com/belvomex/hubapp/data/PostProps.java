/*
 * Field keys and type value for post documents, whose type is "Note".
 */
package com.belvomex.hubapp.data;

public class PostProps extends DocumentProps {

  public final static String DOC_TYPE = "Note";

  public final static String TITLE = "title";
  public final static String ATTACHMENTS = "attachments";

  private PostProps() {}
}
