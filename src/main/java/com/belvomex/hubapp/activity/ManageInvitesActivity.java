/*
 * Shows the invitations list and, when launched with EXTRA_IN_WORKFLOW set (as NoHubsActivity
 * does), keeps the user on this screen until an invite is accepted. In that workflow the home
 * button is disabled and the fragment gets an "inSignupFlow" argument. A login state change of
 * INVITE_ACCEPTED then sets RESULT_OK and finishes, which the caller treats as completing its
 * flow. Without the flag, home navigates up normally and accepted invites do not close the screen.
 */
package com.belvomex.hubapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.dao.User;
import com.belvomex.hubapp.fragment.InvitationsFragment;
import com.belvomex.hubapp.helper.LoginHelper;

public class ManageInvitesActivity extends BaseFragmentActivity implements LoginHelper.StatusCallback {
	//--------------=============== Constants ===============--------------
	public static final String EXTRA_IN_WORKFLOW = "IN_WORKFLOW";

	/**
	 * Only a child result carrying this code together with RESULT_OK closes this screen with
	 * RESULT_OK; any other result goes to the base class.
	 */
	private static final int MANAGE_INVITES_REQUEST_CODE = 50792;

	//--------------=============== Fields ===============--------------
	private boolean mInWorkflow;

	//--------------=============== Lifecycle Methods ===============--------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_invites);

		setTitle("Invites");

		final Intent intent = getIntent();
		// Defaults to false, so a launch without the extra keeps normal up navigation and ignores
		// INVITE_ACCEPTED in onLoginStateChange.
		mInWorkflow = intent.getBooleanExtra(EXTRA_IN_WORKFLOW, false);

		// Render the invitations list fragment.
		InvitationsFragment fragment = new InvitationsFragment();

		// Set up the UI to disallow navigating away until an invite is approved.
		if (mInWorkflow) {
			getSupportActionBar().setHomeButtonEnabled(false);
			
			Bundle args = new Bundle();
			args.putBoolean("inSignupFlow", true);
			fragment.setArguments(args);
		}
		
        getSupportFragmentManager().beginTransaction().replace(R.id.invites_fragment, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
		// Pass the result back to the caller.
        if (requestCode == MANAGE_INVITES_REQUEST_CODE && resultCode == RESULT_OK) {
        	setResult(RESULT_OK);
			finish();
        } else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
	  	}
		
		return ret;
	}

	@Override
	public void onLoginStateChange(LoginHelper.LoginState state, User user, String password, Exception exception) {
		
		// Report back to the calling activity.
		if (state == LoginHelper.LoginState.INVITE_ACCEPTED && mInWorkflow) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
