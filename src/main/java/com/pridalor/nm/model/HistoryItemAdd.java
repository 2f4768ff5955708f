/*
 * Describes one kind of history entry the user can add to a member, read from JSON by Gson through
 * the annotated fields and passed between Android components as a Parcelable. The parcel
 * constructor and writeToParcel handle the three fields in the same order.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A kind of history entry the user can add to a member (MembersResponse "AddHistories"), listed by
 * sequence.
 */
public class HistoryItemAdd implements Parcelable {

    @Expose
    @SerializedName("HistoryTypeId")
    public int historyTypeId;

    @Expose
    @SerializedName("Sequence")
    public int sequence;

    @Expose
    @SerializedName("Text")
    public String text;

    /**
     * Reads in the order writeToParcel writes: id, sequence, text; changing one side alone shifts
     * every value read.
     */
    protected HistoryItemAdd(Parcel in) {
        historyTypeId = in.readInt();
        sequence = in.readInt();
        text = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(historyTypeId);
        dest.writeInt(sequence);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HistoryItemAdd> CREATOR = new Creator<HistoryItemAdd>() {
        @Override
        public HistoryItemAdd createFromParcel(Parcel in) {
            return new HistoryItemAdd(in);
        }

        @Override
        public HistoryItemAdd[] newArray(int size) {
            return new HistoryItemAdd[size];
        }
    };
}
