package com.belvomex.hubapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.data.GroupNotification;
import com.belvomex.hubapp.dataaccess.StandIn;
import com.belvomex.hubapp.dataaccess.dao.Group;
import com.belvomex.hubapp.payment.UpgradeDialogFragment;
import com.belvomex.hubapp.testing.Accounts;
import com.belvomex.hubapp.testing.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** How the app comes back to the main screen: from a notification, and from settings' upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final App mApp = new App();
    private Group mKeys;
    private Group mLocks;

    @Before
    public void setUp() throws Exception {
        StandIn.assumeRunning();
        String userId = Accounts.createUser(StandIn.uniqueEmail("jo"), "Jo King");
        mKeys = Accounts.createHub(userId, "Keys");
        mLocks = Accounts.createHub(userId, "Locks");
        Accounts.signIn(mApp, userId, Arrays.asList(mKeys.getId(), mLocks.getId()));
    }

    @After
    public void tearDown() {
        mApp.close();
    }

    @Test
    public void notificationOpensItsHubAndClearsIt() {
        GroupNotification stacked = new GroupNotification(Accounts.application(), mLocks.getId());
        stacked.addLine("a new post");
        stacked.addLine("another post");

        // the notification's content intent, as HubGcmListenerService builds it
        Intent intent = new Intent(Accounts.application(), MainActivity.class)
                .putExtra("com.belvomex.hubapp.fromNotification", true)
                .putExtra(Constants.ITEM_TYPE, "Note")
                .putExtra(Constants.CURRENT_GROUP_ID, mLocks.getId());
        MainActivity main = (MainActivity) mApp.start(intent);
        assertEquals(mLocks.getId(), Accounts.application().getCurrentGroupId());
        mApp.waitFor("the notified hub", () -> "Locks".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        assertTrue(stacked.getLines().isEmpty());
    }

    @Test
    public void upgradeFromSettingsOffersTheUpgrade() {
        mApp.launch();
        MainActivity main = mApp.waitForScreen(MainActivity.class);
        main.showMenu();
        Accounts.click(mApp, main.findViewById(R.id.settings_button));
        SettingsPreferenceActivity settings = mApp.waitForScreen(SettingsPreferenceActivity.class);
        Preference upgrade = settings.findPreference("UPGRADE");
        upgrade.getOnPreferenceClickListener().onPreferenceClick(upgrade);
        mApp.idle();

        assertTrue(mApp.waitForScreen(MainActivity.class) == main);
        mApp.waitFor("the upgrade dialog",
                () -> main.getSupportFragmentManager().findFragmentByTag("purchase") instanceof UpgradeDialogFragment);
    }
}
