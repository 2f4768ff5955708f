package com.pridalor.nm.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A banner of the main view carousel, parsed from the stored banner JSON (Globals.bannerArrayStr,
 * kept under Constants.SharedPreferenceBannerArrayStr). Each banner has the same image in several
 * sizes (mFiles, ordered by Index), a link (mUrl, opened in the app when mExt is 0 or in the browser
 * when 1) and the carousel settings of the first banner.
 */
public class Banner {

    public ArrayList<Files> mFiles;
    public String mUrl;
    public int mExt;
    public int mAutoSlideDelaySec;
    public int mBorderLineTop;
    public int mBorderLineBottom;
    public List<Integer> mBorderLineBottomColor;

    public Banner(JSONObject obj) {
        mFiles = null;
        mUrl = "";
        mExt = -1;
        // 10 s, like the main view's default, when the key is absent or not positive.
        mAutoSlideDelaySec = 10;
        mBorderLineTop = 0;
        mBorderLineBottom = 0;
        mBorderLineBottomColor = new ArrayList<>();
        try {
            JSONArray files = obj.optJSONArray("Files");
            if (files != null) {
                mFiles = new ArrayList<>();
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.optJSONObject(i);
                    if (file != null)
                        mFiles.add(new Files(file));
                }
                // Sizes are picked by position, so every banner lists its files in Index order.
                Collections.sort(mFiles, new Comparator<Files>() {
                    @Override
                    public int compare(Files f1, Files f2) {
                        return Integer.compare(f1.index, f2.index);
                    }
                });
            }

            mUrl = obj.optString("Url", "");
            mExt = obj.optInt("Ext", -1);

            int delay = obj.optInt("AutoSlideDelaySec", 0);
            if (delay > 0)
                mAutoSlideDelaySec = delay;

            mBorderLineTop = obj.optInt("BorderLineTop", 0);
            mBorderLineBottom = obj.optInt("BorderLineBottom", 0);

            JSONArray color = obj.optJSONArray("BorderLineBottomColor");
            if (color != null) {
                for (int i = 0; i < color.length(); i++)
                    mBorderLineBottomColor.add(color.optInt(i, 0));
            }
        } catch (Exception e) {
            Log.e("Json", "Banner: " + e.getMessage());
        }
        // Black when no usable color was given.
        while (mBorderLineBottomColor.size() < 3)
            mBorderLineBottomColor.add(0);
    }

    /**
     * The stored banners, in stored order. Empty when none are stored or the JSON cannot be read.
     */
    public static ArrayList<Banner> getBannerList() {
        ArrayList<Banner> banners = new ArrayList<>();
        String stored = Globals.bannerArrayStr;
        if (stored == null || stored.trim().isEmpty())
            return banners;
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null)
                    banners.add(new Banner(obj));
            }
        } catch (Exception e) {
            Log.e("Json", "Banner list: " + e.getMessage());
        }
        return banners;
    }
}
