package com.pridalor.nm.listeners;

/**
 * Told when a day is picked in the month view; emptyList is true when that day has no items.
 */
public interface OnSelectDateListener {
    void onSelectDate(boolean emptyList);
}
