/*
 * Pairs a product id with start and stop time strings, and can fill in the product's name and
 * thumbnail URL from a product list. Only id and times carry Gson names; the name and image URL
 * are local and are also carried through the Parcel in a fixed write/read order.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductTime implements Parcelable {

    @SerializedName("ProductId")
    private String productId;

    private String productImageUrl;

    @SerializedName("StartTime")
    private String startTime;

    @SerializedName("StopTime")
    private String stopTime;

    private String name;

    /**
     * Stores h as the start time and m as the stop time; the name and image URL stay null until
     * setNameAndThumb or the setters fill them.
     */
    public ProductTime(String pId, String h, String m) {
        productId = pId;
        startTime = h;
        stopTime = m;
    }

    /**
     * Reads the same order writeToParcel writes: id, image URL, start, stop, name.
     */
    protected ProductTime(Parcel in) {
        productId = in.readString();
        productImageUrl = in.readString();
        startTime = in.readString();
        stopTime = in.readString();
        name = in.readString();
    }


    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStopTime() {
        return stopTime;
    }

    public void setStopTime(String stopTime) {
        this.stopTime = stopTime;
    }

    public String getProductImageUrl() {
        return productImageUrl;
    }

    public void setProductImageUrl(String productImageUrl) {
        this.productImageUrl = productImageUrl;
    }

    public String getName() {
        return name;
    }

    public void setNameAndThumb(ArrayList<Product> allProducts) {
        // Runs only when the list has items and no name is set yet, so a filled item is not looked
        // up again. The product id is matched as text: an id of 42 matches "42" but not "042". The
        // first match sets both name and thumbnail; with no match nothing changes and a later call
        // tries again.
        if (allProducts != null && allProducts.size() > 0 && name == null) {
            for (Product p : allProducts)
                if (Integer.toString(p.getId()).equals(productId)) {
                    productImageUrl = p.getThumbnailUrl();
                    name = p.getName();
                    break;
                }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ProductTime{" +
                "productId='" + productId + '\'' +
                ", productImageUrl='" + productImageUrl + '\'' +
                ", startTime='" + startTime + '\'' +
                ", stopTime='" + stopTime + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(productImageUrl);
        dest.writeString(startTime);
        dest.writeString(stopTime);
        dest.writeString(name);
    }

    public static final Creator<ProductTime> CREATOR = new Creator<ProductTime>() {
        @Override
        public ProductTime createFromParcel(Parcel in) {
            return new ProductTime(in);
        }

        @Override
        public ProductTime[] newArray(int size) {
            return new ProductTime[size];
        }
    };
}
