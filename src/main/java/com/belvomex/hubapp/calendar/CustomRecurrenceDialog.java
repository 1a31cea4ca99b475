/*
 * Edits a repetition rule as an EventRecurrence and, on OK, hands its string form to the hosting
 * activity when that activity implements Listener. onCreateDialog reads the start time in the
 * given zone and parses the incoming rule. prepareViews then builds the frequency spinner, the
 * interval watcher, seven week day toggles and the monthly option labels from the start, and
 * populateViews sets them from the parsed rule. updateVisibility runs on every frequency or
 * interval change to show only the controls of the chosen frequency and to pluralise the unit.
 * buildRule reads the controls back into a new rule that carries over the parsed UNTIL and COUNT.
 */
package com.belvomex.hubapp.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.shared.EventRecurrence;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Builds a repetition the presets don't cover: every N days, weeks on chosen week days, months on
 * the start's day, on its weekday of the month (e.g. the third Tuesday, or the last) or on the
 * last day, or years. Opens on the rule in "rrule" if any, else on weekly from the "startDate"
 * (millis, read in "timeZone" or the device zone). The activity gets the rule through
 * {@link Listener#onRecurrenceSelected}.
 */
public class CustomRecurrenceDialog extends DialogFragment {
    private static final String TAG = "CustomRecurrenceDialog";

    public interface Listener {
        void onRecurrenceSelected(String rrule);
    }

    /**
     * Parallel arrays indexed by spinner position; position 1 is weekly in each, which
     * populateViews falls back to.
     */
    private static final int[] FREQUENCIES = {
            EventRecurrence.DAILY, EventRecurrence.WEEKLY, EventRecurrence.MONTHLY, EventRecurrence.YEARLY };
    private static final int[] FREQUENCY_LABELS = {
            R.string.repetition_daily, R.string.repetition_weekly, R.string.repetition_monthly, R.string.repetition_yearly };
    private static final int[] UNIT_PLURALS = {
            R.plurals.task_repetition_unit_day, R.plurals.task_repetition_unit_week,
            R.plurals.task_repetition_unit_month, R.plurals.task_repetition_unit_year };

    @Inject
    SharedPreferences mPreferences;

    private Listener mListener;
    private Calendar mStart;
    /**
     * The rule the dialog opened on; its UNTIL and COUNT are kept in the result.
     */
    private EventRecurrence mRecurrence = new EventRecurrence();

    private Spinner mFrequencySpinner;
    private EditText mIntervalInput;
    private TextView mIntervalUnit;
    private LinearLayout mWeekdays;
    /**
     * Indexed by Calendar day minus one (0 for Sunday to 6 for Saturday), not by on-screen
     * position, so the display order doesn't affect lookups.
     */
    private ToggleButton[] mDayToggles = new ToggleButton[7];
    private RadioGroup mMonthlyOptions;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((HubApplication) activity.getApplication()).inject(this);
        // A host that isn't a Listener gets no result, and OK then only closes the dialog.
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments act as an empty bundle: no rule, the device zone and a start of now.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String timeZone = args.getString("timeZone");
        mStart = Calendar.getInstance(TextUtils.isEmpty(timeZone) ? TimeZone.getDefault()
                : TimeZone.getTimeZone(timeZone));
        mStart.setTimeInMillis(args.getLong("startDate", System.currentTimeMillis()));

        // An unreadable rule is logged and replaced by parsing null, the same call made when no
        // rule is given.
        try {
            mRecurrence.parse(args.getString("rrule"));
        } catch (EventRecurrence.InvalidFormatException e) {
            Log.w(TAG, "can't show rrule " + args.getString("rrule"), e);
            mRecurrence.parse(null);
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_custom_recurrence, null);
        mFrequencySpinner = (Spinner) view.findViewById(R.id.frequency);
        mIntervalInput = (EditText) view.findViewById(R.id.interval);
        mIntervalUnit = (TextView) view.findViewById(R.id.interval_unit);
        mWeekdays = (LinearLayout) view.findViewById(R.id.weekdays);
        mMonthlyOptions = (RadioGroup) view.findViewById(R.id.monthly_options);

        // prepareViews must run first, because populateViews checks toggles that prepareViews
        // creates and radio buttons it labels.
        prepareViews(view);
        populateViews();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.custom_recurrence_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onRecurrenceSelected(buildRule().toString());
                        }
                    }
                })
                .create();
    }

    private void prepareViews(View view) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int label : FREQUENCY_LABELS) {
            adapter.add(getString(label));
        }
        mFrequencySpinner.setAdapter(adapter);
        mFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                updateVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mIntervalInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateVisibility();
            }
        });

        // Week day toggles start on the first day of the week the calendar shows.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        String firstDayValue = mPreferences.getString(getString(R.string.pref_first_day_of_week), null);
        if (!TextUtils.isEmpty(firstDayValue)) {
            firstDay = Integer.valueOf(firstDayValue);
        }
        for (int i = 0; i < 7; i++) {
            // Maps the i-th toggle on screen to a Calendar day, e.g. firstDay 2 (Monday) gives 2
            // up to 7, then (2-1+6)%7+1 = 1, so Sunday comes last.
            int calendarDay = (firstDay - 1 + i) % 7 + 1;
            ToggleButton toggle = new ToggleButton(getActivity());
            // getShortWeekdays is indexed by Calendar day, 1 for Sunday with index 0 unused, so
            // calendarDay indexes it directly.
            toggle.setTextOn(dayNames[calendarDay]);
            toggle.setTextOff(dayNames[calendarDay]);
            toggle.setChecked(false);
            mWeekdays.addView(toggle, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            mDayToggles[calendarDay - 1] = toggle;
        }

        int dayOfMonth = mStart.get(Calendar.DAY_OF_MONTH);
        ((RadioButton) view.findViewById(R.id.monthly_by_day)).setText(
                getString(R.string.custom_recurrence_monthly_on_day, dayOfMonth));
        // A weekday ordinal of -1 picks the last ordinal label; ordinals 1 to 4 pick labels 0 to
        // 3.
        String[] ordinals = getResources().getStringArray(R.array.custom_recurrence_ordinals);
        ((RadioButton) view.findViewById(R.id.monthly_by_weekday)).setText(
                getString(R.string.custom_recurrence_monthly_on_weekday,
                        ordinals[getWeekdayOrdinal() > 0 ? getWeekdayOrdinal() - 1 : ordinals.length - 1],
                        new DateFormatSymbols().getWeekdays()[mStart.get(Calendar.DAY_OF_WEEK)]));
    }

    private void populateViews() {
        // Weekly stays selected when the parsed frequency matches none of the four.
        int position = 1;
        for (int i = 0; i < FREQUENCIES.length; i++) {
            if (FREQUENCIES[i] == mRecurrence.freq) {
                position = i;
            }
        }
        mFrequencySpinner.setSelection(position);
        // An interval of zero or less, as in an unset rule, is shown as 1.
        mIntervalInput.setText(String.valueOf(Math.max(mRecurrence.interval, 1)));

        // Toggles follow the rule's BYDAY only for a weekly rule; otherwise only the start's week
        // day is checked, so a switch to weekly begins with that day.
        if (mRecurrence.freq == EventRecurrence.WEEKLY && mRecurrence.bydayCount > 0) {
            for (int i = 0; i < mRecurrence.bydayCount; i++) {
                mDayToggles[EventRecurrence.day2CalendarDay(mRecurrence.byday[i]) - 1].setChecked(true);
            }
        } else {
            mDayToggles[mStart.get(Calendar.DAY_OF_WEEK) - 1].setChecked(true);
        }

        // BYMONTHDAY -1 (the last day) is tested first, whatever the frequency, before the weekday
        // option.
        if (mRecurrence.bymonthdayCount > 0 && mRecurrence.bymonthday[0] == -1) {
            mMonthlyOptions.check(R.id.monthly_last_day);
        } else if (mRecurrence.freq == EventRecurrence.MONTHLY && mRecurrence.bydayCount > 0) {
            mMonthlyOptions.check(R.id.monthly_by_weekday);
        } else {
            mMonthlyOptions.check(R.id.monthly_by_day);
        }
        // Also called directly so the controls match the rule as soon as they are filled, without
        // waiting for the spinner's selection callback.
        updateVisibility();
    }

    private void updateVisibility() {
        int position = mFrequencySpinner.getSelectedItemPosition();
        // The spinner position indexes FREQUENCIES and UNIT_PLURALS alike.
        int freq = FREQUENCIES[position];
        mWeekdays.setVisibility(freq == EventRecurrence.WEEKLY ? View.VISIBLE : View.GONE);
        mMonthlyOptions.setVisibility(freq == EventRecurrence.MONTHLY ? View.VISIBLE : View.GONE);
        // The unit follows the interval typed so far, e.g. 1 gives the singular form and 3 the
        // plural.
        mIntervalUnit.setText(getResources().getQuantityString(UNIT_PLURALS[position], getInterval()));
    }

    private int getInterval() {
        try {
            // Empty, non-numeric, too large or below-one input counts as 1, e.g. "" and "0" both
            // give 1.
            return Math.max(1, Integer.parseInt(mIntervalInput.getText().toString()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Which of its weekday the start is in its month: 1 to 4, or -1 for a fifth (the last).
     */
    private int getWeekdayOrdinal() {
        // E.g. day 15 gives (15-1)/7+1 = 3, the third; days 29 to 31 give 5, which is reported as
        // -1.
        int ordinal = (mStart.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
        return ordinal > 4 ? -1 : ordinal;
    }

    EventRecurrence buildRule() {
        EventRecurrence rule = new EventRecurrence();
        rule.freq = FREQUENCIES[mFrequencySpinner.getSelectedItemPosition()];
        rule.interval = getInterval();
        // The week start is always Monday, whatever week day setting the toggles were laid out by.
        rule.wkst = EventRecurrence.MO;
        rule.until = mRecurrence.until;
        rule.count = mRecurrence.count;

        if (rule.freq == EventRecurrence.WEEKLY) {
            rule.byday = new int[7];
            rule.bydayNum = new int[7];
            // Days are collected from Sunday to Saturday, so the BYDAY order doesn't depend on the
            // toggle order on screen.
            for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
                if (mDayToggles[day - 1].isChecked()) {
                    rule.byday[rule.bydayCount++] = EventRecurrence.calendarDay2Day(day);
                }
            }
            // With no toggle checked, the start's week day is used, so a weekly rule always names
            // at least one day.
            if (rule.bydayCount == 0) {
                rule.byday[rule.bydayCount++] =
                        EventRecurrence.calendarDay2Day(mStart.get(Calendar.DAY_OF_WEEK));
            }
        } else if (rule.freq == EventRecurrence.MONTHLY) {
            int option = mMonthlyOptions.getCheckedRadioButtonId();
            // A single BYDAY entry pairs the start's week day with its ordinal, e.g. the third
            // Tuesday gives that day with number 3.
            if (option == R.id.monthly_by_weekday) {
                rule.byday = new int[] { EventRecurrence.calendarDay2Day(mStart.get(Calendar.DAY_OF_WEEK)) };
                rule.bydayNum = new int[] { getWeekdayOrdinal() };
                rule.bydayCount = 1;
            } else if (option == R.id.monthly_last_day) {
                rule.bymonthday = new int[] { -1 };
                rule.bymonthdayCount = 1;
            }
        }
        return rule;
    }
}
