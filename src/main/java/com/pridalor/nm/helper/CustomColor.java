/*
 * Wraps one color int and adjusts it for dark mode. When Globals.isDarkModeEnabled is false, every
 * getter returns the stored color unchanged. Otherwise they return a lightened or darkened version
 * of it, or a darkened white or lightened black that ignores the stored color.
 */
package com.pridalor.nm.helper;

import android.graphics.Color;

import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;

public class CustomColor {
	private int colorInt = -2;

	private CustomColor(int colorInt) {
		this.colorInt = colorInt;
	}

	public static CustomColor make(int colorInt) {
		return new CustomColor(colorInt);
	}

	public int getLightColor() {
		if (Globals.isDarkModeEnabled) {
			return Lib.makeLightColor(this.colorInt);
		} else {
			return this.colorInt;
		}
	}

	public int getDarkColor() {
		if (Globals.isDarkModeEnabled) {
			return Lib.makeDarkColor(this.colorInt);
		} else {
			return this.colorInt;
		}
	}

	public int getWhiteColor() {
		if (Globals.isDarkModeEnabled) {
			return Lib.makeDarkColor(Color.WHITE);
		} else {
			return this.colorInt;
		}
	}

	public int getBlackColor() {
		if (Globals.isDarkModeEnabled) {
			return Lib.makeLightColor(Color.BLACK);
		} else {
			return this.colorInt;
		}
	}

}
