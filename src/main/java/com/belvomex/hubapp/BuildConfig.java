package com.belvomex.hubapp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.belvomex.hubapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hub";
  public static final int VERSION_CODE = 237;
  public static final String VERSION_NAME = "1.0.236";
  public static final String ACCOUNT_TYPE = "com.belvomex.hub";
  public static final String UA_PROVIDER_AUTHORITY = "com.belvomex.hubapp.urbanairship.provider";
  public static final boolean DEBUG = false;
  public static final String FILE_UPLOAD_PROVIDER_AUTHORITY = "com.belvomex.hubapp.providers.FileUploadProvider";
  public static final String API_BRAND = "Hub";
  public static final String CHAT_PROVIDER_AUTHORITY = "com.belvomex.hubapp.provider.Chats";
  public static final String LOG_PROVIDER_AUTHORITY = "com.belvomex.hubapp.log";
  public static final String ROSTER_PROVIDER_AUTHORITY = "com.belvomex.hubapp.provider.Roster";
}
