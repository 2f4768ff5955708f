/*
 * ScrollView that, by default, never intercepts touches from its children yet still feeds down and
 * cancel events to its own scrolling logic. setUseOnInterceptTouchEvent(false) restores standard
 * interception.
 */
package com.pridalor.nm.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	Boolean useOnInterceptTouchEvent = true;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUseOnInterceptTouchEvent(Boolean useItem) {
		useOnInterceptTouchEvent = useItem;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (useOnInterceptTouchEvent) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down event still reaches the scrolling logic, while returning false keeps it
				// with the child.
				super.onTouchEvent(event);
				// return false now so that the onClick() can be raised
				return false;

			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(event);
				break;

			}
			return false;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true claims every event that reaches this view, including ones no child
		// consumed.
		super.onTouchEvent(event);
		return true;
	}

}
