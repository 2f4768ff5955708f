package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * Oldest first by date; both items need a non-null getDate().
 */
public class EventItemComparator implements Comparator<EventItem> {
    @Override
    public int compare(EventItem event, EventItem eventToCompare) {
        if (event.getDate().getTimeInMillis() > eventToCompare.getDate().getTimeInMillis()) {
            return 1;
        } else if (event.getDate().getTimeInMillis() < eventToCompare.getDate().getTimeInMillis()) {
            return -1;
        } else {
            return 0;
        }
    }
}
