/*
 * Full-screen, bottom-anchored dialog created through a fluent Builder. build() runs the private
 * constructor, which inflates the bottom sheet layout, inserts the caller's custom view and stores
 * the resulting AppCompatDialog back in the builder. show and dismiss act on that stored dialog,
 * and isKeyBoardOpen adjusts status-bar flags on the window kept from construction.
 */
package com.pridalor.nm.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.pridalor.nm.R;

public class BottomDialog {

	private final Builder mBuilder;
	private Window window;

	public final Builder getBuilder() {
		return this.mBuilder;
	}

	private BottomDialog(Builder builder) {
		this.mBuilder = builder;
		this.mBuilder.bottomDialog = this.initBottomDialog(this.mBuilder);
	}

	/**
	 * With the keyboard closed, this reapplies the white, light-icon status bar set at creation.
	 * With it open, it stops the window from drawing the system bar backgrounds.
	 */
	public void isKeyBoardOpen(boolean isKeyboardOpen) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (!isKeyboardOpen) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.WHITE);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.WHITE);
			}
		}
	}

	public void show() {
		if (mBuilder != null && mBuilder.bottomDialog != null) {
			mBuilder.bottomDialog.show();
		}
	}

	public void dismiss() {
		if (mBuilder != null && mBuilder.bottomDialog != null) {
			mBuilder.bottomDialog.dismiss();
		}
	}

	private AppCompatDialog initBottomDialog(final Builder builder) {
		AppCompatDialog bottomDialog = new AppCompatDialog(builder.context, R.style.BottomDialogs);
		View view = View.inflate(builder.context, R.layout.bottom_sheet,null);
		FrameLayout customView = view.findViewById(R.id.bottomDialog_custom_view);
		if (builder.isCancelable) {
			// A tap on the shadow area only notifies the listener; this handler does not dismiss
			// the dialog itself.
			view.findViewById(R.id.shadow).setOnClickListener(v -> {
				if (builder.listener != null) {
					builder.listener.onClose();
				}
			});


		}
		if (builder.customView != null) {

			// A view can have only one parent, and addView throws if it already has one.
			// removeAllViews detaches it, along with any siblings in that old parent.
			if (builder.customView.getParent() != null) {
				ViewGroup vg = (ViewGroup)(builder.customView.getParent());
				vg.removeAllViews();
			}

			customView.addView(builder.customView);
		}
		bottomDialog.setContentView(view);
		// isCancelable drives the shadow listener, back-key cancellation and outside-touch
		// cancellation together.
		bottomDialog.setCancelable(builder.isCancelable);
		bottomDialog.setCanceledOnTouchOutside(builder.isCancelable);
		window = bottomDialog.getWindow();
		if (window != null) {
			// The window fills the screen and sits at the bottom, so the sheet layout decides
			// where the content and the shadow appear.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.setGravity(Gravity.BOTTOM);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.WHITE);
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		return bottomDialog;
	}

	public static class Builder {

		protected Context context;
		boolean isCancelable;
		View customView;
		Dialog bottomDialog;
		BottomDialogListener listener;

		public Builder(Context context) {
			this.context = context;
			// Dialogs are cancelable unless setCancelable(false) is called before build.
			this.isCancelable = true;
		}

		public Builder setCancelable(boolean isCancelable) {
			this.isCancelable = isCancelable;
			return this;
		}

		public Builder setCustomView(View customView) {
			this.customView = customView;
			return this;
		}

		public Builder setListener(BottomDialogListener listener) {
			this.listener = listener;
			return this;
		}

		public BottomDialog build() {
			return new BottomDialog(this);
		}

		public BottomDialog show() {
			BottomDialog dialog = build();
			dialog.show();
			return dialog;
		}
	}

	public interface BottomDialogListener {

		void onClose();
	}
}
