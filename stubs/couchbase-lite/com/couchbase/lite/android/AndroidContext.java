// Stands in for Couchbase Lite 1.x's AndroidContext: the app's files dir for the Manager.
package com.couchbase.lite.android;

import com.couchbase.lite.Context;

import java.io.File;

public class AndroidContext implements Context {
    private final android.content.Context mContext;

    public AndroidContext(android.content.Context context) {
        mContext = context;
    }

    @Override
    public File getFilesDir() {
        return mContext.getFilesDir();
    }
}
