/*
 * Names the field keys that every document type shares, the id, type and audit fields; the
 * protected constructor lets subclasses extend it.
 */
package com.belvomex.hubapp.data;

public class DocumentProps {

  public final static String ID = "_id";
  public final static String TYPE = "type";
  public static final String CREATED_BY = "createdBy";
  public static final String UPDATED_BY = "updatedBy";
  public static final String CREATED_AT = "createdAt";
  public static final String UPDATED_AT = "updatedAt";
  public static final String IS_DELETED = "isDeleted";

  protected DocumentProps() {}
}
