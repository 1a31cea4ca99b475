// Stands in for Couchbase Lite 1.x's DatabaseOptions: create if absent, read-only.
// The encryption key and storage type are accepted and ignored: storage here is a JSON file.
package com.couchbase.lite;

public class DatabaseOptions {
    private boolean mCreate;
    private boolean mReadOnly;

    public void setCreate(boolean create) {
        mCreate = create;
    }

    boolean isCreate() {
        return mCreate;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    boolean isReadOnly() {
        return mReadOnly;
    }

    public void setEncryptionKey(Object key) {
    }

    public void setStorageType(String storageType) {
    }
}
