package com.belvomex.hubapp.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runner for tests that start the app (HubApplication from the manifest): once the test's
 * application has started, HttpsURLConnection gets the JVM's TLS back (see {@link
 * App#useJvmTls()}), also for tests that make no {@link App}. Parse's per-process state is
 * dropped before each test by {@link FreshProcess}, whatever the runner.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        App.useJvmTls();
    }
}
