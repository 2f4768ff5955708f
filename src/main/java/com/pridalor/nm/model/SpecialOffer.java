/*
 * Holds the special offer display state: the current and previous view type, the times of the last
 * offer and the last pending check, two duration limits in seconds and the two texts shown.
 */
package com.pridalor.nm.model;

import java.util.Calendar;

public class SpecialOffer
{
    public Types.SpecialOfferType type;
    public Types.SpecialOfferType prevType;
    public Calendar dateLastSpecialOffer;
    public Calendar dateLastSpecialOfferPending;

    public int maxDurationSinceLastSpecialOfferSec; //30 minutes
    public int minDurationDisplayCheckingSpecialOfferSec;   //2 seconds

    public String specialOfferText;
    public String specialOfferPendingText;

    /**
     * Constructor
     */
    public SpecialOffer()
    {
        // Both types start at VIEW_NORMAL and both timestamps null, so no offer has been shown or
        // checked yet.
        type = Types.SpecialOfferType.VIEW_NORMAL;
        prevType = Types.SpecialOfferType.VIEW_NORMAL;
        dateLastSpecialOffer = null;
        dateLastSpecialOfferPending = null;

        maxDurationSinceLastSpecialOfferSec = 1800; //30 minutes
        minDurationDisplayCheckingSpecialOfferSec = 2;  //2 seconds

        specialOfferText = "SPECIAL OFFER - CLICK HERE!";
        specialOfferPendingText = "Checking for special offer...";
    }
}
