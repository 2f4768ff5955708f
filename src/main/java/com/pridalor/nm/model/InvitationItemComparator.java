/*
 * Sorts newest first by reversing the date comparison; when either date is null, the pair counts
 * as equal.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

public class InvitationItemComparator implements Comparator<InvitationItem> {
    @Override
    public int compare(InvitationItem event, InvitationItem eventToCompare) {
        int result = 0;
        if (event.date != null && eventToCompare.date != null)
            result = eventToCompare.date.compareTo(event.date);
        return result;
    }
}
