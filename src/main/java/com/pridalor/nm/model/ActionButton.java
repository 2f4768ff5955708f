package com.pridalor.nm.model;

import com.pridalor.nm.listeners.OnOneClickListener;

/**
 * One button of the notification dialog (Lib.ShowNotificationAlertDialog). The clicked view
 * carries the dialog in its tag, so the listener can close it.
 */
public class ActionButton {

    public String label;
    /**
     * true for the action and View buttons, false for Close; highlighted buttons are drawn in the
     * accent style.
     */
    public boolean highlighted;
    public OnOneClickListener listener;

    public ActionButton(String label, boolean highlighted, OnOneClickListener listener) {
        this.label = label;
        this.highlighted = highlighted;
        this.listener = listener;
    }
}
