/*
 * Gson target for the id lookup reply. It adds the first name, the last name and the distributor
 * id to the MessageResponse fields.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the id-to-name lookup (36): the distributor's id and names.
 */
public class HelperIdToNameResponse extends MessageResponse {

    @SerializedName("FirstName")
    @Expose
    private String firstName;

    @SerializedName("LastName")
    @Expose
    private String lastName;

    /**
     * The JSON key DistributorId is read into the field id, so getId returns the distributor id as
     * text.
     */
    @SerializedName("DistributorId")
    @Expose
    private String id;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getId() {
        return id;
    }
}
