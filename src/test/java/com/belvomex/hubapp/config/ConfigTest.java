package com.belvomex.hubapp.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;
import com.belvomex.hubapp.testing.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Job 1: the config plist, shipped and served, copied into the preferences the app reads. */
@RunWith(AppTestRunner.class)
public class ConfigTest {
    private final App mApp = new App();

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void startReadsTheShippedPlistThenTheServers() {
        StandIn.assumeRunning();
        SharedPreferences prefs = Accounts.application().getPreferences();
        // a text only the server's plist has
        mApp.waitFor("the server's plist", () -> prefs.contains("signupTitleText"));
        assertTrue(prefs.getBoolean("haveReadLocalPlist", false));
        assertEquals(30, prefs.getInt("showHubPurchaseNumOfCreateTaskPerMonth", 0));
        assertTrue(prefs.getBoolean("showHubPurchaseAndroid", false));
        assertEquals(Collections.singleton("2015-01-01:2099-12-31"), prefs.getStringSet("showHubPurchasePeriodsAndroid", null));
    }

    @Test
    public void theShippedPlistIsReadOnce() throws Exception {
        SharedPreferences prefs = Accounts.application().getPreferences();
        readShippedPlist();
        assertEquals(336, prefs.getInt("showHubPurchaseCapFreePeriodInHours", 0));
        prefs.edit().putInt("showHubPurchaseCapFreePeriodInHours", 48).commit();
        readShippedPlist();
        assertEquals(48, prefs.getInt("showHubPurchaseCapFreePeriodInHours", 0));
    }

    /** Only the asset: the app's own start of the service (server too) is left unrun here. */
    private static void readShippedPlist() throws InterruptedException {
        FetchPlistService service = Robolectric.buildService(FetchPlistService.class,
                FetchPlistService.getIntent(Accounts.application(), FetchPlistService.SOURCE_ASSET))
                .create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(App.TIMEOUT_SECONDS);
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("plist service still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
