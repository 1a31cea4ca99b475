/*
 * Holds app-wide constants: server and sync endpoint templates, extra and preference keys, action
 * names, chat connection settings and request codes. The URL templates are format strings whose %s
 * slots are filled in order, and each key works only if writer and reader use the same constant.
 */
package com.belvomex.hubapp;

public class Constants {

    /**
     * Two slots, filled in order with the user name and the password that form the URL's
     * credential part.
     */
    public static final String SYNC_GATEWAY_URL_WITH_PARAMS = "https://%s:%s@sync.service.example:4984/sync_gateway";
    public static final String SYNC_GATEWAY_DB_NAME = "sync_gateway";

    public static final String ITEM_TYPE = "com.belvomex.hub.item.Type";
    public static final String ITEM_ID = "com.belvomex.hub.item.Id";
    public static final String ITEM_PARENT_ID = "com.belvomex.hub.item.ParentId";
    public static final String CURRENT_GROUP_ID =
            "com.belvomex.hub.CURRENT_GROUP_ID";

    /**
     * Action names are plain strings, so they must be compared by value, not by reference.
     */
    public static final String ACTION_CREATED = "CREATED";
    public static final String ACTION_UPDATED = "UPDATED";
    public static final String ACTION_DELETED = "DELETED";
    public static final String ACTION_DISCUSSED = "DISCUSSED";

    public static final String GROUP_ID = "com.belvomex.hub.GROUP_ID";

    public static final String SHOW_AGENDA = "com.belvomex.hub.Constants.SHOW_AGENDA";
    /**
     * Preference key read by the AppService calendar clean, which falls back to 0 when the key is
     * absent.
     */
    public static final String SYNC_CALENDAR_ID = "com.belvomex.hub.Constants.SYNC_CALENDAR_ID";
    public static final String INTENT_UPDATE = "com.belvomex.hub.intent.UPDATE";

    /**
     * Three slots: the first two are the URL credentials, and the third follows the group_ prefix
     * to name the group's database.
     */
    public static final String DATABASE_URL_WITH_PARAMS =
            "https://%s:%s@couch.service.example/group_%s";

    public static final String SERVER_URL = "https://api.service.example/";
    /**
     * Same credential slots as the sync template, plus a third slot for the path appended after
     * the API root.
     */
    public static final String SERVER_URL_WITH_PARAMS = "https://%s:%s@api.service.example/%s";

    public static final int CHAT_PORT = 5222;
    public static final String CHAT_HOSTNAME = "chat.service.example";
    public static final boolean ENABLE_CHAT = true;

    public static final String AUTHTOKEN_TYPE = "com.belvomex.hub.auth_token.couchdb";

    public static final int ERROR_CODE_ACCOUNT_EXISTS = 1;
    public static final String LOGENTRIES_TOKEN = "YOUR_LOGENTRIES_TOKEN";
    public static final String PREF_SENT_GCM_TOKEN = "sentGcmToken";
    public static final String PREF_SHOW_ALL_EVENTS = "PREF_SHOW_ALL_EVENTS";
    public static final String PREF_GROUP_IDS = "com.belvomex.hub.Constants.PREF_GROUP_IDS";
    public static final String PREF_DEFAULT_SHOW_COMPLETED = "com.belvomex.hubapp.PREF_SHOW_COMPLETED";
    public static final String PREF_HAS_GROUP_USAGE = "com.belvomex.hub.Constants.PREF_HAS_GROUP_USAGE";
    public static final String BADGE_COUNT = "com.belvomex.hubapp.BADGE_COUNT";
    /**
     * Request codes are kept distinct so a result handler can tell the avatar request and the
     * cover request apart.
     */
    public static final int AVATAR_IMAGE_REQUEST = 100;
    public static final int COVER_IMAGE_REQUEST = 102;
}
