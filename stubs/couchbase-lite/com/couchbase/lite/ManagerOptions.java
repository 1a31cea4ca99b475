// Stands in for Couchbase Lite 1.x's ManagerOptions (the app passes none).
package com.couchbase.lite;

public class ManagerOptions {
}
