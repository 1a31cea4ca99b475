package com.belvomex.hubapp.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Class used for storing a sorted list of CalendarEvents in date order.
 * Events can be added with the put method, and collections of events can
 * be retrieved for a specified calendar date
 */
public class CalendarIndex {

    private HashMap<CalendarDate, List<CalendarEvent>> eventMap = new HashMap<>();

    private CalendarDate firstDate;
    private CalendarDate lastDate;

    /**
     * Adds a CalendarEvent for the given calendar date to the index
     *
     * @param date The date to which the CalendarEvent is associated
     * @param event The CalendarEvent to add to the index
     */
    public void put(CalendarDate date, CalendarEvent event) {
        // Lists for a known date are re-sorted on every add so get returns them in order. A new
        // list holds a single event, so it is already sorted.
        if (eventMap.containsKey(date)) {
            List<CalendarEvent> events = eventMap.get(date);
            events.add(event);
            Collections.sort(events);
        } else {
            List<CalendarEvent> events = new ArrayList<>();
            events.add(event);
            eventMap.put(date, events);
        }
        // firstDate and lastDate only ever widen, since nothing is removed. They bound every date
        // that holds events.
        if (firstDate == null || date.isBefore(firstDate)) {
            firstDate = date;
        }
        if (lastDate == null || date.isAfter(lastDate)) {
            lastDate = date;
        }
    }

    /**
     * Gets all the events associated with a given date.
     *
     * @param date The date for which to retrieve events
     * @return A sorted List of CalendarEvents for the date, or an empty list if there are none.
     */
    public List<CalendarEvent> get(CalendarDate date) {
        // The stored list itself is returned, so changes made by a caller alter the index.
        return eventMap.containsKey(date) ? eventMap.get(date) : Collections.<CalendarEvent>emptyList();
    }

    /**
     * Walks every date between the bounds, so the cost grows with the span in days, not with the
     * number of events.
     */
    public List<CalendarEvent> getAll() {
        if (firstDate == null || lastDate == null) {
            return new ArrayList<>();
        }
        return getRange(firstDate, lastDate);
    }

    /**
     * Both ends are inclusive. Events come out by date, then in each date's sorted order. For
     * example, the 1st to the 3rd visits three dates.
     */
    public List<CalendarEvent> getRange(CalendarDate fromDate, CalendarDate toDate) {
        assert(!fromDate.isAfter(toDate));
        List<CalendarEvent> eventsInRange = new ArrayList<>();
        for (CalendarDate iter = fromDate; !iter.isAfter(toDate); iter = iter.nextDate()) {
            eventsInRange.addAll(get(iter));
        }
        return eventsInRange;
    }
    public boolean isEmpty() {
        return eventMap.isEmpty();
    }

    public CalendarDate getFirstDate() {
        return firstDate;
    }

    public CalendarDate getLastDate() {
        return lastDate;
    }
}
