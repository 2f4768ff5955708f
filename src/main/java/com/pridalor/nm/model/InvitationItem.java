package com.pridalor.nm.model;

import java.util.Calendar;

/**
 * The recipient the send flow builds: a new person (memberId -1) or an existing member or
 * prospect. The send screens pass it on in their result map under "invitationItem".
 */
public class InvitationItem {

    /**
     * -1 while the recipient is not a known member.
     */
    public int memberId = -1;
    public String firstName;
    public String lastName;
    public String email;
    public String telephone;
    public String language;
    public String country;
    public boolean isProspect = false;
    public ShippingAddress address;
    /**
     * When the invitation was made; InvitationItemComparator puts the newest first.
     */
    public Calendar date;
}
