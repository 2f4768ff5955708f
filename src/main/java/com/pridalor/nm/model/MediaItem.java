/*
 * Holds one media entry read from JSON through @SerializedName keys, plus fields that have no key:
 * categoryItems, isContent, the image URLs, the video length and hideShareAndPost. It passes
 * between Android components as a Parcelable. writeToParcel and the parcel constructor must list
 * fields in the same order and with the same types, each boolean going as one byte. The copy
 * constructor shares most values with its source but rebuilds categoryItems with
 * MediaCategoryItem's copy constructor, so copied categories lose their products and image URLs.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MediaItem implements Parcelable {

    @SerializedName("MediaId")
    public String mediaId;

    @SerializedName("SelfieMediaId")
    public String selfieMediaId;

    @SerializedName("TemplateId")
    public int templateId;

    @SerializedName("MediaType")
    public String mediaType;

    @SerializedName("Title")
    public String title;

    @SerializedName("Message")
    public String message;

    @SerializedName("LengthInSec")
    public int lengthInSec;

    @SerializedName("Id")
    public String id;

    @SerializedName("Sequence")
    public int sequence;

    /**
     * Both flags are private ints reached only through their getters and setters; nothing here
     * interprets their values.
     */
    @SerializedName("ShareDisabled")
    private int shareDisabled;
    @SerializedName("PostDisabled")
    private int postDisabled;

    @SerializedName("PostUrl")
    public String postUrl;

    @SerializedName("PostText")
    public String postText;

    @SerializedName("PostInstagramGraphicFile")
    public String postInstagramGraphicFile;

    @SerializedName("PostInstagramVideoFile")
    public String postInstagramVideoFile;

    @SerializedName("PostInstagramNotAllowedMsg")
    public String postInstagramNotAllowedMsg;

    @SerializedName("ThumbnailUrl")
    public String thumbnailUrl;

    @SerializedName("PostAwsS3FileName")
    public String postAwsS3FileName;

    @SerializedName("PreviewUrl")
    public String previewUrl;

    /**
     * Width and height arrive as strings, not numbers, and are copied and parceled as strings.
     */
    @SerializedName("ThumbnailHeight")
    public String thumbnailHeight;

    @SerializedName("ThumbnailWidth")
    public String thumbnailWidth;

    /**
     * ProductTime.CREATOR rebuilds this list from a parcel; the copy constructor shares this list
     * object with its source.
     */
    @SerializedName("Times")
    public ArrayList<ProductTime> times;

    public ArrayList<MediaCategoryItem> categoryItems;

    /**
     * Defaults to true for every new object, including one from the no-arg constructor, and is
     * parceled as one byte.
     */
    public boolean isContent = true;

    public String plusImageUrl;

    public String editImageUrl;

    public int thumbnailVideoLengthInSec;

    /**
     * Parceled as the last byte, after thumbnailVideoLengthInSec; toString leaves it out.
     */
    public boolean hideShareAndPost = false;

    public int getShareDisabled() {
        return shareDisabled;
    }

    public void setShareDisabled(int shareDisabled) {
        this.shareDisabled = shareDisabled;
    }

    public int getPostDisabled() {
        return postDisabled;
    }

    public void setPostDisabled(int postDisabled) {
        this.postDisabled = postDisabled;
    }

    /**
     * Lists print through their elements' toString, so two categories titled "News" and "Sports"
     * appear as "[News , Sports ]".
     */
    @Override
    public String toString() {
        return "MediaItem{" +
                "mediaId='" + mediaId + '\'' +
                ", selfieMediaId='" + selfieMediaId + '\'' +
                ", templateId=" + templateId +
                ", mediaType='" + mediaType + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", lengthInSec=" + lengthInSec +
                ", id='" + id + '\'' +
                ", sequence=" + sequence +
                ", shareDisabled=" + shareDisabled +
                ", postDisabled=" + postDisabled +
                ", postUrl='" + postUrl + '\'' +
                ", postText='" + postText + '\'' +
                ", postInstagramGraphicFile='" + postInstagramGraphicFile + '\'' +
                ", postInstagramVideoFile='" + postInstagramVideoFile + '\'' +
                ", postInstagramNotAllowedMsg='" + postInstagramNotAllowedMsg + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", postAwsS3FileName='" + postAwsS3FileName + '\'' +
                ", previewUrl='" + previewUrl + '\'' +
                ", thumbnailHeight='" + thumbnailHeight + '\'' +
                ", thumbnailWidth='" + thumbnailWidth + '\'' +
                ", times=" + times +
                ", categoryItems=" + categoryItems +
                ", isContent=" + isContent +
                ", plusImageUrl='" + plusImageUrl + '\'' +
                ", editImageUrl='" + editImageUrl + '\'' +
                ", thumbnailVideoLengthInSec=" + thumbnailVideoLengthInSec +
                '}';
    }

    /**
     * Leaves the field defaults in place: isContent true, hideShareAndPost false, object fields
     * null and numbers 0.
     */
    public MediaItem() {

    }

    /**
     * Strings and the times list are shared with mi; categoryItems becomes a new list of trimmed
     * copies, or stays null when mi has none.
     */
    public MediaItem(MediaItem mi) {
        this.mediaId = mi.mediaId;
        this.selfieMediaId = mi.selfieMediaId;
        this.templateId = mi.templateId;
        this.mediaType = mi.mediaType;
        this.title = mi.title;

        this.times = mi.times;
        this.message = mi.message;
        this.previewUrl = mi.previewUrl;
        this.lengthInSec = mi.lengthInSec;
        this.id = mi.id;
        this.sequence = mi.sequence;
        this.shareDisabled = mi.shareDisabled;
        this.postDisabled = mi.postDisabled;

        // Each category goes through MediaCategoryItem's copy constructor, which keeps the ids,
        // title and sequence but drops products and image URLs.
        if (mi.categoryItems != null) {
            this.categoryItems = new ArrayList<>();
            for (MediaCategoryItem mci : mi.categoryItems) {
                this.categoryItems.add(new MediaCategoryItem(mci));
            }
        }

        this.postUrl = mi.postUrl;
        this.postText = mi.postText;
        this.postInstagramGraphicFile = mi.postInstagramGraphicFile;
        this.postInstagramVideoFile = mi.postInstagramVideoFile;
        this.postInstagramNotAllowedMsg = mi.postInstagramNotAllowedMsg;
        this.thumbnailUrl = mi.thumbnailUrl;
        this.postAwsS3FileName = mi.postAwsS3FileName;
        this.isContent = mi.isContent;
        this.plusImageUrl = mi.plusImageUrl;
        this.editImageUrl = mi.editImageUrl;
        this.thumbnailVideoLengthInSec = mi.thumbnailVideoLengthInSec;
        this.title = mi.title;
        this.thumbnailHeight = mi.thumbnailHeight;
        this.thumbnailWidth = mi.thumbnailWidth;
        this.hideShareAndPost = mi.hideShareAndPost;
    }

    /**
     * Reads in writeToParcel's order: strings, ints, the two typed lists, then booleans from
     * single bytes, where any nonzero byte means true.
     */
    protected MediaItem(Parcel in) {
        mediaId = in.readString();
        selfieMediaId = in.readString();
        templateId = in.readInt();
        mediaType = in.readString();
        title = in.readString();
        message = in.readString();
        lengthInSec = in.readInt();
        id = in.readString();
        sequence = in.readInt();
        shareDisabled = in.readInt();
        postDisabled = in.readInt();
        postUrl = in.readString();
        postText = in.readString();
        postInstagramGraphicFile = in.readString();
        postInstagramVideoFile = in.readString();
        postInstagramNotAllowedMsg = in.readString();
        thumbnailUrl = in.readString();
        postAwsS3FileName = in.readString();
        previewUrl = in.readString();
        thumbnailHeight = in.readString();
        thumbnailWidth = in.readString();
        // createTypedArrayList returns null where writeTypedList was given null, so null times or
        // categoryItems survive the round trip.
        times = in.createTypedArrayList(ProductTime.CREATOR);
        categoryItems = in.createTypedArrayList(MediaCategoryItem.CREATOR);
        isContent = in.readByte() != 0;
        plusImageUrl = in.readString();
        editImageUrl = in.readString();
        thumbnailVideoLengthInSec = in.readInt();
        hideShareAndPost = in.readByte() != 0;
    }

    /**
     * Order and types here fix the parcel layout, so a field moved or added on one side only
     * shifts every later read in the constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeString(selfieMediaId);
        dest.writeInt(templateId);
        dest.writeString(mediaType);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeInt(lengthInSec);
        dest.writeString(id);
        dest.writeInt(sequence);
        dest.writeInt(shareDisabled);
        dest.writeInt(postDisabled);
        dest.writeString(postUrl);
        dest.writeString(postText);
        dest.writeString(postInstagramGraphicFile);
        dest.writeString(postInstagramVideoFile);
        dest.writeString(postInstagramNotAllowedMsg);
        dest.writeString(thumbnailUrl);
        dest.writeString(postAwsS3FileName);
        dest.writeString(previewUrl);
        dest.writeString(thumbnailHeight);
        dest.writeString(thumbnailWidth);
        // writeTypedList calls each element's writeToParcel, so the ProductTime and
        // MediaCategoryItem layouts nest inside this one.
        dest.writeTypedList(times);
        dest.writeTypedList(categoryItems);
        dest.writeByte((byte) (isContent ? 1 : 0));
        dest.writeString(plusImageUrl);
        dest.writeString(editImageUrl);
        dest.writeInt(thumbnailVideoLengthInSec);
        dest.writeByte((byte) (hideShareAndPost ? 1 : 0));
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable mechanism looks up this static CREATOR field to rebuild MediaItem objects and
     * arrays.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
