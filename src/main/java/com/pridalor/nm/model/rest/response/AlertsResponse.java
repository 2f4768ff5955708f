package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pridalor.nm.model.AlertItem;

import java.util.ArrayList;

/**
 * Reply to the alert list (19) and alert status (20) requests. Alerts is null when the key is
 * missing; Append above 0 means the alerts are an older page for the list already shown.
 */
public class AlertsResponse extends MessageResponse {

    @SerializedName("Alerts")
    @Expose
    private ArrayList<AlertItem> alerts = null;

    @SerializedName("Append")
    @Expose
    private int append;

    @SerializedName("UnreadAlertCount")
    @Expose
    private int unreadAlertCount;

    public ArrayList<AlertItem> getAlerts() {
        return alerts;
    }

    public int getAppend() {
        return append;
    }

    public int getUnreadAlertCount() {
        return unreadAlertCount;
    }
}
