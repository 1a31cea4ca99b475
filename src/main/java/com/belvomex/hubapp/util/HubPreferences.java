package com.belvomex.hubapp.util;

/**
 * Holds default values for user preferences.
 */
public class HubPreferences {

  // Default for whether only tagged events are synced.
  public static final boolean ONLY_SYNC_TAGGED_EVENTS_DEFAULT = true;

}
