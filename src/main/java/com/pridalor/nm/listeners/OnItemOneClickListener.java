/*
 * Debounces AdapterView item clicks: subclasses implement onOneItemClick, which runs only for
 * accepted clicks.
 */
package com.pridalor.nm.listeners;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that ignores repeated item clicks on the same listener within 1000 ms.
 */
public abstract class OnItemOneClickListener implements AdapterView.OnItemClickListener {

    private static final long INTERVAL_MS = 1000;

    private long lastClickTime = -1;

    public abstract void onOneItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        // -1 lets the first click through. Dropped clicks do not move lastClickTime, so clicks at
        // 0, 600 and 1100 ms run the handler at 0 and 1100.
        if (lastClickTime >= 0 && now - lastClickTime < INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onOneItemClick(parent, view, position, id);
    }
}
