// Stands in for Couchbase Lite 1.x's Context: where a Manager keeps its files.
package com.couchbase.lite;

import java.io.File;

public interface Context {
    File getFilesDir();
}
