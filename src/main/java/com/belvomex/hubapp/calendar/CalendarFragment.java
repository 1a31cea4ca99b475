/*
 * Shows a month grid with the selected day's events listed under it, loading a CalendarIndex for
 * the whole visible grid through a loader. Each time a load starts, the grid's first day and a
 * string of the current settings are recorded. onDateSelected reloads only when a month change
 * moves that first day, and onResume reloads when the settings string differs. When a load
 * finishes, the index goes to the grid and the selected day's events are copied into the list
 * adapter. The add action checks the upgrade policy's event cap before starting AddEventActivity,
 * and a successful add may then show a cap warning.
 */
package com.belvomex.hubapp.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.fragment.BaseFragment;
import com.belvomex.hubapp.payment.EventCapExceededDialogFragment;
import com.belvomex.hubapp.payment.EventCapWarningDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.widget.CalendarView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * The hub's month view: a dot on each day with events, and below it the chosen day's hub events
 * and the events of the device calendars the settings show. The week starts on the day set in
 * the calendar settings.
 */
public class CalendarFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<CalendarIndex>,
        CalendarView.OnDateSelectedListener {
    private static final String TAG = "CalendarFragment";

    /**
     * The request code is what onActivityResult matches to recognise a return from
     * AddEventActivity.
     */
    private static final int CALENDAR_LOADER_ID = 61;
    private static final int ADD_EVENT_REQUEST_CODE = 62;

    @Inject
    UpgradePolicy mUpgradePolicy;

    @Inject
    SharedPreferences mPreferences;

    private HubApplication mApp;
    private CalendarView mCalendarView;
    private EventsAdapter mAdapter;
    private CalendarIndex mIndex;

    /**
     * First grid day the loaded index starts on, and the settings it was loaded with; a change of
     * either reloads it.
     */
    private Date mLoadedFrom;
    private String mLoadedSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mApp = (HubApplication) getActivity().getApplication();
        mApp.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        mCalendarView = (CalendarView) view.findViewById(R.id.calendar);
        // Applied before onActivityCreated records the grid's bounds and starts the first load.
        mCalendarView.setFirstDayOfWeek(getFirstDayOfWeek());
        mCalendarView.setOnDateSelectedListener(this);

        mAdapter = new EventsAdapter(getActivity());
        ListView list = (ListView) view.findViewById(R.id.events);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openEvent(mAdapter.getItem(position));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recorded before initLoader so onDateSelected and onResume compare against this load's
        // range and settings; after a configuration change, initLoader reuses the existing
        // loader's result instead of loading again.
        mLoadedFrom = mCalendarView.getBounds().getStartDate();
        mLoadedSettings = getSettings();
        getLoaderManager().initLoader(CALENDAR_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The settings screen may have changed the week start or the calendars shown.
        if (!getSettings().equals(mLoadedSettings)) {
            // The week start goes to the grid first, because reload and onCreateLoader read the
            // grid's bounds for the range.
            mCalendarView.setFirstDayOfWeek(getFirstDayOfWeek());
            reload();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The tabs of the main screen share one options menu; the one before may have filled it.
        if (menu.size() > 0) {
            menu.clear();
        }
        inflater.inflate(R.menu.calendar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            onAddEventSelected();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once an event is added, a hub nearing its monthly event cap is told so.
        if (requestCode == ADD_EVENT_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && mUpgradePolicy.shouldShowEventCapWarning()) {
            DialogFragment dialog = new EventCapWarningDialogFragment();
            dialog.show(getActivity().getSupportFragmentManager(), "purchase");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Over the event cap the purchase dialog opens instead of the new event, which starts on the
     * chosen day.
     */
    private void onAddEventSelected() {
        if (mUpgradePolicy.isOverEventCap()) {
            DialogFragment dialog = new EventCapExceededDialogFragment();
            dialog.show(getActivity().getSupportFragmentManager(), "purchase");
        } else {
            Intent intent = new Intent(getActivity(), AddEventActivity.class);
            intent.putExtra(AddEventActivity.EXTRA_START_TIME, mCalendarView.getSelectedDate().getTime());
            // Started for a result so that onActivityResult sees RESULT_OK and can consult the
            // event cap.
            startActivityForResult(intent, ADD_EVENT_REQUEST_CODE);
        }
    }

    private void openEvent(CalendarEvent event) {
        Intent intent;
        // Hub events open by document id; device calendar events open by calendar id, event id and
        // the start of the shown occurrence.
        if (event.isHubEvent()) {
            intent = new Intent(getActivity(), EventDetailActivity.class);
            intent.putExtra(Constants.ITEM_ID, event.documentId);
            intent.putExtra(Constants.ITEM_TYPE, "Event");
            // Only an instance of a repeating event has its own start.
            if (event.instanceStartDate != null) {
                intent.putExtra(EventDetailActivity.EXTRA_INSTANCE_START, event.instanceStartDate.getTime());
            }
        } else {
            intent = new Intent(getActivity(), DeviceEventDetailActivity.class);
            intent.putExtra(DeviceEventDetailActivity.EXTRA_CALENDAR_ID, event.calendarId);
            // The id is put as a long, so the detail activity must read it as a long extra.
            intent.putExtra(DeviceEventDetailActivity.EXTRA_EVENT_ID, (long) event.id);
            intent.putExtra(DeviceEventDetailActivity.EXTRA_INSTANCE_START, event.startDate.getTimeInMillis());
        }
        startActivity(intent);
    }

    @Override
    public void onDateSelected(Date date, boolean changedMonths) {
        // A month change that leaves the grid starting on the already loaded first day needs no
        // new load.
        if (changedMonths && !mCalendarView.getBounds().getStartDate().equals(mLoadedFrom)) {
            reload();
        }
        // The list is refilled from the current index even while a reload runs; onLoadFinished
        // shows the day again once the new index arrives.
        showDay(date);
    }

    /**
     * Records the new range and settings before restartLoader, which drops the running load and
     * calls onCreateLoader again for the grid's current bounds.
     */
    private void reload() {
        mLoadedFrom = mCalendarView.getBounds().getStartDate();
        mLoadedSettings = getSettings();
        getLoaderManager().restartLoader(CALENDAR_LOADER_ID, null, this);
    }

    private void showDay(Date date) {
        // Until an index has loaded, or after the loader is reset, the day shows the empty view.
        List<CalendarEvent> events = Collections.emptyList();
        if (mIndex != null) {
            // The day is looked up by the selected date's UTC millis, the same conversion
            // onCreateLoader uses for the bounds.
            events = mIndex.get(CalendarDate.fromUTCMillis(date.getTime()));
        }
        // Notification is switched off so that clear and addAll don't each refresh the list; the
        // single notifyDataSetChanged afterwards refreshes it once and turns notify-on-change back
        // on.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        mAdapter.addAll(events);
        mAdapter.notifyDataSetChanged();
    }

    private int getFirstDayOfWeek() {
        String value = mPreferences.getString(getString(R.string.pref_first_day_of_week), null);
        // A missing or empty preference falls back to the locale's week start; otherwise the
        // stored string is parsed as an integer, e.g. "2" for Calendar.MONDAY.
        return TextUtils.isEmpty(value) ? Calendar.getInstance().getFirstDayOfWeek() : Integer.valueOf(value);
    }

    private String getSettings() {
        // Joins the week start, the shown calendars set and the sync calendar id into one string,
        // so a single equals tells whether any of them changed since the last load; a missing set
        // prints as null and a missing id as -1.
        return getFirstDayOfWeek() + " "
                + mPreferences.getStringSet(getString(R.string.pref_display_calendars_key), null) + " "
                + mPreferences.getInt("com.belvomex.hub.Constants.SYNC_CALENDAR_ID", -1);
    }

    @Override
    public Loader<CalendarIndex> onCreateLoader(int id, Bundle args) {
        // The whole grid, neighbouring months' days included; the day after the last one too, so
        // repeating instances later on the last day are expanded.
        CalendarView.Bounds bounds = mCalendarView.getBounds();
        return new CalendarLoader(getActivity(), mApp,
                CalendarDate.fromUTCMillis(bounds.getStartDate().getTime()),
                CalendarDate.fromUTCMillis(bounds.getEndDate().getTime()).nextDate(), false, null);
    }

    @Override
    public void onLoadFinished(Loader<CalendarIndex> loader, CalendarIndex index) {
        // The selected day is shown again because the list was filled from the previous index, or
        // was empty before the first load.
        mIndex = index;
        mCalendarView.setCalendarIndex(index);
        showDay(mCalendarView.getSelectedDate());
    }

    @Override
    public void onLoaderReset(Loader<CalendarIndex> loader) {
        // With the index dropped, showDay falls back to an empty list; the adapter keeps its rows
        // until showDay next runs.
        mIndex = null;
    }

    /**
     * Binds each event row by hand, reusing convertView when one is given: a colour bar, title,
     * time and associated users.
     */
    private static class EventsAdapter extends ArrayAdapter<CalendarEvent> {

        public EventsAdapter(Context context) {
            super(context, R.layout.list_item_calendar_event);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item_calendar_event, parent, false);
            }
            CalendarEvent event = getItem(position);

            // Hub events share one fixed colour; device events use their calendar's colour.
            convertView.findViewById(R.id.color).setBackgroundColor(event.isHubEvent()
                    ? getContext().getResources().getColor(R.color.hub_event) : event.calendarColour);
            ((TextView) convertView.findViewById(R.id.title)).setText(event.title);

            TextView time = (TextView) convertView.findViewById(R.id.time);
            if (event.allDay) {
                time.setText(R.string.event_all_day);
            } else {
                // An instance of a repeating event keeps the event's duration: the end is the
                // instance start plus end minus start, e.g. a 10:00 instance of a 09:00–10:30
                // event shows 10:00–11:30.
                long start = event.instanceStartDate != null ? event.instanceStartDate.getTime()
                        : event.startDate.getTimeInMillis();
                long end = start + event.endDate.getTimeInMillis() - event.startDate.getTimeInMillis();
                time.setText(DateUtils.formatDateRange(getContext(), start, end, DateUtils.FORMAT_SHOW_TIME));
            }

            TextView who = (TextView) convertView.findViewById(R.id.who);
            // Visibility is set on every bind, so a recycled row never keeps an earlier event's
            // names.
            boolean hasWho = event.associatedUsers != null && !event.associatedUsers.isEmpty();
            who.setVisibility(hasWho ? View.VISIBLE : View.GONE);
            if (hasWho) {
                who.setText(TextUtils.join(", ", event.associatedUsers));
            }
            return convertView;
        }
    }
}
