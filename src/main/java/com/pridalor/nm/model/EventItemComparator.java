package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * Oldest first by date, a day's header row first among equal times; both items need a non-null
 * getDate().
 */
public class EventItemComparator implements Comparator<EventItem> {
    @Override
    public int compare(EventItem event, EventItem eventToCompare) {
        if (event.getDate().getTimeInMillis() > eventToCompare.getDate().getTimeInMillis()) {
            return 1;
        } else if (event.getDate().getTimeInMillis() < eventToCompare.getDate().getTimeInMillis()) {
            return -1;
        } else if (event.headerRow != eventToCompare.headerRow) {
            // a day's header row goes before an event at that day's 00:00
            return event.headerRow ? -1 : 1;
        } else {
            return 0;
        }
    }
}
