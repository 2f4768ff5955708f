package com.pridalor.nm.listeners;

import android.view.MotionEvent;

/**
 * Receives the touch events a dialog gets (see helper/CustomDialog).
 */
public interface OnTouchEventListener {
    void onTouchEvent(MotionEvent event);
}
