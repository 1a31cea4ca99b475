/*
 * Draws a month calendar: a header row of short weekday names, a grid of day numbers,
 * previous/next month buttons and a month-and-year title. Everything is driven by mSelectedDate.
 * selectDate rebuilds mVisibleDates only when the year or month changes. mVisibleDates holds the
 * day-of-month of every cell in whole weeks, including the adjacent-month days that pad the first
 * and last rows. mSelectedMonthStartIndex and mSelectedMonthEndIndex mark where the selected month
 * lies in that array. The grid adapter reads this state to style each cell and to show an event
 * indicator from the CalendarIndex. getBounds reports the first and last dates on screen.
 */
package com.belvomex.hubapp.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.belvomex.hubapp.R;
import com.belvomex.hubapp.calendar.CalendarDate;
import com.belvomex.hubapp.calendar.CalendarIndex;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends FrameLayout {

    private CalendarIndex mCalendarIndex;
    private ArrayAdapter<String> mDaysAdapter;
    private CalendarViewAdapter mCalendarAdapter;
    /**
     * A Calendar day constant (SUNDAY = 1 … SATURDAY = 7) that sets the leftmost grid column.
     */
    private int mFirstDayOfWeek = Calendar.SUNDAY;
    private OnDateSelectedListener mListener;
    private final Drawable mHasEventDrawable;
    private final Drawable mNoEventDrawable;
    private final TextView mMonthTitle;
    /**
     * Grid index of day 1 of the selected month. It is -1 only until updateVisibleDates has found
     * it.
     */
    private int mSelectedMonthStartIndex;
    private int mSelectedMonthEndIndex;
    /**
     * Day-of-month numbers in grid order, always a multiple of 7 long. For example, a March shown
     * Sunday-first starts 25, 26, 27, 28, 29, 1, …
     */
    private int[] mVisibleDates;
    private Date mSelectedDate;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indicator is 6dp converted to pixels, e.g. 12 px at density 2.0. Bounds must be set
        // because setCompoundDrawables uses a drawable's own bounds.
        int eventIndicatorSize = (int)(6 * getResources().getDisplayMetrics().density);

        mHasEventDrawable = getResources().getDrawable(R.drawable.has_event_indicator);
        mHasEventDrawable.setBounds(0, 0, eventIndicatorSize, eventIndicatorSize);

        mNoEventDrawable = getResources().getDrawable(R.drawable.no_event_indicator);
        mNoEventDrawable.setBounds(0, 0, eventIndicatorSize, eventIndicatorSize);

        inflate(context, R.layout.calendar_view, this);

        TextView monthTitle = (TextView) findViewById(R.id.title);
        mMonthTitle = monthTitle;

        GridView days = (GridView) findViewById(R.id.days);
        // getShortWeekdays is indexed by Calendar day constants, so index 0 is unused. Removing it
        // leaves Sunday through Saturday, which matches the default Sunday first day.
        ArrayList<String> displayDays = new ArrayList<String>(Arrays.asList(DateFormatSymbols.getInstance().getShortWeekdays()));
        displayDays.remove(0);
        mDaysAdapter = new ArrayAdapter<String>(context, R.layout.list_item_day, displayDays);
        days.setAdapter(mDaysAdapter);

        mCalendarAdapter = new CalendarViewAdapter();
        GridView calendar = (GridView) findViewById(R.id.gridview);
        calendar.setAdapter(mCalendarAdapter);

        calendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mSelectedDate);

                // Cells before the start index or after the end index belong to an adjacent month.
                // Padding in the first row (position < 7) is the previous month; any later padding
                // is the next month.
                boolean changedMonths = isOutsideCurrentMonth(position);
                if(changedMonths) {
                    if(position < 7) {
                        cal.add(Calendar.MONTH, -1);
                    } else {
                        cal.add(Calendar.MONTH, 1);
                    }
                }

                // The month is moved before the day is set. For example, with March 10 selected,
                // clicking a leading cell showing 26 gives February 26.
                cal.set(Calendar.DATE, mVisibleDates[position]);
                selectDate(cal.getTime(), true);
            }
        });

        findViewById(R.id.previous).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mSelectedDate);
                // The month is shifted first and then pinned to day 1, so the selection lands on
                // the 1st whatever day was selected. selectDate is told not to notify, so the
                // listener fires once here, always with changedMonths true.
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DATE, 1);
                selectDate(cal.getTime(), false);
                if(mListener != null) {
                    mListener.onDateSelected(cal.getTime(), true);
                }
            }
        });

        findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(mSelectedDate);
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
                selectDate(cal.getTime(), false);
                if(mListener != null) {
                    mListener.onDateSelected(cal.getTime(), true);
                }
            }
        });

        // This must run last, after the adapters and title exist. Because mSelectedDate is still
        // null, it counts as a month change and builds the first grid.
        selectDate(new Date(), false);
    }

    /**
     * Rotates the weekday header left by firstDayOfWeek - 1 places; e.g. MONDAY (2) moves Sunday
     * to the end. It then rebuilds the grid for the new column order. Nothing happens if the value
     * is unchanged.
     */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        if(firstDayOfWeek != mFirstDayOfWeek) {
            mFirstDayOfWeek = firstDayOfWeek;

            ArrayList<String> displayDays = new ArrayList<String>(Arrays.asList(DateFormatSymbols.getInstance().getShortWeekdays()));
            displayDays.remove(0);

            for(int i = 1; i < mFirstDayOfWeek; i++) {
                displayDays.add(displayDays.remove(0));
            }

            // Turning off automatic notification stops clear and addAll from each refreshing the
            // header. A single notification is sent once the list is complete.
            mDaysAdapter.setNotifyOnChange(false);
            mDaysAdapter.clear();
            mDaysAdapter.addAll(displayDays);
            mDaysAdapter.notifyDataSetChanged();

            updateVisibleDates();
            updateDisplay();
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Only the cells are redrawn. With a null index, every cell shows the no-event indicator.
     */
    public void setCalendarIndex(CalendarIndex index) {
        mCalendarIndex = index;
        mCalendarAdapter.notifyDataSetChanged();
    }

    public void selectDate(Date date) {
        selectDate(date, true);
    }

    private void selectDate(Date date, final boolean notifyListeners) {
        // The first call, with no previous date, always counts as a month change, so the grid gets
        // built. Later calls compare year and month only.
        boolean changedMonths = true;

        if(mSelectedDate != null) {
            Calendar existing = Calendar.getInstance();
            existing.setTime(mSelectedDate);

            Calendar newDate = Calendar.getInstance();
            newDate.setTime(date);

            if(existing.get(Calendar.YEAR) == newDate.get(Calendar.YEAR) && existing.get(Calendar.MONTH) == newDate.get(Calendar.MONTH)) {
                changedMonths = false;
            } else {
                changedMonths = true;
            }
        }

        mSelectedDate = date;

        // A date in the same month reuses the current grid; only the highlighting and title are
        // redrawn.
        if(changedMonths) {
            updateVisibleDates();
        }
        updateDisplay();

        if(notifyListeners && mListener != null) {
            mListener.onDateSelected(date, changedMonths);
        }
    }

    public Date getSelectedDate() {
        return mSelectedDate;
    }

    /**
     * The first cell is in the previous month unless it shows day 1. The last cell is in the next
     * month unless it shows the selected month's last day. For example, March 2024 shown
     * Sunday-first gives bounds Feb 25 to Apr 6. Both dates are at 00:00 local time, so the end
     * date marks the start of the last shown day.
     */
    public Bounds getBounds() {
        Calendar selectedCal = Calendar.getInstance();
        selectedCal.setTime(mSelectedDate);

        int year = selectedCal.get(Calendar.YEAR);
        int month = selectedCal.get(Calendar.MONTH);

        int startYear = year;
        int startMonth = month;
        int startDay = mVisibleDates[0];
        if(startDay != 1) {
            startMonth--;
            if(startMonth < 0) {
                startYear--;
                startMonth = 11;
            }
        }

        Calendar startCal = Calendar.getInstance();
        // clear() zeroes the time fields, so only year, month and day carry over.
        startCal.clear();
        startCal.set(startYear, startMonth, startDay);

        int endYear = year;
        int endMonth = month;
        int endDay = mVisibleDates[mVisibleDates.length - 1];
        if(endDay != selectedCal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            endMonth++;
            if(endMonth > 11) {
                endYear++;
                endMonth = 0;
            }
        }

        Calendar endCal = Calendar.getInstance();
        endCal.clear();
        endCal.set(endYear, endMonth, endDay);

        return new Bounds(startCal.getTime(), endCal.getTime());
    }

    /**
     * Holds the first and last shown dates; only getBounds creates one.
     */
    public class Bounds {
        private Date mStartDate;
        private Date mEndDate;

        private Bounds(Date start, Date end) {
            mStartDate = start;
            mEndDate = end;
        }

        public Date getStartDate() {
            return mStartDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }
    }

    /**
     * Minimal days in first week = 1 makes any partial first week count as week 1, so the
     * WEEK_OF_MONTH maximum equals the number of grid rows. startOffset is how many padding cells
     * come before day 1. For example, Monday-first with day 1 on a Sunday gives 1 - 2 = -1, plus
     * 7, so 6 cells. The walk then starts that many days earlier and fills every cell.
     */
    private void updateVisibleDates() {
        Calendar cal = getLocalizedCalendar();
        cal.setMinimalDaysInFirstWeek(1);
        cal.setTime(mSelectedDate);
        cal.set(Calendar.DATE, 1);

        int numWeeks = cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
        int numDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        mVisibleDates = new int[numWeeks*7];
        mSelectedMonthEndIndex = -1;
        mSelectedMonthStartIndex = -1;

        int startOffset = cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek();
        if(startOffset < 0) {
            startOffset += 7;
        }

        cal.add(Calendar.DAY_OF_MONTH, startOffset * -1);

        for(int i = 0; i< mVisibleDates.length; i++) {
            int day = cal.get(Calendar.DAY_OF_MONTH);
            mVisibleDates[i] = day;

            // The i >= startOffset guard keeps leading cells from counting. For June (30 days)
            // shown after May, a leading May 30 would otherwise be taken as June's last day.
            if(i >= startOffset && mSelectedMonthStartIndex == -1 && day == 1) {
                mSelectedMonthStartIndex = i;
            }

            if(i >= startOffset && mSelectedMonthEndIndex == -1 && day == numDays) {
                mSelectedMonthEndIndex = i;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void updateDisplay() {
        mCalendarAdapter.notifyDataSetChanged();
        // FORMAT_NO_MONTH_DAY leaves just the month and year in the title.
        mMonthTitle.setText(DateUtils.formatDateTime(getContext(), mSelectedDate.getTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY));
    }

    private boolean isOutsideCurrentMonth(int position) {
        return position < mSelectedMonthStartIndex || position > mSelectedMonthEndIndex;
    }

    /**
     * Returns a default-locale calendar whose week starts on mFirstDayOfWeek, so week counts and
     * offsets follow the grid's column order.
     */
    private Calendar getLocalizedCalendar() {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        if(mFirstDayOfWeek != cal.getFirstDayOfWeek()) {
            cal.setFirstDayOfWeek(mFirstDayOfWeek);
        }
        return cal;
    }

    private class CalendarViewAdapter extends BaseAdapter {

        public CalendarViewAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // Shows an empty grid until the first updateVisibleDates has run.
            return mVisibleDates == null ? 0 : mVisibleDates.length;
        }

        @Override
        public Object getItem(int position) {
            return mVisibleDates[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflated root is cast straight to TextView, so the list_item_month root must be
            // one.
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_item_month, null);
            }

            TextView date = (TextView)convertView;
            date.setText(String.valueOf(mVisibleDates[position]));

            boolean isOutsideCurrentMonth = isOutsideCurrentMonth(position);
            // Priority is: other month, then selected, then today, then plain. Every branch sets
            // both background and text appearance, so a recycled cell carries no earlier style.
            if(isOutsideCurrentMonth) {
                date.setBackgroundResource(R.color.month_other_background);
                date.setTextAppearance(getContext(), R.style.CalendarItem_Other);
            }  else if(isSelected(position)) {
                date.setBackgroundResource(R.color.date_focused_background);
                date.setTextAppearance(getContext(), R.style.CalendarItem_Focused);
            } else if(isToday(position)) {
                date.setBackgroundResource(R.color.date_today_background);
                date.setTextAppearance(getContext(), R.style.CalendarItem_Today);
            } else {
                date.setBackgroundResource(R.color.month_current_background);
                date.setTextAppearance(getContext(), R.style.CalendarItem);
            }

            Calendar selectedCal = Calendar.getInstance();
            selectedCal.setTime(mSelectedDate);

            int year = selectedCal.get(Calendar.YEAR);
            int month = selectedCal.get(Calendar.MONTH);

            // Rebuilds the cell's real year and month for the event lookup. For example, with
            // December selected, trailing cells wrap to January of the next year.
            if(isOutsideCurrentMonth) {
                if(position/7 == 0) {
                    month -= 1;
                    if(month < 0) {
                        year--;
                        month = 11;
                    }
                } else {
                    month += 1;
                    if(month > 11) {
                        year++;
                        month = 0;
                    }
                }
            }

            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(year, month, mVisibleDates[position]);
            long date_ms = cal.getTimeInMillis();

            // A cell gets the has-event indicator when the index returns a non-empty result for
            // that date. The indicator is drawn below the day number.
            if(mCalendarIndex != null && !mCalendarIndex.get(CalendarDate.fromUTCMillis(date_ms)).isEmpty()) {
                date.setCompoundDrawables(null, null, null, mHasEventDrawable);
            } else {
                date.setCompoundDrawables(null, null, null, mNoEventDrawable);
            }

            return convertView;
        }

        private boolean isSelected(int position) {
            Calendar selectedCal = Calendar.getInstance();
            selectedCal.setTime(mSelectedDate);

            // Only the day number is compared. Inside-month cells always belong to the selected
            // month, so that is enough.
            return !isOutsideCurrentMonth(position) && mVisibleDates[position] == selectedCal.get(Calendar.DATE);
        }

        private boolean isToday(int position) {
            Calendar todayCal = Calendar.getInstance();

            Calendar selectedCal = Calendar.getInstance();
            selectedCal.setTime(mSelectedDate);

            // Today is highlighted only when the shown month is the current one and the cell is
            // inside it.
            return !isOutsideCurrentMonth(position)
                && todayCal.get(Calendar.YEAR) == selectedCal.get(Calendar.YEAR)
                && todayCal.get(Calendar.MONTH) == selectedCal.get(Calendar.MONTH)
                && todayCal.get(Calendar.DATE) == mVisibleDates[position];
        }
    }

    /**
     * changedMonths is true when the new date differs in year or month from the previous one, or
     * is the first selection. The previous/next buttons always pass true.
     */
    public static interface OnDateSelectedListener {
        public void onDateSelected(Date date, boolean changedMonths);
    }
}
