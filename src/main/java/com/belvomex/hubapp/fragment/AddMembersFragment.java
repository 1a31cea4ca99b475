/*
 * Screen where the user enters or picks people to invite to a group, then sends those invitations
 * to the server. The rows live in a NewInvitationAdapter supplied through setAdapter. Each row's
 * view comes from the adapter and is added by index to a plain ViewGroup inside a ScrollView, so
 * adapter position i and container child i must stay aligned. The Next menu item checks the
 * non-blank rows, builds one Invitation per draft with inviter and group data, and posts them
 * through HubServer; afterwards the host's Listener is told. The contact picker is started for
 * result with code 789, and the drafts it returns are merged back in.
 */
package com.belvomex.hubapp.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.ContactPickerActivity;
import com.belvomex.hubapp.adapter.NewInvitationAdapter;
import com.belvomex.hubapp.adapter.NewInvitationAdapter.DraftInvitation;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.dataaccess.HubServer;
import com.belvomex.hubapp.dataaccess.HubServer.HubServerCallback;
import com.belvomex.hubapp.dataaccess.dao.Invitation;
import com.belvomex.hubapp.replication.CouchDbPullService;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMembersFragment extends BaseFragment{

	/**
	 * Argument key for the group name shown above the list; when the name is empty, that header
	 * view is hidden.
	 */
	public static final String ARG_GROUP_NAME = "groupName";
	/**
	 * Argument key for whether this screen is part of sign-up; the value only feeds the tracking
	 * calls.
	 */
	public static final String ARG_SIGNUP_FLOW = "signupFlow";
	private static final String TAG = "AddMembersFragment";
	/**
	 * initListing does nothing while this is null, but sendInvites, showErrors and addInput
	 * dereference it directly.
	 */
	private NewInvitationAdapter mAdapter;
	/**
	 * Child i of this container is the row view for adapter position i; showErrors relies on that
	 * alignment.
	 */
	private ViewGroup mListContainer;
	private String mGroupName;
	private String mGroupId;
	/**
	 * Scrolled to the bottom after each row is added.
	 */
	private ScrollView mContainer;
	private boolean mInSignupFlow;
	/**
	 * Set only when the host activity implements Listener; while it is null, the Next action does
	 * nothing.
	 */
	private Listener mListener;
	private HubApplication mApp;
    /**
     * These four optional argument values take priority over the session user as inviter details
     * and as server credentials.
     */
    private String mUserFullName;
    private String mPassword;
    private String mUsername;
    private String mUserEmail;

    /**
     * Filled by the injector in onAttach; it is the fallback source of inviter details.
     */
    @Inject Session mSession;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
	    // Injection needs the application object, so mSession stays null until this point in
	    // onAttach.
	    mApp = (HubApplication)activity.getApplication();
	    mApp.inject(this);
	    
		activity.setTitle(R.string.add_members_title);
		if (activity instanceof Listener ){
			mListener = (Listener) activity;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_add_members, container, false);
		
		if (getArguments() != null ){
			// The group id is copied onto every invitation and compared with the app's current
			// group after a successful send.
			mGroupId = getArguments().getString("com.belvomex.hub.GROUP_ID");
			mGroupName = getArguments().getString(ARG_GROUP_NAME);
			mInSignupFlow = getArguments().getBoolean(ARG_SIGNUP_FLOW, false);
            mUsername = getArguments().getString("username");
            mPassword = getArguments().getString("password");
            mUserFullName = getArguments().getString("name");
            mUserEmail = getArguments().getString("email");

			if ( !TextUtils.isEmpty(mGroupName) ){
				((TextView)v.findViewById(R.id.group_name)).setText(mGroupName);
			} else {
				v.findViewById(R.id.group_name).setVisibility(View.GONE);
			}
			
		}
		
		// Both containers must be found before initListing, because addInput uses them.
		mListContainer = (ViewGroup)v.findViewById(R.id.list_container);
		mContainer = (ScrollView) v.findViewById(R.id.container);
		initListing();
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_add_members, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_next:
            // Next checks the rows and sends them.
            sendInvites();
            break;
        case R.id.menu_pick:
        	// insert a blank row at the top
        	int pos = 0;
        	// Inserting at position 0 in both the adapter and the container keeps child indexes in
        	// step with adapter positions.
        	mAdapter.insert(new DraftInvitation(), pos);
        	addInput(pos);
            break;
        default:
            // Returning false for unknown items lets other handlers receive them.
            handled = false;
        }
        return handled;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 789 is the request code used when the contact picker is started from setAdapter's
		// listener; other codes also go to the superclass. Any OK result is then read for draft
		// invitations.
		if ( requestCode != 789 ){
			super.onActivityResult(requestCode, resultCode, data);
		}
		if ( resultCode == Activity.RESULT_OK){
			// The picker returns DraftInvitation parcelables under this key.
			Parcelable[] invites = data.getParcelableArrayExtra("draftInvitations");
			if ( invites != null ){
				if ( mAdapter != null ){
					
					// Each add may notify the adapter's observer, but that observer only acts when
					// the count is zero.
					for ( Parcelable invite : invites){
						mAdapter.add((DraftInvitation) invite);
					}
				}
				// A full rebuild drops blank rows and redraws the rest. For example, one blank
				// placeholder plus two picked contacts gives three items, which become two drawn
				// rows.
				initListing();
			} 
		}
	}
	
	/**
	 * Implemented by the host activity to move on once invitations are saved, or when there were
	 * none to save.
	 */
	public interface Listener {
		public void onInvitationsSent();
	}
	
	/**
	 * 
	 * @param adapter the adapter holding the draft invitations shown in the list
	 */
	public void setAdapter( NewInvitationAdapter adapter ){
		// Rows are only drawn by onCreateView if this is called before the view is created.
		mAdapter = adapter;
		// This observer keeps at least one row. When a change leaves the adapter empty, it adds a
		// blank draft and draws it at index 0. The add triggers onChanged again, but the count is
		// then 1, so the repeat stops.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			
			@Override
			public void onChanged() {
				// add blank listing if list is empty
				if ( mAdapter.getCount() == 0){
					mAdapter.add(new DraftInvitation());
					addInput(0);
				}
			}
		});
		
		// Tapping a row's add-contact control opens the picker; the result returns to
		// onActivityResult with code 789.
		mAdapter.setOnAddContactListener(new OnAddContactListener(){
			@Override
			public void onAddContact() {
				Intent contactPicker = new Intent(getActivity(), ContactPickerActivity.class);
				startActivityForResult(contactPicker, 789);
			}
		});
	}
	
	/**
	 * Callback when contact picker is clicked
	 */
	public interface OnAddContactListener{
		public void onAddContact();
	}
	
	/**
	 * Rebuilds every row view from the adapter after removing blank drafts; it does nothing until
	 * setAdapter has been called.
	 */
	private void initListing(){
		if ( mAdapter != null ){
			// remove blank rows
			removeEmptyInvites();
			
			// if empty after removing blank items, then add single blank one
			if ( mAdapter.isEmpty() ){
				mAdapter.add(new DraftInvitation());
			}
			
			// Clearing first makes the following loop recreate children in adapter order.
			mListContainer.removeAllViews();
			for ( int i = 0; i < mAdapter.getCount(); i++){
				addInput(i);
			}
		}
	}
	
	/**
	 * Blank drafts are gathered first and removed afterwards, because removing them inside the
	 * index loop would shift later positions and skip rows.
	 */
	private void removeEmptyInvites(){
		List<DraftInvitation> blankInvites = new ArrayList<DraftInvitation>();
		for ( int i = 0; i < mAdapter.getCount(); i++ ){
			if ( mAdapter.getItem(i).isBlank() ){
				blankInvites.add(mAdapter.getItem(i));
			}
		}
		
		for ( DraftInvitation blankInvite : blankInvites ){
			mAdapter.remove(blankInvite);
		}
	}
	
	/**
	 * Blank rows are ignored. If any remaining row is invalid, nothing is sent and errors are
	 * shown instead.
	 */
	private void sendInvites(){
		if ( mListener != null){
			int count = mAdapter.getCount();
			List<DraftInvitation> invites = new ArrayList<DraftInvitation>(count);

			boolean invalidInvite = false;
			for (int i = 0; i< count; i++){
				DraftInvitation invite = mAdapter.getItem(i);
				// skip empty invites, doesn't matter if they are invalid
				if ( invite.isBlank() ) continue;
				
				if ( !invite.isValid() ){
					invalidInvite = true;
				}
				invites.add(invite);
			}
			
			if ( invalidInvite == false ){
	    		// The keyboard is hidden before the progress dialog appears.
	    		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				saveInvites(invites);
			} else {
				showErrors();
			}
		}
	}	
	
	/**
	 * Each invalid row gets an error on its email field. Each requestFocus moves focus, so focus
	 * ends on the last invalid row.
	 */
	private void showErrors(){
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			DraftInvitation invite = mAdapter.getItem(i);
			if (!invite.isValid()){
				// highlight row
				EditText input = (EditText) mListContainer.getChildAt(i).findViewById(R.id.email_input);
				input.requestFocus();
				input.setError(getResources().getString(R.string.add_members_must_provide_email));
			}
		}
	}
	
	private void addInput(int position) {
		// If this runs before onCreateView, only a log entry is written; initListing draws the row
		// later.
		if (mListContainer == null){
			Crashlytics.log(Log.WARN, TAG, "mListContainer is null");
			return;
		}
		
		// The view is inserted at the same index as its adapter position, so callers add rows in
		// ascending order or at matching positions.
		final DraftInvitation invite = mAdapter.getItem(position);
		final View view = mAdapter.getView(position, null, mListContainer);
		mListContainer.addView(view, position);
		// Posted so scrolling and focus happen after the new view is laid out; a blank row gets
		// focus so the user can type at once.
		mListContainer.post(new Runnable() {
			
			@Override
			public void run() {
				mContainer.fullScroll(View.FOCUS_DOWN);
				if ( invite.isBlank() ) {
					// set focus on name field
					view.findViewById(R.id.name_input).requestFocus();
				}
			}
		});

	}
	
	/**
	 * Every draft becomes one Invitation with the same inviter and group details, and all are sent
	 * in a single server call. The non-cancelable dialog is dismissed in the result callback, or
	 * immediately when there is nothing to send.
	 */
	private void saveInvites(final List<DraftInvitation> invites) {
		// create progressDialog
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.title_add_member);
		dialog.setMessage(getText(R.string.wait));
		dialog.setCancelable(false);
		dialog.show();
		
		HashSet<String> emailSet = new HashSet<String>();
		List<Invitation> couchInvites = new ArrayList<Invitation>(invites.size());
		for (DraftInvitation invite : invites) {
			
			// split the comma separated email addresses
			List<String> emails = Arrays.asList(TextUtils.split(invite.email, ","));
			
			for (String email : emails){
				if ( emailSet.contains(email)){
				}
			}
			emailSet.addAll(emails);
			
			// determine how to get current logged in user's information, priority to passed data
			// then fall back to the session user
			String userId = mUsername;
            String userName = mUserFullName;
            String userEmail = mUserEmail;
            
            // If any of the three passed values is missing, all three are taken from the session
            // user, so values are not mixed from both sources; with no session user, they stay as
            // passed.
            if ( userId == null || userName == null || userEmail == null ) {
            	User user = mSession.getUser();
            	if ( user != null ){
            		userId = user.getId();
            		userName = user.getName();
            		userEmail = user.getEmail();
            	}
            }
            
			Invitation couchInvite = new Invitation();
			couchInvite.setInviterId(userId);
			couchInvite.setInviterName(userName);
			couchInvite.setInviterEmail(userEmail);
			couchInvite.setGroupId(mGroupId);
			couchInvite.setGroupName(mGroupName);
			// Every new invitation starts in INVITED status.
			couchInvite.setStatus("INVITED");
			couchInvite.setEmailAddresses(emails);
			// Each comma-separated part is normalized separately; for example, "(555)
			// 123-4567,555.987.6543" gives two phone entries.
			couchInvite.setPhoneNumbers(normalizePhoneNumbers(Arrays.asList(TextUtils.split(invite.phoneNumber, ","))));
			couchInvites.add(couchInvite);
		}
		
		// With zero drafts, no request is made.
		if ( couchInvites.size() > 0){
			HubServer server;
			
			// create hubserver with either given credentials or look up from current logged in user
			if ( !TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)){
				server = new HubServer(mUsername, mPassword);
			} else {
				server = new HubServer(getActivity());
			}
			
			
			// The callback can run after the fragment has left its activity, so the UI work inside
			// is guarded by getActivity().
			server.createInvitations(couchInvites, new HubServerCallback<Void>() {
				
				@Override
				public void onResult(Void result, Exception exception) {
					if ( exception != null ){
						Log.e(TAG, exception.toString());
						if ( getActivity() != null ){
							Crouton.makeText(getActivity(), exception.getMessage(), Style.ALERT).show();
							dialog.dismiss();
						}
					} else {
						Log.d(TAG, "Invitations saved");
						
						// if no credentials were passed in, restart the pull service with the stored account
						// to make sure the group is being pulled for the current user
						if ( mUsername == null || mPassword == null ){
							AccountManager am = AccountManager.get(mApp); 
							// Takes the first stored account of this type. The pull service is
							// restarted only when the invited group differs from the app's current
							// group.
							Account account = am.getAccountsByType("com.belvomex.hub")[0];
							String currentUsername = account.name;
							String currentPassword = am.getPassword(account);
							if ( !mGroupId.equals(mApp.getCurrentGroupId())){
								// restart pull service to get group data for selected group
								Intent couchdbSyncIntent = CouchDbPullService.getStartIntent(mApp, Arrays.asList(mGroupId), currentUsername, currentPassword);
								mApp.startService(couchdbSyncIntent);
							}
						}
						
						
						// Both counts are of drafts, not of individual email addresses or phone
						// numbers.
						mApp.getTracker().trackInvitationsSent(invites.size(), mInSignupFlow);
						trackInvitesComplete(invites.size());
						if ( getActivity() != null ){
							dialog.dismiss();
							// The listener is told only while the fragment is still attached.
							mListener.onInvitationsSent();
						}
					}
				}
			});
			
		} else {
			// There is nothing to send, so a count of zero is reported and the flow moves on right
			// away.
			trackInvitesComplete(0);
			dialog.dismiss();
			mListener.onInvitationsSent();
		}
	}
	
	/**
	 * Sends a completion event with the flow source and invite count; a JSONException from put is
	 * only logged, at debug level.
	 */
	private void trackInvitesComplete( int invitesSent ){
		JSONObject properties = new JSONObject();
		try {
			properties.put("Source", mInSignupFlow ? "Signup Flow" : "Not Signup Flow");
			properties.put("# of invitees", invitesSent);
		} catch (JSONException e) {
			if ( Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, e.toString());
		}
		mApp.getMixPanel().track("a-mobileauth: invites complete", properties);
	}
	
	/**
	 * Only digits are kept and a '+' is prefixed, so "(555) 123-4567" becomes "+5551234567".
	 */
	private List<String> normalizePhoneNumbers(List<String> phoneNumbers) {
		// One output entry per input, in the same order; an entry with no digits becomes just "+".
		List<String> normalizedPhoneNumbers = new ArrayList<String>(phoneNumbers.size());
		for (String phoneNumber : phoneNumbers) {
			// normalize to e.164 format by adding '+' to the beginning
			normalizedPhoneNumbers.add("+" +  PhoneNumberUtil.normalizeDigitsOnly(phoneNumber));
		}
		return normalizedPhoneNumbers;
	}
}
