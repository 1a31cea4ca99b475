/*
 * Screen for creating a calendar event in the current group. onCreate takes the calendar and
 * database from the application, binds the form views and seeds start and end times. It also
 * attaches listeners that keep the start no later than the end, gate paid features behind a
 * purchase dialog, and open dialogs for invitees, custom recurrence and repeat end. Dialog results
 * come back through the listener callbacks and are kept in fields until onDoneSelected builds an
 * Event, normalises all-day dates to UTC day bounds, attaches an RRULE, saves the event and
 * finishes. A loader supplies the group members offered in the who dialog.
 */
package com.belvomex.hubapp.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.couchbase.lite.Database;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.payment.PaidFeature;
import com.belvomex.hubapp.payment.PaymentActivityHelper;
import com.belvomex.hubapp.payment.PurchaseDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.tracking.EventTracker;
import com.belvomex.hubapp.widget.DateTimeInput;
import com.belvomex.hubapp.widget.ReselectionSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class AddEventActivity extends BaseFragmentActivity implements PurchaseDialogFragment.Listener,
        LoaderManager.LoaderCallbacks<List<WhoLoader.Item>> ,
        WhoDialogFragment.Listener,
        CustomRecurrenceDialog.Listener {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "AddEventActivity";

    /**
     * Optional intent extra; getDefaultStartDate keeps its day but replaces the time of day.
     */
    public static final String EXTRA_START_TIME = "startTime";  // long ms from epoch

    /**
     * Spinner positions index straight into this array, so the adapter built in onCreate must list
     * labels in the same order. Position 0 is the only choice exempt from the recurrence paywall,
     * and it is the one the spinner is reset to.
     */
    private static final RecurrencePreset[] RECURRENCE_PRESETS = RecurrencePreset.values();

    // loaders
    private static final int WHO_LOADER = 1;

    @Inject
    Session mSession;

    @Inject
    UpgradePolicy mUpgradePolicy;

    @Inject
    EventTracker mTracker;

    private PaymentActivityHelper mPaymentHelper;

    public AddEventActivity() {
    }

    private HubCalendar mCalendar;
    private Database mDatabase;

    // UI for info
    private EditText mNameInput;
    private EditText mLocationInput;
    private DateTimeInput mStartDateInput;
    private DateTimeInput mEndDateInput;
    private EditText mDescriptionInput;

    private CheckBox mAllDayCheckbox;
    private ReselectionSpinner mRepetitionSpinner;
    private Button mRepeatUntilButton;
    private TextView mRepeatUntilTitle;
    private TextView mWhoTitle;
    private Button mWhoButton;
    /**
     * Members from the last loader result. It stays empty until the load finishes, and until then
     * the who button does nothing.
     */
    private ArrayList<WhoLoader.Item> mWhoItems = new ArrayList<WhoLoader.Item>();
    /**
     * An empty list means everyone; the who button then shows the all-users label.
     */
    private List<String> mAssociatedUserIds = Collections.emptyList();

    /**
     * Set when a purchase dialog is opened and cleared when it is dismissed, so that dialogs never
     * stack and the note paywall is not triggered again while one is open.
     */
    private boolean mPayDialogShowing;

    /**
     * RRULE text from the custom recurrence dialog. It is cleared when another repeating preset is
     * picked, but not when NONE is picked.
     */
    private String mCustomRrule;
    /**
     * Last second of the chosen repeat-end day, or null to repeat forever.
     */
    private Date mRepeatUntil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HubApplication app = (HubApplication) getApplication();
        // The calendar is the one for the group that is current at creation time.
        mCalendar = app.getCalendar(app.getCurrentGroupId());
        mDatabase = app.getDb();

        setContentView(R.layout.add_event);

        // find view dependencies
        mNameInput = (EditText) findViewById(R.id.name);
        mLocationInput = (EditText) findViewById(R.id.location);
        mStartDateInput = (DateTimeInput) findViewById(R.id.from);
        mEndDateInput = (DateTimeInput) findViewById(R.id.to);
        mDescriptionInput = (EditText) findViewById(R.id.description);
        mAllDayCheckbox = (CheckBox) findViewById(R.id.all_day);
        mRepetitionSpinner = (ReselectionSpinner) findViewById(R.id.repetition);
        mRepeatUntilTitle = (TextView) findViewById(R.id.title_repeat_until);
        mRepeatUntilButton = (Button) findViewById(R.id.repeat_until);
        mWhoTitle = (TextView) findViewById(R.id.title_who);
        mWhoButton = (Button) findViewById(R.id.who);

        // defaults
        if (savedInstanceState == null) {
            mStartDateInput.setDate(getDefaultStartDate());
            mEndDateInput.setDate(getDefaultEndDate());
        }

        mStartDateInput.setDateSelectedListener(new DateTimeInput.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                Date start = mStartDateInput.getDate();
                Date end = mEndDateInput.getDate();
                // Moving the start past the end pushes the end to one hour after the new start;
                // for example, a start of 15:00 with an end of 14:30 gives an end of 16:00.
                if(start.after(end)) {
                    mEndDateInput.setDate(new Date(start.getTime() + TimeUnit.HOURS.toMillis(1)));
                }
            }
        });

        mEndDateInput.setDateSelectedListener(new DateTimeInput.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                Date start = mStartDateInput.getDate();
                Date end = mEndDateInput.getDate();
                // Moving the end before the start pulls the start back to equal the end, which
                // gives a zero-length event rather than a negative one.
                if(end.before(start)) {
                    mStartDateInput.setDate(mEndDateInput.getDate());
                }
            }
        });

        // show who selection
        mWhoTitle.setVisibility(View.VISIBLE);
        mWhoButton.setVisibility(View.VISIBLE);
        mWhoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The paywall check comes first. For unrestricted users the dialog opens only once
                // the loader has delivered members, so earlier taps are ignored.
                if (mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_WHO)) {
                    showPurchaseDialog("who");
                } else {
                    if (!mWhoItems.isEmpty()) {
                        DialogFragment dialog = new WhoDialogFragment();
                        Bundle args = new Bundle();
                        // The dialog gets the full member list plus the current selection as a
                        // plain array of ids; its result returns through onWhoUpdated.
                        args.putParcelableArrayList("items", mWhoItems);
                        String[] userIds = new String[mAssociatedUserIds.size()];
                        mAssociatedUserIds.toArray(userIds);
                        args.putStringArray("associatedUserIds", userIds);
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "whoDialog");
                    }
                }
            }
        });

        // special handling for description to prevent field click when user cancels the paywall
        mDescriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The focus listener fires again whenever focus returns, so the flag prevents
                    // a second dialog. Focusability is removed until onPurchaseDialogDismissed
                    // restores it.
                    if (!mPayDialogShowing
                            && mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_NOTE)) {
                        showPurchaseDialog("eventNote");
                        mDescriptionInput.clearFocus();
                        mDescriptionInput.setFocusable(false);
                    }
                }
            }
        });

        mAllDayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean allDay) {
                AddEventActivity.this.onAllDayToggled(allDay);
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Labels are added in enum order, so a spinner position maps to the same index in
        // RECURRENCE_PRESETS.
        for (RecurrencePreset preset : RECURRENCE_PRESETS) {
            adapter.add(preset.getLabel(getResources()));
        }

        mRepetitionSpinner.setAdapter(adapter);
        mRepetitionSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For restricted users, any choice other than position 0 opens the purchase dialog
                // and snaps the spinner back to position 0.
                if (position != 0
                        && mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_RECURRENCE)) {
                    showPurchaseDialog("eventRecurrence");
                    mRepetitionSpinner.setSelection(0);
                } else {
                    if(RECURRENCE_PRESETS[position].equals(RecurrencePreset.NONE)) {
                        mRepeatUntilTitle.setVisibility(View.GONE);
                        mRepeatUntilButton.setVisibility(View.GONE);
                    } else {
                        mRepeatUntilTitle.setVisibility(View.VISIBLE);
                        mRepeatUntilButton.setVisibility(View.VISIBLE);
                        if (RECURRENCE_PRESETS[position].equals(RecurrencePreset.CUSTOM)) {
                            CustomRecurrenceDialog dialog = new CustomRecurrenceDialog();
                            Bundle args = new Bundle();
                            // The dialog gets the current start time and any earlier custom rule;
                            // its result arrives in onRecurrenceSelected.
                            args.putLong("startDate", mStartDateInput.getDate().getTime());
                            args.putString("rrule", mCustomRrule);
                            dialog.setArguments(args);
                            dialog.show(getSupportFragmentManager(), "customRecurrence");
                        } else {
                            // Picking a fixed preset drops any earlier custom rule, so
                            // onDoneSelected uses the preset's own rule.
                            mCustomRrule = null;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mRepeatUntilButton.setOnClickListener(new View.OnClickListener() {

            private RepeatEndDialog.OnDateSetListener mListener =
                    new RepeatEndDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar cal = Calendar.getInstance();
                            cal.clear();
                            // cal.clear first drops the current time and milliseconds, so the
                            // result is exactly 23:59:59.000 local time and the whole chosen day
                            // falls inside the repeat range.
                            cal.set(year, monthOfYear - 1, dayOfMonth, 23, 59, 59); // calendar enumerates months from 0
                            mRepeatUntil = cal.getTime();
                            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY;
                            mRepeatUntilButton.setText(DateUtils.formatDateTime(AddEventActivity.this, cal.getTimeInMillis(), flags));
                        }

                        @Override
                        public void onDateUnset() {
                            // Unsetting means the rule repeats without an end.
                            mRepeatUntil = null;
                            mRepeatUntilButton.setText(getString(R.string.event_repeat_forever));
                        }
                    };

            @Override
            public void onClick(View view) {
                // The picker opens on the saved repeat end, or else on the event's end date, or
                // else on today.
                Calendar cal = Calendar.getInstance();
                if (mRepeatUntil != null) {
                    cal.setTime(mRepeatUntil);
                } else if (mEndDateInput.getDate() != null) {
                    cal.setTime(mEndDateInput.getDate());
                }
                RepeatEndDialog dialog = new RepeatEndDialog(AddEventActivity.this, mListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                CalendarView calendarView = dialog.getDatePicker().getCalendarView();
                calendarView.setShowWeekNumber(false);
                calendarView.setFirstDayOfWeek(Calendar.SUNDAY);

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        mPaymentHelper = new PaymentActivityHelper(this);

        // The result arrives in onLoadFinished; until then mWhoItems stays empty.
        getSupportLoaderManager().initLoader(WHO_LOADER, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper is set to null after disposal so it is not disposed twice.
        if(mPaymentHelper != null) {
            mPaymentHelper.dispose();
            mPaymentHelper = null;
        }

        getSupportLoaderManager().destroyLoader(WHO_LOADER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code used by the payment flow goes to the helper; every other result
        // goes to the base class.
        if(requestCode == 702058) {
            mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_edit_event, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Up navigation leaves without saving; only the done item saves, through onDoneSelected.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        } else if (item.getItemId() == R.id.done) {
            onDoneSelected();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Takes the day from EXTRA_START_TIME if present, otherwise today, and the hour from the
     * current time, then rounds up to the next half hour. For example, 14:10 gives 14:30, 14:30
     * stays 14:30, 14:45 gives 15:00 and 14:00 stays 14:00.
     */
    private Date getDefaultStartDate() {
        Calendar now = Calendar.getInstance();
        Calendar eventStart = Calendar.getInstance();

        // set the date to sent time, if specified
        if(getIntent().hasExtra(EXTRA_START_TIME)) {
            eventStart.setTimeInMillis(getIntent().getLongExtra(EXTRA_START_TIME, now.getTimeInMillis()));
        }
        // set the same hour as in the current time, zero out minutes, seconds and ms
        eventStart.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        eventStart.set(Calendar.MINUTE, 0);
        eventStart.set(Calendar.SECOND, 0);
        eventStart.set(Calendar.MILLISECOND, 0);

        // advance to the next half hour interval if current minutes are beyond the 0/30 marks
        if (now.get(Calendar.MINUTE) > 30) {
            // Adding an hour past 23:00 rolls into the next day, so 23:40 gives 00:00 of the
            // following day.
            eventStart.add(Calendar.HOUR, 1);
        } else if (now.get(Calendar.MINUTE) > 0) {
            eventStart.add(Calendar.MINUTE, 30);
        }

        return eventStart.getTime();
    }

    private Date getDefaultEndDate() {
        // This calls getDefaultStartDate again, so the end is one hour after a freshly computed
        // start that reads the clock a second time.
        return new Date(getDefaultStartDate().getTime() + TimeUnit.HOURS.toMillis(1));
    }

    private void onAllDayToggled(boolean allDay) {
        // Only the inputs' display changes; the stored dates keep their times until onDoneSelected
        // normalises them.
        mStartDateInput.setShowsTime(!allDay);
        mEndDateInput.setShowsTime(!allDay);
    }

    /**
     * If the name is empty it shows an error and stays on the screen. Otherwise it builds the
     * Event from the form, saves it to the calendar, tracks it and closes with RESULT_OK.
     */
    private void onDoneSelected() {
        // Clears any earlier error so that a corrected name does not keep the old message.
        mNameInput.setError(null);

        if (TextUtils.isEmpty(mNameInput.getText())) {
            mNameInput.setError(getResources().getString(R.string.event_no_name_error));
        } else {
            // create event, save
            Event event = new Event();
            event.setName(mNameInput.getText().toString());
            event.setLocation(mLocationInput.getText().toString());
            event.setStartDate(mStartDateInput.getDate());
            event.setEndDate(mEndDateInput.getDate());
            event.setDescription(mDescriptionInput.getText().toString());
            event.setAllDay(mAllDayCheckbox.isChecked());
            event.setAssociatedUserIds(mAssociatedUserIds);

            // The device's current zone id is stored with the event.
            event.setTimeZone(TimeZone.getDefault().getID());

            // All-day events are stored as UTC day bounds taken from the local calendar dates.
            // With local start and end both on day D, the stored range runs from D 00:00:00 UTC to
            // D 23:59:59 UTC.
            if(event.isAllDay()) {
                Calendar cal = Calendar.getInstance();
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // clear zeroes the time fields, so set(year, month, day) yields exactly midnight
                // UTC.
                utc.clear();
                cal.setTime(event.getStartDate());
                utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                event.setStartDate(utc.getTime());
                cal.setTime(event.getEndDate());
                utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // Adding a day and then subtracting one second gives the last second of the end
                // day.
                utc.add(Calendar.DATE, 1);
                utc.add(Calendar.SECOND, -1);
                event.setEndDate(utc.getTime());
            }

            // The selected spinner position is used directly as the preset index.
            RecurrencePreset selectedRecurrence = RECURRENCE_PRESETS[mRepetitionSpinner.getSelectedItemPosition()];
            if(selectedRecurrence.equals(RecurrencePreset.CUSTOM)) {
                // The custom rule text is parsed so the repeat-end date can replace its until
                // field before the rule is written back as a string.
                EventRecurrence rule = new EventRecurrence();
                rule.parse(mCustomRrule);
                if (mRepeatUntil != null) {
                    rule.until = RecurrencePreset.getUntil(mRepeatUntil, event.isAllDay());
                }
                event.setRRule(rule.toString());

            } else if (!selectedRecurrence.equals(RecurrencePreset.NONE)) {
                // Fixed presets build their rule from the repeat end and the all-day flag; NONE
                // leaves the event without a rule.
                event.setRRule(selectedRecurrence.getRRule(mRepeatUntil, event.isAllDay()));
            }

            mCalendar.addEvent(event);

            mTracker.trackEventAdded();

            setResult(RESULT_OK);
            finish();
        }
    }

    private void showPurchaseDialog(String entryPoint) {
        // The flag stays set until onPurchaseDialogDismissed, so repeated triggers while a dialog
        // is open do nothing.
        if(!mPayDialogShowing) {
            mPaymentHelper.showFeatureRestrictionDialog(entryPoint);
            mPayDialogShowing = true;
        }
    }

    @Override
    public void onPurchaseRequest(String entryPoint, String sku) {
        mPaymentHelper.onPurchaseRequest(entryPoint, sku);
    }

    @Override
    public void onPurchaseDialogDismissed() {
        // Restores the focusability removed by the description focus listener, and clears the flag
        // so the paywall can be shown again.
        mDescriptionInput.setFocusable(true);
        mDescriptionInput.setFocusableInTouchMode(true);

        mPayDialogShowing = false;
    }

    @Override
    public Loader<List<WhoLoader.Item>> onCreateLoader(int id, Bundle bundle) {
        // Members are loaded for the session's current group.
        return new WhoLoader(this, mSession.getCurrentGroup());
    }

    @Override
    public void onLoadFinished(Loader<List<WhoLoader.Item>> listLoader, List<WhoLoader.Item> items) {
        // Copied into an ArrayList because the who dialog receives it through
        // putParcelableArrayList.
        mWhoItems = new ArrayList<WhoLoader.Item>(items);  // store for alert dialog
        if(mAssociatedUserIds == null || mAssociatedUserIds.isEmpty()) {
            mWhoButton.setText(R.string.event_who_all);
        } else {
            // find our associated users, build list of names
            List<String> names = new ArrayList<String>(items.size());
            for(WhoLoader.Item item : items) {
                if(mAssociatedUserIds.contains(item.getId())) {
                    names.add(item.getName());
                }
            }
            mWhoButton.setText(TextUtils.join(", ", names));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<WhoLoader.Item>> listLoader) {
        // nothing to do
    }

    @Override
    public void onWhoUpdated(List<WhoLoader.Item> who) {
        // An empty selection resets to everyone. Otherwise ids and names are collected in the
        // dialog's order, and the button shows the names joined by commas.
        if(who.isEmpty()) {
            mAssociatedUserIds = Collections.emptyList();
            mWhoButton.setText(R.string.event_who_all);

        } else {
            List<String> userIds = new ArrayList<String>(who.size());
            List<String> names = new ArrayList<String>(who.size());

            for (WhoLoader.Item item : who) {
                userIds.add(item.getId());
                names.add(item.getName());
            }

            mAssociatedUserIds = userIds;
            mWhoButton.setText(TextUtils.join(", ", names));
        }
    }

    @Override
    public void onRecurrenceSelected(String rrule) {
        Log.d(TAG, "selected rrule: " + rrule);
        // The rule is only stored here; onDoneSelected parses it and applies the repeat-end date.
        mCustomRrule = rrule;
    }
}
