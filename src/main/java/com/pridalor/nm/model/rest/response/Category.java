package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One event category of the type 11 reply. CategoryHideRows is numeric text ("0" shows every row
 * of the event form) and Restricted is "1" for categories only some users may pick.
 */
public class Category {

    @SerializedName("CategoryName")
    @Expose
    private String categoryName;

    @SerializedName("CategoryHideRows")
    @Expose
    private String categoryHideRows;

    @SerializedName("Restricted")
    @Expose
    private String restricted;

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryHideRows() {
        return categoryHideRows;
    }

    public String getRestricted() {
        return restricted;
    }
}
