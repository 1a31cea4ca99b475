package com.belvomex.hubapp.calendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.belvomex.hubapp.R;

/**
 * Picks the last day of a repetition, or none ("Forever"). Opens on year, month (0-based, as in
 * java.util.Calendar) and day; reports the chosen month 1-based.
 */
public class RepeatEndDialog extends DatePickerDialog {

    public interface OnDateSetListener {
        /**
         * @param monthOfYear 1 for January
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);

        /**
         * The repetition has no end.
         */
        void onDateUnset();
    }

    private final OnDateSetListener mListener;

    public RepeatEndDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
            int dayOfMonth) {
        super(context, R.style.RepeatEndDialog, null, year, monthOfYear, dayOfMonth);
        mListener = listener;
        setButton(BUTTON_NEUTRAL, context.getString(R.string.event_repeat_forever), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            DatePicker picker = getDatePicker();
            picker.clearFocus();
            if (mListener != null) {
                mListener.onDateSet(picker, picker.getYear(), picker.getMonth() + 1,
                        picker.getDayOfMonth());
            }
        } else if (which == BUTTON_NEUTRAL) {
            if (mListener != null) {
                mListener.onDateUnset();
            }
        } else {
            cancel();
        }
    }
}
