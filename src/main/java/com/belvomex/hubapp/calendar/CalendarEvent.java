/*
 * Plain holder for an event, with public fields filled by callers. getCalendarDates expands an
 * event into each calendar day it touches. compareTo orders events by start, using
 * instanceStartDate when set, then by length.
 */
package com.belvomex.hubapp.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 Represents a Calendar event
 */
public class CalendarEvent implements Comparable<CalendarEvent> {
    public int id;
    public Calendar startDate, endDate;
    public String title;
    public boolean allDay;
    public int calendarColour;
    public long calendarId;

    // Set only for events backed by a Hub document.
    public String documentId;

    public List<String> associatedUsers;
    public Date instanceStartDate;

    public boolean isHubEvent() {
        return documentId != null;
    }

    /**
     * Day fields are read from each Calendar in its own zone. Example: a start on the 3rd and an
     * end on the 5th gives the 3rd, 4th and 5th. An end on or before the start day gives just the
     * start day.
     */
    public List<CalendarDate> getCalendarDates() {
        List<CalendarDate> dates = new ArrayList<CalendarDate>();
        CalendarDate startCalDate = new CalendarDate(startDate.get(Calendar.YEAR),
                startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH));
        dates.add(startCalDate);
        CalendarDate endCalDate = new CalendarDate(endDate.get(Calendar.YEAR),
                endDate.get(Calendar.MONTH),
                endDate.get(Calendar.DAY_OF_MONTH));
        if (endCalDate.isAfter(startCalDate)) {
            for (CalendarDate date = startCalDate.nextDate(); !date.isAfter(endCalDate); date = date.nextDate()) {
                dates.add(date);
            }
        }
        return dates;
    }

    @Override
    public int compareTo(CalendarEvent calendarEvent) {

        //Show the soonest event first; on equal starts the shorter event comes first.

        long startDiff, thisStartTime, eventStartTime;
        if (instanceStartDate != null) {
            thisStartTime = instanceStartDate.getTime();
        } else {
            thisStartTime = startDate.getTimeInMillis();
        }
        if (calendarEvent.instanceStartDate != null) {
            eventStartTime = calendarEvent.instanceStartDate.getTime();
        } else {
            eventStartTime = calendarEvent.startDate.getTimeInMillis();
        }
        startDiff = thisStartTime - eventStartTime;
        if (startDiff != 0) {
            return (startDiff > 0) ? 1 : -1;
        }

        // Duration always comes from startDate and endDate, even when instanceStartDate supplied
        // the start. Equal starts with lengths of 1 h and 2 h put the 1 h event first; equal
        // starts and lengths give 0.
        long duration = endDate.getTimeInMillis() - startDate.getTimeInMillis();
        long eventDuration = calendarEvent.endDate.getTimeInMillis() - calendarEvent.startDate.getTimeInMillis();
        if (duration == eventDuration) {
            return 0;
        }
        return (duration - eventDuration > 0) ? 1 : -1;

    }
}
