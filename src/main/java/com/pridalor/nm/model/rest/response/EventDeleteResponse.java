package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.EventItem;

import java.util.ArrayList;

/**
 * Reply to the event delete request (31): the events removed, of which only EventId is read.
 */
public class EventDeleteResponse extends MessageResponse {

    @SerializedName("Events")
    @Expose
    private ArrayList<EventItem> events = null;

    public ArrayList<EventItem> getEvents() {
        return events;
    }
}
