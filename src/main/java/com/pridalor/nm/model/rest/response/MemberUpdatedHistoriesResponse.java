package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to the history add (87) and delete (88) requests.
 */
public class MemberUpdatedHistoriesResponse extends MessageResponse {

    /**
     * A missing key leaves an empty MemberHistory, whose MemberId 0 means "nothing to apply".
     */
    @SerializedName("MemberHistory")
    @Expose
    private MemberHistory memberHistory = new MemberHistory();

    public MemberHistory getMemberHistory() {
        return memberHistory;
    }
}
