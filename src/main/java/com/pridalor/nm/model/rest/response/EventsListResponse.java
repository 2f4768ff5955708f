/*
 * Gson target for the event list reply. It adds to MessageResponse the events, the category and
 * language lists for the event form, a distance text and two int flags.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

import java.util.ArrayList;

/**
 * Reply to the event list request (11). Events must be present; Categories, Languages and
 * DefaultLanguage may be missing and then stay null.
 */
public class EventsListResponse extends MessageResponse {

    /**
     * Kept as the text the server sends; it is not parsed here.
     */
    @SerializedName("DistanceInMile")
    @Expose
    private String distanceInMile;

    /**
     * For this int field and ShowProspectConsent, a missing key leaves 0, the same as a sent 0.
     */
    @SerializedName("RemindersEnabled")
    @Expose
    private int remindersEnabled;

    /**
     * Set to null explicitly, so a missing key reads as null, unlike HelperListResponse, which
     * defaults to an empty list.
     */
    @SerializedName("Events")
    @Expose
    private ArrayList<EventItem> events = null;

    @SerializedName("Categories")
    @Expose
    private ArrayList<Category> categories = null;

    @SerializedName("Languages")
    @Expose
    private ArrayList<Language> languages = null;

    /**
     * This is a single Language object, not a list.
     */
    @SerializedName("DefaultLanguage")
    @Expose
    private Language defaultLanguage;

    @SerializedName("ShowProspectConsent")
    @Expose
    private int showProspectConsent;

    public String getDistanceInMile() {
        return distanceInMile;
    }

    public int getRemindersEnabled() {
        return remindersEnabled;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this response.
     */
    public ArrayList<EventItem> getEvents() {
        return events;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public int getShowProspectConsent() {
        return showProspectConsent;
    }
}
