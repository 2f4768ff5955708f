package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the call request (16): the id of the request and the seconds to wait before polling its
 * status.
 */
public class HelperRequestResponse extends MessageResponse {

    @SerializedName("DistributorId")
    @Expose
    private String distributorId;

    /**
     * -1 when the key is missing.
     */
    @SerializedName("RequestId")
    @Expose
    private int requestId = -1;

    @SerializedName("StatusRequestDelay")
    @Expose
    private int statusRequestDelay;

    public String getDistributorId() {
        return distributorId;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getStatusRequestDelay() {
        return statusRequestDelay;
    }
}
