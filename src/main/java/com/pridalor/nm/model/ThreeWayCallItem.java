package com.pridalor.nm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.util.Calendar;

/**
 * A three-way-call helper (types 13, 14). The request fields below the JSON ones track a call
 * request the user started and are never sent by the server.
 */
public class ThreeWayCallItem {

    @Expose
    @SerializedName("DistributorId")
    public String distributorId;

    @Expose
    @SerializedName("FirstName")
    public String firstName;

    @Expose
    @SerializedName("LastName")
    public String lastName;

    /**
     * 0 pending, 1 accepted (Types.HelperStatusType).
     */
    @Expose
    @SerializedName("Status")
    private int statusInt;

    @Expose
    @SerializedName("StatusDateTime")
    private String statusDateTime;

    /**
     * Parsed from statusDateTime on the first getStatusDateTime() call.
     */
    private transient Calendar statusDateTimeCalendar = null;

    /**
     * Id of the pending call request, -1 while there is none.
     */
    public transient int requestId = -1;
    /**
     * 0 while the request is pending, 1 once the call is set up.
     */
    public transient int requestStatus = 0;
    /**
     * Text of the completed request (the number to dial).
     */
    public transient String requestStatusStr;
    public transient boolean waitingForCallResponse = false;

    public Types.HelperStatusType getStatus() {
        return Types.HelperStatusType.of(statusInt);
    }

    public Calendar getStatusDateTime() {
        if (statusDateTimeCalendar == null && statusDateTime != null) {
            statusDateTimeCalendar = Lib.ApiStringToDate(statusDateTime);
        }
        return statusDateTimeCalendar;
    }
}
