// Stands in for Couchbase Lite 1.x's Reducer: a view's reduce function.
package com.couchbase.lite;

import java.util.List;

public interface Reducer {
    Object reduce(List<Object> keys, List<Object> values, boolean rereduce);
}
