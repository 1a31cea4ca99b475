/*
 * Shows one chat conversation as a scrolling list of message bubbles. A CursorLoader fills the
 * list by querying the chat content provider for rows whose jid matches the lower-cased jabber id
 * taken from the launching intent's data. Sending goes through the bound app service, while
 * deleting and marking read go straight to the content resolver. mSelectedIds is shared by the
 * multi-choice listener, which fills it, the adapter, which highlights those rows, and
 * deleteSelectedMessages, which removes them. While the window is resumed, an extra receiver
 * swallows chat notification broadcasts.
 */
package com.belvomex.hubapp.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.crashlytics.android.Crashlytics;
import com.belvomex.hubapp.AppService;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.fragment.PickerDialogFragment;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.helper.TextHelper;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.widget.RoundedCornersImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class ChatActivity extends BaseFragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Intent extra key built from the class name; the peer is read from the intent's data string,
     * not from this extra.
     */
    public static final String EXTRA_USER_ID = ChatActivity.class.getName() + ".userId";
    private static final String TAG = "ChatActivity";
    private static final int LOADER_ID = 1;

    /**
     * Created in onCreate with no cursor; onLoadFinished and onLoaderReset swap cursors into it.
     */
    private ChatWindowAdapter mAdapter = null;
    private ListView mList;
    private EditText mText;
    private HubApplication mApp;
    /**
     * Non-null only while the multi-select action mode is open; item clicks and onLoadFinished
     * check it.
     */
    private ActionMode mActionMode;
    /**
     * Holds the database _id values of the checked messages, not list positions.
     */
    private final Set<Long> mSelectedIds = new HashSet<Long>();
    /**
     * Lower-cased full jabber id of the peer, used as the loader's selection argument and as the
     * address for sent messages.
     */
    private String mWithJabberID;
    /**
     * Used to find the peer in group documents and in the session's current group.
     */
    private String mWithId;

    @Inject ImageLoader mImageLoader;
    @Inject
    Session mSession;

    /** Receival of User notifications triggers the local reloader. */
    private BroadcastReceiver mReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose type extra is "User" reload the messages; restartLoader makes
            // the loader run its query again.
            if (intent.getStringExtra("com.belvomex.hub.item.Type").equals("User")) {
                getSupportLoaderManager().restartLoader(LOADER_ID, null, ChatActivity.this);
            }
        }
    };

    /**
     * Created and registered in onResume, then unregistered and reset to null in onPause, so it
     * exists only while this window is in the foreground.
     */
    private BroadcastReceiver mNotificationReceiver;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mApp = (HubApplication) getApplication();
        mAdapter = new ChatWindowAdapter(null);

        // the user id is the part of the jabber id before the '@'
        mWithJabberID = getIntent().getDataString().toLowerCase();
        // The data string must contain '@', since indexOf would return -1 and substring(0, -1)
        // would throw. Example: "abc@xyz" gives "abc".
        mWithId = mWithJabberID.substring(0, mWithJabberID.indexOf('@'));

        // set title of chat window to group member's name
        setChatTitle();

        mList = (ListView) findViewById(R.id.list);
        mList.setAdapter(mAdapter);
        // Always-scroll together with stack-from-bottom keeps the newest message in view as rows
        // arrive; the action mode switches this off while selecting.
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mList.setStackFromBottom(true);
        mList.setDivider(null);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The row's _id is stored rather than the position, so deleteSelectedMessages can
                // address the rows in the provider directly.
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                long msgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                if (checked) {
                    mSelectedIds.add(msgId);
                } else {
                    mSelectedIds.remove(msgId);
                }
                // Redraws the rows so bindView applies or clears the highlight background.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Auto-scroll is stopped so the list does not jump while messages are picked;
                // onLoadFinished turns it back on once the mode has ended.
                mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                mActionMode = mode;
                new MenuInflater(ChatActivity.this).inflate(R.menu.chat_action_mode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu needs no update after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean result = false;
                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        deleteSelectedMessages();
                        // Finishing the mode runs onDestroyActionMode, which clears the selection
                        // only after the delete has used it.
                        mode.finish();
                        result = true;
                        break;
                }
                return result;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the selection and redrawing removes the highlight from every row.
                mActionMode = null;
                mSelectedIds.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mActionMode != null) {
                    // In action mode a tap toggles the row's checked state, which calls back
                    // onItemCheckedStateChanged; outside action mode taps do nothing.
                    mList.setItemChecked(position, !mList.isItemChecked(position));
                }
            }
        });

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = mText.getText().toString();
                // The box is cleared even when the text is only whitespace and nothing is sent.
                mText.setText("");
                if (!TextHelper.isNullOrWhitespace(msg)) {
                    addMessage(msg);
                }
            }
        });
        mText = (EditText) findViewById(R.id.text);

        // initLoader reuses an existing loader with this id; onResume restarts it anyway.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mApp.getTracker().trackAppOpen();
        // Paired with the unregister in onStop.
        registerReceiver(mReciever, new IntentFilter("com.belvomex.hub.intent.UPDATE"));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mReciever != null) {
            // unregistering fails if the receiver is no longer registered
            try {
                unregisterReceiver(mReciever);
            } catch (RuntimeException e) {
                Crashlytics.log(Log.ERROR, TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mApp.getMixPanel().track("a-chat: dialog opened", null);
        // Restarting the loader queries again each time the window comes back, so messages that
        // arrived meanwhile appear.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);

        // install notification receiver to prevent chat notifications to be produced
        // while the user is directly engaged with this window.
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    abortBroadcast();
                }
            };
            IntentFilter filter = new IntentFilter("com.belvomex.hubapp.CHAT_NOTIFICATION");
            // For an ordered broadcast, priority 1 lets this receiver run before receivers at the
            // default priority 0, and abortBroadcast then keeps them from getting it.
            filter.setPriority(1);
            registerReceiver(mNotificationReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // hide the Soft Keyboard
        InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs mText from onCreate; closes the keyboard when the window loses focus.
        mgr.hideSoftInputFromWindow(mText.getWindowToken(), 0);

        if (mNotificationReceiver != null) {
            // Unregistering and nulling the receiver here lets onResume register a fresh one next
            // time.
            unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the action bar closes this activity instead of navigating to a parent.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setChatTitle() {
        // The database lookups run on a background thread, and onPostExecute then sets the title
        // on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Copying the ids into a set drops duplicates and gives the loop its own
                // collection.
                Set<String> groups = new HashSet<String>(mApp.getGroupIds());
                for (String groupId : groups) {
                    Database db = mApp.getDb(groupId);
                    Document doc = db.getExistingDocument(groupId);
                    if (doc == null) continue;

                    List<String> userIds = (List<String>)doc.getProperty("userIds");
                    // The first group whose document lists the peer and that also holds the peer's
                    // own document supplies the title; groups without a group document are
                    // skipped.
                    if (userIds.contains(mWithId)) {
                        doc = db.getExistingDocument(mWithId);
                        if (doc != null) {
                            return (String)doc.getProperty("fullName");
                        }
                    }
                }
                // Reached when no group yields a name.
                return getResources().getString(R.string.chat_default_window_title);
            }

            @Override
            protected void onPostExecute(String title) {
                getSupportActionBar().setTitle(title);
            }
        }.execute();
    }

    private void addMessage(String message) {
        // When getAppService returns null, the message is not sent and nothing is shown.
        AppService.AppBinder appService = getAppService();
        if (appService != null) {
            appService.sendChatMessage(mWithJabberID, message);
        }
    }

    /**
     * Caches a row's child views in the view's tag, so bindView does not search for them on every
     * bind.
     */
    static class ViewHolder {
        CheckBox checkbox;
        TextView text;
        TextView timestamp;
        RoundedCornersImageView left;
        RoundedCornersImageView right;
        RelativeLayout row;
    }

    class ChatWindowAdapter extends SimpleCursorAdapter {
        /**
         * Milliseconds an incoming unread message waits after being bound before it is marked
         * read.
         */
        private final static int DELAY_NEWMSG = 2000;

        ChatWindowAdapter(Cursor cursor) {
            // The column list is given but the target view ids are null, so nothing is bound
            // automatically and bindView fills every view by hand.
            super(ChatActivity.this,
                    R.layout.list_item_comments_detail,
                    cursor,
                    new String[]{ "_id",
                            "date",
                            "from_me",
                            "jid",
                            "message",
                            "read" },
                    null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            // A holder is built only if the view carries none yet.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.row = (RelativeLayout) view.findViewById(R.id.row);
                holder.left = (RoundedCornersImageView) view.findViewById(R.id.left);
                holder.right = (RoundedCornersImageView) view.findViewById(R.id.right);
                holder.text = (TextView) view.findViewById(R.id.text);
                holder.timestamp = (TextView) view.findViewById(R.id.timestamp);
                holder.checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
                view.setTag(holder);
            }

            // clear out so that it doesn't look to odd when resetting contents
            holder.left.setImageDrawable(null);
            holder.right.setImageDrawable(null);
            holder.text.setText(null);
            holder.timestamp.setText(null);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            int id =
                    cursor.getInt(cursor.getColumnIndex("_id"));
            long dateMilliseconds =
                    cursor.getLong(cursor.getColumnIndex("date"));
            String message =
                    cursor.getString(cursor.getColumnIndex("message"));
            boolean from_me = (cursor.getInt(cursor
                    .getColumnIndex("from_me")) == 1);
            int delivery_status = cursor
                    .getInt(cursor
                            .getColumnIndex("read"));

            // highlight selected messages
            if (mSelectedIds.contains((long) id)) {
                holder.row.setBackgroundResource(R.drawable.list_item_comment_bg);
            } else {
                holder.row.setBackgroundDrawable(null);
            }

            // show the timestamp only if the previous message is more than 30 minutes older
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
            // Moving to the previous row reads the older message's date; on the first row there is
            // none, and the else branch always shows the time.
            if (cursor.moveToPrevious()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dateMilliseconds);
                cal.add(Calendar.MINUTE, -30);
                long dateMillisecondsBefore =
                        cursor.getLong(cursor.getColumnIndex("date"));
                // The test is strictly greater, so a gap of exactly 30 minutes hides the stamp.
                // Example: current message 10:45 gives cal 10:15; a previous message at 10:20
                // hides the stamp, and one at 10:10 shows it.
                if (cal.getTimeInMillis() > dateMillisecondsBefore) {
                    holder.timestamp.setText(sdf.format(new Date(dateMilliseconds)));
                    holder.timestamp.setVisibility(View.VISIBLE);
                } else {
                    holder.timestamp.setVisibility(View.GONE);
                }
            } else {
                holder.timestamp.setText(sdf.format(new Date(dateMilliseconds)));
                holder.timestamp.setVisibility(View.VISIBLE);
            }

            if (!from_me && delivery_status == 0) {
                // Only incoming messages still flagged 0 are marked, and the mark happens
                // DELAY_NEWMSG later rather than at bind time.
                markAsReadDelayed(id, DELAY_NEWMSG);
            }

            holder.text.setText(message);
            holder.text.setBackgroundResource(
                    from_me ? R.drawable.comment_right : R.drawable.comment_left);
            // Own messages align right with the right-hand bubble, and the peer's messages align
            // left.
            holder.row.setGravity(from_me ? Gravity.RIGHT : Gravity.LEFT);

            RoundedCornersImageView imgView;
            if (!from_me) {
                imgView = holder.left;
                holder.left.setVisibility(View.VISIBLE);
                holder.right.setVisibility(View.GONE);
            } else {
                imgView = holder.right;
                holder.right.setVisibility(View.VISIBLE);
                holder.left.setVisibility(View.GONE);
                // Only the own avatar is clickable; it opens the image picker for a new avatar
                // cropped to 96 by 96.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("picker");
                            // Removing any existing "picker" fragment in the same transaction
                            // keeps a single picker dialog.
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            // Adding to the back stack lets Back dismiss the dialog by reversing
                            // this transaction.
                            ft.addToBackStack(null);

                            // Create and show the dialog.
                            Bundle args = new Bundle();
                            args.putInt("action", Constants.AVATAR_IMAGE_REQUEST);
                            args.putInt("cropWidth", 96);
                            args.putInt("cropHeight", 96);

                            DialogFragment d = new PickerDialogFragment();
                            d.setArguments(args);
                            d.show(ft, "picker");
                        } catch (ClassCastException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
            try {
                String url;
                if (from_me) {
                    url = mSession.getUser().getAvatarUrl();
                } else {
                    // The peer's avatar comes from the session's current group; if the peer is not
                    // a member, url stays null.
                    GroupMember member = mSession.getCurrentGroup().getGroupMember(mWithId);
                    url =  member != null ? member.avatarUrl : null;
                }
                imgView.setDefaultImageResId(R.drawable.ic_contact_picture);
                imgView.setImageUrl(url, mImageLoader);
            } catch (Exception e) {
                // Any exception while resolving the url or loading the image falls back to the
                // default contact picture.
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_contact_picture));
            }
        }

        private void markAsReadDelayed(final int id, int delay) {
            // bindView runs on the main thread, so this Handler posts the update to the main
            // looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    markAsRead(id);
                }
            }, delay);
        }

        private void markAsRead(int id) {
            Uri rowuri =
                    Uri.parse("content://com.belvomex.hubapp.provider.Chats/chats/" + id);
            Log.d(TAG, "markAsRead: " + rowuri);
            ContentValues values = new ContentValues();
            // Once read is 1, later binds of this row no longer schedule a mark.
            values.put("read", Integer.valueOf(1));
            getContentResolver().update(rowuri, values, null, null);
        }
    }

    @Override
    public CursorLoader onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "create loader");
        String[] projection = {"_id", "date",
                "from_me", "jid",
                "message",
                "read"};
        String selection = "jid = ?";
        // The jid is passed as a selection argument rather than pasted into the SQL text; the sort
        // order is null, so row order is left to the provider.
        return new CursorLoader(this, ChatProvider.CONTENT_URI, projection,
                selection, new String[]{mWithJabberID}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "load finished");
        if (cursor != null) {
            // swapCursor is used instead of changeCursor because the loader owns and closes the
            // cursors it delivers.
            mAdapter.swapCursor(cursor);
        }

        // Auto-scroll is restored only when no selection is under way, so an open action mode
        // keeps the list where the user left it.
        if (mActionMode == null) {
            mList.post(new Runnable() {
                @Override
                public void run() {
                    mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference so the loader can release the cursor.
        mAdapter.swapCursor(null);
    }

    private void deleteSelectedMessages() {
        // Builds a clause such as "_id = 3 or _id = 7", with one term per selected id joined by "
        // or ".
        StringBuilder where = new StringBuilder();
        for (long msgId : mSelectedIds) {
            if (where.length() > 0) {
                where.append(" or ");
            }
            where.append("_id");
            where.append(" = ");
            where.append(msgId);
        }
        // count is the number of rows the provider reports as removed.
        int count = getContentResolver().delete(ChatProvider.CONTENT_URI, where.toString(), null);
        Log.i(TAG, "deleted " + count + " rows from chat provider");
    }
}
