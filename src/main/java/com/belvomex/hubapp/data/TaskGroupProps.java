/*
 * Type value and the name and position keys for task group documents.
 */
package com.belvomex.hubapp.data;

public class TaskGroupProps extends DocumentProps {

  public final static String DOC_TYPE = "TaskGroup";

  public final static String NAME = "name";
  public final static String POSITION = "position";

  private TaskGroupProps() {}
}
