package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.ThreeWayCallItem;

import java.util.ArrayList;

/**
 * Reply to the helper list request (13): the user's helpers and the local label for a
 * distributor id.
 */
public class HelperListResponse extends MessageResponse {

    @SerializedName("DistributionLBL")
    @Expose
    private String distributionLBL;

    /**
     * Stays empty, not null, when the key is missing, because the caller adds it to its list
     * unchecked.
     */
    @SerializedName("Helpers")
    @Expose
    private ArrayList<ThreeWayCallItem> helpers = new ArrayList<>();

    public String getDistributionLBL() {
        return distributionLBL;
    }

    public ArrayList<ThreeWayCallItem> getHelpers() {
        return helpers;
    }
}
