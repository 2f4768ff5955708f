/*
 * Button that picks one of two styles at construction. The code-only constructor always uses the
 * purple shape with a white gradient color. The XML constructor uses the rounded app-green
 * background and brand text color unless its attributes turn that off.
 */
package com.pridalor.nm.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Branding;

public class CustomButton extends AppCompatButton {

	public CustomButton(Context context) {
		super(context);
		this.setBackgroundResource(R.drawable.custombuttonshapemainpurple);
		Lib.setGradientDrawableColor(this, Color.WHITE);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);
		final int N = a.getIndexCount();
		boolean appGreenCheck = true;

		// appGreenCheck starts true. Styleable index 0 sets it from that attribute's boolean
		// value, and index 1 forces it to false whatever its value.
		for (int i = 0; i < N; ++i) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0:
				appGreenCheck = a.getBoolean(attr, false);
				break;
			case 1:
				appGreenCheck = false;
				break;
			}
		}
		a.recycle();

		if (appGreenCheck) {
			this.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
			this.setTextColor(Branding.appDefaultColor);
		} else {
			this.setBackgroundResource(R.drawable.custombuttonshapemainpurple);
			Lib.setGradientDrawableColor(this, Color.WHITE);
		}
	}
}
