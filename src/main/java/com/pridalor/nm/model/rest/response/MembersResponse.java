/*
 * Gson-mapped response to a members request. It extends MessageResponse with the member list and
 * the settings sent with it: languages, countries, history add entries, layout sizes and int
 * flags. Each field is bound to its JSON key by @SerializedName and marked @Expose for Gson
 * builders that exclude fields without it. Getters and setters only read and write the fields, so
 * keys missing from the JSON leave lists null and ints 0.
 */
package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;

import java.util.ArrayList;
import java.util.List;

public class MembersResponse extends MessageResponse {

    /**
     * Starts as null, so a response without "Members" makes getMembers return null rather than an
     * empty list.
     */
    @SerializedName("Members")
    @Expose
    private ArrayList<MemberItem> members = null;

    /**
     * Held as an int rather than a boolean; an absent key leaves 0, which cannot be told apart
     * from an explicit 0.
     */
    @SerializedName("RemindersEnabled")
    @Expose
    private int remindersEnabled;

    @SerializedName("Languages")
    @Expose
    private ArrayList<Language> languages = null;

    @SerializedName("DefaultLanguage")
    @Expose
    private Language defaultLanguage;

    /**
     * Bound to the key "CountriesV2", so a response that carries only "Countries" leaves this
     * field null.
     */
    @SerializedName("CountriesV2")
    @Expose
    private ArrayList<Countries> countries;

    /**
     * Declared as List, unlike the ArrayList fields around it, so its getter and setter take and
     * return List.
     */
    @SerializedName("AddHistories")
    @Expose
    private List<HistoryItemAdd> addHistories = null;

    @SerializedName("MemberHistoryFirstColumnWidth")
    @Expose
    private int memberHistoryFirstColumnWidth;

    @SerializedName("MemberAllowEditType")
    @Expose
    private int memberAllowEditType;

    @SerializedName("CustomMessageSmsMaxLen")
    @Expose
    private int customMessageSmsMaxLen;

    @SerializedName("FlagBaseUrl")
    @Expose
    private String flagBaseUrl;

    @SerializedName("ProfileExists")
    @Expose
    private int profileExists;

    /**
     * The JSON key is in upper snake case, unlike the others; renaming the field must keep this
     * exact string.
     */
    @SerializedName("SHOW_PROSPECT_TRANSPARENCY")
    @Expose
    private int showProspectTransparency;

    @SerializedName("Event")
    @Expose
    private Event event;

    /**
     * Returns the deserialized list itself, not a copy, so a caller's changes are seen by every
     * later call.
     */
    public ArrayList<MemberItem> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<MemberItem> members) {
        this.members = members;
    }

    public int getRemindersEnabled() {
        return remindersEnabled;
    }

    public void setRemindersEnabled(int remindersEnabled) {
        this.remindersEnabled = remindersEnabled;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(ArrayList<Language> languages) {
        this.languages = languages;
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(Language defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public ArrayList<Countries> getCountries() {
        return countries;
    }

    public void setCountries(ArrayList<Countries> countries) {
        this.countries = countries;
    }

    public List<HistoryItemAdd> getAddHistories() {
        return addHistories;
    }

    public void setAddHistories(List<HistoryItemAdd> addHistories) {
        this.addHistories = addHistories;
    }

    public int getMemberHistoryFirstColumnWidth() {
        return memberHistoryFirstColumnWidth;
    }

    public void setMemberHistoryFirstColumnWidth(int memberHistoryFirstColumnWidth) {
        this.memberHistoryFirstColumnWidth = memberHistoryFirstColumnWidth;
    }

    public int getMemberAllowEditType() {
        return memberAllowEditType;
    }

    public void setMemberAllowEditType(int memberAllowEditType) {
        this.memberAllowEditType = memberAllowEditType;
    }

    public int getCustomMessageSmsMaxLen() {
        return customMessageSmsMaxLen;
    }

    public void setCustomMessageSmsMaxLen(int customMessageSmsMaxLen) {
        this.customMessageSmsMaxLen = customMessageSmsMaxLen;
    }

    public String getFlagBaseUrl() {
        return flagBaseUrl;
    }

    public void setFlagBaseUrl(String flagBaseUrl) {
        this.flagBaseUrl = flagBaseUrl;
    }

    public int getProfileExists() {
        return profileExists;
    }

    public void setProfileExists(int profileExists) {
        this.profileExists = profileExists;
    }

    public int getShowProspectTransparency() {
        return showProspectTransparency;
    }

    public void setShowProspectTransparency(int showProspectTransparency) {
        this.showProspectTransparency = showProspectTransparency;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
