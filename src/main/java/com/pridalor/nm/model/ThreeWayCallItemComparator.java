package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * ThreeWayCallItemComparator
 *   to compare two ThreeWayCallItem Objects
 *
 */
public class ThreeWayCallItemComparator implements Comparator<ThreeWayCallItem>
{
    @Override
    public int compare(ThreeWayCallItem itm1, ThreeWayCallItem itm2)
    {
        // Plain String order, so uppercase sorts before lowercase: "Zed" comes before "adams". A
        // null name throws.
        if (itm1.lastName.equals(itm2.lastName)) {

            return itm1.firstName.compareTo(itm2.firstName);    //case-sensitive: A before a
        }
        else {

            return itm1.lastName.compareTo(itm2.lastName);    //case-sensitive
        }
    }
}
