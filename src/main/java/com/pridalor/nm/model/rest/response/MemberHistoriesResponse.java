package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.HistoryItem;

import java.util.ArrayList;

/**
 * Reply to the member history request (57): the history lines of one member, in display order.
 */
public class MemberHistoriesResponse extends MessageResponse {

    /**
     * Stays empty, not null, when the key is missing.
     */
    @SerializedName("MemberHistories")
    @Expose
    private ArrayList<HistoryItem> memberHistories = new ArrayList<>();

    public ArrayList<HistoryItem> getMemberHistories() {
        return memberHistories;
    }
}
