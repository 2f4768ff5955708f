/*
 * Shows the members of one group-text group as a list, with a name search, a long-press delete and
 * a footer button that opens the add-member screen. The group comes from the "GroupInfo" argument,
 * and its members list is the shared state. Searching copies members into filteredMembersList, and
 * each search sets a new GroupTextMembersListAdapter built with this fragment. A delete goes to
 * the service first, and the member leaves the local list only on success. The view then refreshes
 * and sends "MSG_DELETE_GROUP_TEXT_MEMBER", while a local "MSG_NEW_GROUP_TEXT_MEMBER" broadcast
 * triggers the same refresh from outside.
 */
package com.pridalor.nm.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtListFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.listeners.OnOneTouchListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.GroupTextGroupMember;
import com.pridalor.nm.model.message.GroupTextDeleteMemberMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.GroupTextMembersListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public class GroupTextMembersFragment extends ExtListFragment {

	/**
	 * Read from the arguments in onCreateView; every later step reads groupInfo.members, so the
	 * fragment needs the "GroupInfo" argument to show anything.
	 */
	private GroupTextGroupInfo groupInfo;
	private FragmentActivity activity;
	/**
	 * Set true in onCreateView so that only the first onResume after a view is created builds the
	 * adapter.
	 */
	private boolean firstOnResume;
	private Typeface font;
	/**
	 * Member picked by the last long press, kept across the two dialogs and the network call so
	 * the success callback knows which entry to remove.
	 */
	private GroupTextGroupMember groupTextGroupMemberToDelete;
	/**
	 * Kept so onDestroyView can stop a delete call that is still running.
	 */
	private ServiceApiHelper serviceApiHelperDeleteMemberGroupText;


	/**
	 * Rebuilt by each search; it starts as a full copy of the members and is narrowed when search
	 * text is present.
	 */
	public List<GroupTextGroupMember> filteredMembersList = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		parentView = inflater.inflate(R.layout.fragment_list_group_text_members, container, false);
		Bundle bundle = getArguments();

		if (bundle != null) {
			groupInfo = (GroupTextGroupInfo) bundle.getSerializable("GroupInfo");
		}
		firstOnResume = true;
		groupTextGroupMemberToDelete = null;

		parentView.findViewById(R.id.groupListheader).setBackgroundColor(Branding.appDefaultColor);
		RelativeLayout footerRL = parentView.findViewById(R.id.groupListsubMainListView2FooterRL);
		footerRL.setBackgroundColor(Branding.appToolbarColor);
		RelativeLayout submainRL = parentView.findViewById(R.id.groupListsubmain2RL);
		submainRL.setBackgroundColor(Branding.appToolbarColor);

		Button b = parentView.findViewById(R.id.groupListButtonFooterCenter);
		Lib.setGradientDrawableColor(b, Color.WHITE);
		b.setBackgroundColor(Branding.appDefaultColor);

		TextView tv = parentView.findViewById(R.id.emptyListTV);
		font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
		tv.setTypeface(font, Typeface.NORMAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

		b = parentView.findViewById(R.id.groupListButtonMainMenuSubMainList2);
		Lib.setGradientDrawableColor(b, Color.WHITE);
		b.setBackgroundColor(Branding.appDefaultColor);
		b.setTextColor(Color.WHITE);
		b.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				backBtnCB();
			}
		});

		ImageView imageView = parentView.findViewById(R.id.hamburgerImageId);
		Picasso.get().load(Branding.backgroundImgBaseUrl+"/icon_menu.png").into(imageView);

		tv = parentView.findViewById(R.id.groupListnameSubMainList2TV);
		tv.setTextColor(Color.WHITE);
		tv.setText(LocString.getString(getActivity(), R.string.GROUP_MEMBERS_TAG));
		font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
		tv.setTypeface(font);

		b = parentView.findViewById(R.id.groupListkeyboardToolbarLeftEntryB);
		b.setBackgroundColor(Branding.appDefaultColor);
		b.setTextColor(Color.WHITE);
		b.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				keyboardToolbarSearchCloseCB(v);
			}
		});
		b = parentView.findViewById(R.id.groupListkeyboardToolbarRightEntryB);
		b.setBackgroundColor(Branding.appDefaultColor);
		b.setTextColor(Color.WHITE);
		b.setOnClickListener(new OnOneClickListener() {

			@Override
			public void onOneClick(View v) {
				keyboardToolbarSearchSearchCB(v);
			}
		});
		EditText et = parentView.findViewById(R.id.groupListsearchListET);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == 3) { // IME search action
					performSearch();
					return true;
				}
				return false;
			}
		});

		tv = parentView.findViewById(R.id.listHeaderTV);
		tv.setTypeface(font, Typeface.NORMAL);

		// Detects the soft keyboard by comparing the root view height with the bottom of the
		// visible window frame, and shows the search toolbar only while the keyboard is up.
		final View activityRootView = parentView.findViewById(R.id.groupListViewSubMainList2RL);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (parentView == null) {
					return;
				}
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);

				int heightView = activityRootView.getRootView().getHeight();
				// Example: root height 1920 and visible bottom 1100 give a difference of 820 px,
				// which counts as an open keyboard.
				int heightDiff = heightView - r.bottom;

				// Differences of 50 px or less, such as a navigation bar, count as closed, as does
				// a difference covering the whole height.
				if (heightDiff > 50 && heightDiff < heightView) {
					// Also runs when the height changes while the keyboard is open, so a resized
					// keyboard reapplies the toolbar state and records the new height.
					if (!keyboardIsOpen || prevKeyboardHeight != heightDiff) { // keyboard just opened
						RelativeLayout rl = parentView.findViewById(R.id.groupListkeyboardToolbarSearchRL);
						rl.setBackgroundColor(Branding.appDefaultColorAlpha50);
						if (rl != null) {
							rl.setVisibility(View.VISIBLE);
						}
						keyboardIsOpen = true;
						prevKeyboardHeight = heightDiff;
					}
				} else {
					// Hides the toolbar with INVISIBLE, so it keeps its space in the layout.
					if (keyboardIsOpen) { // keyboard just closed
						RelativeLayout rl = parentView.findViewById(R.id.groupListkeyboardToolbarSearchRL);
						if (rl != null) {
							rl.setVisibility(View.INVISIBLE);
						}
						keyboardIsOpen = false;
					}
				}
			}
		});

		final Button footerB = parentView.findViewById(R.id.groupListButtonFooterRight);
		Lib.setGradientDrawableColor(footerB, Color.WHITE);
		footerB.setTextColor(Branding.appDefaultColor);
		footerB.setVisibility(View.VISIBLE);
		footerB.setText(LocString.getString(getActivity(), R.string.ADD_MEMBER_TAG));
		RelativeLayout.LayoutParams params;

		// The button is sized to its text plus 20 dp, with a fixed height of 25 dp, then placed at
		// the bottom right with 5 dp right and 4 dp bottom margins.
		int width = Lib.getTextWidth(footerB);

		params = new RelativeLayout.LayoutParams(
				width + Lib.converDpToPixel(getActivity(), 20), Lib.converDpToPixel(getActivity(), 25));

		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, 0, Lib.converDpToPixel(getActivity(), 5), Lib.converDpToPixel(getActivity(), 4));
		footerB.setLayoutParams(params);

		// Touch down shows the pressed drawable and colour, and touch up restores them before
		// opening the add-member screen.
		footerB.setOnTouchListener(new OnOneTouchListener() {

			@Override
			public boolean onOneTouchDown(View v, MotionEvent event) {
				footerB.setBackgroundResource(R.drawable.rounded_edittext_appgreen2_small);
				Lib.setGradientDrawableColor(footerB, Branding.appWhiteColorPressed);

				return true;
			}

			@Override
			public boolean onOneTouchUp(View v, MotionEvent event) {
				footerB.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
				Lib.setGradientDrawableColor(footerB, Color.WHITE);

				// The new screen gets the same GroupInfo object under the same key.
				Fragment fragment = new GroupTextNewMemberFragment();
				Bundle args = new Bundle();
				args.putSerializable("GroupInfo", groupInfo);
				fragment.setArguments(args);
				FragmentUtil.add(getActivity(), fragment, true);
				return true;
			}

		});

		setListHeader();

		// Registered here and unregistered in onDestroyView, so the receiver exists only while
		// this view does.
		IntentFilter intentFilter = new IntentFilter("MSG_NEW_GROUP_TEXT_MEMBER");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgNewMember, intentFilter);

		TextView tvNoMembers = parentView.findViewById(R.id.emptyListTV);

		// The empty label follows the full member count here, not the search result.
		if (groupInfo.members.size() == 0) {
			tvNoMembers.setVisibility(View.VISIBLE);
		} else {
			tvNoMembers.setVisibility(View.INVISIBLE);
		}

		return parentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stopping the pending delete keeps its callbacks from reaching a view that has been
		// destroyed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgNewMember);
		if (serviceApiHelperDeleteMemberGroupText != null) {
			serviceApiHelperDeleteMemberGroupText.stopCall();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setSelector(R.drawable.list_selector);
		getListView().setLongClickable(true);

		// A long press opens a two-item menu; index 0 is delete and index 1 is cancel, which only
		// closes the menu.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {

				@SuppressWarnings("unchecked")
				ArrayAdapter<? extends GroupTextGroupMember> adapter = (ArrayAdapter<? extends GroupTextGroupMember>) parent.getAdapter();
				// The member is the row shown at that position (the search may hide others). It
				// stays set until the delete succeeds or the user answers No.
				groupTextGroupMemberToDelete = adapter.getItem(position);

				String[] opciones = {
						LocString.getString(getActivity(), R.string.DELETE_LBL_TAG),
						LocString.getString(getActivity(), R.string.CANCEL_LBL2_TAG)};


				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

				builder.setItems(opciones, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogs, int item) {

						// Delete needs a second Yes/No confirmation that names the member before
						// any request is sent.
						if (item == 0) {
							String msg = String.format(LocString.getString(getActivity(), R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), groupTextGroupMemberToDelete.name);
							Lib.ShowAlertDialog(getActivity(), "", msg,
									LocString.getString(getActivity(), R.string.YES_LBL_TAG),
									LocString.getString(getActivity(), R.string.NO_LBL_TAG),

									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Each button's tag holds its dialog, as the cast
											// requires, so the handler can close the dialog it
											// belongs to.
											deleteMemberGroupText(groupTextGroupMemberToDelete);
											((Dialog) v.getTag()).cancel();
										}
									},
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											groupTextGroupMemberToDelete = null;
											((Dialog) v.getTag()).cancel();
										}
									});
						}
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Later resumes keep the current adapter and filter, so returning from another screen does
		// not rerun the search.
		if (firstOnResume) {
			firstOnResume = false;
			applySearch();
		}
	}

	private void deleteMemberGroupText(GroupTextGroupMember groupTextGroupMember) {
		// Wraps the member in a delete message tagged with the group-text delete type.
		RequestObject request = new RequestObject(GroupTextDeleteMemberMessage.create(groupTextGroupMember), Constants.MsgTypeGroupTextDeleteMember);

		serviceApiHelperDeleteMemberGroupText = ServiceApiHelper.getInstance(getActivity());
		// A reply goes to onDeleteMemberGroupText, while a message error or an HTTP error both go
		// to onFailure.
		serviceApiHelperDeleteMemberGroupText.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onMsgReceive(JSONObject jobj) {
				onDeleteMemberGroupText(jobj);
			}

			@Override
			public void onMsgFailure(String error) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		});
	}

	private void onDeleteMemberGroupText(JSONObject jobj) {
		// A null selection still refreshes the list and header and sends the delete broadcast; it
		// only skips the removal.
		if (groupTextGroupMemberToDelete != null) {
			groupInfo.members.remove(groupTextGroupMemberToDelete);
			groupTextGroupMemberToDelete = null;
		}
		ArrayAdapter<?> adapter = (ArrayAdapter<?>) getListAdapter();
		adapter.notifyDataSetChanged();

		// applySearch replaces the adapter, so the search text stays applied after the removal.
		applySearch();
		setListHeader();

		TextView tvNoMembers = parentView.findViewById(R.id.emptyListTV);

		if (groupInfo.members.size() == 0) {
			tvNoMembers.setVisibility(View.VISIBLE);
		} else {
			tvNoMembers.setVisibility(View.INVISIBLE);
		}

		// Other screens listening for this local action can update their own member views.
		Intent intent = new Intent("MSG_DELETE_GROUP_TEXT_MEMBER");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void onFailure() {
		try {
			// When the activity is not visible, no dialog is shown; the inherited pendingPop flag
			// is set instead. Any exception thrown here is printed and dropped.
			if (NmApplication.isActivityVisible()) {
				Lib.RemoveProgress();
				Lib.ShowErrorAlertDialog(getActivity(), null, false);
			} else {
				pendingPop = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListHeader() {
		TextView tv = parentView.findViewById(R.id.listHeaderTV);

		// Example: a group named "Team" with 3 members shows "Team (3)", and with no members just
		// "Team".
		if (groupInfo.members.size() > 0) {
			tv.setText(groupInfo.name + " (" + groupInfo.members.size() + ")");
		} else {
			tv.setText(groupInfo.name);
		}
	}

	/**
	 * Together with keyboardIsOpen, holds the last detected keyboard state so the layout listener
	 * acts only on a change.
	 */
	private int prevKeyboardHeight = 0;
	private boolean keyboardIsOpen = false; // mantenemos un registro de cuando se abre o se cierra el teclado

	/**
	 * Assumes the sender has already changed groupInfo.members, since it only redraws the header,
	 * list and empty label from that list.
	 */
	private BroadcastReceiver onMsgNewMember = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setListHeader();
			applySearch();
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) getListAdapter();
			adapter.notifyDataSetChanged();

			TextView tv = parentView.findViewById(R.id.emptyListTV);

			if (groupInfo.members.size() == 0) {
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.INVISIBLE);
			}
		}
	};

	public void keyboardToolbarSearchSearchCB(View view) {
		performSearch();
	}

	public void keyboardToolbarSearchCloseCB(View view) {
		cancelSearch();
	}

	void performSearch() {
		EditText et = parentView.findViewById(R.id.groupListsearchListET);

		Lib.hideSoftKeyboard(getActivity(), et);

		applySearch();
	}

	void cancelSearch() {
		EditText et = parentView.findViewById(R.id.groupListsearchListET);

		Lib.hideSoftKeyboard(getActivity(), et);

		// Clearing the field before applySearch makes the next list show all members.
		et.setText("");

		applySearch();
	}

	void applySearch() {
		// Starts from a copy, so when the text is empty the list holds every member and the
		// group's own list is never changed by filtering.
		filteredMembersList = new ArrayList<>(groupInfo.members);

		EditText et = parentView.findViewById(R.id.groupListsearchListET);
		// Upper-casing both the query and each name makes the match case-insensitive.
		String text = et.getText().toString().trim().toUpperCase();

		if (text.length() > 0) {
			// Words are split on runs of spaces and matched as case-insensitive substrings of the
			// name. A member is listed once, at the first word it matches.
			String[] words = text.split(" +");
			List<GroupTextGroupMember> filteredList = new ArrayList<>();

			for (String word : words) {
				for (GroupTextGroupMember info : groupInfo.members) {
					String name = (info.name).toUpperCase();

					if (name.contains(word)) {
						filteredList.add(info);
					}
				}
			}

			// Example: "ann lee" gives the words ANN and LEE; "Lee Ann" matches both but stays
			// once, at its ANN position, because the LinkedHashSet keeps the first occurrence.
			filteredMembersList = new ArrayList<>(new LinkedHashSet<>(filteredList));

			TextView tv = parentView.findViewById(R.id.emptyListTV);

			// With search text present the empty label is hidden whatever the filter returns.
			tv.setVisibility(View.INVISIBLE);
		}

		// A new adapter is set on every call rather than notifying the old one.
		setListAdapter(new GroupTextMembersListAdapter(this));
	}

}
