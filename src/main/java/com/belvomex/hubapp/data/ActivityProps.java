/*
 * Holds the string constants that name an activity document's type, its field keys and the action
 * values it may carry. The ID, type and audit keys come from DocumentProps, and the private
 * constructor stops other classes from creating an instance.
 */
package com.belvomex.hubapp.data;

public class ActivityProps extends DocumentProps {

  public final static String DOC_TYPE = "Activity";

  public final static String TITLE = "title";
  public final static String DETAILS = "detail";
  public final static String COMMENT = "comment";
  public final static String DETAIL_DICT = "detailDict";
  public final static String RELATED_COMMENTS = "relatedComments";
  public final static String ASSOCIATED_OBJECT_TYPE = "associatedObjectType";
  public final static String ASSOCIATED_OBJECT_ID = "associatedObjectId";
  public final static String ACTION = "action";

  /**
   * These are the values stored under the ACTION key.
   */
  public final static String ACTION_CREATED = "CREATED";
  public final static String ACTION_UPDATED = "UPDATED";
  public final static String ACTION_DELETED = "DELETED";
  public final static String ACTION_COMPLETED_TASKS = "COMPLETED_TASKS";
  public final static String ACTION_CREATED_TASKS = "CREATED_TASKS";
  public final static String ACTION_DISCUSSED = "DISCUSSED";

  private ActivityProps() {}
}
