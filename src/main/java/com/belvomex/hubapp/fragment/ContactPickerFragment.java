/*
 * Lists email rows from the device contacts provider, filters them live from a text field, and
 * lets the user select several. A CursorLoader reloads on every filter edit, and onLoadFinished
 * keeps one row per trimmed, lowercased address. When a menu item is chosen, the selected contacts
 * are grouped by display name into DraftInvitation objects on a background task and handed to the
 * host's Listener. Changes in the selection count update the activity title.
 */
package com.belvomex.hubapp.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.adapter.Contact;
import com.belvomex.hubapp.adapter.ContactPickerAdapter;
import com.belvomex.hubapp.adapter.ContactPickerAdapter.OnSelectionCallback;
import com.belvomex.hubapp.adapter.NewInvitationAdapter.DraftInvitation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment for showing a contact picker to add contacts.	<br/>
 * 
 * On completion this fragment will notify the {@link com.belvomex.hubapp.fragment.ContactPickerFragment.Listener Listener} of contacts selected.
 * 
 */
public class ContactPickerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnSelectionCallback{
	
	public static final String ARG_GROUP_ID = "groupId";
	private ListView mContactList;
	private ContactPickerAdapter mAdapter;
	/**
	 * Trimmed filter text; when it is empty, no name or address condition is added to the query.
	 */
	private String mFilter = "";
	private EditText mContactFilter;
	/**
	 * Set only when the host activity implements Listener; selections are dropped otherwise.
	 */
	private Listener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if ( activity instanceof Listener ){
			mListener = (Listener)activity;
		}
		activity.setTitle(R.string.contact_picker_title);
	}

	public interface Listener {
		public void onContactsSelected(Collection<DraftInvitation> selectedInvitations);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.contact_picker, container, false);

	    // filter field
	    mContactFilter = (EditText)v.findViewById(R.id.contact_filter);
	    mContactFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Restarting loader 0 reruns onCreateLoader with the new filter and replaces the
				// list contents.
				mFilter = s.toString().trim();
				getLoaderManager().restartLoader(0, null, ContactPickerFragment.this);
			}
		});
	    
	    // adapter
	    mAdapter = new ContactPickerAdapter(getActivity());
	    // Selection count changes come back to this fragment in onSelection.
	    mAdapter.setOnSelectionCallback(this);
	    
	    // list view
	    mContactList = (ListView) v.findViewById(android.R.id.list);
	    mContactList.setAdapter(mAdapter);
	    
		// initLoader reuses an existing loader 0 if one is present, so a recreated view does not
		// start a new query.
		getLoaderManager().initLoader(0, null, this);
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_contact_picker, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item starts loading details, whichever item was chosen.
		loadContactInfo(); 
        return true;
    }
	
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
    	String[] projection = new String[] { 
			Data._ID, 
    		Data._ID, 
    		Data.DISPLAY_NAME,  				
    		Email.ADDRESS 
    	};
    	// email rows whose address differs from the display name
    	String selection = "data1!='' AND mimetype='vnd.android.cursor.item/email_v2' AND display_name != data1";
    	
    	// Quotes are doubled so that a filter like O'Neil stays inside the SQL string literal; the
    	// term matches the name or the address as a substring.
    	if (!TextUtils.isEmpty(mFilter) ){
        	selection = selection + " AND (" + 
    		Data.DISPLAY_NAME + " LIKE '%" + mFilter.replace("'", "''") + "%'" +
    		" OR " + 
    		"data1 LIKE '%" + mFilter.replace("'", "''") + "%'" +
    		")";
    	}
    	
        // Sorted by display name, so the list is in name order.
        return new CursorLoader(getActivity(), 
        		Data.CONTENT_URI, 
        		projection, 
        		selection, null, 
        		Data.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// Capacity count+1 with load factor 1 means no rehash occurs as each row is inserted.
    	HashMap<String, Contact> emails = new HashMap<String, Contact>(cursor.getCount() + 1, 1);
    	// Notifications are paused during the refill so the list redraws once, at the end.
    	mAdapter.setNotifyOnChange(false);
    	mAdapter.clear();
    	// Resetting to -1 makes the loop start at the first row even if the cursor was read
    	// before.
    	cursor.moveToPosition(-1);
    	while( cursor.moveToNext()){
    		Contact contact = new Contact();
    		contact.id = cursor.getLong(1);
    		contact.name = cursor.getString(2);
    		contact.emailAddress = cursor.getString(3);
    		String cleanedEmail = contact.emailAddress.trim().toLowerCase();
    		if ( !emails.containsKey(cleanedEmail)){
    			mAdapter.add(contact);
    			emails.put(cleanedEmail, contact);
    		}
    	}
    	mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.clear();
    }
    
    private void loadContactInfo(){
    	Contact[] contacts = mAdapter.getSelectedContacts();
    	// Details are built off the UI thread, and the result reaches the Listener in
    	// onPostExecute.
    	new GetContactDetailsTask().execute(contacts);
    }
    
    private class GetContactDetailsTask extends AsyncTask<Contact, Void, Map<String, DraftInvitation>> {
		@Override
		protected Map<String, DraftInvitation> doInBackground(Contact... contacts) {
			Map<String,DraftInvitation> invitesMap = new HashMap<String,DraftInvitation>();
			
			if ( contacts != null ) {
				for (Contact contact : contacts){
					if ( invitesMap.containsKey(contact.name)){
						DraftInvitation invite = invitesMap.get(contact.name);
						invite.email += "," + contact.emailAddress;
					} else {
						DraftInvitation invite = new DraftInvitation();
						invite.name = contact.name;
						invite.email = contact.emailAddress;
						invitesMap.put(contact.name, invite);
					}
				}
			}
			return invitesMap;
		}
		
		@Override
		protected void onPostExecute(Map<String, DraftInvitation> result) {
			super.onPostExecute(result);
			// The map's values are passed, so their order follows the HashMap, not the list.
			if (mListener != null) mListener.onContactsSelected(result.values());
		}
	}

	@Override
	public void onSelection(int selected) {
		// With none selected, the plain title returns; otherwise the count is formatted into the
		// title string.
		if ( selected == 0){
			getActivity().setTitle(R.string.contact_picker_title);
		} else {
			Activity a = getActivity();
			a.setTitle(String.format(a.getString(R.string.contact_picker_title_format), selected));
		}
	}
}
