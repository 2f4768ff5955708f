package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The member's latest history after a line was added or deleted, with the same keys as in
 * MemberItem. MemberHistoryDate "0000-00-00 00:00" means there is no history left.
 */
public class MemberHistory {

    @SerializedName("MemberId")
    @Expose
    private int memberId;

    @SerializedName("MemberHistoryDate")
    @Expose
    private String memberHistoryDate;

    @SerializedName("MemberHistoryStatus")
    @Expose
    private String memberHistoryStatus;

    @SerializedName("MemberHistoryText")
    @Expose
    private String memberHistoryText;

    public int getMemberId() {
        return memberId;
    }

    public String getMemberHistoryDate() {
        return memberHistoryDate;
    }

    public String getMemberHistoryStatus() {
        return memberHistoryStatus;
    }

    public String getMemberHistoryText() {
        return memberHistoryText;
    }
}
