/*
 * Holds a member's shipping address in the street, street2, city, state, zipCode and country
 * fields inherited from Address. The AddressX setters fill them, and they cross a Parcel as six
 * strings in one fixed order.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Shipping address of a member (MemberItem "ShippingAddress"), with the keys AddressStreet1,
 * AddressStreet2, AddressCity, AddressState, AddressZipCode and AddressCountry. It is parcelled
 * inside MemberItem.
 */
public class ShippingAddress extends Address implements Parcelable {

    private static final long serialVersionUID = 1L;

    public ShippingAddress() {
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected ShippingAddress(Parcel in) {
        street = in.readString();
        street2 = in.readString();
        city = in.readString();
        state = in.readString();
        zipCode = in.readString();
        country = in.readString();
    }

    /**
     * The setter names differ from the field names: Street1 writes street and Zip writes zipCode.
     */
    public void setAddressStreet1(String street1) {
        this.street = street1;
    }

    public void setAddressStreet2(String street2) {
        this.street2 = street2;
    }

    public void setAddressCity(String city) {
        this.city = city;
    }

    public void setAddressState(String state) {
        this.state = state;
    }

    public void setAddressZip(String zip) {
        this.zipCode = zip;
    }

    public void setAddressCountry(String country) {
        this.country = country;
    }

    /**
     * The fields are written in the same order the Parcel constructor reads them. A new field must
     * go at the same place in both, or every later field is read into the wrong one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(street);
        dest.writeString(street2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipCode);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShippingAddress> CREATOR = new Creator<ShippingAddress>() {
        @Override
        public ShippingAddress createFromParcel(Parcel in) {
            return new ShippingAddress(in);
        }

        @Override
        public ShippingAddress[] newArray(int size) {
            return new ShippingAddress[size];
        }
    };
}
