/*
 * Edits an existing calendar event, taken from the current group's calendar either by document id
 * or by a device calendar id plus event id, and optionally focused on one occurrence of a
 * recurring series. onCreate decides whether the stored recurrence rule is kept as a custom rule,
 * then prepareForm wires the listeners and adapters and populateForm fills the inputs; a loader
 * supplies the group members for the "who" picker. On save, didMakeChanges sorts the edit into
 * UNCHANGED, ONLY_RRULE or DETAILS, and onSaveRequested uses that, plus confirmation and mode
 * dialogs, to choose saveEvent (whole series), saveEventException (one occurrence) or
 * saveFutureEvents (split the series at this occurrence). Paid features (who, note, recurrence,
 * reminder) are checked against UpgradePolicy; a restricted change opens a purchase dialog and the
 * control is put back. mCustomRrule, mRepeatUntil, mAssociatedUserIds and mInstanceStartDate are
 * shared between the listeners and the save paths.
 */
package com.belvomex.hubapp.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.BaseFragmentActivity;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.data.EventAlertTime;
import com.belvomex.hubapp.helper.CalendarHelper;
import com.belvomex.hubapp.payment.PaidFeature;
import com.belvomex.hubapp.payment.PaymentActivityHelper;
import com.belvomex.hubapp.payment.PurchaseDialogFragment;
import com.belvomex.hubapp.payment.UpgradePolicy;
import com.belvomex.hubapp.shared.EventRecurrence;
import com.belvomex.hubapp.shared.SharedCalendarHelper;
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

/**
 * Also acts as the callback target for the purchase dialog, the who dialog, the who loader and the
 * custom recurrence dialog.
 */
public class EditEventActivity extends BaseFragmentActivity implements
        PurchaseDialogFragment.Listener, WhoDialogFragment.Listener, LoaderManager.LoaderCallbacks<List<WhoLoader.Item>>,
        CustomRecurrenceDialog.Listener {

    private final static String TAG = "EditEventActivity";

    /**
     * The event is chosen by EXTRA_DOCUMENT_ID if present, otherwise by EXTRA_CALENDAR_ID and
     * EXTRA_EVENT_ID together, both of which must be above zero.
     */
    public final static String EXTRA_EVENT_ID = "eventId";
    public final static String EXTRA_CALENDAR_ID = "calendarId";
    public final static String EXTRA_DOCUMENT_ID = "documentId";
    /**
     * Epoch milliseconds of the occurrence being edited; saveEvent also writes the event's new
     * start under this key in its result.
     */
    public final static String EXTRA_INSTANCE_START = "instanceStart";

    /**
     * Shares the "eventId" key with EXTRA_EVENT_ID but carries the new event's document id from
     * saveEventException and saveFutureEvents.
     */
    public final static String RESULT_EXTRA_EVENT_ID = "eventId";

    /**
     * Filled by the injection adapter before use; its current group selects which members the who
     * loader reads.
     */
    @Inject
    Session mSession;

    /**
     * Decides for each PaidFeature whether the edit is blocked behind the purchase dialog.
     */
    @Inject
    UpgradePolicy mUpgradePolicy;

    private HubCalendar mCalendar;

    private Event mEvent;
    /**
     * Start of the occurrence being edited; null means the form shows and edits the series' own
     * start and end.
     */
    private Date mInstanceStartDate;

    private EditText mNameInput;
    private EditText mLocationInput;
    private DateTimeInput mStartDateInput;
    private DateTimeInput mEndDateInput;
    private EditText mDescriptionInput;
    private CheckBox mAllDayCheckbox;
    private ReselectionSpinner mRepetitionSpinner;
    private TextView mRepeatUntilTitle;
    private Button mRepeatUntilButton;
    private TextView mAlertTitle;
    private Spinner mAlertSpinner;
    private TextView mWhoTitle;
    private Button mWhoButton;

    /**
     * Spinner position chosen in populateForm; a restricted recurrence change is reverted to it,
     * and with no rule it stays at its default of 0.
     */
    private int mOriginalRepetitionSpinnerPosition;

    private PaymentActivityHelper mPaymentHelper;

    /**
     * Null means the series repeats forever; dates picked in the dialog are the chosen day at
     * 23:59:59 local time.
     */
    private Date mRepeatUntil;
    /**
     * Holds the rule as text while the CUSTOM preset applies; picking any other preset clears it,
     * and onRecurrenceSelected replaces it.
     */
    private String mCustomRrule;

    /**
     * Empty until the loader finishes, and the who button does nothing while it is empty and the
     * feature is not restricted.
     */
    private ArrayList<WhoLoader.Item> mWhoItems = new ArrayList<WhoLoader.Item>();
    /**
     * Empty means "All"; it takes the event's list in onCreate, which may be null, so every reader
     * checks for null.
     */
    private List<String> mAssociatedUserIds = Collections.emptyList();

    private static final int WHO_LOADER = 1;

    /**
     * Spinner positions index straight into this array, so the adapter labels are added in the
     * same order.
     */
    private static final RecurrencePreset[] RECURRENCE_PRESETS = RecurrencePreset.values();

    /**
     * UNCHANGED closes without saving, ONLY_RRULE on a recurring event goes straight to
     * saveFutureEvents, and DETAILS on a recurring event asks which instances to change.
     */
    private static enum ChangeType {
        UNCHANGED,
        ONLY_RRULE,
        DETAILS,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HubApplication app = (HubApplication) getApplication();
        // Every lookup and save in this screen goes through the calendar of the group current at
        // creation.
        mCalendar = app.getCalendar(app.getCurrentGroupId());

        setContentView(R.layout.add_event);

        mNameInput = (EditText) findViewById(R.id.name);
        mLocationInput = (EditText) findViewById(R.id.location);
        mStartDateInput = (DateTimeInput) findViewById(R.id.from);
        mEndDateInput = (DateTimeInput) findViewById(R.id.to);
        mDescriptionInput = (EditText) findViewById(R.id.description);
        mAllDayCheckbox = (CheckBox) findViewById(R.id.all_day);
        mRepetitionSpinner = (ReselectionSpinner) findViewById(R.id.repetition);
        mRepeatUntilTitle = (TextView) findViewById(R.id.title_repeat_until);
        mRepeatUntilButton = (Button) findViewById(R.id.repeat_until);
        mAlertTitle = (TextView) findViewById(R.id.title_alert);
        mAlertSpinner = (Spinner) findViewById(R.id.alert);
        mWhoTitle = (TextView) findViewById(R.id.title_who);
        mWhoButton = (Button) findViewById(R.id.who);

        String documentId = getIntent().getStringExtra(EXTRA_DOCUMENT_ID);
        // A default of 0 stands for an absent extra, which the check below rejects.
        long calendarId = getIntent().getLongExtra(EXTRA_CALENDAR_ID, 0);
        long eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, 0);

        // A document id takes precedence over the device calendar and event ids.
        if (documentId != null) {
            mEvent = mCalendar.getEvent(documentId);
        } else if (calendarId > 0 && eventId > 0) {
            mEvent = mCalendar.getDeviceEvent(calendarId, eventId);
        }

        // hasExtra guards the read, so the 0 default never turns into an instance start at the
        // epoch.
        if (getIntent().hasExtra(EXTRA_INSTANCE_START)) {
            mInstanceStartDate = new Date(getIntent().getLongExtra(EXTRA_INSTANCE_START, 0));
        }

        // A rule with BYDAY or BYMONTHDAY parts, or an interval the presets don't cover, is kept
        // verbatim as the custom rule. Weekly still maps to a preset up to interval 2; other
        // frequencies only at interval 1.
        if (!TextUtils.isEmpty(mEvent.getRRule())) {
            // If this has non-trivial BYDAY or BYMONTHDAY lines, handle as custom recurrence
            EventRecurrence recurrence = new EventRecurrence();
            // A parse failure is only logged, and the test below then runs on whatever the
            // recurrence object holds.
            try {
                recurrence.parse(mEvent.getRRule());
            } catch (EventRecurrence.InvalidFormatException e) {
                Log.e(TAG, "failed to parse rrule: " + mEvent.getRRule(), e);
            }
            // Worked example: FREQ=WEEKLY;INTERVAL=2 still maps to a preset, while
            // FREQ=WEEKLY;INTERVAL=3 or FREQ=MONTHLY;INTERVAL=2 is kept as the custom rule.
            if (recurrence.bydayCount > 0 || recurrence.bymonthdayCount > 0
                    || (recurrence.freq == EventRecurrence.WEEKLY && recurrence.interval > 2)
                    || (recurrence.freq != EventRecurrence.WEEKLY && recurrence.interval > 1)) {
                mCustomRrule = mEvent.getRRule();
            }
        }

        mAssociatedUserIds = mEvent.getAssociatedUserIds();

        mPaymentHelper = new PaymentActivityHelper(this);

        // prepareForm must come first: the spinner adapters have to exist before populateForm
        // selects positions, and the all-day listener must already be set so that setChecked also
        // hides the time fields.
        prepareForm();
        populateForm();

        // Results arrive in onLoadFinished under WHO_LOADER.
        getSupportLoaderManager().initLoader(WHO_LOADER, null, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with this request code go to the payment helper; every other result goes to the
        // base class.
        if (requestCode == 702058) {
            mPaymentHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPaymentHelper != null) {
            mPaymentHelper.dispose();
            mPaymentHelper = null;
        }

        // The loader is dropped when the activity is destroyed, after the payment helper is
        // disposed.
        getSupportLoaderManager().destroyLoader(WHO_LOADER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_edit_event, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation leaves without saving, so any edits are discarded.
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.done:
                // false means the attendee warning has not been accepted yet, so a shared event
                // first shows the confirmation dialog.
                onSaveRequested(false);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void prepareForm() {
        mStartDateInput.setDateSelectedListener(new DateTimeInput.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Both inputs are read instead of the passed date, because the same check has to
                // hold whichever value changed.
                Date start = mStartDateInput.getDate();
                Date end = mEndDateInput.getDate();

                // Example: with the end at 14:00, moving the start to 15:00 moves the end to
                // 16:00, one hour after the new start.
                if (start.after(end)) {
                    mEndDateInput.setDate(new Date(start.getTime() + TimeUnit.HOURS.toMillis(1)));
                }
            }
        });

        mEndDateInput.setDateSelectedListener(new DateTimeInput.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                Date start = mStartDateInput.getDate();
                Date end = mEndDateInput.getDate();

                // Unlike the start listener, this pulls the start to exactly the end, leaving a
                // zero-length event rather than adding an hour.
                if (end.before(start)) {
                    mStartDateInput.setDate(mEndDateInput.getDate());
                }
            }
        });

        mWhoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restriction is checked before the item list, so restricted users see the
                // purchase dialog even before members have loaded.
                if (mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_WHO)) {
                    showPurchaseDialog("who");
                } else if (!mWhoItems.isEmpty()) {
                    DialogFragment dialogFragment = new WhoDialogFragment();
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("items", mWhoItems);
                    // Converted to a String array with a null fallback because the dialog's bundle
                    // takes an array.
                    List<String> userIds = mAssociatedUserIds != null
                            ? mAssociatedUserIds : Collections.<String>emptyList();
                    String[] associatedUserIds = new String[userIds.size()];
                    args.putStringArray("associatedUserIds",
                            userIds.toArray(associatedUserIds));
                    dialogFragment.setArguments(args);
                    dialogFragment.show(getSupportFragmentManager(), "whoDialog");
                }
            }
        });

        // The who row is only shown for hub events; for other events it stays as the layout sets
        // it.
        if (mEvent.isHubEvent()) {
            mWhoTitle.setVisibility(View.VISIBLE);
            mWhoButton.setVisibility(View.VISIBLE);
        }

        mDescriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Besides showing the dialog, the field is made unfocusable, and nothing here
                // makes it focusable again, so it cannot be typed into for the rest of this
                // activity.
                if (focused && mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_NOTE)) {
                    showPurchaseDialog("eventNote");
                    mDescriptionInput.clearFocus();
                    mDescriptionInput.setFocusable(false);
                }
            }
        });

        mAllDayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onAllDayToggled(isChecked);
            }
        });

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // One label per preset, added in enum order to match RECURRENCE_PRESETS positions.
        for (RecurrencePreset preset : RECURRENCE_PRESETS) {
            spinnerAdapter.add(preset.getLabel(getResources()));
        }
        mRepetitionSpinner.setAdapter(spinnerAdapter);
        mRepetitionSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
            private boolean mFirst = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mFirst) {
                    // Ignore the initial selection made while populating the form.
                    mFirst = false;
                    return;
                }

                // Only a move away from the starting position is restricted; the reverting
                // setSelection lands on that position again, which passes this check.
                if (position != mOriginalRepetitionSpinnerPosition &&
                        mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_RECURRENCE)) {
                    showPurchaseDialog("eventRecurrence");
                    mRepetitionSpinner.setSelection(mOriginalRepetitionSpinnerPosition);
                } else {
                    if (RECURRENCE_PRESETS[position].equals(RecurrencePreset.NONE)) {
                        // Without repetition there is no end date to pick, so the repeat-until row
                        // is hidden.
                        mRepeatUntilTitle.setVisibility(View.GONE);
                        mRepeatUntilButton.setVisibility(View.GONE);
                    } else {
                        mRepeatUntilTitle.setVisibility(View.VISIBLE);
                        mRepeatUntilButton.setVisibility(View.VISIBLE);

                        // The custom dialog receives the start date, a rule to begin from and the
                        // event's time zone; its choice comes back through onRecurrenceSelected.
                        if (RECURRENCE_PRESETS[position].equals(RecurrencePreset.CUSTOM)) {
                            DialogFragment dialogFragment = new CustomRecurrenceDialog();
                            Bundle args = new Bundle();
                            args.putLong("startDate", mStartDateInput.getDate().getTime());
                            // The rule already chosen in this session wins; otherwise the dialog
                            // starts from the event's stored rule.
                            String rrule = mCustomRrule;
                            if (TextUtils.isEmpty(rrule)) {
                                rrule = mEvent.getRRule();
                            }
                            args.putString("rrule", rrule);
                            args.putString("timeZone", mEvent.getTimeZone());
                            dialogFragment.setArguments(args);
                            dialogFragment.show(getSupportFragmentManager(), "customRecurrence");
                        } else {
                            // The custom RRULE should only be used if the custom option is
                            // currently selected.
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
            private RepeatEndDialog.OnDateSetListener mListener = new RepeatEndDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // clear() zeroes the milliseconds, and 23:59:59 makes the series include the
                    // chosen day itself.
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.set(year, monthOfYear - 1, dayOfMonth, 23, 59, 59);
                    setRepeatUntil(cal.getTime());
                }

                @Override
                public void onDateUnset() {
                    setRepeatUntil(null);
                }
            };

            @Override
            public void onClick(View v) {
                // The picker opens on the current repeat end, else on the event's end date, else
                // on today.
                Calendar cal = Calendar.getInstance();
                if (mRepeatUntil != null) {
                    cal.setTime(mRepeatUntil);
                } else if (mEndDateInput.getDate() != null) {
                    cal.setTime(mEndDateInput.getDate());
                }
                // The picker is seeded from Calendar.MONTH and Calendar.DATE of the chosen date.
                RepeatEndDialog dialog = new RepeatEndDialog(EditEventActivity.this, mListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

                DatePicker calView = dialog.getDatePicker();
                CalendarView c = calView.getCalendarView();
                // Week numbers are hidden and weeks start on Sunday in the dialog's calendar view.
                c.setShowWeekNumber(false);
                c.setFirstDayOfWeek(Calendar.SUNDAY);

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // Only hub events get an alert adapter; for other events getSelectedItem returns null,
        // which the change check and the save paths treat as no reminder.
        if (mEvent.isHubEvent()) {
            mAlertTitle.setVisibility(View.VISIBLE);
            mAlertSpinner.setVisibility(View.VISIBLE);

            ArrayAdapter<EventAlertTime> alertAdapter = new ArrayAdapter<EventAlertTime>(this,
                    android.R.layout.simple_list_item_1);

            // Alert choices come from EventAlertTime's default list, in that order; loadSavedAlert
            // finds the saved offset among them.
            for (EventAlertTime offset : EventAlertTime.getDefaultOffsets(this)) {
                alertAdapter.add(offset);
            }

            mAlertSpinner.setAdapter(alertAdapter);
        }
    }

    private void populateForm() {
        mNameInput.setText(mEvent.getName());

        // Only non-empty values are set, so an empty location leaves the input untouched.
        if (!TextUtils.isEmpty(mEvent.getLocation())) {
            mLocationInput.setText(mEvent.getLocation());
        }

        Date startDate, endDate;
        if (mInstanceStartDate != null) {
            startDate = mInstanceStartDate;
        } else {
            startDate  = mEvent.getStartDate();
        }

        // The occurrence keeps the series duration: a series from 10:00 to 11:00 opened at an
        // occurrence starting Tuesday 10:00 shows Tuesday 11:00 as its end.
        if (mInstanceStartDate != null) {
            endDate = new Date(mInstanceStartDate.getTime()
                    + mEvent.getEndDate().getTime() - mEvent.getStartDate().getTime());
        } else {
            endDate  = mEvent.getEndDate();
        }

        // All-day dates are stored at UTC midnight; rebuilding them from UTC year, month and day
        // at local midnight keeps the same calendar day, which zones behind UTC would otherwise
        // show as the day before.
        if (mEvent.isAllDay()) {
            Calendar utcCalTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar calTime = Calendar.getInstance();
            calTime.clear();
            utcCalTime.setTime(startDate);
            calTime.set(utcCalTime.get(Calendar.YEAR),
                    utcCalTime.get(Calendar.MONTH), utcCalTime.get(Calendar.DAY_OF_MONTH));
            mStartDateInput.setDate(calTime.getTime());

            // calTime is reused; set() only replaces year, month and day, and the time fields stay
            // zero from clear().
            utcCalTime.setTime(endDate);
            calTime.set(utcCalTime.get(Calendar.YEAR),
                    utcCalTime.get(Calendar.MONTH), utcCalTime.get(Calendar.DAY_OF_MONTH));
            mEndDateInput.setDate(calTime.getTime());
        } else {
            mStartDateInput.setDate(startDate);
            mEndDateInput.setDate(endDate);
        }

        if (!TextUtils.isEmpty(mEvent.getDescription())) {
            mDescriptionInput.setText(mEvent.getDescription());
        }

        // This fires the checkbox listener set in prepareForm, which hides the time parts for
        // all-day events.
        mAllDayCheckbox.setChecked(mEvent.isAllDay());

        if (!TextUtils.isEmpty(mEvent.getRRule())) {
            mRepeatUntilTitle.setVisibility(View.VISIBLE);
            mRepeatUntilButton.setVisibility(View.VISIBLE);

            EventRecurrence recurrence = new EventRecurrence();
            // An unparsable rule falls back to daily, interval 1, so preset matching still has
            // values. An interval of 0 is treated as 1.
            try {
                recurrence.parse(mEvent.getRRule());
            } catch (EventRecurrence.InvalidFormatException e) {
                Log.e("EditEventActivity", "failed to parse rrule: " + mEvent.getRRule(), e);
                recurrence.freq = EventRecurrence.DAILY;
                recurrence.interval = 1;
            }
            if (recurrence.interval == 0) {
                recurrence.interval = 1;
            }

            // The loop does not stop at a match, so the last matching preset wins; a stored custom
            // rule forces the CUSTOM position instead of a frequency match.
            int customRecurrencePosition = 0;
            boolean found = false;
            for (int i = 0; i < RECURRENCE_PRESETS.length; i++) {
                RecurrencePreset preset = RECURRENCE_PRESETS[i];
                if ((recurrence.freq == preset.getFrequency() && recurrence.interval == preset.getInterval() &&
                        mCustomRrule == null) || (preset.equals(RecurrencePreset.CUSTOM) && mCustomRrule != null)) {
                    mOriginalRepetitionSpinnerPosition = i;
                    mRepetitionSpinner.setSelection(i);
                    found = true;
                }

                if (preset.equals(RecurrencePreset.CUSTOM)) {
                    customRecurrencePosition = i;
                }
            }

            // A rule that no preset matches falls back to the CUSTOM position.
            if (!found) {
                mOriginalRepetitionSpinnerPosition = customRecurrencePosition;
                mRepetitionSpinner.setSelection(customRecurrencePosition);
            }

            // A rule with UNTIL shows that end on the repeat-until button; otherwise the button
            // keeps its layout text.
            if (!TextUtils.isEmpty(recurrence.until)) {
                setRepeatUntil(SharedCalendarHelper.parseRRuleUntil(recurrence.until));
            }
        } else {
            mRepetitionSpinner.setSelection(0);
        }

        if (mEvent.isHubEvent()) {
            // Only hub events have an alert adapter for the saved reminder to select.
            loadSavedAlert();
        }
    }

    private void loadSavedAlert() {
        // The stored reminder offset is read on a background thread, and the spinner is only
        // updated in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Long>() {
            @Override
            protected Long doInBackground(Void... params) {
                return CalendarHelper.getReminderOffset((HubApplication) getApplication(),
                        mEvent.getDocumentId());
            }

            @Override
            protected void onPostExecute(Long reminderOffset) {
                // Null means no saved reminder, so the spinner keeps its first entry and no
                // restriction listener is installed.
                if (reminderOffset == null) {
                    return;
                }

                ArrayAdapter<EventAlertTime> alertAdapter =
                        (ArrayAdapter<EventAlertTime>) mAlertSpinner.getAdapter();
                for (int i = 0; i < alertAdapter.getCount(); i++) {
                    final EventAlertTime alert = alertAdapter.getItem(i);

                    // Entries match by exact offset in milliseconds; entries with a null offset
                    // never match.
                    if (alert.getOffsetMillis() == null || !alert.getOffsetMillis().equals(reminderOffset)) {
                        continue;
                    }

                    mAlertSpinner.setSelection(i);

                    final int originalPosition = i;
                    // The restriction listener is only installed when a saved offset matches, so
                    // with no saved reminder or no match, alert changes are never blocked.
                    mAlertSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Keeping the matched index lets the reverting setSelection pass this
                            // check instead of showing the dialog again.
                            if (i != originalPosition && mUpgradePolicy.shouldApplyFeatureRestriction(PaidFeature.EVENT_REMINDER)) {
                                showPurchaseDialog("eventReminder");
                                mAlertSpinner.setSelection(originalPosition);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    // Only the first matching entry is selected.
                    break;
                }

            }
        }.execute();
    }

    private void onAllDayToggled(boolean isAllDay) {
        // All-day events hide the time part of both inputs, and clearing the box shows it again.
        mStartDateInput.setShowsTime(!isAllDay);
        mEndDateInput.setShowsTime(!isAllDay);
    }

    private void setRepeatUntil(Date date) {
        mRepeatUntil = date;

        if (mRepeatUntil != null) {
            // Shows abbreviated weekday and month with the day and year.
            int flags = DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_MONTH;
            mRepeatUntilButton.setText(DateUtils.formatDateTime(this, mRepeatUntil.getTime(),flags));
        } else {
            // A null end is shown as repeating forever.
            mRepeatUntilButton.setText(getString(R.string.event_repeat_forever));
        }
    }

    /**
     * Checks run in order: nothing changed closes with RESULT_OK, a shared event needs the
     * attendee warning first, a recurring event goes by change type, and a non-recurring event is
     * saved whole.
     */
    private void onSaveRequested(boolean attendeeShareConfirmed) {
        ChangeType changeType = didMakeChanges();
        if (changeType == ChangeType.UNCHANGED) {
            setResult(RESULT_OK);
            finish();
        } else if (mEvent.isSharedWithAttendees() && !attendeeShareConfirmed) {
            DialogFragment dialogFragment = new ConfirmAttendeeEditDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "confirmEdit");
        } else if (!TextUtils.isEmpty(mEvent.getRRule())) {
            if (changeType.equals(ChangeType.DETAILS)) {
                DialogFragment dialogFragment = new EditRecurringModeDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "recurringMode");
            } else if (changeType.equals(ChangeType.ONLY_RRULE)) {
                saveFutureEvents();
            }
        } else {
            saveEvent();
        }
    }

    /**
     * Null and empty count as equal: (null, "") gives true, ("a", null) gives false, and anything
     * else is compared exactly.
     */
    private boolean fuzzyEquals(String string1, String string2) {
        if (TextUtils.isEmpty(string1) && TextUtils.isEmpty(string2)) {
            return true;
        } else {
            return TextUtils.equals(string1, string2);
        }
    }

    /**
     * Text fields and all-day come first, then users, alert, dates and finally the rule; any
     * earlier difference returns DETAILS, so ONLY_RRULE means only the recurrence changed.
     */
    private ChangeType didMakeChanges() {
        ChangeType changeType;
        if (!fuzzyEquals(mEvent.getName(), mNameInput.getText().toString()) ||
                !fuzzyEquals(mEvent.getLocation(), mLocationInput.getText().toString()) ||
                !fuzzyEquals(mEvent.getDescription(), mDescriptionInput.getText().toString()) ||
                mEvent.isAllDay() != mAllDayCheckbox.isChecked()) {
            changeType = ChangeType.DETAILS;
        } else {
            List<String> oldUserIds;
            if (mEvent.getAssociatedUserIds() != null) {
                oldUserIds = mEvent.getAssociatedUserIds();
            } else {
                oldUserIds = Collections.emptyList();
            }
            List<String> newUserIds;
            if (mAssociatedUserIds != null) {
                newUserIds = mAssociatedUserIds;
            } else {
                newUserIds = Collections.emptyList();
            }
            // Equal size plus containsAll compares the lists regardless of order.
            if (oldUserIds.size() != newUserIds.size() || !oldUserIds.containsAll(newUserIds)) {
                return ChangeType.DETAILS;
            } else {
                EventAlertTime selectedAlert = (EventAlertTime) mAlertSpinner.getSelectedItem();
                // A negative stored offset means no reminder; it counts as a change when a stored
                // reminder is set to "none", or when the chosen offset differs from the stored
                // one.
                if (selectedAlert != null &&
                        ((mEvent.getReminderOffset() >= 0 && selectedAlert.getOffsetMillis() == null) ||
                        (selectedAlert.getOffsetMillis() != null &&
                                mEvent.getReminderOffset() != selectedAlert.getOffsetMillis()))) {
                    return ChangeType.DETAILS;
                }

                boolean dateChanged;
                // When editing an occurrence, the inputs are compared with that occurrence's start
                // and end rather than the series' own dates.
                if (mInstanceStartDate != null) {
                    Date instanceEndDate = new Date(mInstanceStartDate.getTime()
                            + mEvent.getEndDate().getTime() - mEvent.getStartDate().getTime());
                    dateChanged = mInstanceStartDate.getTime() != mStartDateInput.getDate().getTime() ||
                            instanceEndDate.getTime() != mEndDateInput.getDate().getTime();
                } else {
                    dateChanged = mEvent.getStartDate().getTime() != mStartDateInput.getDate().getTime() ||
                            mEvent.getEndDate().getTime() != mEndDateInput.getDate().getTime();
                }

                if (dateChanged) {
                    return ChangeType.DETAILS;
                } else {
                    RecurrencePreset preset = RECURRENCE_PRESETS[mRepetitionSpinner.getSelectedItemPosition()];
                    // For NONE and the fixed presets the rule counts as changed when the rule the
                    // preset builds, with the current repeat end, differs as text from the stored
                    // one; NONE on a recurring event always counts.
                    if ((preset.equals(RecurrencePreset.NONE) && !TextUtils.isEmpty(mEvent.getRRule())
                            || (!preset.equals(RecurrencePreset.CUSTOM) && !fuzzyEquals(mEvent.getRRule(), preset.getRRule(
                            mRepeatUntil, mEvent.isAllDay()))))) {
                        return ChangeType.ONLY_RRULE;
                    } else if ((preset.equals(RecurrencePreset.CUSTOM))) {
                        EventRecurrence recurrence = new EventRecurrence();
                        if (!TextUtils.isEmpty(mCustomRrule)) {
                            recurrence.parse(mCustomRrule);
                        }
                        if (mRepeatUntil != null) {
                            String until = RecurrencePreset.getUntil(mRepeatUntil, mEvent.isAllDay());
                            // If getUntil returns empty, the UNTIL parsed from the custom rule is
                            // kept.
                            if (!TextUtils.isEmpty(until)) {
                                recurrence.until = until;
                            }
                        }
                        if (!fuzzyEquals(mEvent.getRRule(), recurrence.toString())) {
                            return ChangeType.ONLY_RRULE;
                        }

                        changeType = ChangeType.UNCHANGED;
                    } else {
                        changeType = ChangeType.UNCHANGED;
                    }
                }
            }
        }

        return changeType;
    }

    /**
     * Writes the whole form into the existing event, so every occurrence of the series takes the
     * changes.
     */
    private void saveEvent() {
        mEvent.setName(mNameInput.getText().toString());
        mEvent.setLocation(mLocationInput.getText().toString());
        mEvent.setDescription(mDescriptionInput.getText().toString());
        mEvent.setAllDay(mAllDayCheckbox.isChecked());
        mEvent.setAssociatedUserIds(mAssociatedUserIds);

        // Editing a later occurrence shifts the series by the same amount: a series from Monday
        // 10:00 to 11:00, opened at Wednesday 10:00 and moved to 12:00–13:00, becomes Monday
        // 12:00–13:00.
        if (mInstanceStartDate != null && !mInstanceStartDate.equals(mEvent.getStartDate())) {
            long instanceEndTime = mInstanceStartDate.getTime()
                    + mEvent.getEndDate().getTime() - mEvent.getStartDate().getTime();
            mEvent.setStartDate(new Date(mEvent.getStartDate().getTime()
                    + mStartDateInput.getDate().getTime() - mInstanceStartDate.getTime()));
            mEvent.setEndDate(new Date(mEvent.getEndDate().getTime()
                    + mEndDateInput.getDate().getTime() - instanceEndTime));
        } else {
            mEvent.setStartDate(mStartDateInput.getDate());
            mEvent.setEndDate(mEndDateInput.getDate());
        }

        // Local picked days become UTC midnights; for example, an end on day D is stored as D at
        // 23:59:59 UTC.
        if (mEvent.isAllDay()) {
            Calendar localCalendar = Calendar.getInstance();
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.clear();

            // This reads the dates just set above, including any occurrence shift.
            localCalendar.setTime(mEvent.getStartDate());
            utcCalendar.set(localCalendar.get(Calendar.YEAR),
                    localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));
            mEvent.setStartDate(utcCalendar.getTime());

            localCalendar.setTime(mEvent.getEndDate());
            utcCalendar.set(localCalendar.get(Calendar.YEAR),
                    localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));

            // Bump end time up by a day since this is an all day event and we need
            // to store it up to the end of the last day.
            utcCalendar.add(Calendar.DATE, 1);
            utcCalendar.add(Calendar.SECOND, -1);

            mEvent.setEndDate(utcCalendar.getTime());
        }


        // The rule follows the spinner: CUSTOM rebuilds from mCustomRrule plus the repeat end, the
        // other presets build their own rule, and NONE clears it.
        RecurrencePreset preset = RECURRENCE_PRESETS[mRepetitionSpinner.getSelectedItemPosition()];
        if (preset.equals(RecurrencePreset.CUSTOM)) {
            EventRecurrence recurrence = new EventRecurrence();
            if (!TextUtils.isEmpty(mCustomRrule)) {
                recurrence.parse(mCustomRrule);
            }
            if (mRepeatUntil != null) {
                recurrence.until = RecurrencePreset.getUntil(mRepeatUntil, mEvent.isAllDay());
            }
            mEvent.setRRule(recurrence.toString());
        } else if (!preset.equals(RecurrencePreset.NONE)) {
            mEvent.setRRule(preset.getRRule(mRepeatUntil, mEvent.isAllDay()));
        } else if (preset.equals(RecurrencePreset.NONE)) {
            mEvent.setRRule(null);
        }

        // No selection or a null offset stores -1, which the change check reads as no reminder.
        EventAlertTime selectedAlert = (EventAlertTime) mAlertSpinner.getSelectedItem();
        if (selectedAlert != null && selectedAlert.getOffsetMillis() != null) {
            mEvent.setReminderOffset(selectedAlert.getOffsetMillis());
        } else {
            mEvent.setReminderOffset(-1);
        }

        mCalendar.updateEvent(mEvent);

        Intent result = new Intent();
        // The caller gets back the event's new start.
        result.putExtra(EXTRA_INSTANCE_START, mEvent.getStartDate().getTime());
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Handles "only this event": the occurrence is removed from the series, and a separate event,
     * linked through its parent id and given no recurrence rule, takes its place.
     */
    private void saveEventException() {
        mCalendar.deleteInstance(mEvent, mInstanceStartDate);

        Event event = new Event();
        event.setName(mNameInput.getText().toString());
        // The input dates are used as they are, with no series shift, since the new event stands
        // alone.
        event.setStartDate(mStartDateInput.getDate());
        event.setEndDate(mEndDateInput.getDate());
        event.setLocation(mLocationInput.getText().toString());
        event.setDescription(mDescriptionInput.getText().toString());
        event.setAllDay(mAllDayCheckbox.isChecked());
        event.setAssociatedUserIds(mAssociatedUserIds);
        event.setParentId(mEvent.getDocumentId());

        if (event.isAllDay()) {
            Calendar localCalendar = Calendar.getInstance();
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.clear();

            localCalendar.setTime(event.getStartDate());
            utcCalendar.set(localCalendar.get(Calendar.YEAR),
                    localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));
            event.setStartDate(utcCalendar.getTime());

            localCalendar.setTime(event.getEndDate());
            utcCalendar.set(localCalendar.get(Calendar.YEAR),
                    localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));

            // Bump end time up by a day since this is an all day event and we need
            // to store it up to the end of the last day.
            utcCalendar.add(Calendar.DATE, 1);
            utcCalendar.add(Calendar.SECOND, -1);

            event.setEndDate(utcCalendar.getTime());
        }

        EventAlertTime selectedAlert = (EventAlertTime) mAlertSpinner.getSelectedItem();
        if (selectedAlert != null && selectedAlert.getOffsetMillis() != null) {
            event.setReminderOffset(selectedAlert.getOffsetMillis());
        } else {
            event.setReminderOffset(-1);
        }

        mCalendar.addEvent(event);

        Intent result = new Intent();
        // The caller receives the new event's document id, read after addEvent.
        result.putExtra(RESULT_EXTRA_EVENT_ID, event.getDocumentId());
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Handles "this and future events": the series is ended before this occurrence, and a new
     * event with the edited details starts here.
     */
    private void saveFutureEvents() {
        // Editing from the first instance leaves nothing before it, so the whole series is updated
        // instead of split. The same applies when no instance start was given.
        if (mInstanceStartDate == null || mInstanceStartDate.equals(mEvent.getStartDate())) {
            saveEvent();
            return;
        }

        // Stop recurrence rule before this event.
        String originalRrule = mEvent.getRRule();
        // With no stored rule the series is left untouched, but the new event is still created.
        if (originalRrule != null) {
            EventRecurrence originalRecurrence = new EventRecurrence();
            originalRecurrence.parse(originalRrule);
            // End the original series before this instance, so this instance and later ones
            // belong only to the new event. getUntil takes a timed until to the end of its day, so
            // a timed series ends with the day before this instance.
            Date untilDate = new Date(mInstanceStartDate.getTime() - (mEvent.isAllDay()
                    ? TimeUnit.SECONDS.toMillis(1) : TimeUnit.DAYS.toMillis(1)));
            originalRecurrence.until = RecurrencePreset.getUntil(untilDate, mEvent.isAllDay());

            mEvent.setRRule(originalRecurrence.toString());
            mCalendar.updateEvent(mEvent, false);
        }

        // Create new recurring event beginning at this instance.
        Event event = new Event();
        event.setName(mNameInput.getText().toString());
        event.setLocation(mLocationInput.getText().toString());
        event.setStartDate(mStartDateInput.getDate());
        event.setEndDate(mEndDateInput.getDate());
        event.setDescription(mDescriptionInput.getText().toString());
        event.setAllDay(mAllDayCheckbox.isChecked());
        event.setAssociatedUserIds(mAssociatedUserIds);
        // The series' excluded dates are copied, so excluded occurrences stay excluded in the new
        // series.
        event.setExDate(mEvent.getExDate());

        if (event.isAllDay()) {
            Calendar localCalendar = Calendar.getInstance();
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.clear();

            localCalendar.setTime(event.getStartDate());
            utcCalendar.set(localCalendar.get(Calendar.YEAR),
                    localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));
            event.setStartDate(utcCalendar.getTime());

            localCalendar.setTime(event.getEndDate());
            utcCalendar.set(localCalendar.get(Calendar.YEAR),
                    localCalendar.get(Calendar.MONTH), localCalendar.get(Calendar.DAY_OF_MONTH));

            // Bump end time up by a day since this is an all day event and we need
            // to store it up to the end of the last day.
            utcCalendar.add(Calendar.DATE, 1);
            utcCalendar.add(Calendar.SECOND, -1);

            event.setEndDate(utcCalendar.getTime());
        }

        RecurrencePreset preset = RECURRENCE_PRESETS[mRepetitionSpinner.getSelectedItemPosition()];
        // The rule is built as in saveEvent; with NONE no rule is set, so the new event does not
        // repeat.
        if (preset.equals(RecurrencePreset.CUSTOM)) {
            EventRecurrence recurrence = new EventRecurrence();
            if (!TextUtils.isEmpty(mCustomRrule)) {
                recurrence.parse(mCustomRrule);
            }
            if (mRepeatUntil != null) {
                recurrence.until = RecurrencePreset.getUntil(mRepeatUntil, event.isAllDay());
            }
            event.setRRule(recurrence.toString());
        } else if (!preset.equals(RecurrencePreset.NONE)) {
            event.setRRule(preset.getRRule(mRepeatUntil, event.isAllDay()));
        }

        mCalendar.addEvent(event, false);

        Intent result = new Intent();
        result.putExtra(RESULT_EXTRA_EVENT_ID, event.getDocumentId());
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * The entry string names the feature that led to the purchase dialog and is passed back to
     * onPurchaseRequest.
     */
    private void showPurchaseDialog(String entry) {
        DialogFragment dialogFragment = PurchaseDialogFragment.dialogWithEntry(entry);
        dialogFragment.show(getSupportFragmentManager(), "purchase");
    }

    @Override
    public void onPurchaseRequest(String entry, String sku) {
        mPaymentHelper.onPurchaseRequest(entry, sku);
    }

    @Override
    public void onPurchaseDialogDismissed() {

    }

    /**
     * An empty selection is stored as an empty list, which the save paths and the button treat as
     * everyone.
     */
    @Override
    public void onWhoUpdated(List<WhoLoader.Item> who) {
        if (who.isEmpty()) {
            mAssociatedUserIds = Collections.emptyList();
            // TODO: Don't hardcode
            mWhoButton.setText("All");
        } else {
            List<String> ids = new ArrayList<String>(who.size());
            List<String> names = new ArrayList<String>(who.size());
            for (WhoLoader.Item item : who) {
                ids.add(item.getId());
                names.add(item.getName());
            }

            mAssociatedUserIds = ids;
            mWhoButton.setText(TextUtils.join(", ", names));
        }
    }

    @Override
    public Loader<List<WhoLoader.Item>> onCreateLoader(int i, Bundle bundle) {
        // Members are loaded for the session's current group.
        return new WhoLoader(this, mSession.getCurrentGroup());
    }

    @Override
    public void onLoadFinished(Loader<List<WhoLoader.Item>> listLoader,
                               List<WhoLoader.Item> items) {
        // Copied into an ArrayList because the who dialog receives it through
        // putParcelableArrayList.
        mWhoItems = new ArrayList<WhoLoader.Item>(items);

        // Names follow loader order, and associated ids that the loader did not return are
        // skipped.
        if (mAssociatedUserIds != null && !mAssociatedUserIds.isEmpty()) {
            List<String> names = new ArrayList<String>(items.size());
            for (WhoLoader.Item item : items) {
                if (mAssociatedUserIds.contains(item.getId())) {
                    names.add(item.getName());
                }
            }
            mWhoButton.setText(TextUtils.join(", ", names));
        } else {
            mWhoButton.setText("All");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<WhoLoader.Item>> listLoader) {

    }

    @Override
    public void onRecurrenceSelected(String rrule) {
        Log.d(TAG, "selected rrule: " + rrule);
        // The spinner stays on CUSTOM; the rule only takes effect when a save path parses it.
        mCustomRrule = rrule;
    }

    /**
     * Asks how to apply a change to a recurring event; choice indices 0, 1 and 2 call
     * saveEventException, saveFutureEvents and saveEvent.
     */
    public static class EditRecurringModeDialogFragment extends DialogFragment {
        /**
         * Stays -1 until a choice is tapped, so OK with no choice matches no case and saves
         * nothing.
         */
        private int mSelectedDeleteOption = -1;

        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Edit event?");

            CharSequence[] choices = {"Only this event", "This and future events", "All events"};

            builder.setSingleChoiceItems(choices, -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedDeleteOption = which;
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Assumes the dialog is hosted by EditEventActivity, whose private save
                    // methods it calls.
                    EditEventActivity parent = (EditEventActivity) getActivity();
                    switch (mSelectedDeleteOption) {
                        case 0:
                            parent.saveEventException();
                            break;
                        case 1:
                            parent.saveFutureEvents();
                            break;
                        case 2:
                            parent.saveEvent();
                            break;
                    }
                }
            });

            return builder.create();
        }
    }

    /**
     * Warns before editing an event shared with attendees; "yes" runs the save again with the
     * warning marked as accepted, and "no" leaves the form open.
     */
    public static class ConfirmAttendeeEditDialogFragment extends DialogFragment {
        @Override
        public @NonNull
        Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.event_edit_shared_from_invite_warning);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ((EditEventActivity) getActivity()).onSaveRequested(true);
                }
            });

            return builder.create();
        }
    }
}
