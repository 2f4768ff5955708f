package com.pridalor.nm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A postal address. Address-book contacts fill the public fields (type is the label such as Home,
 * description a care-of line); the getters give the same values under the names used for
 * shipping. ShippingAddress extends it with the server's JSON names.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public String description;
    @Expose
    @SerializedName("AddressStreet1")
    public String street;
    @Expose
    @SerializedName("AddressStreet2")
    public String street2;
    @Expose
    @SerializedName("AddressCity")
    public String city;
    @Expose
    @SerializedName("AddressState")
    public String state;
    @Expose
    @SerializedName("AddressZipCode")
    public String zipCode;
    @Expose
    @SerializedName("AddressCountry")
    public String country;

    public Address() {
    }

    public String getAddressStreet1() {
        return street;
    }

    public String getAddressStreet2() {
        return street2;
    }

    public String getAddressCity() {
        return city;
    }

    public String getAddressState() {
        return state;
    }

    public String getAddressZip() {
        return zipCode;
    }

    public String getAddressCountry() {
        return country;
    }
}
