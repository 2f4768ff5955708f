package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the call request status poll (18). RequestStatus 0 means still pending; Text holds
 * the number to dial once the helper accepted.
 */
public class HelperRequestStatusResponse extends MessageResponse {

    /**
     * -1 when the key is missing.
     */
    @SerializedName("RequestId")
    @Expose
    private int requestId = -1;

    @SerializedName("DistributorId")
    @Expose
    private String distributorId;

    @SerializedName("RequestStatus")
    @Expose
    private int requestStatus;

    public int getRequestId() {
        return requestId;
    }

    public String getDistributorId() {
        return distributorId;
    }

    public int getRequestStatus() {
        return requestStatus;
    }
}
