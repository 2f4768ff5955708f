package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A product a selfie video can be tagged with, from the "Products" of a media category. Its id, as
 * decimal text, is the ProductId of ProductTime.
 */
public class Product implements Parcelable {

    @SerializedName("ProductId")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("ThumbnailUrl")
    private String thumbnailUrl;

    protected Product(Parcel in) {
        id = in.readInt();
        name = in.readString();
        thumbnailUrl = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(thumbnailUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
