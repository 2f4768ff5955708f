/*
 * Gson fills name and abbr from the "Name" and "Abbr" keys using the empty constructor. For a
 * Parcel, the pair travels as two strings in a fixed order, and CREATOR builds single objects or
 * arrays for the receiving side.
 */
package com.pridalor.nm.model.rest.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One language offered by the server (Languages, DefaultLanguage): its display name and its
 * abbreviation. Parcelable so the list can travel in fragment arguments.
 */
public class Language implements Parcelable {

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("Abbr")
    @Expose
    private String abbr;

    public Language() {
    }

    /**
     * The read order, name then abbr, must stay matched to writeToParcel, since a Parcel keeps its
     * strings only by position and a null written there reads back as null.
     */
    protected Language(Parcel in) {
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

    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
