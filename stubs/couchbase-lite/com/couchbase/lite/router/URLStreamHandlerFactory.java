// Stands in for Couchbase Lite 1.x's router.URLStreamHandlerFactory: lets java.net.URL accept
// "cblite:" URLs (local databases). Nothing here serves them: opening one fails.
package com.couchbase.lite.router;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {
    public static final String SCHEME = "cblite";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!SCHEME.equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                throw new IOException("no local router for " + u);
            }
        };
    }

    /** Installs the factory, once per JVM; a factory already set is left alone. */
    public static void registerSelfIgnoreError() {
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
        } catch (Error e) {
            // already set
        }
    }
}
