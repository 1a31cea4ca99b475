// Stands in for Couchbase Lite 1.x's Emitter: collects a map function's rows.
package com.couchbase.lite;

public interface Emitter {
    void emit(Object key, Object value);
}
