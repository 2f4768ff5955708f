/*
 * Sorts members with a history date ahead of those without, then orders the dated ones by last
 * name ignoring case and breaks ties by first name case-sensitively; the dates themselves are not
 * compared. Any exception, such as a null name, is printed and the pair counts as equal.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * MemberItemComparator
 *   to compare two MemberItem Objects
 *
 */
public class MemberItemComparator implements Comparator<MemberItem>
{
    @Override
    public int compare(MemberItem itm1, MemberItem itm2)
    {
        try {
            // Each getter call may parse and cache the member's history Calendar as a side effect.
            if (itm1.getMemberHistoryDateTime() == null &&
                    itm2.getMemberHistoryDateTime() == null) {
                return 0;
            }
            else if (itm1.getMemberHistoryDateTime() == null) {
                return 1;
            }
            else if (itm2.getMemberHistoryDateTime() == null) {
                return -1;
            }

            if (itm1.getLastName().toLowerCase().equals(itm2.getLastName().toLowerCase())) {

                return itm1.getFirstName().compareTo(itm2.getFirstName());  //case-sensitive: A before a
            }
            else {

                return itm1.getLastName().toLowerCase().compareTo(itm2.getLastName().toLowerCase());    //always lowercase
            }
        }
        catch(Exception ex) {

            ex.printStackTrace();
        }

        return 0;
    }
}
