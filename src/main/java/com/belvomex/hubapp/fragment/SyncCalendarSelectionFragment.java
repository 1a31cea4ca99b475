/*
 * Lets the user pick which device calendar to sync with, then stores the chosen calendar's ID in
 * the app preferences and tells the hosting activity. Once the view exists, a cursor loader
 * queries the calendar provider. onLoadFinished appends a single "None" row, so the list holds the
 * provider's calendars followed by that row, or only the "None" row when the query yields nothing
 * usable. The OK menu item reads the checked row from the adapter, saves its ID and calls the
 * listener. The mNoCalendars flag carries the load result over to that menu handler.
 */
package com.belvomex.hubapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;

public class SyncCalendarSelectionFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "SyncCalendarSelectionFragment";

	/**
	 * Implemented by the hosting activity; onAttach keeps it only if the activity implements it,
	 * so every call site checks for null.
	 */
	public interface Listener {
		void onCalendarSelected();
	}

	/**
	 * The column order matters: the "None" row built in onLoadFinished supplies its values in
	 * exactly this order.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] { BaseColumns._ID,
	        CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME,
	        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME };

	private HubApplication mApp;
	/**
	 * Set by each load: true when only the "None" row is listed, so OK can finish without saving
	 * anything.
	 */
	private boolean mNoCalendars;
	private Listener mListener;

	private CalendarListAdapter mListAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof Listener) {
			mListener = (Listener) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		mApp = (HubApplication) getActivity().getApplication();

		getActivity().setTitle(R.string.calendar_to_sync_title);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setEmptyText(getString(R.string.settings_no_calendars));

		TextView header = (TextView) LayoutInflater.from(getActivity()).inflate(
		        R.layout.list_header_sync_calendar, getListView(), false);
		// The header cannot be selected, and it takes list position 0, so every adapter index is
		// the list position minus one.
		getListView().addHeaderView(header, null, false);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mListAdapter = new CalendarListAdapter(getActivity());
		this.setListAdapter(mListAdapter);

		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.sync_calendar_settings, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.ok:
			// With no real calendars, OK skips saving and just reports completion.
			if (mNoCalendars && mListener != null) {
				mListener.onCalendarSelected();
			} else {
				int pos = getListView().getCheckedItemPosition();
				if (pos != ListView.INVALID_POSITION) {
					// The header shifts positions by one. The adapter returns its own cursor,
					// moved to that row. For example, a checked position of 3 reads adapter row 2.
					Cursor cursor = (Cursor) mListAdapter.getItem(pos - 1);
					if (cursor.getCount() == 0) {
						cursor.close();
					} else {
						int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

						saveCalendarSelection(id);
						// The adapter is detached from the cursor before it is closed below.
						// swapCursor does not close the old cursor, so the close has to happen
						// here.
						mListAdapter.swapCursor(null);

						cursor.close();

						if (mListener != null) {
							mListener.onCalendarSelected();
						}
					}
				}
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@SuppressLint("NewApi")
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Run query
		Uri uri;
		// Picks the calendar provider URI by platform level, because the public CalendarContract
		// constant only exists from Ice Cream Sandwich on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uri = CalendarContract.Calendars.CONTENT_URI;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			uri = Uri.parse("content://com.android.calendar/calendars");
		} else {
			uri = Uri.parse("content://calendar/calendars");
		}

		// Lists only calendars whose access level is one of the four listed values.
		String selection = "calendar_access_level in (500, 600, 700, 800)";

		return new CursorLoader(getActivity(), uri, CALENDAR_PROJECTION,
		        selection, null, CalendarContract.Calendars.NAME);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Add an extra "None" option to the list
		// Use a matrix cursor to add "None" after the calendar rows
		MatrixCursor noneCursor = new MatrixCursor(CALENDAR_PROJECTION, 1);
		String noneOption = getString(R.string.no_sync_calendar_option);
		// The values follow CALENDAR_PROJECTION. ID -1 marks "no sync calendar", and the empty
		// account name leaves the second line blank.
		noneCursor.addRow(new Object[] { -1, noneOption, "", noneOption });

		Cursor cursor = noneCursor;
		// A null, closed or empty result, or one without an _ID column, is treated as no
		// calendars, and the list shows only the "None" row.
		if (data == null || data.isClosed() || data.getCount() <= 0
		        || data.getColumnIndex(BaseColumns._ID) == -1) {
			mNoCalendars = true;
		} else {
			mNoCalendars = false;
			// Calendars come first and "None" is last, so the "None" row's position equals the
			// calendar count plus one.
			cursor = new MergeCursor(new Cursor[] { data, noneCursor });
		}
		mListAdapter.swapCursor(cursor);

		// list shown
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mListAdapter.swapCursor(null);
	}

	private void saveCalendarSelection(int id) {
		SharedPreferences prefs = mApp.getPreferences();
		SharedPreferences.Editor e = prefs.edit();
		// The calendar ID is stored under this fixed key. Choosing "None" stores -1.
		e.putInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", id);
		Log.i(TAG, "Updating sync calendar ID preference to " + id);

		// commit writes synchronously and returns false on failure. A failure is only logged, and
		// the listener is still notified afterwards.
		if (!e.commit()) {
			Log.v(TAG, "Couldn't save preferences");
		}
	}

	/**
	 * Binds two-line rows. bindView is overridden, so the column-to-view mapping passed to the
	 * superclass only serves to declare the two text views.
	 */
	private static class CalendarListAdapter extends SimpleCursorAdapter {
		public CalendarListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_activated_2, null, new String[] {
			        CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME },
			        new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);

			String name = cursor.getString(cursor
			        .getColumnIndex(CalendarContract.Calendars.NAME));
			String accountName = cursor.getString(cursor
			        .getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
			String displayName = cursor.getString(cursor
			        .getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));

			// set name
			if (displayName != null && !displayName.isEmpty()) {
				text1.setText(displayName);
				text2.setText(accountName);
			} else if (name != null && !name.isEmpty()) {
				text1.setText(name);
				text2.setText(accountName);
			} else {
				text1.setText(accountName);
				text2.setText(null);
			}
		}
	}
}
