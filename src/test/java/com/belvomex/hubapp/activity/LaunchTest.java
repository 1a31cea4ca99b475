/*
 * Checks, under Robolectric, that launching the app with no account signed in lands on
 * AuthenticationActivity with the LoginFragment step visible. A fresh App drives each test and is
 * closed afterwards by tearDown.
 */
package com.belvomex.hubapp.activity;

import static org.junit.Assert.assertTrue;

import com.belvomex.hubapp.fragment.LoginFragment;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, launch: with no account the launcher opens the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final App mApp = new App();

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void launchWithoutAccountOpensSignIn() {
        mApp.launch();
        // The sign-in screen's activity must be on top before the fragment step is looked up
        // inside it.
        mApp.waitForScreen(AuthenticationActivity.class);
        assertTrue(Accounts.waitForStep(mApp, LoginFragment.class).isVisible());
    }
}
