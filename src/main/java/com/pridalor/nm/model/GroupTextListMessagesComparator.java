/*
 * Sorts messages oldest first by their Calendar date, so both dates must be non-null.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

public class GroupTextListMessagesComparator implements Comparator<GroupTextMessage> {
    @Override
    public int compare(GroupTextMessage message, GroupTextMessage messageToCompare) {

        return message.date.compareTo(messageToCompare.date);
    }
}
