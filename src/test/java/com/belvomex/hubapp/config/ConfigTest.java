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
    public void theShippedPlistIsReadOnce() {
        SharedPreferences prefs = Accounts.application().getPreferences();
        readShippedPlist();
        assertEquals(336, prefs.getInt("showHubPurchaseCapFreePeriodInHours", 0));
        prefs.edit().putInt("showHubPurchaseCapFreePeriodInHours", 48).commit();
        readShippedPlist();
        assertEquals(48, prefs.getInt("showHubPurchaseCapFreePeriodInHours", 0));
    }

    private void readShippedPlist() {
        FetchPlistService service = Robolectric.buildService(FetchPlistService.class,
                FetchPlistService.getIntent(Accounts.application(), FetchPlistService.SOURCE_ASSET))
                .create().startCommand(0, 1).get();
        mApp.waitFor("the plist service done", () -> shadowOf(service).isStoppedBySelf());
    }
}
