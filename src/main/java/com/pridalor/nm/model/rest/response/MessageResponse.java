package com.pridalor.nm.model.rest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields every reply (pridaLorApi.Response) may carry. Status is 1 for success; Text is a message
 * for the user. Both stay at 0 / null when the server leaves them out.
 */
public class MessageResponse {

    @SerializedName("Status")
    @Expose
    private int status;

    @SerializedName("Text")
    @Expose
    private String text;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
