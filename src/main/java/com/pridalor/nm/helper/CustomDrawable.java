/*
 * Filled oval GradientDrawable whose color and intrinsic size are set by the constructor
 * arguments.
 */
package com.pridalor.nm.helper;

import android.graphics.drawable.GradientDrawable;

public class CustomDrawable extends GradientDrawable {

	public CustomDrawable(int color, int cornerRadius, int width, int height) {
		this.setShape(GradientDrawable.OVAL);
		this.setCornerRadius(cornerRadius);
		this.setColor(color);
		this.setSize(width, height);

	}
}
