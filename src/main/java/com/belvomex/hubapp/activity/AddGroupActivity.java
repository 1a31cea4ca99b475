/*
 * Hosts AddGroupFragment so the user can create a hub, and closes with RESULT_OK when a
 * LoginHelper status reports GROUP_CREATED. Going Up leaves the screen without setting a result.
 */
package com.belvomex.hubapp.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.dao.User;
import com.belvomex.hubapp.fragment.AddGroupFragment;
import com.belvomex.hubapp.helper.LoginHelper;

/**
 * Creates a hub for the signed-in user (from NoHubsActivity or settings) in AddGroupFragment and
 * returns RESULT_OK once the hub is created and current.
 */
public class AddGroupActivity extends BaseFragmentActivity implements LoginHelper.StatusCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start; after recreation the fragment manager restores AddGroupFragment,
        // and replacing it would drop what the user had entered.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.active_fragment, new AddGroupFragment())
                    .commit();
        }
    }

    @Override
    public void onLoginStateChange(LoginHelper.LoginState state, User user, String message, Exception ex) {
        // Any other state leaves the screen open with no result set.
        if (state == LoginHelper.LoginState.GROUP_CREATED) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without setResult, so the caller receives the default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
