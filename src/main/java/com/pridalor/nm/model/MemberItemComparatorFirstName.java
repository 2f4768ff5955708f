/*
 * Orders members by first name ignoring case, breaking ties by last name case-sensitively; any
 * exception, such as a null name, is printed and the pair counts as equal.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * MemberItemComparatorFirstName
 *   to compare two MemberItem Objects
 *
 */
public class MemberItemComparatorFirstName implements Comparator<MemberItem>
{
    @Override
    public int compare(MemberItem itm1, MemberItem itm2)
    {
        try {

            if (itm1.getFirstName().toLowerCase().equals(itm2.getFirstName().toLowerCase())) {

                // Names equal apart from case, such as "anna" and "Anna", fall through to the
                // last-name comparison.
                return itm1.getLastName().compareTo(itm2.getLastName());
            }
            else {

                return itm1.getFirstName().toLowerCase().compareTo(itm2.getFirstName().toLowerCase());    //always lowercase
            }
        }
        catch(Exception ex) {

            ex.printStackTrace();
        }

        return 0;
    }
}
