package com.pridalor.nm.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores repeated clicks: after a click is handled, further clicks on the
 * same listener within the interval (1000 ms unless given) are dropped.
 */
public abstract class OnOneClickListener implements View.OnClickListener {

    private static final long DEFAULT_INTERVAL_MS = 1000;

    private final long intervalMs;
    private long lastClickTime = -1;

    public OnOneClickListener() {
        this(DEFAULT_INTERVAL_MS);
    }

    public OnOneClickListener(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public abstract void onOneClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime >= 0 && now - lastClickTime < intervalMs) {
            return;
        }
        lastClickTime = now;
        onOneClick(v);
    }
}
