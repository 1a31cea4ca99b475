/*
 * Shows the contact roster as a list made of section headers and contact rows, and opens a chat
 * when a contact is tapped. A placeholder header with the current group's name is shown first. A
 * RosterLoader (id 0) then supplies the items through onLoadFinished. That method rebuilds the
 * adapter in sections: members of the current group, sorted newest-first, then everyone else under
 * an "other" header. The current user is left out. Session, ImageLoader and Manager are injected
 * in onAttach, before the view and loader callbacks use them.
 */
package com.belvomex.hubapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.android.volley.toolbox.ImageLoader;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.ChatActivity;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.chat.RosterLoader;
import com.belvomex.hubapp.util.DbUtils;
import com.belvomex.hubapp.widget.RoundedCornersImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public class RosterFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<List<Object>> {
    
	private static final String TAG = "RosterFragment";

    /**
     * Holds a mix of RosterHeader and RosterItem objects, and the adapter picks the row layout by
     * checking which class each one is.
     */
    private RosterAdapter mAdapter;
    
    @Inject ImageLoader mImageLoader;
    @Inject Session mSession;
    @Inject Manager mDbManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication) activity.getApplication()).inject(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "oncreate");
        // The adapter is created in onCreate so that it already exists when onViewCreated installs
        // it.
        mAdapter = new RosterAdapter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onviewcreated");
        setListAdapter(mAdapter);
       
        //Add header depending on group selection
        RosterHeader groupHeader = new RosterHeader();
        Group g = mSession.getCurrentGroup();
        if (g != null)
        	groupHeader.title = g.getName();
        
        mAdapter.add(groupHeader);
        
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Taps on header rows do nothing.
				if (mAdapter.getItem(position) instanceof RosterItem) {
					RosterItem user =  (RosterItem)mAdapter.getItem(position);
					
					Intent i = new Intent(getActivity(), ChatActivity.class);
					// The jid string becomes the intent's data URI, and the item id is passed as
					// the user-id extra.
					Uri userNameUri = Uri.parse(user.jid);
					i.setData(userNameUri);
					i.putExtra(ChatActivity.EXTRA_USER_ID, user.id);
					startActivity(i);
				}
			}
        });
        // initLoader reuses an existing loader with id 0 if there is one, so a recreated view gets
        // the last roster again instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<Object>> onCreateLoader(int id, Bundle args) {
    	HubApplication application = (HubApplication)getActivity().getApplication();
    	Database db = null;
    	if ("Hub".equals("Workbase")) {
    		try {
    			db = mDbManager.openDatabase("sync_gateway", DbUtils.DEFAULT_GET_DB_OPTIONS);
    		} catch (CouchbaseLiteException e) {
    			Log.e(TAG, "failed to get DB sync_gateway", e);
    		}
    			
    	}
    	// db stays null unless the sync_gateway database was opened above.
    	return new RosterLoader(getActivity(), application, mSession, db);
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onLoadFinished(Loader<List<Object>> loader, List<Object> roster) {
        // A null roster leaves the list as it was, and clear() also removes the placeholder
        // header.
        if (roster != null) {
            mAdapter.clear();
            
            Group currentGroup = mSession.getCurrentGroup();
            // With no current group, the list stays empty after the clear, with no header either.
            if (currentGroup != null) {
                List<String> groupUserIds = currentGroup.getUserIds();
                List<RosterItem> groupRoster = new ArrayList<RosterItem>();
                List<RosterItem> otherRoster = new ArrayList<RosterItem>();

                //Separate roster items into groups, skipping the current user
                for (Object item : roster) {
                    // Every element must be a RosterItem; any other type makes this cast throw.
                    RosterItem rosterItem = (RosterItem)item;
                    // The signed-in user's own entry is skipped by matching ids.
                    if (mSession.getUser() != null && TextUtils.equals(rosterItem.id, mSession.getUser().getId())) {
                    	continue;
                    }
                    if (groupUserIds.contains(rosterItem.id)) {
                        groupRoster.add(rosterItem);
                    } else {
                        otherRoster.add(rosterItem);
                    }
                }

                
                RosterHeader header = new RosterHeader();
                header.title = currentGroup.getName();
                mAdapter.add(header);
                
                // Sort and add items.  
                // Place most recently messaged users first
               
                Collections.sort(groupRoster, new Comparator<RosterItem>() {
                    @Override
                    public int compare(RosterItem lhs,
                            RosterItem rhs) {
                        int ret = 0;
                        if (lhs.date == null && rhs.date == null) {
                            ret = 0;
                            Log.i(TAG, lhs.alias + "=" + rhs.alias);
                        } else if (lhs.date != null && rhs.date == null) {
                            ret = -1;
                            Log.i(TAG, lhs.alias + "<" + rhs.alias);
                        } else if (lhs.date == null && rhs.date != null) {
                            ret = 1;
                            Log.i(TAG, lhs.alias + ">" + rhs.alias);
                        } else {
                            Log.i(TAG, lhs.alias + " " + rhs.date.compareTo(lhs.date) + " " + rhs.alias);
                            ret = rhs.date.compareTo(lhs.date);
                        }
                        return ret;
                    }
                });
                
                for (RosterItem item : groupRoster) {
                    mAdapter.add(item);
                }
                
                //Add other section if necessary
                if (!otherRoster.isEmpty()) {
                	header = new RosterHeader();
                    header.title = getString(R.string.roster_other_groups);
                    mAdapter.add(header);
                    
              
                    // Here too, dated items come before undated ones, but dated items are ordered
                    // oldest-first because lhs is compared to rhs.
                    Collections.sort(otherRoster, new Comparator<RosterItem>() {
                        @Override
                        public int compare(RosterItem lhs,
                                RosterItem rhs) {
                            return (lhs.date == null && rhs.date == null) ? 0 : (lhs.date == null && rhs.date != null) ? 1 : (lhs.date != null && rhs.date == null) ? -1 : 
                            	 lhs.date.compareTo(rhs.date);
                        }
                    });
                    for (RosterItem item : otherRoster) {
                        mAdapter.add(item);
                    }
                }
            }
                
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Object>> loader) {
        // This removes headers as well as contacts, so the list becomes empty.
        mAdapter.clear();
    }

    /**
     * A contact row. id is matched against group user ids and sent to the chat screen, jid becomes
     * the chat URI, and date sets the sort order, with null dates placed last.
     */
    public static class RosterItem {
        public String id;
        public String alias;
        public String group;
        public String avatarUrl;
        public String lastMessage;
        public int unreadCount;
        public String jid;
        public Date date;
    }
    
    private static class RosterHeader {
        public String title;
    }

    /**
     * Uses two view types so ListView only hands back recycled views of the matching layout.
     */
    private class RosterAdapter extends ArrayAdapter<Object> {
        private static final int ITEM_TYPE = 0;
        private static final int HEADER_TYPE = 1;
        
	    public RosterAdapter(Context context) {
	        super(context, R.layout.sliding_panel_item);
	    }
	    
	    @Override
	    public int  getViewTypeCount() {
	    	// This must equal the number of distinct values getItemViewType can return: ITEM_TYPE
	    	// and HEADER_TYPE.
	    	return 2;
	    }
	    
	    @Override
	    public int getItemViewType (int position) {
	    	int viewType = ITEM_TYPE;
	    	
	    	viewType = getItem(position) instanceof RosterItem ? 
	    			ITEM_TYPE : HEADER_TYPE;
	    	
		    return viewType;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated only when there is no recycled one; the switch below fills
			// both new and recycled views.
			if (convertView == null) {
				switch (getItemViewType(position)) {
				case HEADER_TYPE:
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.sliding_panel_item, parent, false);
			        ((TextView)convertView.findViewById(R.id.text)).setText(null);
			        break;
				default:
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.roster_list_item, parent, false);
			        ((TextView)convertView.findViewById(android.R.id.text1)).setText(null);
			        ((TextView)convertView.findViewById(android.R.id.text2)).setText(null);
			        ((TextView)convertView.findViewById(R.id.badge)).setText(null);
			        ((RoundedCornersImageView)convertView.findViewById(R.id.avatar)).setImageDrawable(null);
			        break;
				}
			}
			
			// Every field is set again on each call, because a recycled view still shows the data
			// from the row it held before.
			switch (getItemViewType(position)) {
			case HEADER_TYPE:
				RosterHeader item = (RosterHeader)getItem(position);
		        TextView headerTextView = (TextView) convertView.findViewById(R.id.text);
		        headerTextView.setText(item.title);
				
		        break;
			default:
		        TextView name = (TextView) convertView.findViewById(android.R.id.text1);
		        TextView status = (TextView) convertView.findViewById(android.R.id.text2);
		        TextView badge = (TextView) convertView.findViewById(R.id.badge);
		        RoundedCornersImageView image = (RoundedCornersImageView) convertView.findViewById(R.id.avatar);
		        
		        RosterItem rosterItem = (RosterItem)getItem(position);
		        
		        name.setText(rosterItem.alias);
		        image.setDefaultImageResId(R.drawable.ic_contact_picture);
		        // The default picture is set first, and it stays when the avatar URL is missing or
		        // cannot be loaded through the injected ImageLoader.
		        image.setImageUrl(rosterItem.avatarUrl, mImageLoader);

		        
		        // A null or empty last message clears the status line, so old text is not left
		        // behind.
		        if (rosterItem.lastMessage != null && !rosterItem.lastMessage.isEmpty()) {
			        status.setText(rosterItem.lastMessage);
		        } else {
		        	status.setText(null);
		        }
		        
		        // The badge shows the count only when it is above zero; for example, 3 shows as
		        // "3", and 0 clears the badge.
		        if (rosterItem.unreadCount > 0) {
		        	badge.setText(rosterItem.unreadCount + "");
		        } else {
		        	badge.setText(null);
		        }
			}
			
	        return convertView;
		}
    }
}
