/*
 * Carries a send step's view name and optional JSON settings across a Parcel. writeToParcel writes
 * the name and then the settings text, and the Parcel constructor reads the two strings back in
 * that order and rebuilds the JSONObject.
 */
package com.pridalor.nm.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of SendFragment: the view's name (e.g. "prospect_entry_view") and its settings, which
 * may be null. The settings are parcelled as JSON text.
 */
public class SendViews implements Parcelable {

    private String viewName;
    private JSONObject jsonInformation;

    public SendViews(String viewName, JSONObject jsonInformation) {
        this.viewName = viewName;
        this.jsonInformation = jsonInformation;
    }

    protected SendViews(Parcel in) {
        viewName = in.readString();
        String json = in.readString();
        // A null settings string leaves the settings null, and so does text that fails to parse,
        // which is only logged, so callers must null-check getJsonInformation.
        jsonInformation = null;
        if (json != null) {
            try {
                jsonInformation = new JSONObject(json);
            } catch (JSONException e) {
                Log.e("SendViews", "cannot read the view settings: " + e.getMessage());
            }
        }
    }

    public String getViewName() {
        return viewName;
    }

    public JSONObject getJsonInformation() {
        return jsonInformation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(viewName);
        // No settings are written as a null string, so the reader can tell them apart from an
        // empty object.
        dest.writeString(jsonInformation != null ? jsonInformation.toString() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SendViews> CREATOR = new Creator<SendViews>() {
        @Override
        public SendViews createFromParcel(Parcel in) {
            return new SendViews(in);
        }

        @Override
        public SendViews[] newArray(int size) {
            return new SendViews[size];
        }
    };
}
