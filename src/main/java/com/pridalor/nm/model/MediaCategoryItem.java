/*
 * Holds one media category read from JSON through its @SerializedName keys and passes it between
 * Android components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so a new field must go in the same position in both. The copy
 * constructor keeps only the identifying fields, and toString shows just the title.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MediaCategoryItem implements Parcelable {

    @SerializedName("MasterCategoryId")
    public int masterCategoryId;

    @SerializedName("CategoryId")
    public int categoryId;

    @SerializedName("Title")
    public String title;

    @SerializedName("Sequence")
    public int sequence;

    @SerializedName("MoreId")
    public int moreId;

    @SerializedName("SelfieVideo")
    public int isSelfieVideo = 0;

    @SerializedName("Products")
    public ArrayList<Product> products;

    @SerializedName("PlusImageUrl")
    public String plusImageUrl;

    @SerializedName("EditImageUrl")
    public String editImageUrl;

    @SerializedName("ThumbnailVideoLengthInSec")
    public int thumbnailVideoLengthInSec;

    /**
     * Copies the two ids, the title and the sequence, and resets everything else to 0 or null, so
     * the copy has no products or image URLs; MediaItem's copy constructor uses this for each of
     * its categories.
     */
    public MediaCategoryItem(MediaCategoryItem mci) {
        this.masterCategoryId = mci.masterCategoryId;
        this.categoryId = mci.categoryId;
        this.title = mci.title;
        this.sequence = mci.sequence;

        this.moreId = 0;
        this.isSelfieVideo = 0;
        this.products = null;
        this.plusImageUrl = null;
        this.editImageUrl = null;
        this.thumbnailVideoLengthInSec = 0;
    }

    protected MediaCategoryItem(Parcel in) {
        masterCategoryId = in.readInt();
        categoryId = in.readInt();
        title = in.readString();
        sequence = in.readInt();
        moreId = in.readInt();
        isSelfieVideo = in.readInt();
        // Product.CREATOR rebuilds each product, and a list written as null comes back null.
        products = in.createTypedArrayList(Product.CREATOR);
        plusImageUrl = in.readString();
        editImageUrl = in.readString();
        thumbnailVideoLengthInSec = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(masterCategoryId);
        dest.writeInt(categoryId);
        dest.writeString(title);
        dest.writeInt(sequence);
        dest.writeInt(moreId);
        dest.writeInt(isSelfieVideo);
        dest.writeTypedList(products);
        dest.writeString(plusImageUrl);
        dest.writeString(editImageUrl);
        dest.writeInt(thumbnailVideoLengthInSec);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaCategoryItem> CREATOR = new Creator<MediaCategoryItem>() {
        @Override
        public MediaCategoryItem createFromParcel(Parcel in) {
            return new MediaCategoryItem(in);
        }

        @Override
        public MediaCategoryItem[] newArray(int size) {
            return new MediaCategoryItem[size];
        }
    };

    @Override
    public String toString() {
        // Returns the title plus a trailing space, or "" when the title is null.
        if (title != null)
            return title +
                    " ";
        else
            return "";
    }
}
