/*
 * Holds one sent sample row that Gson decodes from string-valued keys, and carries it between
 * Android components as a Parcelable. Gson fills the fields through the no-argument constructor,
 * while writeToParcel and the Parcel constructor move the same twenty-four strings in one fixed
 * order; CREATOR links the platform to that constructor. Identity rests on sampleHistoryId alone,
 * so two rows with the same id but different status or address text are equal and hash alike. The
 * setters let status, label, name and address fields change in place after decoding.
 */
package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sent sample of the history (SendSample.Sents, History). Every value is a string, numbers
 * included. Parcelable so the detail screens get it in their arguments.
 */
public class SentSample implements Parcelable {

    /**
     * Integer text; it identifies the row (equals, hashCode) and orders the recent list.
     */
    @SerializedName("SampleHistoryId")
    @Expose
    private String sampleHistoryId;

    /**
     * Integer text: the member the sample went to.
     */
    @SerializedName("ProspectMemberId")
    @Expose
    private String prospectMemberId;

    /**
     * Kept exactly as the server's text; nothing in the class parses or checks it.
     */
    @SerializedName("Date")
    @Expose
    private String date;

    /**
     * Status label shown to the user, under the key Status.
     */
    @SerializedName("Status")
    @Expose
    private String status;

    /**
     * "C" marks a cancelled sample, which can no longer be cancelled or edited.
     */
    @SerializedName("StatusCode")
    @Expose
    private String statusCode;

    /**
     * Text as sent by the server; setButtonLbl lets it change together with status and statusCode.
     */
    @SerializedName("ButtonLbl")
    @Expose
    private String buttonLbl;

    @SerializedName("Title")
    @Expose
    private String title;

    /**
     * The JSON key is SKU, and the getter is getSKU rather than getSku.
     */
    @SerializedName("SKU")
    @Expose
    private String sku;

    @SerializedName("OrderId")
    @Expose
    private String orderId;

    @SerializedName("ProspectName")
    @Expose
    private String prospectName;

    /**
     * One address string kept apart from the street, city, state, postal code and country fields
     * below; nothing here keeps the two in step when either is set.
     */
    @SerializedName("ProspectAddress")
    @Expose
    private String prospectAddress;

    @SerializedName("FirstName")
    @Expose
    private String firstName;

    @SerializedName("LastName")
    @Expose
    private String lastName;

    @SerializedName("Email")
    @Expose
    private String email;

    @SerializedName("Telephone")
    @Expose
    private String telephone;

    @SerializedName("Street")
    @Expose
    private String street;

    @SerializedName("Street2")
    @Expose
    private String street2;

    @SerializedName("City")
    @Expose
    private String city;

    @SerializedName("StateAbbr")
    @Expose
    private String stateAbbr;

    @SerializedName("PostalCode")
    @Expose
    private String postalCode;

    @SerializedName("CountryAbbr")
    @Expose
    private String countryAbbr;

    @SerializedName("TrackingNumber")
    @Expose
    private String trackingNumber;

    @SerializedName("TrackingUrl")
    @Expose
    private String trackingUrl;

    /**
     * Free text; the server may send a "not available" wording.
     */
    @SerializedName("TrackingExpectedDeliveryDate")
    @Expose
    private String trackingExpectedDeliveryDate;

    /**
     * Used by Gson, which then fills fields by reflection; every field starts null, so any key
     * missing from the reply stays null.
     */
    public SentSample() {
    }

    /**
     * Rebuilds an instance for CREATOR.createFromParcel; readString can return null, because
     * writeString accepts null values.
     */
    protected SentSample(Parcel in) {
        // Read order must match writeToParcel.
        sampleHistoryId = in.readString();
        prospectMemberId = in.readString();
        date = in.readString();
        status = in.readString();
        statusCode = in.readString();
        buttonLbl = in.readString();
        title = in.readString();
        sku = in.readString();
        orderId = in.readString();
        prospectName = in.readString();
        prospectAddress = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        telephone = in.readString();
        street = in.readString();
        street2 = in.readString();
        city = in.readString();
        stateAbbr = in.readString();
        postalCode = in.readString();
        countryAbbr = in.readString();
        trackingNumber = in.readString();
        trackingUrl = in.readString();
        trackingExpectedDeliveryDate = in.readString();
    }

    public String getSampleHistoryId() {
        return sampleHistoryId;
    }

    public String getProspectMemberId() {
        return prospectMemberId;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Status, statusCode and buttonLbl can be changed on an existing row; equals and hashCode
     * ignore them, so a changed row still matches its earlier copy in a collection.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getButtonLbl() {
        return buttonLbl;
    }

    public void setButtonLbl(String buttonLbl) {
        this.buttonLbl = buttonLbl;
    }

    public String getTitle() {
        return title;
    }

    public String getSKU() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProspectName() {
        return prospectName;
    }

    /**
     * Name and address setters change only this object, and they do not affect equality, which
     * depends on sampleHistoryId alone.
     */
    public void setProspectName(String prospectName) {
        this.prospectName = prospectName;
    }

    public String getProspectAddress() {
        return prospectAddress;
    }

    public void setProspectAddress(String prospectAddress) {
        this.prospectAddress = prospectAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateAbbr() {
        return stateAbbr;
    }

    public void setStateAbbr(String stateAbbr) {
        this.stateAbbr = stateAbbr;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryAbbr() {
        return countryAbbr;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public String getTrackingExpectedDeliveryDate() {
        return trackingExpectedDeliveryDate;
    }

    /**
     * Two rows are the same sample when their SampleHistoryId matches.
     */
    @Override
    public boolean equals(Object o) {
        // Same instance short-cuts the comparison; it is equal regardless of field values.
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false; a subclass instance can
        // equal a SentSample with the same id.
        if (!(o instanceof SentSample)) {
            return false;
        }
        SentSample other = (SentSample) o;
        // Example: two rows with id "15" are equal even if one has StatusCode "C" and the other
        // does not; two rows that both lack an id are also equal.
        return sampleHistoryId == null ? other.sampleHistoryId == null : sampleHistoryId.equals(other.sampleHistoryId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0, like every other row without an id.
        return sampleHistoryId == null ? 0 : sampleHistoryId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes every field as a string in the order the Parcel constructor reads them; a new
        // field must go at the same position in both, or every later field is read into the wrong
        // member.
        dest.writeString(sampleHistoryId);
        dest.writeString(prospectMemberId);
        dest.writeString(date);
        dest.writeString(status);
        dest.writeString(statusCode);
        dest.writeString(buttonLbl);
        dest.writeString(title);
        dest.writeString(sku);
        dest.writeString(orderId);
        dest.writeString(prospectName);
        dest.writeString(prospectAddress);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(street);
        dest.writeString(street2);
        dest.writeString(city);
        dest.writeString(stateAbbr);
        dest.writeString(postalCode);
        dest.writeString(countryAbbr);
        dest.writeString(trackingNumber);
        dest.writeString(trackingUrl);
        dest.writeString(trackingExpectedDeliveryDate);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flag is 0.
        return 0;
    }

    /**
     * The platform looks this static field up by name to rebuild instances; newArray provides
     * typed arrays of the requested size.
     */
    public static final Creator<SentSample> CREATOR = new Creator<SentSample>() {
        @Override
        public SentSample createFromParcel(Parcel in) {
            return new SentSample(in);
        }

        @Override
        public SentSample[] newArray(int size) {
            return new SentSample[size];
        }
    };
}
