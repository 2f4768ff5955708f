package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ThreeWayCallItem;

/**
 * Reply to the add helper request (14): the helper as stored, with its status and status date.
 */
public class HelperAddResponse extends MessageResponse {

    @SerializedName("Helper")
    @Expose
    private ThreeWayCallItem helper;

    public ThreeWayCallItem getHelper() {
        return helper;
    }
}
