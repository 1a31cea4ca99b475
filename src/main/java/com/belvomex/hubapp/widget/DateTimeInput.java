/*
 * Shows a date button and a time button for one Date value. Tapping a button opens a date or time
 * picker, seeded from the current value (or from now for the date, and midnight for the time). The
 * picked fields are merged into mDate, both labels are reformatted and the listener is told. The
 * labels use mTimeZone, while seeding and merging use the default-zone Calendar. The value
 * survives view state saving as epoch milliseconds inside a Bundle.
 */
package com.belvomex.hubapp.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.belvomex.hubapp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.TimeZone;

public class DateTimeInput extends FrameLayout {
    private Date mDate;
    private OnDateSelectedListener mListener;
    /**
     * A time-zone ID used only when formatting the two button labels.
     */
    private String mTimeZone = TimeZone.getDefault().getID();
    private final Button mDateButton;
    private final Button mTimeButton;

    public DateTimeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.date_time_input, this);

        mDateButton = (Button) findViewById(R.id.date);
        mDateButton.setOnClickListener(new OnDateClickListener());

        mTimeButton = (Button) findViewById(R.id.time);
        mTimeButton.setOnClickListener(new OnTimeClickListener());
    }

    /**
     * Parent state is nested under its own key, and the date is stored only when set. Android
     * saves view state only for views that have an id.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("instanceState", super.onSaveInstanceState());

        if(mDate != null) {
            state.putLong("date", mDate.getTime());
        }

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // A missing key reads as 0 and counts as no saved date, so mDate keeps its current
            // value.
            long time = bundle.getLong("date", 0);
            if(time > 0) {
                mDate = new Date(time);
            }

            // The nested parent state is unwrapped so the superclass receives exactly what it
            // saved.
            state  = bundle.getParcelable("instanceState");
        }

        super.onRestoreInstanceState(state);
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Passing null clears both labels.
     */
    public void setDate(Date date) {
        mDate = date;
        updateText();
    }

    public void setTimeZone(String timeZone) {
        if(!mTimeZone.equals(timeZone)) {
            mTimeZone = timeZone;
            updateText();
        }
    }

    public void setDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Only hides the button; the time part of mDate is kept.
     */
    public void setShowsTime(boolean showsTime) {
        if(showsTime) {
            mTimeButton.setVisibility(VISIBLE);
        } else {
            mTimeButton.setVisibility(GONE);
        }
    }

    private void updateText() {
        updateDateText();
        updateTimeText();
    }

    private void updateDateText() {
        if(mDate == null) {
            mDateButton.setText("");
            return;
        }

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
        Formatter formatter = new Formatter();
        // Passing the same start and end to formatDateRange formats a single instant in a chosen
        // time zone. A new Formatter is created each time because formatDateRange appends to the
        // one it is given.
        String value = DateUtils.formatDateRange(getContext(), formatter, mDate.getTime(), mDate.getTime(), flags, mTimeZone).toString();
        mDateButton.setText(value);
    }

    private void updateTimeText() {
        if(mDate == null) {
            mTimeButton.setText("");
            return;
        }

        int flags = DateUtils.FORMAT_SHOW_TIME;
        Formatter formatter = new Formatter();
        String value = DateUtils.formatDateRange(getContext(), formatter, mDate.getTime(), mDate.getTime(), flags, mTimeZone).toString();
        mTimeButton.setText(value);
    }

    public static interface OnDateSelectedListener {
        public void onDateSelected(Date date);
    }

    private class OnDateClickListener implements Button.OnClickListener {
        private DateSetListener mDateSetListener = new DateSetListener();

        @Override
        public void onClick(View view) {
            Calendar cal = Calendar.getInstance();
            if(mDate != null) {
                cal.setTime(mDate);
            }

            // With no date set, the picker opens on the current date.
            DatePickerDialog dialog = new DatePickerDialog(getContext(), mDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private class OnTimeClickListener implements Button.OnClickListener {
        private TimeSetListener mTimeSetListener = new TimeSetListener();

        @Override
        public void onClick(View view) {
            // With no date set, the time picker opens at 00:00 rather than the current time. The
            // false argument selects 12-hour mode.
            int hour = 0;
            int minute = 0;

            Calendar cal = Calendar.getInstance();
            if(mDate != null) {
                cal.setTime(mDate);
                hour = cal.get(Calendar.HOUR_OF_DAY);
                minute = cal.get(Calendar.MINUTE);
            }

            TimePickerDialog dialog = new TimePickerDialog(getContext(), mTimeSetListener, hour, minute, false);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    private class DateSetListener implements DatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // An existing date keeps its time of day. With no date, the time is reset to midnight,
            // so picking only a date gives 00:00:00.000. month is zero-based from DatePicker, the
            // same as Calendar.MONTH.
            Calendar cal = Calendar.getInstance();
            if(mDate != null) {
                cal.setTime(mDate);
            } else {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }

            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, day);

            mDate = cal.getTime();
            updateText();

            if(mListener != null) {
                mListener.onDateSelected(mDate);
            }
        }
    }

    private class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // With no date, the calendar starts at now. Picking only a time gives today's date at
            // that hour and minute, with seconds and milliseconds zeroed.
            Calendar cal = Calendar.getInstance();
            if(mDate != null) {
                cal.setTime(mDate);
            } else {
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }

            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            mDate = cal.getTime();
            updateText();

            if(mListener != null) {
                mListener.onDateSelected(mDate);
            }
        }
    }
}
