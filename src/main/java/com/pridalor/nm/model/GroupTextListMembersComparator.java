/*
 * Sorts group members by name with case-sensitive String.compareTo, so each name must be non-null.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

public class GroupTextListMembersComparator implements Comparator<GroupTextGroupMember> {
    @Override
    public int compare(GroupTextGroupMember groupMember, GroupTextGroupMember groupMemberToCompare) {

        return groupMember.name.compareTo(groupMemberToCompare.name);
    }
}
