package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.MemberItem;

import java.util.ArrayList;

/**
 * The Event object of the type 33 reply: the user's members with their Attending state for that
 * event.
 */
public class Event {

    @SerializedName("Members")
    @Expose
    private ArrayList<MemberItem> members = null;

    public ArrayList<MemberItem> getMembers() {
        return members;
    }
}
