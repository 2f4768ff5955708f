/*
 * Gson fills the two fields from the "Name" and "Abbr" keys through the no-argument constructor.
 * For a Parcel, the same pair is written and read back as two strings in a fixed order, and
 * CREATOR uses that order to rebuild a single object or to size an array on the receiving side.
 */
package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One country a member can be given (MembersResponse CountriesV2): its display name and its
 * abbreviation. Parcelable so the list can travel in fragment arguments.
 */
public class Countries implements Parcelable {

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("Abbr")
    @Expose
    private String abbr;

    public Countries() {
    }

    /**
     * Reads name before abbr, the order writeToParcel writes them. A Parcel holds the strings only
     * by position, so swapping either side would exchange the two values.
     */
    protected Countries(Parcel in) {
        name = in.readString();
        abbr = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(abbr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Countries> CREATOR = new Creator<Countries>() {
        @Override
        public Countries createFromParcel(Parcel in) {
            return new Countries(in);
        }

        @Override
        public Countries[] newArray(int size) {
            return new Countries[size];
        }
    };
}
