package com.pridalor.nm.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for buttons that show a pressed look on touch down and act on touch up. Each
 * gesture gives at most one down and one up: the up is passed on only after a down was, and moves
 * in between are consumed.
 */
public abstract class OnOneTouchListener implements View.OnTouchListener {

    private boolean downDelivered = false;

    public abstract boolean onOneTouchDown(View v, MotionEvent event);

    public abstract boolean onOneTouchUp(View v, MotionEvent event);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downDelivered = true;
                return onOneTouchDown(v, event);
            case MotionEvent.ACTION_UP:
                if (!downDelivered) {
                    return true;
                }
                downDelivered = false;
                return onOneTouchUp(v, event);
            case MotionEvent.ACTION_CANCEL:
                downDelivered = false;
                return true;
            default:
                return true;
        }
    }
}
