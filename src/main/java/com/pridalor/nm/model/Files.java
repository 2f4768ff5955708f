/*
 * Builds a banner entry from one JSON object: the File value joined to
 * Branding.bannerImageBaseUrl, plus width, height and index. Each number is 0 when its key is
 * absent, and the file is "" when its key is absent. equals compares file, width and height, but
 * not index.
 */
package com.pridalor.nm.model;

import android.util.Log;

import org.json.JSONObject;

public class Files {

    public int index;
    public String mFile;
    public int mBannerWidth;
    public int mBannerHeight;


    public Files(JSONObject obj) {
        try {
            if (obj.has("File")) {
                String iconUrl = obj.getString("File");
                mFile = Branding.bannerImageBaseUrl + iconUrl;
                // A slash is inserted only when neither side has one, so a base "img" with "a.png"
                // gives "img/a.png"; when both sides have one, both slashes stay.
                if(Branding.bannerImageBaseUrl.charAt(Branding.bannerImageBaseUrl.length() - 1) != '/' && iconUrl.charAt(0) != '/')  {
                    mFile = Branding.bannerImageBaseUrl + "/" + iconUrl;
                }
            } else {
                mFile = "";
            }

            if (obj.has("BannerWidth")) {
                mBannerWidth = obj.getInt("BannerWidth");
            } else {
                mBannerWidth = 0;
            }

            if (obj.has("BannerHeight")) {
                mBannerHeight = obj.getInt("BannerHeight");
            } else {
                mBannerHeight = 0;
            }

            if (obj.has("Index")) {
                index = obj.getInt("Index");
            } else {
                index = 0;
            }

        } catch (Exception e) {
            // Errors are logged with the tag "Json", and fields not yet reached keep their Java
            // defaults.
            Log.e("Json", e.getMessage());
        }
    }

    public boolean equals(Files c) {
        if (!mFile.equals(c.mFile)) return false;
        if (mBannerHeight != c.mBannerHeight) return false;
        if (mBannerWidth != c.mBannerWidth) return false;

        return true;
    }
}
