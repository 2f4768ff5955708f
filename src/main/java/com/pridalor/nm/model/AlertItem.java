package com.pridalor.nm.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.libs.Lib;

import java.util.Calendar;
import java.util.List;

/**
 * An alert row of the alert list (type 19 reply "Alerts"). A row with MoreAlertsItem true is the
 * "more alerts" row that loads the next page.
 */
public class AlertItem {

    @Expose
    @SerializedName("AlertId")
    public int alertId;

    @Expose
    @SerializedName("Title")
    public String title;

    @Expose
    @SerializedName("Text")
    public String text;

    /**
     * 0 unread, 1 read, 2 deleted (Types.AlertStatusType).
     */
    @Expose
    @SerializedName("Status")
    private int status;

    @Expose
    @SerializedName("CreateDate")
    private String createDate;

    private transient Calendar createDateCalendar = null;

    /**
     * Null or empty when the alert does not expire.
     */
    @Expose
    @SerializedName("ExpireDate")
    private String expireDate;

    private transient Calendar expireDateCalendar = null;

    @Expose
    @SerializedName("PinToTopInApp")
    private int pinToTopInApp;

    /**
     * Full URL of the row's banner image, null for none.
     */
    @Expose
    @SerializedName("BannerFilename")
    public String bannerFilename;

    @Expose
    @SerializedName("BannerWidth")
    public int bannerWidth;

    @Expose
    @SerializedName("BannerHeight")
    public int bannerHeight;

    /**
     * Row background behind a banner as [red, green, blue], 0 to 255 each.
     */
    @Expose
    @SerializedName("BannerRowColor")
    private List<Integer> bannerRowColor;

    @Expose
    @SerializedName("MoreAlertsItem")
    public boolean moreAlertsItem = false;

    /**
     * Selection in edit mode; not part of the JSON.
     */
    private transient boolean checked = false;

    public Types.AlertStatusType getStatus() {
        return Types.AlertStatusType.of(status);
    }

    public void setStatus(Types.AlertStatusType status) {
        this.status = status.getValue();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isPinToTopInApp() {
        return pinToTopInApp == 1;
    }

    /**
     * Parsed once and cached. An alert without a readable date (the "more alerts" row) counts as
     * created now, so it never becomes the oldest alert of the list.
     */
    public Calendar getCreateDate() {
        if (createDateCalendar == null) {
            if (createDate != null && !createDate.trim().isEmpty()) {
                createDateCalendar = Lib.ApiStringToDate(createDate);
            }
            if (createDateCalendar == null) {
                createDateCalendar = Calendar.getInstance();
            }
        }
        return createDateCalendar;
    }

    /**
     * Null when the alert does not expire.
     */
    public Calendar getExpireDate() {
        if (expireDateCalendar == null && expireDate != null && !expireDate.trim().isEmpty()) {
            expireDateCalendar = Lib.ApiStringToDate(expireDate);
        }
        return expireDateCalendar;
    }

    public List<Integer> getBannerRowColor() {
        return bannerRowColor;
    }
}
