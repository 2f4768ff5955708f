/*
 * Carries the decoded address-check reply: Status and Text from MessageResponse, the Valid flag,
 * the address as the server read it, the labels for a choice dialog, and six Suggested fields that
 * mirror the six address fields one to one. Gson fills every field by its key; none has a default,
 * so a missing key leaves a String null and Valid 0. Only getters exist, so the reply is read but
 * not changed after decoding.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the address check (96). The address as entered (State and Country as abbreviations),
 * the dialog labels, and the suggested correction when there is one.
 */
public class VerifyAddressResponse extends MessageResponse {

    /**
     * 1 when the address is deliverable as entered.
     */
    @SerializedName("Valid")
    @Expose
    private int valid;

    /**
     * Key Street1 here, where SentSample uses Street; each address field below has a twin with the
     * Suggested suffix.
     */
    @SerializedName("Street1")
    @Expose
    private String street1;

    @SerializedName("Street2")
    @Expose
    private String street2;

    @SerializedName("City")
    @Expose
    private String city;

    @SerializedName("State")
    @Expose
    private String state;

    @SerializedName("PostalCode")
    @Expose
    private String postalCode;

    @SerializedName("Country")
    @Expose
    private String country;

    /**
     * Labels of the address dialog. Without UseSuggestedButtonLabel no suggestion is offered.
     */
    @SerializedName("TitleExisting")
    @Expose
    private String titleExisting;

    @SerializedName("UseExistingButtonLabel")
    @Expose
    private String useExistingButtonLabel;

    @SerializedName("EnterNewButtonLabel")
    @Expose
    private String enterNewButtonLabel;

    @SerializedName("UseSuggestedButtonLabel")
    @Expose
    private String useSuggestedButtonLabel;

    @SerializedName("TitleSuggested")
    @Expose
    private String titleSuggested;

    @SerializedName("Street1Suggested")
    @Expose
    private String street1Suggested;

    @SerializedName("Street2Suggested")
    @Expose
    private String street2Suggested;

    @SerializedName("CitySuggested")
    @Expose
    private String citySuggested;

    @SerializedName("StateSuggested")
    @Expose
    private String stateSuggested;

    @SerializedName("PostalCodeSuggested")
    @Expose
    private String postalCodeSuggested;

    @SerializedName("CountrySuggested")
    @Expose
    private String countrySuggested;

    /**
     * Returns 0 both when the server sends 0 and when it leaves Valid out, so test for 1 rather
     * than for 0.
     */
    public int getValid() {
        return valid;
    }

    public String getStreet1() {
        return street1;
    }

    public String getStreet2() {
        return street2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    public String getTitleExisting() {
        return titleExisting;
    }

    public String getUseExistingButtonLabel() {
        return useExistingButtonLabel;
    }

    public String getEnterNewButtonLabel() {
        return enterNewButtonLabel;
    }

    /**
     * Null when the key is missing; check it before reading the Suggested fields, which may then
     * be null as well.
     */
    public String getUseSuggestedButtonLabel() {
        return useSuggestedButtonLabel;
    }

    public String getTitleSuggested() {
        return titleSuggested;
    }

    public String getStreet1Suggested() {
        return street1Suggested;
    }

    public String getStreet2Suggested() {
        return street2Suggested;
    }

    public String getCitySuggested() {
        return citySuggested;
    }

    public String getStateSuggested() {
        return stateSuggested;
    }

    public String getPostalCodeSuggested() {
        return postalCodeSuggested;
    }

    public String getCountrySuggested() {
        return countrySuggested;
    }
}
