/*
 * Shows one calendar event of the current group, or a single occurrence of a recurring event when
 * an instance start time is passed in, as the item view of BaseDetailActivity. onCreate reads the
 * database, the group's calendar and the event; getItemView inflates the layout and fillData fills
 * it, and fillData runs again when the editor returns. A separate loader fetches the group's
 * people, and each time it delivers, showTags redraws the who tags against the event's associated
 * user ids. Editing goes through EditEventActivity for a result, while deleting asks through a
 * dialog, deletes on a background task and then finishes the screen.
 */
package com.belvomex.hubapp.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.BaseDetailActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.shared.SharedCalendarHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

public class EventDetailActivity extends BaseDetailActivity {
    private static final String TAG = "EventDetailActivity";

    /**
     * Intent extra holding an occurrence's start as epoch milliseconds; it is read on create, sent
     * to the editor and read back from the editor's result.
     */
    public static final String EXTRA_INSTANCE_START = "instanceStart";
    private static final int EDIT_EVENT_REQUEST_CODE = 1;
    /**
     * Loader IDs are keyed per LoaderManager, and this activity's manager also holds the base
     * screen's comments loader, so this ID must not collide with it.
     */
    private static final int WHO_LOADER = 1;

    /**
     * Both fields are filled by dependency injection, not by this class.
     */
    @Inject ImageLoader mImageLoader;
    @Inject Session mSession;

    private Database mDatabase;
    private HubCalendar mCalendar;
    /**
     * Start of the displayed occurrence; null means the event as a whole, which also blocks
     * editing or deleting a recurring event.
     */
    private Date mInstanceStartDate;
    private Event mEvent;
    private View mView;
    /**
     * Choice from the recurring-delete dialog: 0 this occurrence, 1 this and later ones, 2 all; -1
     * when nothing is picked or the event does not recur.
     */
    private int mSelectedDeleteOption;
    /**
     * Starts empty so showTags draws nothing until the loader first delivers.
     */
    private List<WhoLoader.Item> mWhoItems = Collections.emptyList();
    private ViewGroup mWhoContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final HubApplication app = (HubApplication) getApplication();
        mDatabase = app.getDb();
        // Calendar of the group current at creation; every later lookup, edit and delete goes
        // through it.
        mCalendar = app.getCalendar(app.getCurrentGroupId());

        if (getIntent().hasExtra(EXTRA_INSTANCE_START)) {
            // The 0 default never applies because the extra's presence is checked first.
            mInstanceStartDate = new Date(getIntent().getLongExtra(EXTRA_INSTANCE_START, 0));
        }

        mEvent = mCalendar.getEvent(mItemId);

        // Results arrive in WhoLoaderCallbacks, which stores them and redraws the tags.
        getSupportLoaderManager().initLoader(WHO_LOADER, null, new WhoLoaderCallbacks());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the who loader together with the screen.
        getSupportLoaderManager().destroyLoader(WHO_LOADER);
    }

    @Override
    protected View getItemView() {
        // Inflated without a parent; the base screen places the returned view.
        mView = LayoutInflater.from(this).inflate(R.layout.event_detail, null);
        fillData();
        return mView;
    }

    /**
     * Can run again after an edit: each optional row sets its visibility in both branches and
     * showTags clears the tag container before adding.
     */
    private void fillData() {
        final NetworkImageView avatar = (NetworkImageView) mView.findViewById(R.id.avatar);
        final TextView title = (TextView) mView.findViewById(R.id.title);
        final TextView timestamp = (TextView) mView.findViewById(R.id.timestamp);
        final TextView description = (TextView) mView.findViewById(R.id.description);
        final TextView location = (TextView) mView.findViewById(R.id.location);
        // Kept in a field because showTags also runs from the loader callback.
        mWhoContainer = (ViewGroup) mView.findViewById(R.id.who_container);

        getSupportActionBar().setTitle(mEvent.getName());

        loadCreatorAvatar(avatar);
        title.setText(mEvent.getName());
        setTimestamp(timestamp);
        showTags();

        // A null or empty description hides the row instead of leaving a blank line; location
        // below follows the same rule.
        if (!TextUtils.isEmpty(mEvent.getDescription())) {
            description.setText(mEvent.getDescription());
            description.setVisibility(View.VISIBLE);
        }
        else {
            description.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mEvent.getLocation())) {
            location.setText(mEvent.getLocation());
            location.setVisibility(View.VISIBLE);
        }
        else {
            location.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case EDIT_EVENT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("eventId")) {
                        // the editor returned a different event document; switch to it
                        final String id = data.getStringExtra("eventId");
                        mItemId = id;
                        // The replacement document is taken from the session's current group.
                        mDocument = mSession.getCurrentGroup().getDocument(id);
                        // Restarts the base screen's comments loader, passing this activity as the
                        // callbacks, so it follows the new document.
                        getSupportLoaderManager().restartLoader(COMMENTS_LOADER_ID, null, this);
                        
                        mEvent = mCalendar.getEvent(id);
                        // The old occurrence start belonged to the previous event, so the new one
                        // is shown as a whole.
                        mInstanceStartDate = null;
                    }
                    else {
                        mEvent = mCalendar.getEvent(mItemId);
                        // The occurrence start is replaced only when one was shown and the editor
                        // returned a new one; the default passed is the current start.
                        if (mInstanceStartDate != null && data != null && data.hasExtra(EXTRA_INSTANCE_START)) {
                            mInstanceStartDate = new Date(
                                    data.getLongExtra(EXTRA_INSTANCE_START, mInstanceStartDate.getTime()));
                        }
                    }
                    // Redraws everything from the reloaded event; other request codes are left to
                    // the base screen.
                    fillData();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Deleted events get no edit or delete items, but the base menu is still added.
        if (!mEvent.isDeleted()) {
            getSupportMenuInflater().inflate(R.menu.event_details, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_edit: {
                maybeLaunchEditor();
                break;
            }
            case R.id.menu_delete: {
                onDeleteClicked();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void maybeLaunchEditor() {
        // && binds tighter than ||, so editing is refused when the event is shared with attendees
        // and not created by the current user, or when it recurs and no occurrence was chosen.
        if ((mEvent.isSharedWithAttendees() && !TextUtils.equals(mEvent.getCreatedBy(), mSession.getUser().getId())) ||
                !TextUtils.isEmpty(mEvent.getRRule()) && mInstanceStartDate == null) {
            Toast.makeText(this, R.string.event_not_editable_message, Toast.LENGTH_LONG).show();
        }
        else {
            final Intent i = new Intent(this, EditEventActivity.class);
            // The editor gets the document id and, for a single occurrence, its start; its answer
            // comes back through onActivityResult.
            i.putExtra("documentId", mDocument.getId());
            if (mInstanceStartDate != null) {
                i.putExtra(EXTRA_INSTANCE_START, mInstanceStartDate.getTime());
            }
            startActivityForResult(i, EDIT_EVENT_REQUEST_CODE);
        }
    }

    /**
     * The creator id is looked up as a document in the local database; with no creator or no such
     * document the view is left as is.
     */
    private void loadCreatorAvatar(final NetworkImageView imageView) {
        if (!TextUtils.isEmpty(mEvent.getCreatedBy())) {
            final Document doc = mDatabase.getExistingDocument(mEvent.getCreatedBy());
            if (doc != null) {
                final String imageUrl = (String) doc.getProperty("profileImage");
                // The placeholder is set before the URL so it shows while loading or when the
                // profile has no image.
                imageView.setDefaultImageResId(R.drawable.ic_contact_picture);
                imageView.setImageUrl(imageUrl, mImageLoader);
            }
        }
    }

    /**
     * For an occurrence the start is the instance start and the end comes from
     * SharedCalendarHelper using the event's own start, end and time zone.
     */
    private void setTimestamp(final TextView timestamp) {
        Date startDate = mEvent.getStartDate();
        Date endDate = mEvent.getEndDate();
        if (mInstanceStartDate != null) {
            startDate = mInstanceStartDate;
            endDate = SharedCalendarHelper.getInstanceEndDate(mEvent.getStartDate(), mEvent.getEndDate(),
                    mInstanceStartDate, mEvent.getTimeZone());
        }

        // check if the dates span different months/days
        TimeZone timeZone;
        // All-day events are compared in UTC and timed ones in the device zone, matching the zones
        // the formatters below use.
        if (mEvent.isAllDay()) {
            timeZone = TimeZone.getTimeZone("UTC");
        }
        else {
            timeZone = TimeZone.getDefault();
        }
        final Calendar cStartDate = Calendar.getInstance(timeZone);
        cStartDate.setTime(startDate);
        final Calendar cEndDate = Calendar.getInstance(timeZone);
        cEndDate.setTime(endDate);

        // Example: a timed event from 22:00 to 01:00 the next local day has different DAY_OF_MONTH
        // values, so multiday is true; 10:00 to 12:00 on one day gives false.
        final boolean multiday = !(cStartDate.get(Calendar.YEAR) == cEndDate.get(Calendar.YEAR) &&
                cStartDate.get(Calendar.MONTH) == cEndDate.get(Calendar.MONTH) &&
                cStartDate.get(Calendar.DAY_OF_MONTH) == cEndDate.get(Calendar.DAY_OF_MONTH));

        final String from = getTimestampFrom(startDate, multiday);
        final String to = getTimestampTo(endDate, multiday);
        final int resId = multiday ?
                R.string.event_description_timespan_format :
                R.string.event_description_timespan_oneline_format;
        // A null end, which happens for a one-day all-day event, leaves the start text alone;
        // otherwise both parts fill the multi-line or one-line format.
        timestamp.setText(to == null ? from : getString(resId, from, to));
    }

    /**
     * Timed starts print date with weekday and year, a comma, then the time, in the device zone;
     * all-day starts print the date in UTC, with the all-day label added when the event stays on
     * one day.
     */
    private String getTimestampFrom(final Date date, final boolean multiday) {
        final StringBuilder fromBuilder = new StringBuilder();
        if (mEvent.isAllDay()) {
            final Formatter formatter = new Formatter(fromBuilder);
            DateUtils.formatDateRange(this, formatter, date.getTime(), date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR, "UTC");

            // append all-day for only day case
            if (!multiday) {
                fromBuilder.append(", ");
                fromBuilder.append(getString(R.string.event_all_day));
            }
        }
        else {
            fromBuilder.append(DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
            fromBuilder.append(", ");
            fromBuilder.append(DateUtils.formatDateTime(this, date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME));
        }
        return fromBuilder.toString();
    }

    /**
     * Returns the end part: for a multiday span the full date plus either the all-day label or the
     * end time; for a one-day timed event only the end time; for a one-day all-day event null.
     */
    private String getTimestampTo(final Date date, final boolean multiday) {
        // determine the timezone
        TimeZone timeZone;
        if (mEvent.isAllDay()) {
            timeZone = TimeZone.getTimeZone("UTC");
        }
        else {
            timeZone = TimeZone.getDefault();
        }

        // check if the dates span different months/days
        String to;
        if (multiday) {
            final StringBuilder toBuilder = new StringBuilder();
            final Formatter formatter = new Formatter(toBuilder);
            DateUtils.formatDateRange(this, formatter, date.getTime(), date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR,
                    timeZone.getID());
            toBuilder.append(", ");
            if (mEvent.isAllDay()) {
                toBuilder.append(getString(R.string.event_all_day));
            }
            else {
                // Writes through the same Formatter into toBuilder, so formatter.toString()
                // returns the date, the comma and the time together.
                DateUtils.formatDateRange(this, formatter, date.getTime(), date.getTime(),
                        DateUtils.FORMAT_SHOW_TIME, timeZone.getID());
            }
            to = formatter.toString();
        }
        else if (mEvent.isAllDay()) {
            to = null;
        }
        else {
            final Formatter formatter = new Formatter();
            DateUtils.formatDateRange(this, formatter, date.getTime(), date.getTime(),
                    DateUtils.FORMAT_SHOW_TIME, timeZone.getID());
            to = formatter.toString();
        }
        return to;
    }

    /**
     * The same editability rule as maybeLaunchEditor decides whether delete is offered.
     */
    private void onDeleteClicked() {
        if ((mEvent.isSharedWithAttendees() && !TextUtils.equals(mEvent.getCreatedBy(), mSession.getUser().getId())) ||
                !TextUtils.isEmpty(mEvent.getRRule()) && mInstanceStartDate == null) {
            Toast.makeText(this, R.string.event_not_deletable_message, Toast.LENGTH_SHORT).show();
        }
        else {
            // reset the selected option
            mSelectedDeleteOption = -1;
    
            final boolean recurring = !TextUtils.isEmpty(mEvent.getRRule());
    
            // build the dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
    
            builder.setTitle(R.string.title_delete_event);
            if (recurring) {
                final CharSequence[] options = {
                        getString(R.string.event_edit_instance_only_this_event),
                        getString(R.string.event_edit_instance_this_and_future_events),
                        getString(R.string.event_edit_instance_all_events)
                };
    
                // Passing -1 as the checked item shows no option selected, so a recurring event
                // needs an explicit choice before OK does anything.
                builder.setSingleChoiceItems(options, mSelectedDeleteOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        mSelectedDeleteOption = i;
                    }
                });
            }
            else if (mEvent.isSharedWithAttendees()) {
                // Non-recurring events have no choices, so mSelectedDeleteOption stays -1.
                builder.setMessage(R.string.message_delete_attendee_event);
            }
            else {
                builder.setMessage(R.string.message_delete_event);
            }
    
            // setup the positive (OK) button
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    // For a recurring event with nothing chosen, OK only closes the dialog and
                    // deletes nothing.
                    if (!recurring || mSelectedDeleteOption != -1) {
                        new AsyncTask<String, Void, Void>() {
                            private ProgressDialog dialog;
    
                            @Override
                            protected void onPreExecute() {
                                // No progress dialog is created once the screen is finishing,
                                // which is why onPostExecute checks it for null.
                                if (!isFinishing()) {
                                    dialog = new ProgressDialog(EventDetailActivity.this);
                                    dialog.setIndeterminate(true);
                                    dialog.setTitle(R.string.title_delete_event);
                                    dialog.setMessage(getString(R.string.wait));
                                    dialog.show();
                                }
                            }
    
                            @Override
                            protected Void doInBackground(final String... strings) {
                                // delete according to the selected option
                                if (mSelectedDeleteOption == 0) {
                                    // Option 0 and 1 need mInstanceStartDate, which the
                                    // editability check guarantees for recurring events.
                                    mCalendar.deleteInstance(mEvent, mInstanceStartDate);
                                }
                                else if (mSelectedDeleteOption == 1) {
                                    mCalendar.deleteInstancesFrom(mEvent, mInstanceStartDate);
                                }
                                else {
                                    // Option 2 and the -1 of a non-recurring event both delete the
                                    // whole event.
                                    mCalendar.deleteEvent(mEvent);
                                }
                                return null;
                            }
    
                            @Override
                            protected void onPostExecute(final Void aVoid) {
                                // dismiss the dialog
                                if (dialog != null && !isFinishing() && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                // The screen closes after the delete whether or not a progress
                                // dialog was shown.
                                finish();
                            }
                        }.execute();
                    }
                }
            });
    
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void showTags() {
        // Cleared first because this runs from both fillData and the loader callback, so tags are
        // never added twice.
        mWhoContainer.removeAllViews();

        // Nothing is drawn until the event has associated ids and the loader has delivered people.
        if (mEvent.getAssociatedUserIds() == null ||
                mEvent.getAssociatedUserIds().isEmpty() ||
                mWhoItems == null ||
                mWhoItems.isEmpty()) {
            return;
        }

        for (final WhoLoader.Item item : mWhoItems) {
            // Tags follow the loader's order; associated ids with no matching item get no tag.
            if (mEvent.getAssociatedUserIds().contains(item.getId())) {
                // Inflated against the container without attaching so it gets the container's
                // layout params, then added explicitly.
                final TextView tv = (TextView) getLayoutInflater().inflate(R.layout.who_tag, mWhoContainer, false);
                tv.setText(item.getFirstName());

                mWhoContainer.addView(tv);
            }
        }
    }

    private class WhoLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<WhoLoader.Item>> {

        @Override
        public Loader<List<WhoLoader.Item>> onCreateLoader(final int id, final Bundle args) {
            // The loader reads the session's current group at creation time.
            return new WhoLoader(EventDetailActivity.this, mSession.getCurrentGroup());
        }

        @Override
        public void onLoadFinished(final Loader<List<WhoLoader.Item>> loader, final List<WhoLoader.Item> items) {
            mWhoItems = items;
            showTags();
        }

        @Override
        public void onLoaderReset(final Loader<List<WhoLoader.Item>> loader) {
        }
    }
}
