/*
 * A ColorDrawable that tracks whether its state set holds the pressed state and calls the
 * subclass's onIsPressed only when that flag flips.
 */
package com.pridalor.nm.view.chatmessageview;

import android.graphics.drawable.ColorDrawable;

public abstract class ChatMessageStateDrawable extends ColorDrawable {
    private boolean mPressed;

    public ChatMessageStateDrawable(int color) {
        super(color);
    }

    protected abstract void onIsPressed(final boolean pressed);

    @Override
    protected boolean onStateChange(final int[] stateSet) {
        final boolean pressed = isPressed(stateSet);
        // Comparing against mPressed means onIsPressed fires once per press or release, not on
        // every state update. The method always reports a change.
        if (mPressed != pressed) {
            mPressed = pressed;
            onIsPressed(pressed);
        }
        return true;
    }

    @Override
    public boolean setState(final int[] stateSet) {
        return super.setState(stateSet);
    }

    private boolean isPressed(final int[] stateSet) {
        // A null state set counts as empty, so the drawable reads as not pressed.
        final int length = stateSet != null ? stateSet.length : 0;
        for(int i = 0; i < length; i++) {
            if (stateSet[i] == android.R.attr.state_pressed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning true makes the owning View pass its state changes here at all.
     */
    @Override
    public boolean isStateful() {
        return true;
    }
}
