/*
 * ListFragment counterpart of the fragment base class, with the same flags, deferred error dialog
 * and help-button refresh. It also schedules the bottom menu to show when its view is created, and
 * it removes any progress indicator on pause.
 */
package com.pridalor.nm;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.StartupActivity;

public class ExtListFragment extends ListFragment {
	public boolean pendingPop;
	public boolean handleBackBtn;
	public View parentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Initialize vars
		pendingPop = false;
		handleBackBtn = true;

		// Showing the bottom menu goes through a 120 ms Handler delay, so it runs after
		// onCreateView has returned.
		shouldHideBottomToolbar(false, this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pendingPop) {
			pendingPop = false;
			Lib.RemoveProgress();
			Lib.ShowErrorAlertDialog(getActivity(), null, false);
		}

		this.setHelpButton(parentView);
	}

	@Override
	public void onPause() {
		super.onPause();
		Lib.RemoveProgress();
	}

	/**
	 * Unlike backBtnCB, which pops down to MainViewFragment, the back key removes only the top
	 * entry, and only when this fragment is on top.
	 */
	public void onBackPressed() {
		if (handleBackBtn) {
			if (FragmentUtil.amITop(getActivity(), ExtListFragment.this)) {
				FragmentUtil.remove(getActivity());
			}
		}
	}

	public void backBtnCB() {
		if (FragmentUtil.amITop(getActivity(), ExtListFragment.this)) {
			FragmentUtil.removeUntilClassName(getActivity(), "MainViewFragment");
		}
	}

	public void setHelpButton(View v) {
		// The help button is only ever switched to visible here, and its tag must hold an integer
		// help id.
		View view = v.findViewById(R.id.ButtonTouchHelp);
		if (view != null) {
			Integer id = Integer.parseInt(view.getTag().toString());
			if (Globals.helpExistsForView(getActivity(), id)) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	public void shouldHideBottomToolbar(boolean shouldHide, Fragment f) {
		if (getActivity() instanceof StartupActivity) {
			StartupActivity activity = (StartupActivity) getActivity();
			if (shouldHide) {
				activity.onHideBottomMenu();
			} else {
				final Fragment fragment = f;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						activity.onShowBottomMenu(fragment);
					}
				}, 120);
			}
		}
	}
}
