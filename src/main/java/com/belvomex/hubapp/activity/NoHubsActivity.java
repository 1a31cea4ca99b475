package com.belvomex.hubapp.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.dao.Invitation;

import java.util.List;

public class NoHubsActivity extends BaseFragmentActivity {
	// Debugging
	private static final String TAG = "NoHubsActivity";

	// Activities
	private static final int REQ_ADD_GROUP = 1;
	private static final int REQ_MANAGE_INVITES = 2;
	
	// Application reference
	private HubApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (HubApplication) getApplication();
		
		// Need to enable indeterminate progress.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.activity_no_hubs);
		
		mApp.getMixPanel().track("a-mobileauth: no hub view loaded", null);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// This is checked on every resume, so a group gained elsewhere sends the user straight
		// into the app.
		if (!mApp.getGroupIds().isEmpty()) {
			launchApp();
		} else {
			
		    // Inspect inbox to see if there are invitations to accept
		    AccountManager accountManager = AccountManager.get(this);
		    final Account account = mApp.getCurrentUserAccount();
		    final String password = accountManager.getPassword(account);
		    
		    HubServer server = new HubServer(this);
		    
		    // Start progress indicator while waiting
			setProgressBarIndeterminateVisibility(true);
		    
		    // The spinner shows until the invite lookup calls back.
		    server.getInvitations(account.name, password, new HubServer.HubServerCallback<List<Invitation>>() {
				@Override
				public void onResult(List<Invitation> result, Exception e) {
					
					// Stop spinner
					NoHubsActivity.this.setProgressBarIndeterminateVisibility(false);
					
					// Only display button if there are invites to show.
					if (e != null) {
						Log.w(TAG, "Couldn't get invites: " + e.toString());
						// On an error the button is hidden, the same as when there are no invites.
						NoHubsActivity.this.findViewById(R.id.review_invites_button).setVisibility(View.INVISIBLE);
					} else {
						int visibility = result.isEmpty() ? View.INVISIBLE : View.VISIBLE;
						NoHubsActivity.this.findViewById(R.id.review_invites_button).setVisibility(visibility);
					}
				}
			});
		}
	}

	//--------------=============== UI Buttons methods ===============--------------
	public void createHubClicked(View view) {
		// Launch the screen to create a new group.
		Intent intent = new Intent(this, AddGroupActivity.class);
		// Returning RESULT_OK from either screen ends this flow in onActivityResult.
		startActivityForResult(intent, REQ_ADD_GROUP);
	}

	public void reviewInvitesClicked(View view) {
		// Launch the screen to review invitations.
		Intent intent = new Intent(this, ManageInvitesActivity.class);
		intent.putExtra(ManageInvitesActivity.EXTRA_IN_WORKFLOW, true);
		startActivityForResult(intent, REQ_MANAGE_INVITES);
	}
	
	//--------------=============== Private methods ===============--------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Complete flow as soon as user accepts an invitation or creates a group.
		if (resultCode == RESULT_OK) {
			// The request code is not checked. RESULT_OK from either screen launches the app.
			launchApp();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void launchApp() {
		Intent intent = new Intent(this, MainActivity.class);
		// Starts MainActivity as the root of a fresh task, so Back cannot return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
