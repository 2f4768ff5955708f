/*
 * EditText that tells an optional listener when the back key arrives before the input method
 * handles it.
 */
package com.pridalor.nm.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {

	Context context;
	BackKeyInterface backKeyI;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		backKeyI = null;
	}

	public void setBackKeyI(BackKeyInterface backKeyI) {
		this.backKeyI = backKeyI;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backKeyI != null) {
				backKeyI.onBackKey();
			}
		}
		return false;
	}

	public interface BackKeyInterface {

		void onBackKey();
	}
}
