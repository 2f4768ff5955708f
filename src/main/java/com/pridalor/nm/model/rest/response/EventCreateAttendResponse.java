package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.MemberItem;

import java.util.ArrayList;

/**
 * Reply to the event create (12), modify (23) and attend (22) requests: the event as now stored,
 * and for a new event the members that could be invited to it.
 */
public class EventCreateAttendResponse extends MessageResponse {

    @SerializedName("Event")
    @Expose
    private EventItem event;

    @SerializedName("Members")
    @Expose
    private ArrayList<MemberItem> members = null;

    public EventItem getEvent() {
        return event;
    }

    public ArrayList<MemberItem> getMembers() {
        return members;
    }
}
