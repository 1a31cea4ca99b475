package com.belvomex.hubapp.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Runner for tests that start the app (HubApplication from the manifest). Each test is a new
 * process for the app, but Robolectric keeps one JVM, so Parse's per-process state is dropped
 * before HubApplication.onCreate initializes Parse again. And Parse.initialize makes Android's
 * SSLCertificateSocketFactory the default for HttpsURLConnection, which can't make sockets on this
 * JVM: the JVM's own, which trusts the stand-ins' certificate, is put back.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        Method reset = sandbox.getRobolectricClassLoader().loadClass("com.parse.ParsePlugins")
                .getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
