/*
 * Models a task's recurrence as a positive amount of one calendar unit. It converts that to and
 * from an "amount-unit" string such as "2-Weeks", to a localized plural label, and to a next due
 * date found by adding it to an anchor date.
 */
package com.belvomex.hubapp.task;

import android.content.res.Resources;
import android.text.TextUtils;

import com.belvomex.hubapp.R;

import java.util.Calendar;
import java.util.Date;

public class TaskRepetition {

    /**
     * Each unit pairs the name used in rule strings with the Calendar field it advances and the
     * plural resource for its display name.
     */
    public enum Unit {
        DAY("Days", Calendar.DAY_OF_YEAR, R.plurals.task_repetition_unit_day),
        WEEK("Weeks", Calendar.WEEK_OF_YEAR, R.plurals.task_repetition_unit_week),
        MONTH("Months", Calendar.MONTH, R.plurals.task_repetition_unit_month),
        YEAR("Years", Calendar.YEAR, R.plurals.task_repetition_unit_year);

        private String mRruleName;
        private int mCalendarUnit, mNameId;

        Unit(String rruleName, int calendarUnit, int nameId) {
            mRruleName = rruleName;
            mCalendarUnit = calendarUnit;
            mNameId = nameId;
        }

        public String getName(Resources res, int amount) {
            return res.getQuantityString(mNameId, amount);
        }

        private String getRruleName() {
            return mRruleName;
        }

        private int getCalendarUnit() {
            return mCalendarUnit;
        }
    }

    private static final Unit[] UNITS = Unit.values();

    private int mAmount;
    private Unit mUnit;

    public TaskRepetition(int amount, Unit unit) {
        // Amounts below one are rejected, so every instance repeats at least once per unit.
        if (amount < 1) {
            throw new IllegalArgumentException("amount must be positive");
        }
        mAmount = amount;
        mUnit = unit;
    }

    public int getAmount() {
        return mAmount;
    }

    public Unit getUnit() {
        return mUnit;
    }

    /**
     * Get a recurrence label suitable for the recur spinner on a task.
     */
    public String getLabel(Resources res) {
        String unit = mUnit.getName(res, mAmount).toLowerCase();
        return res.getString(R.string.task_repetition_spinner_label_format, mAmount, unit);
    }

    /**
     * Get the repetition as an "amount-unit" rule string.
     */
    public String getRrule() {
        return String.format("%d-%s", mAmount, mUnit.getRruleName());
    }

    /**
     * Calculates the next due date given an anchor date.
     */
    public Date getNextDueDate(Date anchorDate) {
        // Uses the default time zone. Calendar.add clamps to the end of the month, so January 31
        // plus one month gives the last day of February.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(anchorDate);
        calendar.add(mUnit.getCalendarUnit(), mAmount);
        return calendar.getTime();
    }

    public static TaskRepetition parse(String rrule) {
        TaskRepetition repetition = null;
        if (!TextUtils.isEmpty(rrule)) {
            // TODO never assume the RRULE is valid
            String[] parts = rrule.split("-", 2);
            int amount = Integer.parseInt(parts[0]);
            for (Unit unit : UNITS) {
                if (unit.getRruleName().equals(parts[1])) {
                    repetition = new TaskRepetition(amount, unit);
                    break;
                }
            }
        }

        // Null when the rule is null or empty, or when its unit name matches no Unit.
        return repetition;
    }
}
