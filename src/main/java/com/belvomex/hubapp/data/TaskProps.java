/*
 * Holds the two type values used for tasks, plain and repeating, and the field keys a task
 * document carries on top of the shared DocumentProps keys.
 */
package com.belvomex.hubapp.data;

public class TaskProps extends DocumentProps {

  public final static String DOC_TYPE = "Task";
  public final static String REPEATING_TASK_DOC_TYPE = "RepeatingTask";

  public final static String NAME = "name";
  public final static String DUE_DATE = "dueDate";
  public final static String PARENT_ID = "parentId";
  public final static String OWNER_ID = "ownerId";
  public final static String COMPLETED = "completed";
  public final static String POSITION = "position";
}
