/*
 * Orders members by history date with the newest first, and places members without a history date
 * after all dated ones; two undated members compare equal.
 */
package com.pridalor.nm.model;

import java.util.Comparator;

/**
 * MemberItemComparatorActivity
 *   to compare two MemberItem Objects
 *
 */
public class MemberItemComparatorActivity implements Comparator<MemberItem>
{
    @Override
    public int compare(MemberItem itm1, MemberItem itm2)
    {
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

        // Arguments are swapped so a later Calendar sorts earlier, giving descending order.
        return itm2.getMemberHistoryDateTime().compareTo(itm1.getMemberHistoryDateTime());
    }
}
