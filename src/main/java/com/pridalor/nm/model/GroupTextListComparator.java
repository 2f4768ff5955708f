/*
 * Sorts groups by name with case-sensitive String.compareTo; a null name throws
 * NullPointerException.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

public class GroupTextListComparator implements Comparator<GroupTextGroupInfo> {
    @Override
    public int compare(GroupTextGroupInfo group, GroupTextGroupInfo groupToCompare) {

        return group.name.compareTo(groupToCompare.name);
    }
}
