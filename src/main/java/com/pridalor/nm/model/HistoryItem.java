package com.pridalor.nm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One line of a member's history (type 57 reply).
 */
public class HistoryItem {

    @Expose
    @SerializedName("MemberHistoryId")
    public int memberHistoryId;

    /**
     * The whole display line, date included.
     */
    @Expose
    @SerializedName("Message")
    private String message;

    /**
     * 1 when the user may delete the line.
     */
    @Expose
    @SerializedName("IsEditable")
    private int isEditable;

    /**
     * Offset of this line's delete link in the shown history text; -1 for none. Set by the
     * screen, not part of the JSON.
     */
    public transient int stringIndex = -1;

    public String getMessage() {
        return message;
    }

    public int getIsEditable() {
        return isEditable;
    }
}
