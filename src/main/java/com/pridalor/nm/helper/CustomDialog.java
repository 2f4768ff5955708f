/*
 * Dialog that reports every touch it receives to an optional OnTouchEventListener after the base
 * handling.
 */
package com.pridalor.nm.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.pridalor.nm.listeners.OnTouchEventListener;

public class CustomDialog extends Dialog {
	OnTouchEventListener myOnTouchEventListener = null;

	public CustomDialog(Context context) {
		super(context);
		myOnTouchEventListener = null;
	}

	public CustomDialog(Context context, int themeResId) {
		super(context, themeResId);
		myOnTouchEventListener = null;
	}

	protected CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		myOnTouchEventListener = null;
	}

	public void setOnTouchEventListener(OnTouchEventListener eventListener) {
		myOnTouchEventListener = eventListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		if (myOnTouchEventListener != null) {
			myOnTouchEventListener.onTouchEvent(event);
		}
		return true;
	}

}
