package com.belvomex.hubapp.app.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the file upload content provider.
 */
public final class FileUploadContract {
    /**
     * Must match the authority the provider registers in its URI matcher, or CONTENT_URI will not
     * resolve to it.
     */
    public static final String AUTHORITY = "com.belvomex.hubapp.providers.FileUploadProvider";

    /**
     * Files waiting to be uploaded to S3
     */
    public static final class Files implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.belvomex.hubapp.files";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.belvomex.hubapp.files";

        /**
         * A row id appended to this gives the single-item URI, e.g. .../files/5 for row 5.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/files");

        /**
         * Values stored in the TYPE column.
         */
        public static final int TYPE_COVER_IMAGE = 0;
        public static final int TYPE_POST_IMAGE = 1;
        public static final int TYPE_AVATAR = 2;

        /** Type (INTEGER) */
        public static final String TYPE = "type";

        /** Document id (TEXT) */
        public static final String DOCUMENT_ID = "documentId";

        /** File URI (TEXT) */
        public static final String LOCAL_URI = "fileUri";

        /** Insert timestamp (INTEGER; NOT NULL) */
        public static final String TIMESTAMP = "timestamp";
    }
}
