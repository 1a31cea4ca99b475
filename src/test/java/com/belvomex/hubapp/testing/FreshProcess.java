package com.belvomex.hubapp.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each Robolectric test starts the app as a new process, but in one JVM. Before each test's
 * application is created this drops what an earlier test's HubApplication left JVM-wide: Parse's
 * per-process state (ParsePlugins; Parse.initialize fails when it is set), the sync services' shared
 * adapters (holding that application's database manager and session) and the default socket
 * factory Parse.initialize gives HttpsURLConnection (see {@link App#useJvmTls()}). Registered in
 * META-INF/services; runs in the test's sandbox.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Method reset = Class.forName("com.parse.ParsePlugins", true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
            for (String service : new String[] {"com.belvomex.hubapp.app.services.DocumentSyncService",
                    "com.belvomex.hubapp.app.services.FileUploadSyncService", "com.belvomex.hubapp.log.RemoteLogSyncService"}) {
                Field adapter = Class.forName(service, true, Thread.currentThread().getContextClassLoader())
                        .getDeclaredField("sSyncAdapter");
                adapter.setAccessible(true);
                adapter.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Asking for the default socket factory before Robolectric has installed its security
        // provider (Conscrypt) would pin the JVM's TLS to the wrong one; before that no test ran.
        if (Security.getProvider("Conscrypt") != null && HttpsURLConnection.getDefaultSSLSocketFactory()
                .getClass().getName().equals("android.net.SSLCertificateSocketFactory")) {
            App.useJvmTls();
        }
    }
}
