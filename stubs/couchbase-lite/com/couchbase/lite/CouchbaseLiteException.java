// Stands in for Couchbase Lite 1.x's CouchbaseLiteException: an error with an HTTP-like status code.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    private final int mCode;

    public CouchbaseLiteException(String message, int code) {
        super(message + " (" + code + ")");
        mCode = code;
    }

    public CouchbaseLiteException(String message, Throwable cause, int code) {
        super(message + " (" + code + ")", cause);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
