/*
 * Holds the type value for event documents, beside the shared keys.
 */
package com.belvomex.hubapp.data;

public class EventProps extends DocumentProps {

  public final static String DOC_TYPE = "Event";

  private EventProps() {}
}
