/*
 * Plain holder of one tracking record: ids, creation date, body measurements, goal weight, photo
 * URLs and a temporary photo file name. The nested enum maps stored ints to a three-step
 * preparation state.
 */
package com.pridalor.nm.model;

import java.util.Calendar;

public class ResultTrackingItem
{
    public int resultTrackId;
    public String resultTrackExtId;
    public Calendar createDate;
    public int weight;
    public int waist;
    public int upperArm;
    public int chest;
    public int neck;
    public int thigh;
    public String photoThumbnailUrl;
    public String combinePhotoUrl;
    public String facebookPhotoUrl;
    public String facebookCombinePhotoUrl;
    public int goalWeight;
    public String photoTempFileName = null;

    public enum Base64StateType
    {
        NOT_STARTED(0),
        STARTED(1),
        READY(2);

        private int mValue;

        private Base64StateType(int value)
        {
            mValue = value;
        }

        public static Base64StateType of(int value)
        {
            // Only 1 and 2 have their own states; 0, negative and any other value map to
            // NOT_STARTED.
            switch(value) {
                case 1:
                    return STARTED;

                case 2:
                    return READY;

                default:
                    return NOT_STARTED;
            }
        }

        public int getValue()
        {
            return mValue;
        }
    }

    public ResultTrackingItem()
    {
        // -1 marks a record with no id yet, and goalWeight also uses -1 as unset, while the
        // measurements start at 0.
        resultTrackId = -1;
        createDate = null;
        weight = 0;
        waist = 0;
        upperArm = 0;
        chest = 0;
        neck = 0;
        thigh = 0;
        photoThumbnailUrl = null;
        combinePhotoUrl = null;
        facebookPhotoUrl = null;
        facebookCombinePhotoUrl = null;
        goalWeight = -1;
        photoTempFileName = null;
    }
}
