/*
 * Base fragment for shared screen behavior. When its view is created it resets the back-button and
 * pending-error flags. Each resume shows any deferred error dialog and refreshes the help button
 * found in parentView. Progress and ready calls fade views together with the StartupActivity
 * bottom menu, and back presses pop the stack down to MainViewFragment.
 */
package com.pridalor.nm;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.view.MainViewFragment;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtFragment extends Fragment {
	public boolean pendingPop;
	public boolean handleBackBtn;
	public View parentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both flags are reset each time the view is created, so a pendingPop set earlier is
		// discarded and back handling starts enabled.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Initialize vars
		pendingPop = false;
		handleBackBtn = true;

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag is cleared before the dialog is shown, so later resumes do not show it again.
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
	}

	public void onProgress(View... viewsInteractive) {
		try {
			List<View> views = new ArrayList<View>(Arrays.asList(viewsInteractive));

			// Outside a StartupActivity the views are left as they are, and any exception is
			// printed and swallowed.
			if (getActivity() instanceof StartupActivity) {
				StartupActivity activity = (StartupActivity) getActivity();
				activity.onHideBottomMenu();
				views.add(activity.getBottomMenu());
				Lib.fadeOut(views.toArray(new View[views.size()]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onReady(View... views) {
		try {
			List<View> viewsList = new ArrayList<View>(Arrays.asList(views));

			if (getActivity() instanceof StartupActivity) {
				StartupActivity activity = (StartupActivity) getActivity();
				activity.onShowBottomMenu(this);
				viewsList.add(activity.getBottomMenu());
				Lib.fadeIn(viewsList.toArray(new View[viewsList.size()]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBackPressed() {
		// Back handling is skipped for a fragment whose runtime class simple name is
		// MainViewFragment, and also when handleBackBtn is false.
		if (handleBackBtn && !this.getClass().getSimpleName().equals("MainViewFragment")) {
			backBtnCB();
		}
	}

	public void backBtnCB() {
		// Only the top fragment pops the stack, removing entries until a MainViewFragment is
		// reached.
		if (FragmentUtil.amITop(getActivity(), ExtFragment.this)) {
			FragmentUtil.removeUntilClassName(getActivity(), "MainViewFragment");
		}
	}

	protected void setHelpButton(View v) {
		try {
			View view = v.findViewById(R.id.ButtonTouchHelp);
			if (view != null) {

				// The main view picks its help id from an integer resource chosen by app mode.
				// Other fragments read the id from the button's tag and hide the button when the
				// tag is missing.
				if (this instanceof MainViewFragment) {

					if (Globals.appMode == Types.RoleType.DISTRIBUTOR) {

						if (Globals.helpExistsForView(getActivity(), getActivity().getResources().getInteger(R.integer.HELP_MAIN_VIEW))) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}

					} else {

						if (Globals.helpExistsForView(getActivity(), getActivity().getResources().getInteger(R.integer.HELP_SUBMAIN_VIEW))) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					}


				} else {
					Object o = view.getTag();
					if (o != null) {
						Integer id = Integer.parseInt(o.toString());
						if (Globals.helpExistsForView(getActivity(), id)) {
							view.setVisibility(View.VISIBLE);
						} else {
							view.setVisibility(View.GONE);
						}
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void shouldHideBottomToolbar(boolean shouldHide, Fragment f) {
		if (getActivity() instanceof StartupActivity) {
			StartupActivity activity = (StartupActivity) getActivity();
			if (shouldHide) {
				activity.onHideBottomMenu();
			} else {
				final Fragment fragment = f;
				// Hiding the menu is immediate, but showing it is posted 120 ms later on the
				// current thread's Looper.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						activity.onShowBottomMenu(fragment);
					}
				}, 120);
			}
		}
	}
}
