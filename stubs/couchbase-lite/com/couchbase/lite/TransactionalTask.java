// Stands in for Couchbase Lite 1.x's TransactionalTask: true commits, false rolls back.
package com.couchbase.lite;

public interface TransactionalTask {
    boolean run();
}
