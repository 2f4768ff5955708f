/*
 * Runs a multi-step send wizard inside one fragment. The ordered SendViews from the arguments are
 * walked by currentViewPos, and for each position displayViewsWithOrder inflates the matching step
 * into the shared content container: recipient entry, confirmation with optional address, send
 * method, reminder, template preview or sample confirmation. Each step sets its own Next listener
 * and writes into shared fields such as invitationItem, members, sendByMethodTypeKey and
 * reminderScheduleDateTime. When the index runs past the last view, sendInviteMsg packs those
 * fields into a map for the SendViewListener; when it drops below zero, the fragment is popped.
 * When the back-stack entry below this one is SamplesFragment, recipient state is handed back and
 * forth through that fragment's static fields.
 */
package com.pridalor.nm.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Address;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Email;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.MemberItemComparator;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.SendByMethodType;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.ShippingAddress;
import com.pridalor.nm.model.Telephone;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventInviteesMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.message.ProfileFieldsMessage;
import com.pridalor.nm.model.message.TemplatePreviewMessage;
import com.pridalor.nm.model.message.VerifyAddressMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.model.rest.response.VerifyAddressResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.AddressBookUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wizard keeps its state in fields for the lifetime of the view. onCreateView resets most of
 * them and onDestroyView nulls them all, so code running after the view is destroyed sees null
 * fields.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class SendFragment extends ExtFragment {
	// Slide-in duration in milliseconds, passed to setDuration on each step's TranslateAnimation.
	private static final int animationSpeed = 600;
	//
	// UI accessors
	//
	private View nextView = null;
	// Back button area in the bottom navigation. displayViewsWithOrder resets its click listener
	// on every step, and showConfirmProspectV replaces it.
	private View backView = null;
	// Toolbar title. Its text color is set again in handleDarkMode because the accent color is
	// derived from Branding.
	private TextView tvTitle = null;
	// Content area that every step clears with removeAllViews before inflating its own layout.
	private RelativeLayout containerView = null;
	// Ordered step descriptors read from the "views" argument. Each one's getViewName selects a
	// step, and its optional JSON carries that step's settings.
	private ArrayList<SendViews> views = null;
	// Method types in the same order as the rows of the method list, so a tapped row position can
	// be mapped back to its type.
	private ArrayList<SendByMethodType> methodTypesArr = new ArrayList<>();
	// "DRIP_CAMPAIGN" object from the reminder step's JSON. It supplies the Title, Subtitle and
	// Responses (label/value pairs) of the drip section.
	private JSONObject dripCampaign = null;
	// JSON of the sample confirmation step. It holds the "ConfirmProspect" labels and, when
	// present, a "sendInfo" object that rebuilds the recipient.
	private JSONObject jsonConfirmProspect = null;
	// JSON of the address entry step. Its "SelectProspectPage2" object supplies the address labels
	// and "SampleSelectedCountry" the fixed country.
	private JSONObject jsonSelectProspectPage2 = null;
	private String title = "";
	private String eventInviteeDefaultLanguage;
	private String eventInviteeDefaultCountry;
	private String eventInviteeLanguageNew;
	private String eventInviteeCountryNew;
	private JSONArray eventInviteeLanguages;
	private JSONObject eventInviteeCountries;
	// Country value sent to address verification and, when coming from samples, written into the
	// address just before sending.
	private String selectedCountryAbbr = "";
	// State abbreviation counterpart of selectedCountryAbbr. It is set from the state picker, the
	// verify dialog or sendInfo.
	private String selectedStateAbbr = "";
	// Keyboard detection listener, kept so onDestroyView can remove it from the view tree
	// observer.
	private ViewTreeObserver.OnGlobalLayoutListener treeObserver = null;
	// Tri-state source flag. True after an address-book pick, false after a sendInfo rebuild or a
	// changed entry, null for a fresh or list-picked recipient. The entry view's Next handler
	// branches on it.
	private Boolean isNewProspectDeviceContact;
	private FragmentActivity activity = null;
	private SendViewListener listener = null;
	// Key into sendToMethodTypes of the chosen send method. It stays null until a method is
	// selected, and sendInviteMsg then sends method 0 and methodApp 0.
	private String sendByMethodTypeKey;
	// Method types keyed by a fixed name. It is rebuilt from Globals.methodsSequence each time the
	// method step is shown.
	private HashMap<String, SendByMethodType> sendToMethodTypes;
	private SelectableListAdapter adapterMethods;
	private SelectableListAdapter adapterReminders;
	private SelectableListAdapter adapterCampaign;
	// Member rows. A row's checked flag marks the chosen recipient, and the first checked row wins
	// wherever one is looked up.
	private ArrayList<MemberSendItem> members;
	// When non-null, it takes the place of members in the reminder step, askForReminder and
	// sendInviteMsg.
	private ArrayList<MemberSendItem> filteredMembers;
	// The single recipient being built: name, email, telephone, memberId, address and the
	// isProspect flag.
	private InvitationItem invitationItem;
	// Reminder time, computed as now plus the chosen number of days. Null means no reminder.
	private Calendar reminderScheduleDateTime;
	// Row picked from the server member list. When the list is reloaded, only the row with its
	// member id starts out checked.
	private MemberSendItem selectedExistingProspect;
	// Entry fields in the order used by the keyboard toolbar's Next button. It is replaced by the
	// address fields on the address step.
	private List<EditText> fields;
	// Last entry field that gained focus, used to hide the keyboard and to find the next field.
	private EditText fieldInFocus;
	private Types.SendType sendType;
	// Template id for the preview request. -1 means unset, and the preview is skipped when this
	// and selfieMediaId are both -1.
	private int templateId;
	private int selfieMediaId;
	// Event id from the entry step. A value above 0 triggers the profile-field request, and any
	// value other than -1 hides the drip section.
	private int eventId;
	// Contact picker dialogs, kept so they can be dismissed if building them fails.
	private AppCompatDialog phoneDialog;
	private AppCompatDialog emailDialog;
	private AppCompatDialog addressDialog;
	// Helpers kept for the two requests that onDestroyView stops.
	private ServiceApiHelper serviceApiHelperGetProfileFields;
	private ServiceApiHelper serviceApiHelperGetTemplatePreview;
	// Read by the keyboard listener. While false, opening the keyboard shows the keyboard toolbar
	// and adjusts the layout.
	private boolean isShowingBottomSheet = false;
	// Whether the Back button is shown on the first step. Otherwise the first step has no way back
	// except the system back.
	private boolean isVisibleBackNavInFirstView = false;
	// Selects the address-entry mode of showNameVerifyView. Case 5 sets it to true and case 1 sets
	// it to false before the view is shown.
	private boolean shouldDisplayAddressView = false;
	// Last keyboard state seen by the layout listener, so it acts only when the keyboard opens or
	// closes, not on every layout pass.
	private boolean keyboardIsOpen = false;
	// False after moving backwards. The entry step then shows its fields instead of skipping ahead
	// with a passed-in member.
	private boolean isGoingForward = true;
	// Consent flag read from step JSON. It shows the consent checkbox only for recipients that are
	// not prospects.
	private boolean showProspectConsent = false;
	// From the arguments. It enables the address picker in the contact chain and makes email and
	// phone mandatory in both errorsExist checks.
	private boolean showAskForAddress = false;
	// Text size in dip for the address and sample labels.
	private int fontSize2;
	// Index into views of the step being shown. It may go to -1 or to views.size(), which
	// displayViewsWithOrder treats as leaving or sending.
	private int currentViewPos = 0;
	// Preselected row of the sorted state list in the state bottom sheet. It falls back to 0 when
	// the current name is not found.
	private int stateIndex = -1;
	// When nonzero, it overrides currentViewPos on every displayViewsWithOrder call. Back and the
	// sample confirmation buttons reset it to 0 so navigation can leave that page.
	private int startingPage = 0;
	// A value of SamplesFragment.countries for the chosen sample. Contact and member addresses in
	// another non-empty country are rejected.
	private String sampleSelectedCountry;

	//
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets the recipient and send state for a new view. currentViewPos is not reset here, so
		// a re-created view resumes at its stored index unless a nonzero startingPage overrides
		// it.
		super.onCreateView(inflater, container, savedInstanceState);
		parentView = inflater.inflate(R.layout.fragment_send, container, false);
		//
		invitationItem = null;
		// Starts with an empty list rather than null, so the SamplesFragment hand-off on the first
		// step can replace it when it is empty.
		members = new ArrayList<>();
		filteredMembers = null;
		reminderScheduleDateTime = null;
		templateId = -1;
		selfieMediaId = -1;
		eventId = -1;
		// Default until the entry step's "memberTemplateViewType" supplies another type.
		sendType = Types.SendType.MEMBER; // send to members default
		handleBackBtn = false;
		sendByMethodTypeKey = null;
		eventInviteeLanguages = null;
		eventInviteeCountries = null;
		eventInviteeDefaultLanguage = null;
		eventInviteeDefaultCountry = null;
		eventInviteeLanguageNew = null;
		eventInviteeCountryNew = null;
		selectedExistingProspect = null;
		shouldDisplayAddressView = false;
		//
		Bundle args = getArguments();
		// Without arguments, views stays null, the size call in displayViewsWithOrder throws, and
		// the exception is swallowed, so no step is shown.
		if (args != null) {
			views = args.getParcelableArrayList("views");
			title = args.getString("title", "");
			isVisibleBackNavInFirstView = args.getBoolean("isVisibleBackNavInFirstView", false);
			showAskForAddress = args.getBoolean("showAskForAddress", false);
			startingPage = args.getInt("startingPage", 0);
		}
		// Must come after the arguments are read, because initViews ends by rendering the first
		// step from views, title and startingPage.
		initViews();
		//
		return parentView;
	}

	// Tints the toolbar images again each time the fragment resumes, using the current branding
	// colors.
	@Override
	public void onResume() {
		super.onResume();
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
	}

	// Tears down in reverse of initViews. It unregisters both receivers, stops the two tracked
	// requests, removes the keyboard listener, then drops all references.
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(onMsgAddressBook);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPermissionGranted);
		if (serviceApiHelperGetProfileFields != null) {
			serviceApiHelperGetProfileFields.stopCall();
		}
		if (serviceApiHelperGetTemplatePreview != null) {
			serviceApiHelperGetTemplatePreview.stopCall();
		}
		// Must run before parentView is nulled below, since the observer is reached through that
		// view.
		parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
		//
		fields = null;
		// Everything is nulled, so a late callback from a request, dialog or broadcast that
		// reaches these fields finds null and fails inside its own try block, if it has one.
		views = null;
		members = null;
		filteredMembers = null;
		methodTypesArr = null;
		sendToMethodTypes = null;
		eventInviteeLanguages = null;
		eventInviteeCountries = null;
		dripCampaign = null;
		jsonConfirmProspect = null;
		jsonSelectProspectPage2 = null;
		eventInviteeDefaultLanguage = null;
		eventInviteeDefaultCountry = null;
		eventInviteeLanguageNew = null;
		eventInviteeCountryNew = null;
		sendByMethodTypeKey = null;
		title = null;
		sampleSelectedCountry = null;
		selectedCountryAbbr = null;
		selectedStateAbbr = null;
		isNewProspectDeviceContact = null;
		listener = null;
		activity = null;
		adapterMethods = null;
		adapterReminders = null;
		adapterCampaign = null;
		serviceApiHelperGetProfileFields = null;
		serviceApiHelperGetTemplatePreview = null;
		invitationItem = null;
		reminderScheduleDateTime = null;
		sendType = null;
		selectedExistingProspect = null;
		phoneDialog = null;
		emailDialog = null;
		addressDialog = null;
		containerView = null;
		nextView = null;
		backView = null;
		fieldInFocus = null;
		tvTitle = null;
		treeObserver = null;
		parentView = null;
		//
		super.onDestroyView();
	}

	// Keeps the host only when it is a FragmentActivity. Most methods use this field as their
	// Context and assume it is set.
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// If the host is not a FragmentActivity, activity stays null and initViews fails on its
		// first ContextCompat call.
		if (context instanceof FragmentActivity) {
			activity = (FragmentActivity) context;
		}
	}

	// Steps back one position and re-renders. Clearing startingPage stops the override from
	// holding the index in place, and isGoingForward=false keeps the entry step from auto-skipping
	// again. From index 0 this reaches -1, which pops the fragment.
	@Override
	public void onBackPressed() {
		isGoingForward = false;
		currentViewPos = currentViewPos - 1;
		startingPage = 0;
		displayViewsWithOrder();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		// Reads the night bits from the current resources rather than from newConfig. Both YES and
		// NO re-apply colors, so only an undefined night mode is ignored.
		int nightModeFlags = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
		switch (nightModeFlags) {
			case Configuration.UI_MODE_NIGHT_YES:
			case Configuration.UI_MODE_NIGHT_NO:
				handleDarkMode();
				break;
		}
		super.onConfigurationChanged(newConfig);
	}

	// Re-applies branding tints and alpha after a night-mode change: first to the toolbar and the
	// whole view, then to the container of the current step.
	private void handleDarkMode() {
		StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
		StartupActivity.setAlphaToImages((ViewGroup) parentView);
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		//
		SendViews currentView = views.get(currentViewPos);
		// Assumes currentViewPos is within views. The codes here are local to this method and
		// differ from those in displayViewsWithOrder. Steps not listed, such as the method or
		// preview step, only get the whole-view pass above.
		int whichView = -1;
		switch (currentView.getViewName()) {
			case "prospect_entry_view":
				whichView = 0;
				break;
			case "prospect_confirmation_view":
				whichView = 1;
				break;
			case "prospect_confirmation_address_entry_view":
				whichView = 2;
				break;
			case "reminder_view":
				whichView = 3;
				break;
			case "prospect_address_sample_confirmation_view":
				whichView = 4;
				break;
		}
		// Each container lookup can return null when that layout is not inflated, so each call is
		// wrapped and any exception is only logged.
		switch (whichView) {
			case 0: // entry screen
				try {
					ViewGroup contViewMember = parentView.findViewById(R.id.memberTemplateViewSendNameSV);
					StartupActivity.setColorToImages(contViewMember);
					StartupActivity.setAlphaToImages(contViewMember);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1: // confirm prospect name
			case 2: // confirm prospect address
				try {
					ViewGroup contViewMember = parentView.findViewById(R.id.memberViewSendVerifyNameRL);
					StartupActivity.setColorToImages(contViewMember);
					StartupActivity.setAlphaToImages(contViewMember);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3: // reminder
				try {
					ViewGroup contViewMember = parentView.findViewById(R.id.viewInvitationSendByRL);
					StartupActivity.setColorToImages(contViewMember);
					StartupActivity.setAlphaToImages(contViewMember);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4: // confirm sample address
				try {
					ViewGroup contViewMember = parentView.findViewById(R.id.sendsampleViewSubMainRL);
					StartupActivity.setColorToImages(contViewMember);
					StartupActivity.setAlphaToImages(contViewMember);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		// The adapters exist only once their step has been shown. Before that they are null and
		// are skipped.
		if (adapterMethods != null)
			adapterMethods.setEnableColorFilterDarkMode(true);
		if (adapterReminders != null)
			adapterReminders.setEnableColorFilterDarkMode(true);
		if (adapterCampaign != null)
			adapterCampaign.setEnableColorFilterDarkMode(true);
	}

	// Wires the fixed toolbar and bottom navigation, registers both receivers and the keyboard
	// listener, then renders the step at the starting index. onCreateView calls it once per view.
	private void initViews() {
		// navigation bar
		View viewTopNavigation = parentView.findViewById(R.id.header);
		// The top and bottom bars share the branding toolbar color.
		View viewBottomNavigation = parentView.findViewById(R.id.fl_navigation_toolbar);
		ImageView imgMenu = parentView.findViewById(R.id.hamburgerImageId);
		ImageView imgHelp = parentView.findViewById(R.id.ButtonHelp);
		TextView tvNextLabel = parentView.findViewById(R.id.tv_next_label);
		TextView tvBackLabel = parentView.findViewById(R.id.tv_back_label);
		ImageView imgNext = parentView.findViewById(R.id.iv_next_icon);
		ImageView imgBack = parentView.findViewById(R.id.iv_back_icon);
		nextView = parentView.findViewById(R.id.view_next);
		backView = parentView.findViewById(R.id.view_back);
		tvTitle = parentView.findViewById(R.id.tv_title);
		containerView = parentView.findViewById(R.id.rl_content_container);
		//
		fontSize2 = 15;
		//
		viewTopNavigation.setBackgroundColor(Branding.appTopToolbarColor);
		viewBottomNavigation.setBackgroundColor(Branding.appTopToolbarColor);
		ImageViewCompat.setImageTintList(imgMenu, ColorStateList.valueOf(Branding.appAccentColor));
		ImageViewCompat.setImageTintList(imgHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(imgNext, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(imgBack, ColorStateList.valueOf(Branding.appDefaultColorDark));
		// Title comes from the "title" argument, defaulting to an empty string.
		tvTitle.setText(title);
		tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
		tvNextLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
		tvBackLabel.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));
		// Lib applies its shared navigation styling to the whole view. Its effect is defined
		// there.
		Lib.setNavigationStyles(activity, parentView);
		Button btnKeyboardClose = parentView.findViewById(R.id.btn_left);
		Button btnKeyboardNext = parentView.findViewById(R.id.btn_right);
		// Keyboard toolbar buttons: the left one hides the keyboard and the right one moves focus
		// through fields.
		btnKeyboardClose.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				keyboardToolbarEntryCloseCB();
			}
		});
		btnKeyboardNext.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				keyboardToolbarEntryNextCB();
			}
		});
		//
		IntentFilter iff = new IntentFilter("12345");
		LocalBroadcastManager.getInstance(activity).registerReceiver(onMsgAddressBook, iff);
		iff = new IntentFilter("MSG_PERMISSION_GRANTED");
		LocalBroadcastManager.getInstance(activity).registerReceiver(onPermissionGranted, iff);
		// listener for open keyboard
		treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
			// Detects the soft keyboard by size. The root view height minus the visible frame
			// height counts as open above 500 px. For example, a 2000 px root with a 1200 px frame
			// gives 800, so open; a 1900 px frame gives 100, so closed.
			@Override
			public void onGlobalLayout() {
				int heightDiff;
				boolean isOpen;
				Rect r;
				if (parentView != null) {
					r = new Rect();
					parentView.getWindowVisibleDisplayFrame(r);
					int screenHeight = parentView.getRootView().getHeight();
					heightDiff = screenHeight - (r.bottom - r.top);
					isOpen = heightDiff > 500;
					RelativeLayout layContent = parentView.findViewById(R.id.rl_content_container);
					if (isOpen) {
						// Acts only on the closed-to-open transition. keyboardIsOpen is set at the
						// end so later layout passes do nothing.
						if (!keyboardIsOpen) { // just opened
							shouldHideBottomToolbar(true, SendFragment.this);
							if (!isShowingBottomSheet) {
								RelativeLayout memberkeyboardToolbarSearchDialogRL = parentView.findViewById(R.id.memberkeyboardToolbarSearchDialogRL);
								if (memberkeyboardToolbarSearchDialogRL != null) {
									memberkeyboardToolbarSearchDialogRL.setVisibility(View.VISIBLE);
									// Gives the content a bottom margin equal to the keyboard
									// toolbar's current height, so the toolbar does not cover the
									// fields.
									ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layContent.getLayoutParams();
									mlp.setMargins(0, 0, 0, memberkeyboardToolbarSearchDialogRL.getHeight());
									layContent.setLayoutParams(mlp);
								} else {
									// Layouts without the search toolbar show the navigation
									// toolbar row instead while the keyboard is open.
									LinearLayout linearLayout = parentView.findViewById(R.id.rl_nav_toolbar);
									if (linearLayout != null) {
										linearLayout.setVisibility(View.VISIBLE);
									}
								}
								// The member list dialog buttons are hidden while typing and made
								// visible again when the keyboard closes.
								LinearLayout linearlayout = parentView.findViewById(R.id.sendViewMemberListDialogBtnsLL);
								if (linearlayout != null)
									linearlayout.setVisibility(View.INVISIBLE);
								try {
									ScrollView memberTemplateViewSendNameSV = parentView.findViewById(R.id.memberTemplateViewSendNameSV);
									EditText firstNameTE = parentView.findViewById(R.id.firstNameTEId);
									EditText lastNameTE = parentView.findViewById(R.id.lastNameTEId);
									EditText telephoneTE = parentView.findViewById(R.id.telephoneTEId);
									// Scrolls the entry form to its bottom. Only one view holds
									// focus, so the inner OR is true unless both last name and
									// telephone are focused, and the scroll happens whenever the
									// first name is not focused. On steps without these fields,
									// the lookups return null and the exception is ignored.
									if (memberTemplateViewSendNameSV != null && (!firstNameTE.hasFocus() && (!lastNameTE.hasFocus() || !telephoneTE.hasFocus()))) {
										memberTemplateViewSendNameSV.smoothScrollTo(0, memberTemplateViewSendNameSV.getBottom());
									}
								} catch (Exception ignored) {
								}
							}
							keyboardIsOpen = true;
						}
					} else {
						// Closing undoes each opening change: margin back to 0, toolbar hidden,
						// dialog buttons shown, bottom toolbar restored.
						if (keyboardIsOpen) { // just closed
							RelativeLayout memberkeyboardToolbarSearchDialogRL = parentView.findViewById(R.id.memberkeyboardToolbarSearchDialogRL);
							if (memberkeyboardToolbarSearchDialogRL != null) {
								memberkeyboardToolbarSearchDialogRL.setVisibility(View.INVISIBLE);
								ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layContent.getLayoutParams();
								mlp.setMargins(0, 0, 0, 0);
								layContent.setLayoutParams(mlp);
							} else {
								LinearLayout linearLayout = parentView.findViewById(R.id.rl_nav_toolbar);
								if (linearLayout != null) {
									linearLayout.setVisibility(View.GONE);
								}
							}
							LinearLayout linearlayout = parentView.findViewById(R.id.sendViewMemberListDialogBtnsLL);
							if (linearlayout != null)
								linearlayout.setVisibility(View.VISIBLE);
							shouldHideBottomToolbar(false, SendFragment.this);
							keyboardIsOpen = false;
						}
					}
				}
			}
		};
		// Registered on parentView's observer. onDestroyView removes it from the same observer.
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);
		StartupActivity.setFontForContainer((ViewGroup) parentView);
		StartupActivity.setAlphaToImages((ViewGroup) parentView);
		// First render. Each later render comes from a Next or Back tap, a dialog choice, or a
		// recursive call when a step is skipped.
		displayViewsWithOrder();
	}

	// The step dispatcher. An in-range index sets up the Back and Next defaults, then maps the
	// view name to a step and shows it. An index below 0 pops the fragment, and one at or past the
	// end sends. The whole body is in one try, so any failure leaves the screen as it was.
	private void displayViewsWithOrder() {
		try {
			int size = views.size();
			// A nonzero startingPage pins the index on every call until something resets it to 0.
			if (startingPage != 0) {
				currentViewPos = startingPage;
			}
			// Only an in-range index renders a step. The else branch below handles the two ways of
			// leaving.
			if (currentViewPos >= 0 && currentViewPos < size) {
				SendViews currentView = views.get(currentViewPos);
				TextView tvNextLabel = parentView.findViewById(R.id.tv_next_label);
				// The first step, unless it is also the only one. The Back button appears only
				// when the arguments allow it.
				if (currentViewPos == 0 && currentViewPos != size - 1) { // first
					if (!isVisibleBackNavInFirstView) {
						backView.setVisibility(View.INVISIBLE);
					} else {
						backView.setVisibility(View.VISIBLE);
					}
					nextView.setVisibility(View.VISIBLE);
					tvNextLabel.setText(LocString.getString(getActivity(), R.string.NEXT_LBL_TAG));
					// add members from Samples to Send
					if (getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
						// Takes the SamplesFragment statics only when this fragment's own copies
						// are empty or null. They hold the state saved when the user backed out of
						// the first step.
						if (members == null || (members.size() == 0 && SamplesFragment.members != null)) {
							members = SamplesFragment.members;
						}
						if (invitationItem == null) {
							invitationItem = SamplesFragment.invitationItem;
						}
						if (isNewProspectDeviceContact == null) {
							isNewProspectDeviceContact = SamplesFragment.isNewProspectDeviceContact;
						}
					}
				} else if (currentViewPos == size - 1) { // last
					// On the last step, Next is labelled as Send, because one more advance calls
					// sendInviteMsg.
					backView.setVisibility(View.VISIBLE);
					nextView.setVisibility(View.VISIBLE);
					tvNextLabel.setText(LocString.getString(getActivity(), R.string.SEND_LBL2_TAG));
				} else {
					backView.setVisibility(View.VISIBLE);
					nextView.setVisibility(View.VISIBLE);
					tvNextLabel.setText(LocString.getString(getActivity(), R.string.NEXT_LBL_TAG));
				}
				// Default listeners, set again on every render. The step methods called below may
				// replace them with their own.
				backView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});
				nextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						currentViewPos = currentViewPos + 1;
						displayViewsWithOrder();
					}
				});
				// check which view do we show
				int whichView = -1;
				// Maps the view name to a local step code. An unknown name leaves -1, so no step
				// is inflated and the container keeps its previous content.
				switch (currentView.getViewName()) {
					case "send_method_view":
						whichView = 2;
						break;
					case "prospect_entry_view":
						whichView = 0;
						break;
					case "prospect_confirmation_view":
						whichView = 1;
						break;
					case "prospect_confirmation_address_entry_view":
						whichView = 5;
						break;
					case "reminder_view":
						whichView = 3;
						break;
					case "prospect_address_sample_confirmation_view":
						whichView = 6;
						break;
					case "preview_view":
						whichView = 4;
						break;
				}
				switch (whichView) {
					// Step JSON replaces the stored copy only when the step has some. Otherwise
					// the JSON from an earlier visit is reused.
					case 6: // confirm sample address view
						try {
							if (currentView.getJsonInformation() != null) {
								jsonConfirmProspect = currentView.getJsonInformation();
							}
							if (jsonConfirmProspect != null && jsonConfirmProspect.has("showProspectConsent")) {
								showProspectConsent = jsonConfirmProspect.getBoolean("showProspectConsent");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						showConfirmProspectV();
						break;
					// The address entry step reuses the confirmation view with
					// shouldDisplayAddressView=true. It needs jsonSelectProspectPage2 for its
					// labels.
					case 5: // set address sample view
						try {
							if (currentView.getJsonInformation() != null) {
								jsonSelectProspectPage2 = currentView.getJsonInformation();
							}
							if (jsonSelectProspectPage2 != null && jsonSelectProspectPage2.has("SampleSelectedCountry")) {
								sampleSelectedCountry = jsonSelectProspectPage2.getString("SampleSelectedCountry");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						shouldDisplayAddressView = true;
						showNameVerifyView();
						break;
					// The preview step can change the template and selfie ids before fetching the
					// preview.
					case 4: // preview event view
						try {
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberTemplateTemplateId")) {
								templateId = currentView.getJsonInformation().getInt("memberTemplateTemplateId");
							}
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberSelfieMediaId")) {
								selfieMediaId = currentView.getJsonInformation().getInt("memberSelfieMediaId");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						showTemplatePreviewView();
						break;
					// The reminder step reads its drip campaign JSON first, because
					// showReminderView hides or fills the drip section from it.
					case 3: // reminder view
						try {
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("DRIP_CAMPAIGN")) {
								dripCampaign = currentView.getJsonInformation().getJSONObject("DRIP_CAMPAIGN");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// When no reminder is needed, the step is skipped by advancing and
						// recursing. For example, with one checked member that already has a
						// reminder, askForReminder returns false and the next step is shown
						// directly.
						if (askForReminder()) {
							showReminderView();
						} else { // just go to next
							this.currentViewPos++;
							displayViewsWithOrder();
						}
						break;
					// showSendByView hides Next until a method is chosen, whether by the stored
					// default or by a tap.
					case 2: // send method view
						showSendByView();
						if (!askForReminder()) { // no reminder view follows, so label the button as send
							tvNextLabel.setText(LocString.getString(getActivity(), R.string.SEND_LBL2_TAG));
						}
						break;
					// Plain confirmation mode without address fields. The consent flag is read
					// from this step's JSON when present.
					case 1: // confirm prospect name
						try {
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("showProspectConsent")) {
								showProspectConsent = currentView.getJsonInformation().getBoolean("showProspectConsent");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						shouldDisplayAddressView = false;
						showNameVerifyView();
						break;
					// Reads the entry step's settings: event id, send type, a single passed-in
					// member, template and selfie ids, and the sample country. Each key is
					// optional.
					case 0: // entry view
						try {
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberTemplateEventId")) {
								eventId = currentView.getJsonInformation().getInt("memberTemplateEventId");
							}
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberTemplateViewType")) {
								sendType = Types.SendType.of(currentView.getJsonInformation().getInt("memberTemplateViewType"));
							}
							// A passed-in member replaces the whole members list with one row
							// marked checked.
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberSendMembers")) {
								JSONObject jsonObject = currentView.getJsonInformation().getJSONObject("memberSendMembers");
								MemberItem mi = new Gson().fromJson(jsonObject.toString(), MemberItem.class);
								members = new ArrayList<>();
								if (mi != null) {
									MemberSendItem msi = new MemberSendItem(mi);
									msi.checked = true;
									members.add(msi);
								}
							}
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberTemplateTemplateId")) {
								templateId = currentView.getJsonInformation().getInt("memberTemplateTemplateId");
							}
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("memberSelfieMediaId")) {
								selfieMediaId = currentView.getJsonInformation().getInt("memberSelfieMediaId");
							}
							if (currentView.getJsonInformation() != null && currentView.getJsonInformation().has("SampleSelectedCountry")) {
								sampleSelectedCountry = currentView.getJsonInformation().getString("SampleSelectedCountry");
							}
							// Profile fields are requested only for a positive event id. Their
							// languages and countries are used in sendInviteMsg.
							if (eventId > 0) { // event chosen, get profile fields
								getProfileFields(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// a member was passed in: prefill and skip the entry view
						if (members != null && members.size() > 0 && isGoingForward && invitationItem == null) {
							// A member list from the JSON or the samples hand-off fills the
							// recipient from its first row, whatever that row's checked flag, and
							// skips the entry step. This happens only when going forward with no
							// recipient yet, so Back from the next step shows the entry fields.
							MemberItem mi = members.get(0);
							invitationItem = new InvitationItem();
							invitationItem.firstName = mi.getFirstName();
							invitationItem.lastName = mi.getLastName();
							invitationItem.email = mi.getEmail();
							invitationItem.telephone = mi.getTelephone();
							// The passed member is an existing one, as a pick from the member list.
							invitationItem.memberId = mi.getMemberId();
							// Marking the recipient as a prospect hides the consent checkbox on
							// the confirmation step.
							invitationItem.isProspect = true;
							this.currentViewPos++;
							displayViewsWithOrder();
						} else { // entry screen (first)
							showNameView();
						}
						break;
				}
			} else {
				// At this point the index is out of range, so this test means at or past the end,
				// which sends. A negative index goes to the else branch.
				if (currentViewPos >= size - 1) {
					sendInviteMsg();
				} else {
					// add members from Samples to Send (when back to the first view)
					if (getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
						// Saves the recipient into the SamplesFragment statics before leaving, so
						// reopening from samples restores it on the first step.
						SamplesFragment.members = members;
						SamplesFragment.invitationItem = invitationItem;
						SamplesFragment.isNewProspectDeviceContact = isNewProspectDeviceContact;
					}
					//
					if (FragmentUtil.amITop(getActivity(), this)) {
						FragmentUtil.remove(getActivity());
					}
				}
			}
		} catch (Exception e) {
			// Failures anywhere in rendering are logged only. The user stays on the previous
			// screen.
			e.printStackTrace();
		}
	}

	// Returns the name of the back-stack entry just below the top one. With fewer than two
	// entries, the index is negative, the exception is caught, and "" is returned, which never
	// matches SamplesFragment's name.
	private String getPreviousFragmentName() {
		String fragmentName = "";
		try {
			fragmentName = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2).getName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fragmentName;
	}

	// The listener receives onSendReady from sendInviteMsg. It must be set before the last step is
	// passed, and onDestroyView clears it.
	public void setListener(SendViewListener listener) {
		this.listener = listener;
	}

	// Generic error alert. Both the OK button and dismissing the dialog lead to backBtnCB.
	private void onError() {
		Lib.ShowAlertDialog(activity, null, LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				Dialog dialog = (Dialog) view.getTag();
				dialog.cancel();
				backBtnCB();
			}
		}, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				backBtnCB();
			}
		});
	}

	// Preview step. It sets the forward listener, inflates the preview layout, and requests the
	// template only when an id is set. The response later fills the WebView through
	// onGetTemplatePreview.
	private void showTemplatePreviewView() {
		setHelpTag(R.integer.HELP_INVITATION_PREVIEW, R.integer.HELP_EVENT_SHARE_PREVIEW);
		containerView.removeAllViews();
		// Replaces the default Next so that going forward also marks isGoingForward.
		nextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isGoingForward = true;
				currentViewPos = currentViewPos + 1;
				displayViewsWithOrder();
			}
		});
		try {
			@SuppressLint("InflateParams")
			View child = activity.getLayoutInflater().inflate(R.layout.view_send_invitation_template_preview, null);
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			containerView.addView(child, llp);
			//
			if (templateId != -1 || selfieMediaId != -1) {
				// The preview is requested with the logged-in user's id as the member-or-user id.
				// The name placeholders are filled in locally afterwards.
				getTemplatePreview(Globals.userId);
			}
			//
			StartupActivity.setFontForContainer((ViewGroup) child);
			StartupActivity.setAlphaToImages((ViewGroup) child);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Entry step. It fills the name, phone and email fields from the checked member or the current
	// recipient, wires the address book and member list buttons, and on Next reconciles the typed
	// values with the stored recipient before advancing.
	private void showNameView() {
		setHelpTag(R.integer.HELP_INVITATION_RECIPIENT_INFO, R.integer.HELP_EVENT_SHARE_RECIPIENT_INFO);
		containerView.removeAllViews();
		try {
			// Hides any keyboard left open from the previous step. It fails when nothing has
			// focus, and that failure is only logged.
			Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
		} catch (Exception e) {
			e.printStackTrace();
		}
		@SuppressLint("InflateParams")
		View child = activity.getLayoutInflater().inflate(R.layout.view_send_select_prospect, null);
		containerView.addView(child);
		showNameViewLoad(parentView);
		// Load from previous view
		int selectedMemberId = -1;
		// Starts from the first checked member's data. It is replaced below by invitationItem's
		// data when a member id is known from either source.
		String firstName = "";
		String lastName = "";
		String telephone = "";
		String email = "";
		if (members != null) {
			for (int i = 0; i < members.size(); i++) {
				MemberSendItem msi = members.get(i);
				if (msi.checked) {
					selectedMemberId = msi.getMemberId();
					firstName = msi.getFirstName();
					lastName = msi.getLastName();
					telephone = msi.getTelephone();
					email = msi.getEmail();
					break;
				}
			}
		}
		// Uses invitationItem only when a checked member id or the item's own memberId is set. For
		// manual entry both are -1 and these locals stay blank, but showNameViewSetup still
		// prefills from invitationItem afterwards.
		if (invitationItem != null && (selectedMemberId != -1 ? selectedMemberId : invitationItem.memberId) != -1) {
			firstName = invitationItem.firstName;
			lastName = invitationItem.lastName;
			telephone = invitationItem.telephone;
			email = invitationItem.email;
		}
		// A new list each time, filled by showNameViewSetup in the order first name, last name,
		// telephone, email for the keyboard Next button.
		fields = new ArrayList<EditText>();
		showNameViewSetup(parentView, this.fields, invitationItem, sendType, eventId, firstName, lastName, email, telephone);
		// Tracks the focused field so the keyboard toolbar and the Next handler can act on it.
		for (EditText field : this.fields) {
			field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						fieldInFocus = (EditText) view;
					}
				}
			});
		}
		// setup the next button
		nextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads all four fields trimmed, so none of the values passed on is null. Nothing
				// changes unless errorsExist passes.
				isGoingForward = true;
				EditText edName = parentView.findViewById(R.id.firstNameTEId);
				String firstname = edName.getText().toString().trim();
				edName = parentView.findViewById(R.id.lastNameTEId);
				String lastname = edName.getText().toString().trim();
				edName = parentView.findViewById(R.id.emailTEId);
				String email = edName.getText().toString().trim();
				edName = parentView.findViewById(R.id.telephoneTEId);
				String phone = edName.getText().toString().trim();
				if (!errorsExist(firstname, lastname, email, phone)) {
					// Stays null unless the typed values still match the chosen recipient. Only
					// the branches below set it.
					MemberSendItem msiManual = null;
					if (invitationItem != null) {
						// List case. Any checked row whose stored recipient differs from the typed
						// values in any of the four fields is unchecked, and a row that stays
						// checked counts as a match.
						if (members != null && members.size() > 0) { // from the list
							for (int i = 0; i < members.size(); i++) {
								MemberSendItem msi = members.get(i);
								if (msi.checked) {
									if (invitationItem.firstName == null || !invitationItem.firstName.equals(firstname)) {
										msi.checked = false;
									}
									if (invitationItem.lastName == null || !invitationItem.lastName.equals(lastname)) {
										msi.checked = false;
									}
									if (invitationItem.telephone == null || !invitationItem.telephone.equals(phone)) {
										msi.checked = false;
									}
									if (invitationItem.email == null || !invitationItem.email.equals(email)) {
										msi.checked = false;
									}
									if (msi.checked) {
										msiManual = msi;
									}
								}
							}
						} else if (invitationItem.memberId != -1) {
							// No list but a known member id. It counts as confirmed only when all
							// four fields are equal, and an empty MemberSendItem then serves only
							// as the non-null match marker.
							boolean isConfirmed = true;
							if (invitationItem.firstName == null || !invitationItem.firstName.equals(firstname)) {
								isConfirmed = false;
							}
							if (invitationItem.lastName == null || !invitationItem.lastName.equals(lastname)) {
								isConfirmed = false;
							}
							if (invitationItem.telephone == null || !invitationItem.telephone.equals(phone)) {
								isConfirmed = false;
							}
							if (invitationItem.email == null || !invitationItem.email.equals(email)) {
								isConfirmed = false;
							}
							if (isConfirmed) {
								msiManual = new MemberSendItem();
							}
						}
					}
					// Fully manual entry. A new non-prospect recipient is created, and the
					// reminder, list pick and contact flag are cleared.
					if (invitationItem == null) { // completely manual
						invitationItem = new InvitationItem();
						invitationItem.firstName = firstname;
						invitationItem.lastName = lastname;
						invitationItem.email = email;
						invitationItem.telephone = phone;
						invitationItem.isProspect = false;
						invitationItem.address = null;
						reminderScheduleDateTime = null;
						selectedExistingProspect = null;
						isNewProspectDeviceContact = null;
					} else if (msiManual == null && isNewProspectDeviceContact != null && !isNewProspectDeviceContact) {
						// the entered data no longer matches the selected item, reset it
						invitationItem.memberId = -1;
						// Reached only when nothing matched and the flag is exactly false. A null
						// flag (list pick or fresh) and a true flag (address book) go to the
						// field-by-field comparison below.
						invitationItem.firstName = firstname;
						invitationItem.lastName = lastname;
						invitationItem.email = email;
						invitationItem.telephone = phone;
						invitationItem.isProspect = false;
						invitationItem.address = null;
						reminderScheduleDateTime = null;
						selectedExistingProspect = null;
						isNewProspectDeviceContact = null;
					} else {
						// && binds tighter than ||, so each test is: stored value set and
						// different, or stored value null while the typed one is not. Typed values
						// come from trim() and are never null, so a null stored field always
						// counts as a change. For example, a stored null last name with a typed ""
						// is a change.
						boolean isSame = true;
						if (invitationItem.firstName != null && !invitationItem.firstName.equals(firstname) ||
								(invitationItem.firstName == null && firstname != null)) {
							isSame = false;
						}
						if (invitationItem.lastName != null && !invitationItem.lastName.equals(lastname) ||
								(invitationItem.lastName == null && lastname != null)) {
							isSame = false;
						}
						if (invitationItem.telephone != null && !invitationItem.telephone.equals(phone) ||
								(invitationItem.telephone == null && phone != null)) {
							isSame = false;
						}
						if (invitationItem.email != null && !invitationItem.email.equals(email) ||
								(invitationItem.email == null && email != null)) {
							isSame = false;
						}
						if (!isSame) {
							// the entered data no longer matches the selected item, reset it
							invitationItem.memberId = -1;
							invitationItem.firstName = firstname;
							invitationItem.lastName = lastname;
							invitationItem.email = email;
							invitationItem.telephone = phone;
							invitationItem.isProspect = false;
							invitationItem.address = null;
							reminderScheduleDateTime = null;
							selectedExistingProspect = null;
							// Unlike the other resets, this sets the flag to false. A later Next
							// with no match then takes the reset branch above instead of comparing
							// again.
							isNewProspectDeviceContact = false;
						}
					}
					// hide keyboard
					edName = parentView.findViewById(R.id.firstNameTEId);
					// Hides the keyboard through each field in turn, since any of them may hold
					// focus.
					Lib.hideSoftKeyboard(activity, edName);
					edName = parentView.findViewById(R.id.lastNameTEId);
					Lib.hideSoftKeyboard(activity, edName);
					edName = parentView.findViewById(R.id.emailTEId);
					Lib.hideSoftKeyboard(activity, edName);
					edName = parentView.findViewById(R.id.telephoneTEId);
					Lib.hideSoftKeyboard(activity, edName);
					//
					currentViewPos = currentViewPos + 1; //advance to next view
					displayViewsWithOrder();
					if (fieldInFocus != null) { // hide the keyboard
						Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
						fieldInFocus = null;
					}
				}
			}
		});
		//
		ViewGroup container = (ViewGroup) child;
		StartupActivity.setFontForContainer(container);
		StartupActivity.setAlphaToImages(container);
		StartupActivity.setColorToImages(container);
		//
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		// Slides the new step in from one parent width to the right to its place over
		// animationSpeed ms. The other steps use the same animation.
		animation.setDuration(animationSpeed);
		animation.setInterpolator(new AccelerateInterpolator());
		child.startAnimation(animation);
	}

	// Confirmation step in two modes. In plain mode it shows the recipient and an optional consent
	// box. In address mode it adds editable address fields whose Next verifies the address with
	// the server before advancing.
	private void showNameVerifyView() {
		setHelpTag(R.integer.HELP_INVITATION_RECIPIENT_INFO_CONFIRM, R.integer.HELP_EVENT_SHARE_RECIPIENT_INFO_CONFIRM);
		containerView.removeAllViews();
		try {
			Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is set before inflating, and it reads its fields through parentView when
		// tapped, so it works with whichever layout is current.
		nextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CheckBox cbConsent = parentView.findViewById(R.id.cb_consent);
				boolean isChecked = true;
				// Address mode. Six trimmed values and the consent state are validated first, and
				// nothing is sent when any check fails.
				if (shouldDisplayAddressView) {
					EditText editText = parentView.findViewById(R.id.memberAddressLine1ET);
					String addressLine1 = editText.getText().toString().trim();
					editText = parentView.findViewById(R.id.memberAddressLine2ET);
					String addressLine2 = editText.getText().toString().trim();
					editText = parentView.findViewById(R.id.memberAddressCityET);
					String addressCity = editText.getText().toString().trim();
					editText = parentView.findViewById(R.id.memberAddressStateET);
					String addressState = editText.getText().toString().trim();
					editText = parentView.findViewById(R.id.memberAddressZipET);
					String addressZip = editText.getText().toString().trim();
					editText = parentView.findViewById(R.id.memberAddressCountryET);
					String addressCountry = editText.getText().toString().trim();
					// Consent counts only when its box is visible. A hidden box counts as checked.
					if (cbConsent.getVisibility() == View.VISIBLE) {
						isChecked = cbConsent.isChecked();
					}
					if (!errorsExist(addressLine1, addressLine2, addressCity, addressState, addressZip, addressCountry, isChecked)) {
						if (fieldInFocus != null) { // hide the keyboard
							Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
							fieldInFocus = null;
						}
						// Verify Address connection
						HashMap<String, String> params = new HashMap<>();
						// Only non-empty fields are put in the verify request, so the optional
						// second street line is left out when blank.
						if (addressLine1.length() > 0) {
							params.put("AddressStreet1", addressLine1);
						}
						if (addressLine2.length() > 0) {
							params.put("AddressStreet2", addressLine2);
						}
						if (addressCity.length() > 0) {
							params.put("AddressCity", addressCity);
						}
						// The field shows a state name. It is turned into its abbreviation through
						// the SamplesFragment states map before being sent.
						if (addressState.length() > 0) {
							selectedStateAbbr = addressState;
							try {
								selectedStateAbbr = SamplesFragment.states.get(selectedStateAbbr);
							} catch (Exception e) {
								e.printStackTrace();
							}
							params.put("AddressState", selectedStateAbbr);
						}
						if (addressZip.length() > 0) {
							params.put("AddressZipCode", addressZip);
						}
						// Starts from the sample's country, then takes the map value for the
						// displayed country name. That value is what is sent.
						if (addressCountry.length() > 0) {
							selectedCountryAbbr = sampleSelectedCountry;
							try {
								selectedCountryAbbr = SamplesFragment.countries.get(addressCountry);
							} catch (Exception e) {
								e.printStackTrace();
							}
							params.put("AddressCountry", selectedCountryAbbr);
						}
						// Stores the values as displayed (state and country names). sendInviteMsg
						// later swaps in the abbreviations when the flow came from samples.
						if (invitationItem != null) {
							if (invitationItem.address == null) {
								invitationItem.address = new ShippingAddress();
							}
							invitationItem.address.setAddressStreet1(addressLine1);
							invitationItem.address.setAddressStreet2(addressLine2);
							invitationItem.address.setAddressCity(addressCity);
							invitationItem.address.setAddressState(addressState);
							invitationItem.address.setAddressZip(addressZip);
							invitationItem.address.setAddressCountry(addressCountry);
						}
						// create request object
						RequestObject requestObject = new RequestObject(VerifyAddressMessage.create(params), Constants.MsgVerifyAddress);
						// Verification is asynchronous, and the step only advances in
						// onMsgReceive. Either failure path just shows the error alert and stays.
						ServiceApiHelper.getInstance(getActivity()).enqueue(requestObject, true, new ServiceApiHelper.CallBack<VerifyAddressResponse>() {
							@Override
							public void onHttpFailure() {
								onFailure();
							}

							@Override
							public void onMsgFailure(String errMsg) {
								onFailure();
							}

							@Override
							public void onMsgReceive(VerifyAddressResponse response) {
								// A valid flag of 1 advances. Any other value opens the dialog
								// offering the existing, a new or a suggested address.
								if (response.getValid() == 1) {
									isGoingForward = true;
									currentViewPos = currentViewPos + 1; //advance to next view
									displayViewsWithOrder();
								} else {
									showDialogForAddress(response);
								}
							}
						});
					}
				} else {
					// Plain mode. Only the consent box can block advancing here.
					if (cbConsent.getVisibility() == View.VISIBLE) {
						isChecked = cbConsent.isChecked();
					}
					if (!isChecked) {
						Lib.ShowSimpleAlertDialog(activity, "",
								LocString.getString(activity, R.string.CONSENT_UNCHECKED_MSG),
								LocString.getString(activity, R.string.OK_LBL_TAG));
					} else {
						isGoingForward = true;
						currentViewPos = currentViewPos + 1; //advance to next view
						displayViewsWithOrder();
					}
				}
			}
		});
		// Inflated after the listener is set. The lookups below search parentView, which now
		// contains this layout.
		@SuppressLint("InflateParams")
		View child = activity.getLayoutInflater().inflate(R.layout.view_send_verify_name, null);
		containerView.addView(child);
		ImageView imagePhone = parentView.findViewById(R.id.sendInvitationPhoneVerifyIV);
		ImageViewCompat.setImageTintList(imagePhone, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageView imageEmail = parentView.findViewById(R.id.sendInvitationEmailVerifyIV);
		ImageViewCompat.setImageTintList(imageEmail, ColorStateList.valueOf(Branding.appDefaultColorDark));
		CheckBox cbConsent = parentView.findViewById(R.id.cb_consent);
		CompoundButtonCompat.setButtonTintList(cbConsent, ColorStateList.valueOf(Branding.appDefaultColorDark));
		// Without a recipient the texts, consent box and address section keep their layout
		// defaults.
		if (invitationItem != null) {
			TextView tv = parentView.findViewById(R.id.memberViewSendVerifyNameTV);
			tv.setText(String.format("%s %s", invitationItem.firstName, invitationItem.lastName));
			tv = parentView.findViewById(R.id.telephoneVerifyTV);
			if (invitationItem.telephone != null) {
				tv.setText(invitationItem.telephone);
			}
			tv = parentView.findViewById(R.id.emailVerifyTV);
			if (invitationItem.email != null) {
				tv.setText(invitationItem.email);
			}
			// Consent is asked only when the step requests it and the recipient is not a known
			// prospect.
			if (showProspectConsent && !invitationItem.isProspect) {
				cbConsent.setVisibility(View.VISIBLE);
			} else {
				cbConsent.setVisibility(View.GONE);
			}
			// The recipient's own member id wins. Otherwise the first checked row's id is used,
			// and -1 means a new contact.
			int selectedMemberId = -1;
			if (invitationItem.memberId != -1) {
				selectedMemberId = invitationItem.memberId;
			} else if (members != null) {
				for (int i = 0; i < members.size(); i++) {
					MemberSendItem msi = members.get(i);
					if (msi.checked) {
						selectedMemberId = msi.getMemberId();
						break;
					}
				}
			}
			// Address mode. The language/country row is hidden, and the read-only prospect panel
			// is shown only for an existing member.
			if (shouldDisplayAddressView) {
				try {
					LinearLayout linearLayout = parentView.findViewById(R.id.ll_address);
					linearLayout.setVisibility(View.VISIBLE);
					RelativeLayout rlProspectRead = parentView.findViewById(R.id.sendInvitationProspectReadOnlyRL);
					//
					linearLayout = parentView.findViewById(R.id.memberViewSendVerifyNameLanguageCountryLL);
					linearLayout.setVisibility(View.GONE);
					if (selectedMemberId != -1) {
						rlProspectRead.setVisibility(View.VISIBLE);
					} else {
						rlProspectRead.setVisibility(View.GONE);
					}
					// Only sets the icons here. The null texts leave the labels as they are.
					showNameViewAddressLoad(parentView, null, null, null, null);
					// Requires jsonSelectProspectPage2, which case 5 sets. If it is missing, the
					// exception skips the rest of the address setup and only logs it.
					JSONObject jsonObject = jsonSelectProspectPage2.getJSONObject("SelectProspectPage2");
					TextView tvShippingAddress = parentView.findViewById(R.id.memberShippingAddresssTV);
					tvShippingAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
					tvShippingAddress.setText(jsonObject.getString("Title"));
					// Replaces the entry fields with the typed address fields for the keyboard
					// Next button. State and country are not included, as the state is picked from
					// a list and the country is fixed.
					fields = new ArrayList<>();
					// street 1
					EditText etLine1 = parentView.findViewById(R.id.memberAddressLine1ET);
					TextView tvLabel = parentView.findViewById(R.id.tv_title_address_line_1);
					tvLabel.setText(jsonObject.getString("Street1Label"));
					if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressStreet1() != null) {
						etLine1.setText(invitationItem.address.getAddressStreet1());
					}
					fields.add(etLine1);
					// street 2
					EditText etLine2 = parentView.findViewById(R.id.memberAddressLine2ET);
					tvLabel = parentView.findViewById(R.id.tv_title_address_line_2);
					tvLabel.setText(jsonObject.getString("Street2Label"));
					if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressStreet2() != null) {
						etLine2.setText(invitationItem.address.getAddressStreet2());
					}
					fields.add(etLine2);
					// city
					EditText etCity = parentView.findViewById(R.id.memberAddressCityET);
					tvLabel = parentView.findViewById(R.id.tv_title_address_city);
					tvLabel.setText(jsonObject.getString("CityLabel"));
					if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressCity() != null) {
						etCity.setText(invitationItem.address.getAddressCity());
					}
					fields.add(etCity);
					// state, chosen from a list
					tvLabel = parentView.findViewById(R.id.tv_title_address_state);
					tvLabel.setText(jsonObject.getString("StateLabel"));
					// The state is chosen from the keys of the SamplesFragment states map. The
					// section is skipped when that map is null or empty.
					String stateName = "";
					final ArrayList<String> statesArr = new ArrayList<>();
					if (SamplesFragment.states != null && SamplesFragment.states.size() > 0) {
						if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressState() != null) {
							// A stored value of two characters or fewer is treated as an
							// abbreviation and turned back into its name key. A longer value is
							// taken as the name itself.
							if (invitationItem.address.getAddressState().length() <= 2) { // abbreviation stored, look up the name
								stateName = SamplesFragment.getKeyFromValue(SamplesFragment.states, invitationItem.address.getAddressState());
							} else {
								stateName = invitationItem.address.getAddressState();
							}
						}
						for (String state : SamplesFragment.states.keySet()) {
							statesArr.add(state);
						}
						// Names are sorted so the bottom sheet lists them alphabetically. The
						// current name's position preselects it, with 0 when it is not found.
						Collections.sort(statesArr);
						if (SamplesFragment.states.containsKey(stateName)) {
							selectedStateAbbr = SamplesFragment.states.get(stateName);
						}
						stateIndex = statesArr.indexOf(stateName);
						if (stateIndex == -1) {
							stateIndex = 0;
						}
						final EditText etState = parentView.findViewById(R.id.memberAddressStateET);
						etState.setText(stateName);
						// Tapping the state field opens a bottom sheet. The picked name is shown
						// in the field and its abbreviation kept in selectedStateAbbr.
						etState.setOnClickListener(new OnOneClickListener() {
							@Override
							public void onOneClick(View view) {
								if (statesArr.size() > 0) {
									new CustomBottomSheetListDialogFragment(activity, null,
											LocString.getString(activity, R.string.STATE_LBL_TAG),
											statesArr, null, null, false, true, false, stateIndex,
											new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
												@Override
												public void onItemClicked(int position) {
													etState.setText(statesArr.get(position));
													stateIndex = position;
													try {
														selectedStateAbbr = SamplesFragment.states.get(statesArr.get(position));
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}).show();
								}
							}
						});
					}
					// zip code
					EditText etZip = parentView.findViewById(R.id.memberAddressZipET);
					tvLabel = parentView.findViewById(R.id.tv_title_address_zip_code);
					tvLabel.setText(jsonObject.getString("ZipCodeLabel"));
					if (invitationItem != null && invitationItem.address != null && invitationItem.address.getAddressZip() != null) {
						etZip.setText(invitationItem.address.getAddressZip());
					}
					fields.add(etZip);
					// country, fixed by the sample
					EditText etCountry = parentView.findViewById(R.id.memberAddressCountryET);
					tvLabel = parentView.findViewById(R.id.tv_title_address_country);
					tvLabel.setText(jsonObject.getString("CountryLabel"));
					// The country is fixed by the sample: the name key of sampleSelectedCountry
					// when set, otherwise the literal default. The field is then disabled.
					if (SamplesFragment.countries != null && sampleSelectedCountry != null && !sampleSelectedCountry.isEmpty()) {
						etCountry.setText(SamplesFragment.getKeyFromValue(SamplesFragment.countries, sampleSelectedCountry));
					} else {
						etCountry.setText("U.S.A.");
					}
					etCountry.setEnabled(false);
					for (EditText field : fields) {
						field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean hasFocus) {
								if (hasFocus) {
									fieldInFocus = (EditText) view;
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Plain mode hides the address section. The language/country row is hidden in both
				// branches, and the read-only panel is shown only for an existing member.
				LinearLayout linearLayout = parentView.findViewById(R.id.ll_address);
				linearLayout.setVisibility(View.GONE);
				if (selectedMemberId != -1) {
					RelativeLayout rlProspectRead = parentView.findViewById(R.id.sendInvitationProspectReadOnlyRL);
					rlProspectRead.setVisibility(View.VISIBLE);
					linearLayout = parentView.findViewById(R.id.memberViewSendVerifyNameLanguageCountryLL);
					linearLayout.setVisibility(View.GONE);
				} else {
					linearLayout = parentView.findViewById(R.id.memberViewSendVerifyNameLanguageCountryLL);
					linearLayout.setVisibility(View.GONE);
				}
			}
		}
		//
		ViewGroup container = (ViewGroup) child;
		StartupActivity.setFontForContainer(container);
		StartupActivity.setAlphaToImages(container);
		StartupActivity.setColorToImages(container);
		//
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(animationSpeed);
		animation.setInterpolator(new AccelerateInterpolator());
		child.startAnimation(animation);
	}

	// Method step. It lists the available send methods ordered by sequence, preselects the stored
	// default when the recipient has the data it needs, and shows Next only once a method is
	// chosen.
	private void showSendByView() {
		setHelpTag(R.integer.HELP_INVITATION_METHOD, R.integer.HELP_EVENT_SHARE_METHOD);
		// Hidden until setUseMethodType runs, either for the preselected default or for a valid
		// tap.
		nextView.setVisibility(View.INVISIBLE);
		containerView.removeAllViews();
		@SuppressLint("InflateParams")
		View child = activity.getLayoutInflater().inflate(R.layout.view_send_select_method, null);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		containerView.addView(child, llp);
		// Rebuilds the method map on each visit, so installed apps and the server sequence are
		// checked again.
		initSendByMethodTypes();
		RecyclerView recyclerView = child.findViewById(R.id.rv_method);
		// The TreeSet orders the methods by SendByMethodType's compareTo. Two types that compare
		// equal would keep only one entry.
		SortedSet<SendByMethodType> supportedMethodTypes = new TreeSet<>(sendToMethodTypes.values()); //order by sequence
		int selectedPos = -1;
		int pos = 0;
		final ArrayList<SelectableListAdapter.ListItemIcons> itemList = new ArrayList<>();
		final ArrayList<String> methodNames = new ArrayList<>();
		// Rebuilt together with itemList and methodNames, so row i in the adapter is
		// methodTypesArr.get(i).
		methodTypesArr = new ArrayList<>();
		for (SendByMethodType methodType : supportedMethodTypes) {
			// Types without the exists flag are left out entirely, and pos counts only listed
			// rows.
			if (methodType.exists) { // only supported send to's get added
				itemList.add(new SelectableListAdapter.ListItemIcons(methodType.btnImg, Color.BLACK));
				methodNames.add(methodType.label);
				methodTypesArr.add(methodType);
				// empty values count as missing
				String emailAdress = null;
				String phoneNumber = null;
				if (invitationItem != null) {
					emailAdress = invitationItem.email;
					if (emailAdress != null && emailAdress.length() == 0) {
						emailAdress = null;
					}
					//
					phoneNumber = invitationItem.telephone;
					if (phoneNumber != null && phoneNumber.length() == 0) {
						phoneNumber = null;
					}
				}
				// Preselects the stored default method. Email types (tags 2 and 7) need an email
				// and text (tag 1) needs a phone; empty strings were turned into null above to
				// count as missing.
				if (Globals.inviteSendToKeyDefaultServerTag != -1 && methodType.serverTag == Globals.inviteSendToKeyDefaultServerTag) {
					if ((methodType.tag == 2 || methodType.tag == 7) && emailAdress == null) { // don't select if it is email and email is null
						// pos is still advanced before skipping, so it stays equal to the row
						// index of the next listed method.
						pos++;
						continue;
					}
					if (methodType.tag == 1 && phoneNumber == null) { // don't select if it is sms text and phone is null
						pos++;
						continue;
					}
					// Applies the default as if it were tapped: it shows Next, records the key and
					// stores the default again.
					selectedPos = pos;
					String key = getSendByMethodTypeKey(methodType);
					setUseMethodType(methodType, nextView, key);
				}
				pos++;
			}
		}
		final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		Drawable myDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
		if (myDrawable != null)
			mDividerItemDecoration.setDrawable(myDrawable);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		// selectedPos of -1 means no row is highlighted, and Next stays hidden until a valid tap.
		adapterMethods = new SelectableListAdapter(methodNames, null, itemList, selectedPos);
		adapterMethods.setNewColors(Branding.appDefaultColorDark, Color.WHITE, -1, Branding.appDefaultColorDark, Color.WHITE, Color.BLACK, Color.WHITE);
		adapterMethods.setEnableColorFilterDarkMode(true);
		adapterMethods.setLeftMargin(Lib.converDpToPixel(activity, 45));
		adapterMethods.setTopBottomMargin(Lib.converDpToPixel(activity, 5));
		adapterMethods.setIconSize(Lib.converDpToPixel(activity, 25));
		// A tap runs the same email and phone checks as the preselection. A method that cannot be
		// used shows an alert and hides Next instead of being selected.
		adapterMethods.setListener(new SelectableListAdapter.OnItemClickListener() {
			@Override
			public void onItemClicked(int position, int menuId) {
				try {
					SendByMethodType methodTypeSelected = methodTypesArr.get(position);
					// empty values count as missing
					String emailAdress = null;
					String phoneNumber = null;
					if (invitationItem != null) {
						emailAdress = invitationItem.email;
						if (emailAdress != null && emailAdress.length() == 0) {
							emailAdress = null;
						}
						//
						phoneNumber = invitationItem.telephone;
						if (phoneNumber != null && phoneNumber.length() == 0) {
							phoneNumber = null;
						}
					}
					// Example: with an empty email on the recipient, tapping either email type
					// shows the email message, while tapping text with no phone shows the text
					// message.
					if (((methodTypeSelected.tag == 2 ||
							methodTypeSelected.tag == 7) && emailAdress == null) ||
							(methodTypeSelected.tag == 1 && phoneNumber == null)) { // don't select
						String errMsg;
						if (methodTypeSelected.tag != 7 && methodTypeSelected.tag != 2) {
							errMsg = LocString.getString(activity, R.string.TEXT_SELECT_OTHER_METHOD);
						} else {
							errMsg = LocString.getString(activity, R.string.EMAIL_SELECT_OTHER_METHOD);
						}
						Lib.ShowSimpleAlertDialog(activity, null, errMsg, LocString.getString(activity, R.string.CLOSE_LBL_TAG));
						nextView.setVisibility(View.INVISIBLE);
					} else {
						// A valid tap moves the highlight and records this method as the new
						// stored default.
						adapterMethods.setSelectedPos(position);
						String key = getSendByMethodTypeKey(methodTypeSelected);
						setUseMethodType(methodTypeSelected, nextView, key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		recyclerView.addItemDecoration(mDividerItemDecoration);
		recyclerView.setAdapter(adapterMethods);
		ViewCompat.setNestedScrollingEnabled(recyclerView, false);
		//
		nextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				isGoingForward = true;
				currentViewPos = currentViewPos + 1; //advance to next view
				displayViewsWithOrder();
			}
		});
		//
		ViewGroup container = (ViewGroup) child;
		StartupActivity.setFontForContainer(container);
		StartupActivity.setAlphaToImages(container);
		StartupActivity.setColorToImages(container);
		//
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(animationSpeed);
		animation.setInterpolator(new AccelerateInterpolator());
		child.startAnimation(animation);
	}

	// Reminder step. The reminder list's preselected row comes from the stored default day count,
	// and an optional drip campaign list is built from the step JSON. Next is blocked until a
	// reminder default exists.
	private void showReminderView() {
		setHelpTag(R.integer.HELP_INVITATION_REMINDER, R.integer.HELP_EVENT_SHARE_REMINDER);
		containerView.removeAllViews();
		@SuppressLint("InflateParams")
		View child = activity.getLayoutInflater().inflate(R.layout.view_send_select_reminder, null);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		containerView.addView(child, llp);
		//
		ArrayList<MemberSendItem> listMembers = filteredMembers != null ? filteredMembers : members;
		// The title names the recipient, or else the first checked row of the list in use. With
		// neither, the name is a single space.
		String firstName = "";
		String lastName = "";
		if (invitationItem != null) {
			firstName = invitationItem.firstName;
			lastName = invitationItem.lastName;
		} else if (listMembers != null) {
			for (MemberSendItem memberSendItem : listMembers) { // load members
				if (memberSendItem.checked) {
					firstName = memberSendItem.getFirstName();
					lastName = memberSendItem.getLastName();
					break;
				}
			}
		}
		String name = firstName + " " + lastName;
		String remindConfirmFormat = LocString.getString(activity, R.string.REMINDER_CHOICE_TITLE_FORMAT_TAG);
		remindConfirmFormat = String.format(remindConfirmFormat, name);
		TextView tvReminderTitle = child.findViewById(R.id.viewInvitationReminderTV);
		tvReminderTitle.setText(remindConfirmFormat);
		//
		ImageView dripIcon = child.findViewById(R.id.drip_iv_icon);
		ImageView reminderIcon = child.findViewById(R.id.reminder_icon);
		TextView tvReminderDrip = child.findViewById(R.id.tv_reminder);
		RecyclerView recyclerView = child.findViewById(R.id.rv_reminder);
		// divider item decoration
		final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		Drawable myDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
		if (myDrawable != null)
			mDividerItemDecoration.setDrawable(myDrawable);
		recyclerView.setHasFixedSize(true);
		// using a linear layout manager
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		// specify an adapter
		int pos = Globals.reminderButtonToDays.indexOf(Globals.inviteReminderDefaultServerTag);
		// The preselected default applies as a tap on its row would.
		if (pos >= 0 && Globals.reminderButtonToDays.get(pos) > 0) {
			// The preselected default counts as if its row were tapped. For example, a default of
			// 3 days found in the list gives a reminder three days from now, while 0 days leaves
			// any earlier reminder time in place.
			reminderScheduleDateTime = Calendar.getInstance();
			reminderScheduleDateTime.add(Calendar.DATE, Globals.reminderButtonToDays.get(pos));
		}
		// The stored default is the day count saved by a tap below. Its index in
		// reminderButtonToDays picks the row, and -1 means no row.
		adapterReminders = new SelectableListAdapter(Globals.reminderButtonChoices, null, null, pos);
		adapterReminders.setNewColors(Color.WHITE, -1, -1, Branding.appDefaultColorDark, -1, Color.BLACK, Color.WHITE);
		adapterReminders.setEnableColorFilterDarkMode(true);
		adapterReminders.setIsTextCentered(true);
		adapterReminders.setIsTextBold(true);
		adapterReminders.setLeftMargin(Lib.converDpToPixel(activity, 25));
		ImageViewCompat.setImageTintList(dripIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
		ImageViewCompat.setImageTintList(reminderIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
		adapterReminders.setListener(new SelectableListAdapter.OnItemClickListener() {
			@Override
			public void onItemClicked(int position, int menuId) {
				try {
					adapterReminders.setSelectedPos(position);
					// Rows map to day counts by position. A count above 0 sets the reminder to now
					// plus that many days, and anything else clears it.
					int days = Globals.reminderButtonToDays.get(position);
					if (days > 0) {
						Calendar rdt = Calendar.getInstance();
						rdt.add(Calendar.DATE, days);
						reminderScheduleDateTime = rdt;
					} else {
						reminderScheduleDateTime = null;
					}
					// Saves the day count as the default for later visits and for the Next check
					// below.
					Globals.setInviteReminderDefaultTag(getContext(), days);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		recyclerView.addItemDecoration(mDividerItemDecoration);
		recyclerView.setAdapter(adapterReminders);
		ViewCompat.setNestedScrollingEnabled(recyclerView, false);
		// drip campaign
		ArrayList<String> strListDripCampaign = new ArrayList<>();
		ArrayList<Integer> dripCampaignTagsList = new ArrayList<>();
		// The drip section is hidden for events and when the step has no campaign data.
		if (eventId != -1 || dripCampaign == null) {
			LinearLayout llEventDrip = child.findViewById(R.id.viewInvitationSendByDripLL);
			llEventDrip.setVisibility(View.GONE);
		}
		TextView tvDripTitle = child.findViewById(R.id.drip_tv_reminder);
		if (dripCampaign != null) {
			try {
				if (dripCampaign.has("Title")) {
					tvDripTitle.setText(dripCampaign.getString("Title"));
				}
				TextView tvDripSubtitle = child.findViewById(R.id.viewInvitationReminderDripTV);
				if (dripCampaign.has("Subtitle")) {
					tvDripSubtitle.setText(dripCampaign.getString("Subtitle"));
				}
				// Each Responses entry supplies a label for the row and an int Value for the
				// stored default, in two parallel lists.
				if (dripCampaign.has("Responses")) {
					JSONArray jsonArray = dripCampaign.getJSONArray("Responses");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						strListDripCampaign.add(jsonObject.getString("Label"));
						dripCampaignTagsList.add(jsonObject.getInt("Value"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		RecyclerView recyclerViewCampaign = child.findViewById(R.id.rv_campaign);
		final DividerItemDecoration mDividerItemDecorationDrip = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		Drawable myDrawableDrip = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
		if (myDrawableDrip != null) {
			mDividerItemDecorationDrip.setDrawable(myDrawableDrip);
		}
		recyclerViewCampaign.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManagerDrip = new LinearLayoutManager(activity);
		recyclerViewCampaign.setLayoutManager(layoutManagerDrip);
		// The row whose Value equals the stored drip default is preselected, with -1 when none
		// matches.
		int posDrip = dripCampaignTagsList.indexOf(Globals.inviteDripCampaignDefaultServerTag);
		adapterCampaign = new SelectableListAdapter(strListDripCampaign, null, null, posDrip);
		adapterCampaign.setIsTextCentered(true);
		adapterCampaign.setIsTextBold(true);
		adapterCampaign.setEnableColorFilterDarkMode(true);
		adapterCampaign.setLeftMargin(Lib.converDpToPixel(activity, 25));
		adapterCampaign.setNewColors(Color.WHITE, -1, -1, Branding.appDefaultColorDark, -1, Color.BLACK, Color.WHITE);
		adapterCampaign.setListener(new SelectableListAdapter.OnItemClickListener() {
			@Override
			public void onItemClicked(int position, int menuId) {
				try {
					adapterCampaign.setSelectedPos(position);
					// Stores the tapped row's Value. sendInviteMsg sends this stored default for
					// member sends.
					Globals.setInviteDripCampaignDefaultTag(getContext(), dripCampaignTagsList.get(position));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		recyclerViewCampaign.addItemDecoration(mDividerItemDecorationDrip);
		recyclerViewCampaign.setAdapter(adapterCampaign);
		ViewCompat.setNestedScrollingEnabled(recyclerViewCampaign, false);
		// setup the next button
		nextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The stored default stays at -1 until some reminder has been chosen, and until
				// then Next only shows an alert.
				if (Globals.inviteReminderDefaultServerTag == -1) {
					Lib.ShowSimpleAlertDialog(getContext(), LocString.getString(activity, R.string.CHOOSE_REMINDER_LBL));
				} else {
					isGoingForward = true;
					currentViewPos = currentViewPos + 1; //advance to next view
					displayViewsWithOrder();
				}
			}
		});
		//
		ViewGroup container = (ViewGroup) child;
		StartupActivity.setFontForContainer(container);
		StartupActivity.setAlphaToImages(container);
		StartupActivity.setColorToImages(container);
		//
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(animationSpeed);
		animation.setInterpolator(new AccelerateInterpolator());
		child.startAnimation(animation);
	}

	// Sample confirmation summary. With "sendInfo" in its JSON, it rebuilds invitationItem from
	// that object and clears members; otherwise it shows the current recipient and the sample
	// statics. Its edit buttons jump back a fixed number of steps.
	private void showConfirmProspectV() {
		try {
			containerView.removeAllViews();
			@SuppressLint("InflateParams")
			View child = activity.getLayoutInflater().inflate(R.layout.view_samples_confirm_prospect, null);
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			containerView.addView(child, llp);
			//
			JSONObject jsonObject = jsonConfirmProspect.getJSONObject("ConfirmProspect");
			// "sendInfo" is optional. The back and edit handlers below remove it, so a later visit
			// uses invitationItem.
			JSONObject sendInfo = null;
			if (jsonConfirmProspect.has("sendInfo")) {
				sendInfo = jsonConfirmProspect.getJSONObject("sendInfo");
			}
			TextView tvAddressTitle = child.findViewById(R.id.memberAddresssTitleTV);
			tvAddressTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
			tvAddressTitle = child.findViewById(R.id.memberAddressPhoneTV);
			tvAddressTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
			tvAddressTitle = child.findViewById(R.id.memberAddressEmailTV);
			tvAddressTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
			tvAddressTitle = child.findViewById(R.id.sendInvitationAddressAddressTV);
			tvAddressTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
			TextView tvTitle = child.findViewById(R.id.sendSampleConfirmProspectTitleTV);
			tvTitle.setText(jsonObject.getString("Title"));
			TextView tvSampleTitle = child.findViewById(R.id.sendSampleConfirmProspectSampleTV);
			tvSampleTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
			tvSampleTitle.setText(jsonObject.getString("SampleLabel"));
			TextView tvRecipientTitle = child.findViewById(R.id.sendSampleConfirmProspectRecipientTV);
			tvRecipientTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
			tvRecipientTitle.setText(jsonObject.getString("RecipientLabel"));
			Button bEditSample = child.findViewById(R.id.sendSampleConfirmProspectSampleEditB);
			Button bEditRecipient = child.findViewById(R.id.sendSampleConfirmProspectRecipientEditB);
			ImageView ivSampleEdit = child.findViewById(R.id.sendSampleConfirmProspectSampleEditIV);
			ImageView ivRecipientEdit = child.findViewById(R.id.sendSampleConfirmProspectRecipientEditIV);
			TextView tvSampleTitleCell = child.findViewById(R.id.sendSampleConfirmProspectSampleTitleTV);
			ImageView ivSampleCell = child.findViewById(R.id.sendSampleConfirmProspectSampleIV);
			// Back also drops sendInfo and clears the samples' copies, so the next visit rebuilds
			// nothing from it.
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (jsonConfirmProspect.has("sendInfo")) {
						jsonConfirmProspect.remove("sendInfo");
						startingPage = 0;
						SamplesFragment.sendInfoJSON = null;
						SamplesFragment.isAlertSample = false;
					}
					onBackPressed();
				}
			});
			nextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isGoingForward = true;
					startingPage = 0;
					currentViewPos = currentViewPos + 1;
					displayViewsWithOrder();
				}
			});
			// Editing the sample moves three positions back, for example from index 5 to 2, and
			// marks the move as backwards.
			bEditSample.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View view) {
					startingPage = 0;
					if (jsonConfirmProspect.has("sendInfo")) {
						jsonConfirmProspect.remove("sendInfo");
						startingPage = 0;
						SamplesFragment.sendInfoJSON = null;
						SamplesFragment.isAlertSample = false;
					}
					currentViewPos = currentViewPos - 3;
					isGoingForward = false;
					displayViewsWithOrder();
				}
			});
			bEditRecipient.setOnClickListener(new OnOneClickListener() {
				@Override
				public void onOneClick(View view) {
					startingPage = 0;
					if (jsonConfirmProspect.has("sendInfo")) {
						jsonConfirmProspect.remove("sendInfo");
						startingPage = 0;
						SamplesFragment.sendInfoJSON = null;
						SamplesFragment.isAlertSample = false;
					}
					// Editing the recipient moves two positions back, for example from index 5 to
					// 3.
					currentViewPos = currentViewPos - 2;
					isGoingForward = false;
					displayViewsWithOrder();
				}
			});
			String name = "";
			String address = "";
			String phone = "";
			String email = "";
			String sampleTitle = "";
			String sampleUrl = "";
			// Builds the recipient from sendInfo. Missing keys leave empty strings, and MemberId
			// arrives as a string.
			if (sendInfo != null) {
				String street1 = "";
				String street2 = "";
				String addrcity = "";
				String addrstate = "";
				String addrzip = "";
				String addrcountry = "";
				int memberId = -1;
				if (sendInfo.has("MemberId")) {
					// A MemberId that is not a number throws, and the outer catch then leaves the
					// summary unfilled after the listeners are set.
					memberId = Integer.parseInt(sendInfo.getString("MemberId"));
				}
				String firstName = "";
				if (sendInfo.has("FirstName")) {
					firstName = sendInfo.getString("FirstName");
				}
				String lastName = "";
				if (sendInfo.has("LastName")) {
					lastName = sendInfo.getString("LastName");
				}
				email = "";
				if (sendInfo.has("Email")) {
					email = sendInfo.getString("Email");
				}
				phone = "";
				if (sendInfo.has("Phone")) {
					phone = sendInfo.getString("Phone");
				}
				if (sendInfo.has("AddressStreet1")) {
					street1 = sendInfo.getString("AddressStreet1");
				}
				if (sendInfo.has("AddressStreet2")) {
					street2 = sendInfo.getString("AddressStreet2");
				}
				if (sendInfo.has("AddressCity")) {
					addrcity = sendInfo.getString("AddressCity");
				}
				if (sendInfo.has("AddressState")) {
					addrstate = sendInfo.getString("AddressState");
				}
				if (sendInfo.has("AddressZipCode")) {
					addrzip = sendInfo.getString("AddressZipCode");
				}
				if (sendInfo.has("AddressCountry")) {
					addrcountry = sendInfo.getString("AddressCountry");
				}
				if (sendInfo.has("SampleTitle")) {
					sampleTitle = sendInfo.getString("SampleTitle");
				}
				if (sendInfo.has("SampleUrl")) {
					sampleUrl = sendInfo.getString("SampleUrl");
				}
				//
				if (firstName.length() > 0) {
					// Example: street1 "A", no street2, city "B", state "C", zip "D", country "E"
					// gives "A\nB, C D\nE".
					name = firstName + " ";
				}
				name += lastName;
				if (!street1.isEmpty()) {
					address = address + street1;
				}
				if (!street2.isEmpty()) {
					address = address + "\n" + street2;
				}
				// The city starts its own line, after street 1 or street 2.
				if (!addrcity.isEmpty()) {
					address = address + "\n" + addrcity + ", ";
				}
				if (!addrstate.isEmpty()) {
					address = address + addrstate + " ";
				}
				if (!addrzip.isEmpty()) {
					address = address + addrzip + "\n";
				}
				if (!addrcountry.isEmpty()) {
					address = address + addrcountry;
				}
				//
				selectedStateAbbr = addrstate;
				// sendInfo values are taken as already in the form sent, so they become the
				// abbreviations used in sendInviteMsg.
				selectedCountryAbbr = addrcountry;
				// build the invitation item from the send info
				members = null;
				// Members are dropped so the recipient comes only from invitationItem. The false
				// flag makes a changed entry take the reset branch in the entry step.
				isNewProspectDeviceContact = false;
				invitationItem = new InvitationItem();
				invitationItem.memberId = memberId;
				invitationItem.firstName = firstName;
				invitationItem.lastName = lastName;
				invitationItem.email = email;
				invitationItem.telephone = phone;
				invitationItem.address = new ShippingAddress();
				invitationItem.address.setAddressStreet1(street1);
				invitationItem.address.setAddressStreet2(street2);
				invitationItem.address.setAddressCity(addrcity);
				invitationItem.address.setAddressState(addrstate);
				invitationItem.address.setAddressZip(addrzip);
				invitationItem.address.setAddressCountry(addrcountry);
				//
			} else {
				// Without sendInfo, the title and image come from the samples' statics. The
				// address parts require invitationItem and its address to be set, since a null one
				// throws into the outer catch.
				if (SamplesFragment.displaySampleTitle != null) {
					sampleTitle = SamplesFragment.displaySampleTitle;
				}
				if (SamplesFragment.displaySampleUrl != null) {
					sampleUrl = SamplesFragment.displaySampleUrl;
				}
				// The name joins first and last with one space only when both are present.
				if (invitationItem.firstName != null) {
					name = invitationItem.firstName;
				}
				if (invitationItem.lastName != null) {
					if (name.length() > 0) {
						name = name + " ";
					}
					name = name + invitationItem.lastName;
				}
				if (invitationItem.address.getAddressStreet1() != null) {
					address = address + invitationItem.address.getAddressStreet1();
				}
				if (invitationItem.address.getAddressStreet2() != null && !invitationItem.address.getAddressStreet2().isEmpty()) {
					address = address + "\n" + invitationItem.address.getAddressStreet2();
				}
				if (invitationItem.address.getAddressCity() != null) {
					address = address + "\n" + invitationItem.address.getAddressCity() + ", ";
				}
				// State and country show the abbreviations from the address step or verify dialog,
				// not the stored names.
				if (invitationItem.address.getAddressState() != null) {
					address = address + selectedStateAbbr + " ";
				}
				if (invitationItem.address.getAddressZip() != null) {
					address = address + invitationItem.address.getAddressZip() + "\n";
				}
				if (invitationItem.address.getAddressCountry() != null) {
					address = address + selectedCountryAbbr;
				}
				email = invitationItem.email;
				phone = invitationItem.telephone;
			}
			// update UI
			if (!sampleTitle.isEmpty()) {
				tvSampleTitleCell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize2);
				tvSampleTitleCell.setText(sampleTitle);
			}
			if (!sampleUrl.isEmpty()) {
				Lib.loadImage(ivSampleCell, sampleUrl);
			}
			showNameViewAddressLoad(parentView, name, phone, email, address);
			StartupActivity.setFontForContainer((ViewGroup) child);
			StartupActivity.setAlphaToImages((ViewGroup) child);
			StartupActivity.setColorToImages((ViewGroup) child);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	public interface SendViewListener {
		/**
		 * Receives the finished send parameters and this fragment. What happens with them is up to
		 * the implementer.
		 */
		void onSendReady(HashMap<String, Object> params, Fragment fragment);
	}

	//
	private void sendInviteMsg() {
		// Runs once the index passes the last step. It decodes the chosen method, settles the
		// recipient or checked member, builds the parameter map and hands it to the listener. Any
		// failure is only logged, and nothing is sent.
		try {
			Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
		} catch (Exception e) {
			e.printStackTrace();
		}
		//
		try {
			// The filtered list, when set, is what the listener receives as the members to send
			// to.
			ArrayList<MemberSendItem> listMembers = filteredMembers != null ? filteredMembers : members;
			int method = 0;
			int methodApp = 0;
			int selectedMemberId = -1;
			String reminderDripChoice;
			HashMap<String, Object> params;
			//
			if (sendToMethodTypes != null && sendByMethodTypeKey != null) {
				// An unknown key gives serverTag 0, so method 0 and methodApp 0.
				SendByMethodType type = sendToMethodTypes.get(sendByMethodTypeKey);
				int serverTag = type != null ? type.serverTag : 0;
				// Splits serverTag into a method and an app number. For example, 22 gives method 0
				// and app 2, 13 gives method 1 and app 3, 20 gives method 1 and app 10, and 7
				// gives method 7 and app 0.
				if (serverTag > 20) {
					method = 0;
					methodApp = serverTag - 20;
				} else if (serverTag > 10) {
					method = 1;
					methodApp = serverTag - 10;
				} else {
					method = serverTag;
					methodApp = 0;
				}
			}
			// For events, any checked member replaces the single recipient, so invitationItem is
			// sent as null. This loop requires members to be non-null.
			if (sendType == Types.SendType.EVENT) { // event invitees
				for (int i = 0; i < members.size(); i++) {
					MemberSendItem msi = members.get(i);
					if (msi.checked) {
						invitationItem = null;
						break;
					}
				}
				// The picked language and country display values are turned back into their keys
				// using the profile-field data.
				if (invitationItem != null && eventInviteeLanguageNew != null) {
					invitationItem.language = languageTemplateValueToKey(eventInviteeLanguages, eventInviteeLanguageNew);
				}
				if (invitationItem != null && eventInviteeCountryNew != null) {
					invitationItem.country = messageTemplateValueToKey(eventInviteeCountries, eventInviteeCountryNew);
				}
				reminderDripChoice = null;
			} else { // members or contacts
				// Member and contact sends pass the first checked row's id, or -1, plus the stored
				// drip choice as a string.
				if (members != null) {
					for (int i = 0; i < members.size(); i++) {
						MemberSendItem msi = members.get(i);
						if (msi.checked) {
							selectedMemberId = msi.getMemberId();
							break;
						}
					}
				}
				reminderDripChoice = String.valueOf(Globals.inviteDripCampaignDefaultServerTag);
			}
			//
			if (invitationItem != null && invitationItem.address != null) {
				// set state and country for samples
				if (getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
					// Coming from samples, the address carries the displayed state and country
					// names, and they are replaced here with the abbreviations sent for
					// verification.
					invitationItem.address.setAddressState(selectedStateAbbr);
					invitationItem.address.setAddressCountry(selectedCountryAbbr);
				}
			}
			// parameters for the listener
			params = new HashMap<>();
			// Keys the listener reads. eventId and templateId stay -1 when unset, and mCustomMsg
			// is always null here.
			params.put("eventId", eventId);
			params.put("invitationItem", invitationItem);
			params.put("membersPtr", listMembers);
			params.put("reminderScheduleDateTime", reminderScheduleDateTime);
			params.put("method", method);
			params.put("methodApp", methodApp);
			params.put("memberId", selectedMemberId);
			params.put("templateId", templateId);
			params.put("reminderDripChoiceStr", reminderDripChoice);
			params.put("mCustomMsg", null);
			// cleanup samples
			if (getPreviousFragmentName().equals(SamplesFragment.class.getSimpleName())) {
				// The sample hand-off is cleared after sending, so reopening from samples starts
				// empty.
				SamplesFragment.members = null;
				SamplesFragment.invitationItem = null;
				SamplesFragment.isNewProspectDeviceContact = null;
			}
			//
			if (listener != null) {
				// Without a listener, the parameters are built and then dropped.
				listener.onSendReady(params, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// AddressBookUtil opens the device address book from the given activity.
	private void startAddressBook(Activity activity) {
		AddressBookUtil.open(activity);
	}

	// The button handler's entry to the member list. It loads the list from the server, and the
	// bottom sheet appears in onGetMembersList.
	private void startMemberList(Types.SendType sendType, int eventId) {
		getMembersList(sendType, eventId);
	}

	// Requests the event profile fields. The helper is kept so onDestroyView can stop the call,
	// and a reply goes to onGetProfileFields.
	public void getProfileFields(boolean isEvent) {
		RequestObject requestObject = new RequestObject(ProfileFieldsMessage.create(isEvent), Constants.MsgTypeProfileFields);
		serviceApiHelperGetProfileFields = ServiceApiHelper.getInstance(activity);
		serviceApiHelperGetProfileFields.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onHttpFailure() {
				onFailure();
			}

			@Override
			public void onMsgFailure(String errMsg) {
				onFailure();
			}

			@Override
			public void onMsgReceive(JSONObject response) {
				onGetProfileFields(response);
			}
		});
	}

	// Loads event invitees or the general member list, depending on sendType. Both replies go to
	// onGetMembersList.
	private void getMembersList(final Types.SendType sendType, int eventId) {
		final RequestObject requestObject;
		// The request type chosen here is checked again in the callback to know where the list
		// sits in the response.
		if (sendType == Types.SendType.EVENT) {
			requestObject = new RequestObject(EventInviteesMessage.create(eventId), Constants.MsgTypeEventInvitees);
		} else {
			requestObject = new RequestObject(MembersMessage.create(), Constants.MsgTypeMemberList);
		}
		ServiceApiHelper.getInstance(getActivity()).enqueue(requestObject, true, new ServiceApiHelper.CallBack<MembersResponse>() {
			@Override
			public void onMsgReceive(MembersResponse response) {
				// Event invitees sit under the response's event, while the general list sits at
				// the top level.
				if (requestObject.getMessageType() == Constants.MsgTypeEventInvitees) {
					onGetMembersList(response.getEvent().getMembers());
				} else if (requestObject.getMessageType() == Constants.MsgTypeMemberList) {
					onGetMembersList(response.getMembers());
				}
			}

			@Override
			public void onMsgFailure(String errMsg) {
				onFailure();
			}

			@Override
			public void onHttpFailure() {
				onFailure();
			}
		});
	}

	// Requests the template preview HTML for the current template and selfie ids. The helper is
	// kept for cancellation, and the reply goes to onGetTemplatePreview.
	public void getTemplatePreview(int memberOrUserId) {
		RequestObject requestObject = new RequestObject(TemplatePreviewMessage.create(templateId, memberOrUserId, selfieMediaId), Constants.MsgTypeTemplatePreview);
		serviceApiHelperGetTemplatePreview = ServiceApiHelper.getInstance(activity);
		serviceApiHelperGetTemplatePreview.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
			@Override
			public void onHttpFailure() {
				onFailure();
			}

			@Override
			public void onMsgFailure(String errMsg) {
				onFailure();
			}

			@Override
			public void onMsgReceive(JSONObject response) {
				onGetTemplatePreview(response);
			}
		});
	}

	// Stores the defaults and the country and language tables. A missing key keeps the earlier
	// value, and a wrong type stops the rest of the parsing.
	private void onGetProfileFields(JSONObject jsonData) {
		try {
			if (jsonData.has("DefaultCountry")) {
				eventInviteeDefaultCountry = jsonData.getString("DefaultCountry");
			}
			if (jsonData.has("Countries")) {
				eventInviteeCountries = jsonData.getJSONObject("Countries");
			}
			if (jsonData.has("DefaultLanguage")) {
				eventInviteeDefaultLanguage = jsonData.getString("DefaultLanguage");
			}
			if (jsonData.has("Languages")) {
				eventInviteeLanguages = jsonData.getJSONArray("Languages");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Copies the server rows into new MemberSendItems, sorts them, and shows them in a bottom
	// sheet. Picking a row fills the entry fields and the recipient, then advances when the data
	// passes validation.
	private void onGetMembersList(ArrayList<MemberItem> memberItems) {
		// setup list
		this.members = new ArrayList<>();
		// If building a row throws, the rows already added are kept and the rest are skipped.
		try {
			for (int i = 0; i < memberItems.size(); i++) {
				MemberItem mi = memberItems.get(i);
				MemberSendItem msi = new MemberSendItem();
				msi.setMemberId(mi.getMemberId());
				msi.setRole(mi.getRole());
				msi.setFirstName(mi.getFirstName());
				msi.setLastName(mi.getLastName());
				msi.setEmail(mi.getEmail());
				msi.setState(mi.getState());
				msi.setTelephone(mi.getTelephone());
				msi.setReminderScheduleDateTime(mi.getReminderScheduleDateTime());
				msi.attending = Types.EventAttendingType.of(mi.getAttendingInt());
				// Only the row matching the previously picked prospect starts checked, and all
				// others are unchecked.
				if (selectedExistingProspect != null) {
					if (selectedExistingProspect.getMemberId() == mi.getMemberId()) {
						msi.checked = true;
					} else {
						msi.checked = false;
					}
				} else {
					msi.checked = false;
				}
				msi.setShippingAddress(mi.getShippingAddress());
				this.members.add(msi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The sort happens before the name, icon and sub-label lists are built, so bottom sheet
		// positions index this sorted list.
		Collections.sort(this.members, new MemberItemComparator());
		final ArrayList<String> nameList = new ArrayList<>();
		final ArrayList<SelectableListAdapter.ListItemSubLabel> subLabelsList = new ArrayList<>();
		final ArrayList<SelectableListAdapter.ListItemIcons> itemListIcons = new ArrayList<>();
		for (MemberSendItem msi : this.members) {
			nameList.add(msi.getFirstName() + " " + msi.getLastName());
			// Icons and sub-labels are added only for rows that have a state or attending value,
			// so those lists can be shorter than nameList.
			if (msi.getState() != null) {
				itemListIcons.add(new SelectableListAdapter.ListItemIcons(msi.getState().getImageForStateWhite(),
						msi.getState().getColor(activity), false));
			}
			if (msi.attending != null) {
				subLabelsList.add(new SelectableListAdapter.ListItemSubLabel(msi.attending.toString(activity),
						msi.attending.getColor(activity)));
			}
		}
		// Clears the progress indicator before the list opens.
		Lib.RemoveProgress();
		//
		new CustomBottomSheetListDialogFragment(activity, null,
				LocString.getString(activity, R.string.PROSPECT_LIST_LBL_TAG),
				nameList, subLabelsList, itemListIcons, true, true, true, -1,
				new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
					// Handles a pick from the bottom sheet. position indexes the sorted members
					// list, in the same order as nameList.
					@Override
					public void onItemClicked(int position) {
						try {
							// query ListItem object
							selectedExistingProspect = members.get(position);
							// The picked row is checked and the contact flag cleared, so the entry
							// step treats it as a list pick.
							selectedExistingProspect.checked = true;
							isNewProspectDeviceContact = null;
							// display in textfield
							EditText field = parentView.findViewById(R.id.firstNameTEId);
							// Each field gets the member's value, or an empty text when the member
							// has none.
							if (field != null && selectedExistingProspect.getFirstName() != null)
								field.setText(selectedExistingProspect.getFirstName());
							else
								field.setText("");
							field = parentView.findViewById(R.id.lastNameTEId);
							if (field != null && selectedExistingProspect.getLastName() != null)
								field.setText(selectedExistingProspect.getLastName());
							else
								field.setText("");
							field = parentView.findViewById(R.id.telephoneTEId);
							if (field != null && selectedExistingProspect.getTelephone() != null)
								field.setText(selectedExistingProspect.getTelephone());
							else
								field.setText("");
							field = parentView.findViewById(R.id.emailTEId);
							if (field != null && selectedExistingProspect.getEmail() != null)
								field.setText(selectedExistingProspect.getEmail());
							else
								field.setText("");
							// save this item for later use
							invitationItem = new InvitationItem();
							// The recipient is rebuilt from the picked member and marked as a
							// prospect, which hides the consent box later.
							invitationItem.memberId = selectedExistingProspect.getMemberId();
							invitationItem.firstName = selectedExistingProspect.getFirstName();
							invitationItem.lastName = selectedExistingProspect.getLastName();
							invitationItem.email = selectedExistingProspect.getEmail();
							invitationItem.telephone = selectedExistingProspect.getTelephone();
							invitationItem.isProspect = true;
							// check whether prospect contains address
							ShippingAddress address = selectedExistingProspect.getShippingAddress();
							// A member address in another non-empty country than the sample's is
							// rejected. The row is unchecked and the step stays, with the
							// recipient already replaced and no address set.
							if (address != null) {
								String memberAddressCountry = address.getAddressCountry();
								if (memberAddressCountry != null && !memberAddressCountry.isEmpty() && sampleSelectedCountry != null && !memberAddressCountry.equals(sampleSelectedCountry)) {
									SamplesFragment.showAlertForMismatchCountries(getActivity());
									selectedExistingProspect.checked = false;
									return;
								} else {
									invitationItem.address = address;
								}
							} else {
								invitationItem.address = null;
							}
							// Advances only when the picked data passes the name and contact
							// checks. All other rows are unchecked first, so exactly this row
							// stays checked.
							if (!errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone)) {
								for (MemberSendItem msi : members) { // clear all checkboxes
									if (selectedExistingProspect.getMemberId() != msi.getMemberId()) {
										msi.checked = false;
									}
								}
								currentViewPos = currentViewPos + 1; //advance to next view
								displayViewsWithOrder();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
		).show();
	}

	// Takes the "Template" object's Html and shows it. getJSONObject throws when "Template" is
	// absent, and that is only logged.
	private void onGetTemplatePreview(JSONObject response) {
		JSONObject template;
		try {
			// Without "Html" the progress indicator is removed and the preview stays empty.
			template = response.getJSONObject("Template");
			if (template != null) {
				if (template.has("Html")) {
					String htmlStr = template.getString("Html");
					displayTemplatePreviewHtml(htmlStr);
				} else {
					Lib.RemoveProgress();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onFailure() {
		// The error alert is shown only while the activity is visible. Otherwise the inherited
		// pendingPop flag is set.
		try {
			if (NmApplication.isActivityVisible())
				Lib.ShowErrorAlertDialog(this.activity, null, false);
			else
				pendingPop = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Contact chain step 1. It lists the person's phone numbers plus a None row. The chosen number
	// goes into the field and the recipient, then the chain continues to emails, addresses, the
	// entry view, or advancing.
	private void showTelephonesDialog(final Person person) {
		try {
			final ArrayList<String> telList2 = new ArrayList<>();
			List<Boolean> checkedList = new ArrayList<>();
			int i = 0;
			for (Telephone item : person.telephones) {
				// Each row reads "description: number". The number is later taken back from this
				// text.
				telList2.add(item.description + ": " + item.number);
				if (i == 0) {
					checkedList.add(true);
				} else {
					checkedList.add(false);
				}
				i++;
			}
			// The None row is always last, so its position is size - 1.
			telList2.add(LocString.getString(activity, R.string.NONE_LBL_TAG));
			AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Dialog dialog = (Dialog) adapterView.getTag();
					dialog.dismiss();
					EditText editText = null;
					try {
						editText = parentView.findViewById(R.id.telephoneTEId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						String str = telList2.get(position);
						String tel = "";
						// None sets an empty telephone on the recipient and leaves the field as it
						// is.
						if (position == telList2.size() - 1) {
							invitationItem.telephone = "";
						} else {
							// The number is the text after the last space of the row.
							tel = str.substring(str.lastIndexOf(" ") + 1);
							if (editText != null) {
								editText.setText(tel); // prefill telephone
							}
							invitationItem.telephone = tel;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The chain order is emails, then addresses only when showAskForAddress is
					// set, then the entry view when no name exists. Otherwise it validates and
					// advances.
					if (person != null && person.emails != null && person.emails.size() > 0) { // email
						showEmailsDialog(person);
					} else if (person != null && person.addresses != null && person.addresses.size() > 0 && showAskForAddress) { // address
						showAddressesDialog(person);
					} else if (invitationItem != null && (invitationItem.firstName == null || invitationItem.firstName.length() == 0) &&
							(invitationItem.lastName == null || invitationItem.lastName.length() == 0)) {
						showNameView(); // to add at least a name
					} else {
						if (invitationItem != null && errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone)) {
							return;
						}
						currentViewPos = currentViewPos + 1; //advance to next view
						displayViewsWithOrder();
					}
				}
			};
			// Kept so a failure while building the dialog can dismiss it.
			phoneDialog = Lib.ShowListDialog(activity, LocString.getString(activity, R.string.ADDRESS_BOOK_CHOOSE_TELEPHONE_TAG), telList2, listener2, null);
		} catch (Exception e) {
			e.printStackTrace();
			// If building the dialog fails, any dialog is dismissed and the phone cleared, and the
			// chain stops here.
			if (phoneDialog != null) {
				phoneDialog.dismiss();
				phoneDialog = null;
			}
			if (invitationItem != null) {
				invitationItem.telephone = "";
			}
		}
	}

	// Contact chain step 2, for email. It mirrors the phone picker and continues to addresses, the
	// entry view, or advancing.
	private void showEmailsDialog(final Person person) {
		try {
			final ArrayList<String> emailList2 = new ArrayList<>();
			List<Boolean> checkedList = new ArrayList<>();
			int i = 0;
			for (Email item : person.emails) {
				// Rows read "type: address", and the email is taken back as the text after the
				// last space.
				emailList2.add(item.type + ": " + item.address);
				if (i == 0) {
					checkedList.add(true);
				} else {
					checkedList.add(false);
				}
				i++;
			}
			emailList2.add(LocString.getString(activity, R.string.NONE_LBL_TAG));
			AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Dialog dialog = (Dialog) adapterView.getTag();
					dialog.dismiss();
					EditText field = null;
					try {
						field = parentView.findViewById(R.id.emailTEId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						String str = emailList2.get(position);
						String email = "";
						// None sets an empty email on the recipient and leaves the field as it is.
						if (position == emailList2.size() - 1) {
							invitationItem.email = "";
						} else {
							email = str.substring(str.lastIndexOf(" ") + 1);
							if (field != null) {
								field.setText(email); // prefill email
							}
							invitationItem.email = email;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Addresses are offered only when showAskForAddress is set. Otherwise a
					// nameless recipient returns to the entry view.
					if (person != null && person.addresses != null && person.addresses.size() > 0 && showAskForAddress) { // address
						showAddressesDialog(person);
					} else if (invitationItem != null && (invitationItem.firstName == null || invitationItem.firstName.length() == 0) &&
							(invitationItem.lastName == null || invitationItem.lastName.length() == 0)) {
						showNameView(); // to add at least a name
					} else {
						if (invitationItem != null && errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone)) {
							return;
						}
						currentViewPos = currentViewPos + 1; //advance to next view
						displayViewsWithOrder();
					}
				}
			};
			// Kept so a failure while building the dialog can dismiss it.
			emailDialog = Lib.ShowListDialog(activity, LocString.getString(activity, R.string.ADDRESS_BOOK_CHOOSE_EMAIL_TAG), emailList2, listener2, null);
		} catch (Exception e) {
			e.printStackTrace();
			if (emailDialog != null) {
				emailDialog.dismiss();
				emailDialog = null;
			}
			if (invitationItem != null) {
				invitationItem.email = "";
			}
		}
	}

	// Contact chain step 3. It lists the person's addresses plus a None row, copies the chosen one
	// into the recipient unless its country conflicts with the sample, then validates and
	// advances.
	private void showAddressesDialog(final Person person) {
		try {
			final List<String> addressList = new ArrayList<>();
			List<Boolean> checkedList = new ArrayList<>();
			int i = 0;
			// Row text is "type: " then description, street, street2, ", ", city, state, zip and
			// country, with each null part left out.
			for (Address item : person.addresses) {
				String str = "";
				if (item.description != null) {
					str += item.description + " ";
				}
				if (item.street != null) {
					str += item.street;
				}
				if (item.street2 != null) {
					str += " " + item.street2;
				}
				str += ", ";
				if (item.city != null) {
					str += item.city + ", ";
				}
				if (item.state != null) {
					str += item.state + " ";
				}
				if (item.zipCode != null) {
					str += item.zipCode + " ";
				}
				if (item.country != null) {
					str += item.country;
				}
				addressList.add(item.type + ": " + str);
				if (i == 0) {
					checkedList.add(true);
				} else {
					checkedList.add(false);
				}
				i++;
			}
			addressList.add(LocString.getString(activity, R.string.NONE_LBL_TAG));
			AdapterView.OnItemClickListener listener2 = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					Dialog dialog = (Dialog) adapterView.getTag();
					dialog.dismiss();
					try {
						Address address;
						String country;
						// None clears the recipient's address.
						if (position == addressList.size() - 1) {
							invitationItem.address = null;
						} else {
							address = person.addresses.get(position);
							if (address != null) { // some addresses may be null
								country = address.country;
								// An address in another non-empty country than the sample's shows
								// the mismatch alert and returns, so the step does not advance.
								if (country != null && !country.isEmpty() && sampleSelectedCountry != null && !country.equals(sampleSelectedCountry)) {
									SamplesFragment.showAlertForMismatchCountries(getActivity());
									return;
								} else {
									// The address object is reused when present, and every field
									// is overwritten.
									if (invitationItem.address == null) {
										invitationItem.address = new ShippingAddress();
									}
									invitationItem.address.setAddressStreet1(address.street);
									invitationItem.address.setAddressStreet2(address.street2);
									invitationItem.address.setAddressCity(address.city);
									invitationItem.address.setAddressState(address.state);
									invitationItem.address.setAddressZip(address.zipCode);
									invitationItem.address.setAddressCountry(address.country);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Even after an address failure inside the try, the step advances when the
					// name and contact checks pass.
					if (invitationItem != null && errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone)) {
						return;
					}
					currentViewPos = currentViewPos + 1; //advance to next view
					displayViewsWithOrder();
				}
			};
			// Kept so a failure while building the dialog can dismiss it.
			addressDialog = Lib.ShowListDialog(activity, LocString.getString(activity, R.string.ADDRESS_BOOK_CHOOSE_ADDRESS_TAG), addressList, listener2, null);
		} catch (Exception e) {
			e.printStackTrace();
			if (addressDialog != null) {
				addressDialog.dismiss();
				addressDialog = null;
			}
			// If building the dialog fails, the address is cleared and the step still advances
			// when the recipient is valid.
			if (invitationItem != null) {
				invitationItem.address = null;
				if (errorsExist(invitationItem.firstName, invitationItem.lastName, invitationItem.email, invitationItem.telephone)) {
					return;
				}
			}
			currentViewPos = currentViewPos + 1; //advance to next view
			displayViewsWithOrder();
		}
	}

	// Shown when verification rejects the address. It offers to keep the entered address, enter a
	// new one, or, when the response has a suggested-button label, take the suggested address.
	private void showDialogForAddress(final VerifyAddressResponse response) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_verify_address);
		LinearLayout llMain = dialog.findViewById(R.id.rl_main_view);
		LinearLayout llSuggested = dialog.findViewById(R.id.ll_suggested_address);
		TextView tvTitle = dialog.findViewById(R.id.txt_dialog_title);
		TextView tvTitleOriginalAddress = dialog.findViewById(R.id.txt_title_original_address);
		TextView tvTitleSuggestedAddress = dialog.findViewById(R.id.txt_title_suggested_address);
		TextView tvOriginalAddress = dialog.findViewById(R.id.txt_original_address);
		TextView tvSuggestedAddress = dialog.findViewById(R.id.txt_suggested_address);
		Button buttonNewAddress = dialog.findViewById(R.id.btn_new_address);
		Button buttonExistingAddress = dialog.findViewById(R.id.btn_existing_address);
		Button buttonSuggestedAddress = dialog.findViewById(R.id.btn_suggested_address);
		//
		Typeface typefaceNormal = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);
		//
		llMain.setBackgroundColor(Branding.appDefaultColor);
		// All texts use the branding font from assets. Title, headings and addresses use fixed dip
		// sizes.
		tvTitle.setTypeface(typefaceNormal, Typeface.NORMAL);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tvTitle.setTextColor(Color.WHITE);
		tvTitleSuggestedAddress.setTypeface(typefaceNormal, Typeface.BOLD);
		tvTitleSuggestedAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tvTitleSuggestedAddress.setTextColor(Color.WHITE);
		tvTitleOriginalAddress.setTypeface(typefaceNormal, Typeface.BOLD);
		tvTitleOriginalAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tvTitleOriginalAddress.setTextColor(Color.WHITE);
		tvOriginalAddress.setTypeface(typefaceNormal, Typeface.NORMAL);
		tvOriginalAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tvOriginalAddress.setTextColor(Color.WHITE);
		tvSuggestedAddress.setTypeface(typefaceNormal, Typeface.NORMAL);
		tvSuggestedAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tvSuggestedAddress.setTextColor(Color.WHITE);
		////
		buttonExistingAddress.setTypeface(typefaceNormal);
		buttonExistingAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		buttonExistingAddress.setTextColor(Branding.appDefaultColor);
		Lib.setGradientDrawableColor(buttonExistingAddress, Color.WHITE);
		// Each button carries the dialog as its tag.
		buttonExistingAddress.setTag(dialog);
		////
		buttonNewAddress.setTypeface(typefaceNormal);
		buttonNewAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		buttonNewAddress.setTextColor(Branding.appDefaultColor);
		Lib.setGradientDrawableColor(buttonNewAddress, Color.WHITE);
		buttonNewAddress.setTag(dialog);
		////
		buttonSuggestedAddress.setTypeface(typefaceNormal);
		buttonSuggestedAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		buttonSuggestedAddress.setTextColor(Branding.appDefaultColor);
		Lib.setGradientDrawableColor(buttonSuggestedAddress, Color.WHITE);
		buttonSuggestedAddress.setTag(dialog);
		////
		String originalAddress;
		// The second street line is included only when non-empty. Every other part is joined even
		// if it is null.
		if (response.getStreet2() != null && !response.getStreet2().isEmpty()) {
			originalAddress = response.getStreet1() + "\n" + response.getStreet2() + "\n" + response.getCity() + ", " + response.getState() + " " + response.getPostalCode() + " " + response.getCountry();
		} else {
			originalAddress = response.getStreet1() + "\n" + response.getCity() + ", " + response.getState() + " " + response.getPostalCode() + " " + response.getCountry();
		}
		tvTitle.setText(response.getText());
		buttonExistingAddress.setText(response.getUseExistingButtonLabel());
		buttonNewAddress.setText(response.getEnterNewButtonLabel());
		tvTitleOriginalAddress.setText(response.getTitleExisting());
		tvOriginalAddress.setText(originalAddress);
		//
		if (response.getUseSuggestedButtonLabel() != null) {
			// The suggested section appears only when the response has a suggested-button label.
			String suggestedAddress;
			if (response.getStreet2Suggested() != null && !response.getStreet2Suggested().isEmpty()) {
				suggestedAddress = response.getStreet1Suggested() + "\n" + response.getStreet2Suggested() + "\n" + response.getCitySuggested() + ", " + response.getStateSuggested() + " " + response.getPostalCodeSuggested() + " " + response.getCountrySuggested();
			} else {
				suggestedAddress = response.getStreet1Suggested() + "\n" + response.getCitySuggested() + ", " + response.getStateSuggested() + " " + response.getPostalCodeSuggested() + " " + response.getCountrySuggested();
			}
			llSuggested.setVisibility(View.VISIBLE);
			buttonSuggestedAddress.setVisibility(View.VISIBLE);
			tvTitleSuggestedAddress.setText(response.getTitleSuggested());
			buttonSuggestedAddress.setText(response.getUseSuggestedButtonLabel());
			tvSuggestedAddress.setText(suggestedAddress);
		} else {
			llSuggested.setVisibility(View.GONE);
			buttonSuggestedAddress.setVisibility(View.GONE);
		}
		//
		buttonExistingAddress.setOnClickListener(new View.OnClickListener() {
			// Keeps the entered address but takes the response's state and country as the values
			// to send, then advances and closes.
			@Override
			public void onClick(View v) {
				selectedCountryAbbr = response.getCountry();
				selectedStateAbbr = response.getState();
				currentViewPos = currentViewPos + 1; //advance to next view
				displayViewsWithOrder();
				dialog.cancel();
			}
		});
		buttonNewAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the dialog, leaving the user on the address form to change it.
				dialog.cancel();
			}
		});
		buttonSuggestedAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Overwrites every address field with the suggested values. The suggested state
				// and country become the values to send.
				if (invitationItem.address == null) {
					invitationItem.address = new ShippingAddress();
				}
				invitationItem.address.setAddressStreet1(response.getStreet1Suggested());
				invitationItem.address.setAddressStreet2(response.getStreet2Suggested());
				invitationItem.address.setAddressCity(response.getCitySuggested());
				invitationItem.address.setAddressState(response.getStateSuggested());
				invitationItem.address.setAddressZip(response.getPostalCodeSuggested());
				invitationItem.address.setAddressCountry(response.getCountrySuggested());
				//
				selectedCountryAbbr = response.getCountrySuggested();
				selectedStateAbbr = response.getStateSuggested();
				//
				currentViewPos = currentViewPos + 1; //advance to next view
				displayViewsWithOrder();
				dialog.cancel();
			}
		});
		// The dialog is not kept in a field and is not dismissed in onDestroyView.
		dialog.show();
	}

	//
	// RECEIVERS
	//
	@SuppressWarnings("FieldCanBeLocal")
	private BroadcastReceiver onPermissionGranted = new BroadcastReceiver() {
		// Reopens the address book when READ_CONTACTS is among the granted permissions in the
		// broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is a String array. Each matching entry opens the address book again.
			if (intent.hasExtra("MSG_PERMISSION_NAME")) {
				String[] permList = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
				for (String aPermList : permList) {
					if (aPermList.equals(Manifest.permission.READ_CONTACTS)) {
						startAddressBook(activity);
					}
				}
			}
		}
	};
	//
	private BroadcastReceiver onMsgAddressBook = new BroadcastReceiver() {
		// Handles a contact picked from the address book. It clears earlier list picks, resets the
		// phone and email fields, builds a new recipient from the person's name, then starts the
		// picker chain at the first kind of data the person has.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// members is null after a recipient rebuilt from sendInfo.
				for (int i = 0; members != null && i < members.size(); i++) {
					MemberSendItem msi = members.get(i); // clear all checks
					msi.checked = false;
				}
				// The recipient now comes from a device contact, which the entry step's Next
				// handler checks through this flag.
				selectedExistingProspect = null;
				isNewProspectDeviceContact = true;
				EditText etFirstName = null;
				EditText etLastName = null;
				EditText etEmail = null;
				EditText etTelephone = null;
				try {
					etFirstName = parentView.findViewById(R.id.firstNameTEId);
					etLastName = parentView.findViewById(R.id.lastNameTEId);
					etEmail = parentView.findViewById(R.id.emailTEId);
					etTelephone = parentView.findViewById(R.id.telephoneTEId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// clear the contact fields
				if (etTelephone != null) {
					// Phone and email are cleared so values from an earlier recipient do not
					// remain.
					etTelephone.setText("");
				}
				if (etEmail != null) {
					etEmail.setText("");
				}
				// save this item for later use
				invitationItem = new InvitationItem();
				//
				Person person = null;
				// A missing or unreadable Person extra leaves person null, and the recipient stays
				// empty.
				try {
					person = (Person) intent.getSerializableExtra("Person");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (person != null) {
					String firstName = "";
					String lastName = "";
					if (person.getFirstName() != null) {
						firstName = person.getFirstName().trim();
					}
					if (person.getLastName() != null) {
						lastName = person.getLastName().trim();
					}
					if (etFirstName != null) {
						etFirstName.setText(firstName); // prefill
					}
					if (etLastName != null) {
						etLastName.setText(lastName); // prefill
					}
					invitationItem.firstName = firstName;
					invitationItem.lastName = lastName;
					//
					if (person.telephones != null && person.telephones.size() > 0) { // telephone
						// The chain starts at phones, else emails, else addresses when allowed. A
						// contact with none of these keeps only its name.
						showTelephonesDialog(person);
					} else if (person.emails != null && person.emails.size() > 0) { // email
						showEmailsDialog(person);
					} else if (person.addresses != null && person.addresses.size() > 0 && showAskForAddress) { // address
						showAddressesDialog(person);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				onError();
			}
		}
	};
	// hide
	private void keyboardToolbarEntryCloseCB() {
		// Hides the keyboard for the tracked field. Nothing happens when no field has gained
		// focus.
		try {
			if (fieldInFocus != null) {
				Lib.hideSoftKeyboard(activity, fieldInFocus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// moves focus to the next entry field
	private void keyboardToolbarEntryNextCB() {
		// Finds the focused field in fields and focuses the one after it. From the last field it
		// hides the keyboard instead, for example at index 3 of 4, where i becomes 4. When no
		// field matches, nothing happens.
		try {
			int i = 0;
			for (EditText etItem : fields) {
				if (etItem == fieldInFocus) {
					i++;
					if (i < fields.size()) {
						fields.get(i).requestFocus();
					} else {
						keyboardToolbarEntryCloseCB();
					}
					break;
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//
	private void setUseMethodType(SendByMethodType methodType, View nextView, String key) {
		// Shows Next, records the chosen key for sendInviteMsg, and stores the server tag as the
		// default that showSendByView preselects next time.
		nextView.setVisibility(View.VISIBLE);
		sendByMethodTypeKey = key;
		Globals.setInviteSendToKeyDefaultMethod(activity, methodType.serverTag);
	}

	private void displayTemplatePreviewHtml(String htmlStr) {
		// Shows progress until the WebView reports onPageFinished.
		Lib.ShowProgress(activity);
		InvitationItem invItem = null;
		// The name comes from the recipient, else from the first checked member. With neither,
		// both placeholders are removed.
		if (invitationItem != null) {
			invItem = new InvitationItem();
			invItem.firstName = invitationItem.firstName;
			invItem.lastName = invitationItem.lastName;
		} else if (members != null) {
			for (MemberSendItem memberSendItem : members) {
				if (memberSendItem.checked) {
					invItem = new InvitationItem();
					invItem.firstName = memberSendItem.getFirstName();
					invItem.lastName = memberSendItem.getLastName();
					break;
				}
			}
		}
		String html = htmlStr;
		// Names are HTML-encoded before replacing @FIRST_NAME and @LAST_NAME, so characters such
		// as < display as text in the page.
		if (invItem != null) {
			html = html.replace("@FIRST_NAME", TextUtils.htmlEncode(invItem.firstName));
			html = html.replace("@LAST_NAME", TextUtils.htmlEncode(invItem.lastName));
		} else {
			html = html.replace("@FIRST_NAME", "");
			html = html.replace("@LAST_NAME", "");
		}
		//
		WebView webView = parentView.findViewById(R.id.templatePreviewWV);
		// Zoom gestures are on but the on-screen zoom buttons are hidden. Returning false from
		// shouldOverrideUrlLoading lets the WebView load followed links itself.
		webView.requestFocusFromTouch();
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Lib.RemoveProgress();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		// A null base URL loads the HTML as an inline document in UTF-8.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	// Sets and tints the icons of the entry layout. It reads nothing else, so the entry layout
	// must already be in thisView.
	public static void showNameViewLoad(View thisView) {
		ImageView iv = thisView.findViewById(R.id.ViewSendButtonMemberListIV);
		iv.setImageResource(R.drawable.ic_person_icon);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		// address book
		iv = thisView.findViewById(R.id.ViewSendButtonAddressBookIV);
		iv.setImageResource(R.drawable.ic_new_prospect);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		// bottom ics
		iv = thisView.findViewById(R.id.sendInvitationNameIV);
		iv.setImageResource(R.drawable.ic_person_icon);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		iv = thisView.findViewById(R.id.sendInvitationPhoneIV);
		iv.setImageResource(R.drawable.ic_phone_icon);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		iv = thisView.findViewById(R.id.sendInvitationEmailIV);
		iv.setImageResource(R.drawable.ic_group_9);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
	}

	// Sets the confirmation icons and fills each text only for a non-null argument. Null arguments
	// leave the current text.
	public static void showNameViewAddressLoad(View thisView, String name, String telephone, String email, String address) {
		ImageView iv = thisView.findViewById(R.id.sendInvitationPhoneVerifyIV);
		iv.setImageResource(R.drawable.ic_phone_icon);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		iv = thisView.findViewById(R.id.sendInvitationEmailVerifyIV);
		iv.setImageResource(R.drawable.ic_group_9);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		iv = thisView.findViewById(R.id.sendInvitationAddressAddressIV);
		iv.setImageResource(R.drawable.ic_map_icon);
		ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
		if (name != null) {
			TextView tv = thisView.findViewById(R.id.memberAddresssTitleTV);
			if (tv != null) {
				tv.setText(name);
			}
		}
		if (telephone != null) {
			TextView tv = thisView.findViewById(R.id.memberAddressPhoneTV);
			if (tv != null) {
				tv.setText(telephone);
			}
		}
		if (email != null) {
			TextView tv = thisView.findViewById(R.id.memberAddressEmailTV);
			if (tv != null) {
				tv.setText(email);
			}
		}
		if (address != null) {
			TextView tv = thisView.findViewById(R.id.sendInvitationAddressAddressTV);
			if (tv != null) {
				tv.setText(address);
			}
		}
	}

	// Fills the entry fields from the given values, wires the address book and member list
	// buttons, then lets non-null invitationItem values override the fields.
	public void showNameViewSetup(View thisView, List<EditText> fields, InvitationItem invitationItem, Types.SendType sendType,
	                              int eventId, String firstName, String lastName, String email, String telephone) {
		// Adds the fields in keyboard Next order: first name, last name, telephone, email.
		fields.add((EditText) thisView.findViewById(R.id.firstNameTEId));
		fields.add((EditText) thisView.findViewById(R.id.lastNameTEId));
		fields.add((EditText) thisView.findViewById(R.id.telephoneTEId));
		fields.add((EditText) thisView.findViewById(R.id.emailTEId));
		EditText editText = thisView.findViewById(R.id.firstNameTEId);
		if (firstName != null) {
			editText.setText(firstName);
		} else {
			editText.setText("");
		}
		editText = thisView.findViewById(R.id.lastNameTEId);
		if (lastName != null) {
			editText.setText(lastName);
		} else {
			editText.setText("");
		}
		editText = thisView.findViewById(R.id.emailTEId);
		if (email != null) {
			editText.setText(email);
		} else {
			editText.setText("");
		}
		editText = thisView.findViewById(R.id.telephoneTEId);
		if (telephone != null) {
			editText.setText(telephone);
		} else {
			editText.setText("");
		}
		// The member list button uses the send type and event id passed in, so the list matches
		// the current step.
		RelativeLayout rlAddBook = thisView.findViewById(R.id.ViewSendButtonAddressBookRL);
		rlAddBook.setOnClickListener(new OnOneClickListener(500) {
			@Override
			public void onOneClick(View view) {
				startAddressBook(activity);
			}
		});
		RelativeLayout rlMemberList = thisView.findViewById(R.id.ViewSendButtonMemberListRL);
		rlMemberList.setOnClickListener(new OnOneClickListener() {
			@Override
			public void onOneClick(View view) {
				startMemberList(sendType, eventId);
			}
		});
		// prefill data
		if (invitationItem != null) {
			// Non-null recipient values win over the values passed in. Null ones leave what was
			// set above.
			EditText etName = thisView.findViewById(R.id.firstNameTEId);
			if (invitationItem.firstName != null) {
				etName.setText(invitationItem.firstName);
			}
			etName = thisView.findViewById(R.id.lastNameTEId);
			if (invitationItem.lastName != null) {
				etName.setText(invitationItem.lastName);
			}
			etName = thisView.findViewById(R.id.emailTEId);
			if (invitationItem.email != null) {
				etName.setText(invitationItem.email);
			}
			etName = thisView.findViewById(R.id.telephoneTEId);
			if (invitationItem.telephone != null) {
				etName.setText(invitationItem.telephone);
			}
		}
	}

	//
	// GENERIC SEND
	//
	private void initSendByMethodTypes() {
		// Builds the method map from Globals.methodsSequence. Only the names listed there are put
		// in, each with its server sequence. The exists flags are set afterwards, so only listed
		// types that exist show in the method list.
		SendByMethodType sendToTypeSMS = new SendByMethodType();
		SendByMethodType sendToTypeGoogleVoice = new SendByMethodType();
		SendByMethodType sendToTypeEmailMessenger = new SendByMethodType();
		SendByMethodType sendToTypeEmailOther = new SendByMethodType();
		SendByMethodType sendToTypeWhatsApp = new SendByMethodType();
		SendByMethodType sendToTypeFB = new SendByMethodType();
		SendByMethodType sendToTypeLINE = new SendByMethodType();
		SendByMethodType sendToTypeWeChat = new SendByMethodType();
		SendByMethodType sendToTypeKakaoTalk = new SendByMethodType();
		SendByMethodType sendToTypeTelegram = new SendByMethodType();
		sendToMethodTypes = new HashMap<>();
		// Without a sequence list the map stays empty, and the method list shows no rows.
		ArrayList<JSONObject> items = Globals.methodsSequence;
		if (items != null && items.size() > 0) {
			for (JSONObject item : items) {
				try {
					String name = item.getString("Name");
					int sequence = item.getInt("Sequence");
					switch (name) {
						// Each type's first init argument matches the number passed to
						// getStringFromSendToMethodTag for its label, and the last is the sequence
						// used for ordering.
						case "METHOD_TEXT":
							sendToTypeSMS.init(1, getStringFromSendToMethodTag(activity, 1),
									R.drawable.ic_text_icon, 0, 1, sequence);
							sendToMethodTypes.put("sendToMethodTypeText", sendToTypeSMS);
							break;
						case "METHOD_APPS_GOOGLE_VOICE":
							sendToTypeGoogleVoice.init(9, getStringFromSendToMethodTag(activity, 9),
									R.drawable.ic_google_voice_icon, 0, 19, sequence);
							sendToMethodTypes.put("sendToMethodTypeGoogleVoice", sendToTypeGoogleVoice);
							break;
						case "METHOD_EMAIL_SERVER":
							sendToTypeEmailMessenger.init(7, getStringFromSendToMethodTag(activity, 7),
									R.drawable.ic_group_9, 0, 7, sequence);
							sendToMethodTypes.put("sendToMethodTypeEmailServer", sendToTypeEmailMessenger);
							break;
						case "METHOD_EMAIL":
							sendToTypeEmailOther.init(2, getStringFromSendToMethodTag(activity, 2),
									R.drawable.ic_group_9, 0, 22, sequence);
							sendToMethodTypes.put("sendToMethodEmailOther", sendToTypeEmailOther);
							break;
						case "METHOD_APPS_WHATSAPP":
							sendToTypeWhatsApp.init(3, getStringFromSendToMethodTag(activity, 3),
									R.drawable.ic_whats_app, 0, 13, sequence);
							sendToMethodTypes.put("sendToMethodTypeWhatsApp", sendToTypeWhatsApp);
							break;
						case "METHOD_APPS_FACEBOOK_MESSENGER":
							sendToTypeFB.init(4, getStringFromSendToMethodTag(activity, 4),
									R.drawable.ic_facebook_messenger, 0, 14, sequence);
							sendToMethodTypes.put("sendToMethodTypeFacebookMessenger", sendToTypeFB);
							break;
						case "METHOD_APPS_LINE":
							sendToTypeLINE.init(5, getStringFromSendToMethodTag(activity, 5),
									R.drawable.ic_line_icon, 0, 15, sequence);
							sendToMethodTypes.put("sendToMethodTypeLineChat", sendToTypeLINE);
							break;
						case "METHOD_APPS_WECHAT":
							sendToTypeWeChat.init(6, getStringFromSendToMethodTag(activity, 6),
									R.drawable.ic_wechat_icon, 0, 16, sequence);
							sendToMethodTypes.put("sendToMethodTypeWeChat", sendToTypeWeChat);
							break;
						case "METHOD_APPS_KAKAOTALK":
							sendToTypeKakaoTalk.init(8, getStringFromSendToMethodTag(activity, 8),
									R.drawable.ic_kako_talk_icon, 0, 18, sequence);
							sendToMethodTypes.put("sendToMethodTypeKakaoTalk", sendToTypeKakaoTalk);
							break;
						case "METHOD_APPS_TELEGRAM":
							sendToTypeTelegram.init(10, getStringFromSendToMethodTag(activity, 10),
									R.drawable.ic_telegram_logo, 0, 20, sequence);
							sendToMethodTypes.put("sendToMethodTypeTelegram", sendToTypeTelegram);
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// always available
		sendToTypeSMS.exists = true;
		// Text and both email types are marked available without a check, while app-based types
		// need their app installed.
		sendToTypeEmailOther.exists = true;
		sendToTypeEmailMessenger.exists = true;
		// only when the app is installed
		if (WhatsAppUtil.exists(activity)) {
			// Each util class decides whether its app is present, and the flag is set only when it
			// reports true.
			sendToTypeWhatsApp.exists = true;
		}
		//
		if (FacebookMessengerUtil.exists(activity)) {
			sendToTypeFB.exists = true;
		}
		//
		if (LineChatUtil.exists(activity)) {
			sendToTypeLINE.exists = true;
		}
		//
		if (WeChatUtil.exists(activity)) {
			sendToTypeWeChat.exists = true;
		}
		//
		if (KakaoTalkUtil.exists(activity)) {
			sendToTypeKakaoTalk.exists = true;
		}
		//
		if (GoogleVoiceUtil.exists(activity)) {
			sendToTypeGoogleVoice.exists = true;
		}
		//
		if (TelegramAppUtil.exists(activity)) {
			sendToTypeTelegram.exists = true;
		}
	}

	// Fills a spinner from spinnerList and selects the row whose text equals the display value of
	// the given key. It falls back to row 0 when none matches.
	@SuppressWarnings("unused")
	private void initSpinner(View thisView, int resId, ArrayList<String> spinnerList, String value, JSONObject item, AdapterView.OnItemSelectedListener listener) {
		// A missing key converts to "", which matches no row unless the list contains an empty
		// string.
		String convertedValue = messageTemplateKeyToValue(item, value);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapter.addAll(spinnerList);
		int pos = 0;
		// The last matching row wins if the text repeats.
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			String str = spinnerAdapter.getItem(i);
			if (str != null && str.equals(convertedValue)) {
				pos = i;
			}
		}
		Spinner sp = thisView.findViewById(resId);
		sp.setAdapter(spinnerAdapter);
		if (listener != null) {
			sp.setOnItemSelectedListener(listener);
		}
		// The selection is set with false, meaning no animation.
		sp.setSelection(pos, false);
	}

	// Same as the JSONObject overload, but the key is turned into its display text through the
	// language array.
	@SuppressWarnings("unused")
	private void initSpinner(View thisView, int resId, ArrayList<String> spinnerList, String value, JSONArray item, AdapterView.OnItemSelectedListener listener) {
		String convertedValue = languageTemplateKeyToValue(item, value);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapter.addAll(spinnerList);
		int pos = 0;
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			String str = spinnerAdapter.getItem(i);
			if (str != null && str.equals(convertedValue)) {
				pos = i;
			}
		}
		Spinner sp = thisView.findViewById(resId);
		sp.setAdapter(spinnerAdapter);
		if (listener != null) {
			sp.setOnItemSelectedListener(listener);
		}
		sp.setSelection(pos, false);
	}

	//
	// CHECK
	//
	public boolean errorsExist(String firstName, String lastName, String email, String phone) {
		// Validates name and contact values and shows every problem in one alert. It returns true
		// when any check fails, and callers do not advance then.
		String errStr = "";
		boolean hasError = false;
		// At least one of first and last name is required. For example, "" and "" gives the
		// required message, and "" with a last name passes.
		if (firstName == null || firstName.length() == 0) {
			if (lastName == null || lastName.length() == 0) {
				errStr += LocString.getString(activity, R.string.FIRST_OR_LAST_NAME_LBL_TAG) + " " + LocString.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG) + " ";
				hasError = true;
			}
		}
		// Names longer than 16 characters are too long. A null last name is reported under the
		// same message.
		if (firstName != null && firstName.length() > 16) {
			errStr += LocString.getString(activity, R.string.FIRST_NAME_LBL_TAG) + " " + LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
			hasError = true;
		}
		if (lastName == null || lastName.length() > 16) {
			errStr += LocString.getString(activity, R.string.LAST_NAME_LBL_TAG) + " " + LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
			hasError = true;
		}
		// With showAskForAddress, email and phone are both required and the email must be valid
		// and at most 128 characters. Otherwise email is checked only when given.
		if (showAskForAddress) {
			// mandatory email
			if (email != null && !email.isEmpty()) {
				if (email.length() > 128) {
					errStr += LocString.getString(activity, R.string.EMAIL_LBL_TAG) + " " + LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
					hasError = true;
				}
				if (!Lib.IsEmailValid(email)) {
					errStr += email + " " + LocString.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
					hasError = true;
				}
			} else {
				errStr += LocString.getString(activity, R.string.EMAIL_ADDRESS) + " " + LocString.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";
				hasError = true;
			}
			// mandatory telephone
			if (phone == null || phone.isEmpty()) {
				errStr += LocString.getString(activity, R.string.MOBILE_PHONE_NUMBER) + " " + LocString.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";
				hasError = true;
			}
		} else {
			if (email != null && email.length() > 0) {
				if (email.length() > 128) {
					errStr += LocString.getString(activity, R.string.EMAIL_LBL_TAG) + " " + LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
					hasError = true;
				}
				if (!Lib.IsEmailValid(email)) {
					errStr += email + " " + LocString.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
					hasError = true;
				}
			}
		}
		// One alert lists all messages joined with spaces.
		if (hasError) {
			Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), errStr,
					LocString.getString(activity, R.string.OK_LBL_TAG));
		}
		return hasError;
	}

	public boolean errorsExist(String addressLine1, String addressLine2, String addressCity, String addressState, String addressZip,
	                           String addressCountry, boolean isCheckedConsent) {
		// Validates the address form and consent, and with showAskForAddress also the recipient's
		// stored email and phone. It builds one alert naming the missing labels and returns true
		// on any problem.
		Boolean hasError = false;
		try {
			// Labels come from SamplesFragment.sampleViews. If that object or a label is missing,
			// the exception is logged and hasError is returned as computed so far, with no alert.
			JSONObject jsonObject = SamplesFragment.sampleViews.getJSONObject("SelectProspectPage2");
			String errStr = "";
			int missingFields = 0;
			if (addressLine1 == null || addressLine1.length() == 0) {
				errStr = jsonObject.getString("Street1Label") + ", ";
				hasError = true;
				missingFields++;
			}
			if (addressCity == null || addressCity.length() == 0) {
				errStr = errStr + jsonObject.getString("CityLabel") + ", ";
				hasError = true;
				missingFields++;
			}
			if (addressState == null || addressState.trim().isEmpty()) {
				errStr = errStr + jsonObject.getString("StateLabel") + ", ";
				hasError = true;
				missingFields++;
			}
			if (addressZip == null || addressZip.length() == 0) {
				errStr = errStr + jsonObject.getString("ZipCodeLabel") + ", ";
				hasError = true;
				missingFields++;
			}
			if (addressCountry == null || addressCountry.length() == 0) {
				errStr = errStr + jsonObject.getString("CountryLabel") + ", ";
				hasError = true;
				missingFields++;
			}
			// Unchecked consent is an error but not a missing field.
			if (!isCheckedConsent) {
				hasError = true;
			}
			// These checks read invitationItem, not the form, so a null recipient throws and is
			// only logged.
			if (showAskForAddress) {
				if (invitationItem.email == null || invitationItem.email.isEmpty()) {
					errStr = errStr + LocString.getString(activity, R.string.EMAIL_ADDRESS) + ", ";
					hasError = true;
					missingFields++;
				} else if (invitationItem.email.length() > 128 || !Lib.IsEmailValid(invitationItem.email)) {
					errStr = errStr + LocString.getString(activity, R.string.EMAIL_ADDRESS) + ", ";
					hasError = true;
					missingFields++;
				}
				if (invitationItem.telephone == null || invitationItem.telephone.isEmpty()) {
					errStr = errStr + LocString.getString(activity, R.string.MOBILE_PHONE_NUMBER) + ", ";
					hasError = true;
					missingFields++;
				}
			}
			if (hasError) {
				String msg;
				if (missingFields > 0) {
					// Drops the trailing ", " and adds the singular or plural suffix. For example,
					// "City, Zip, " becomes "City, Zip" followed by the plural text.
					msg = errStr.substring(0, errStr.length() - 2);
					if (missingFields == 1) {
						msg += " " + LocString.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG);
					} else {
						msg += " " + LocString.getString(activity, R.string.VALIDATE_ARE_REQUIRED_STR);
					}
				} else {
					if (!isCheckedConsent) {
						msg = LocString.getString(activity, R.string.CONSENT_UNCHECKED_MSG);
					} else {
						msg = "";
					}
				}
				Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), msg,
						LocString.getString(activity, R.string.OK_LBL_TAG));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hasError;
	}

	//
	// UTILS
	//
	private boolean askForReminder() {
		// Decides whether the reminder step is shown. It is false for events, and true when no
		// list exists, when no row is checked, or when exactly one checked row has no reminder
		// yet. Two or more checked rows give false.
		boolean hasReminder = false;
		if (sendType == Types.SendType.EVENT) { // never ask for event
			return false;
		}
		int count = 0;
		ArrayList<MemberSendItem> listMembers = filteredMembers != null ? filteredMembers : members;
		// A missing list means nobody is checked, which counts as needing a reminder.
		if (listMembers == null) { // no list, so no one is checked
			return true;
		}
		for (MemberSendItem msi : listMembers) { // look for reminder times
			if (msi.checked) {
				count++;
				// Counting stops at the second checked row, since more than one selection already
				// rules out the reminder step.
				if (count > 1) { // too many selected
					break;
				}
				if (msi.getReminderScheduleDateTime() != null || (msi.getReminderScheduleDateTimeStr() != null && !msi.getReminderScheduleDateTimeStr().isEmpty())) {
					hasReminder = true;
				}
			}
		}
		// Example: one checked row with a non-empty reminder string gives count 1 and hasReminder
		// true, so the step is skipped.
		if (count == 0 || (count == 1 && !hasReminder)) {
			return true;
		}
		return false;
	}

	// Finds the map key whose type has the same tag as smt. HashMap order is unspecified, so with
	// duplicate tags the key found is not fixed. It returns "" when none matches.
	private String getSendByMethodTypeKey(SendByMethodType smt) {
		for (Map.Entry<String, SendByMethodType> entry : sendToMethodTypes.entrySet()) {
			SendByMethodType sendByMethodType = entry.getValue();
			String key = entry.getKey();
			if (smt.tag == sendByMethodType.tag) {
				return key;
			}
		}
		return "";
	}

	// Stores the help id for the current step on the help button and shows the button only when
	// help exists for that id. Event sends use the share id, others the invitation id.
	private void setHelpTag(int invitationTag, int shareTag) {
		try {
			View btnHelp = parentView.findViewById(R.id.ButtonTouchHelp);
			int invTag;
			if (sendType == Types.SendType.EVENT) {
				invTag = getResources().getInteger(shareTag);
				invTag = getResources().getInteger(shareTag);
			} else {
				invTag = getResources().getInteger(invitationTag);
				invTag = getResources().getInteger(invitationTag);
			}
			btnHelp.setTag(invTag);
			// Globals decides from the id whether help content exists. INVISIBLE keeps the
			// button's space in the layout.
			boolean showHelp = Globals.helpExistsForView(activity, invTag);
			if (showHelp) {
				btnHelp.setVisibility(View.VISIBLE);
			} else {
				btnHelp.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Looks up a key in a flat JSON object and returns its string value, or "" when the object is
	// null or the key is absent.
	private String messageTemplateKeyToValue(JSONObject item, String key) {
		String value = "";
		if (item != null) {
			try {
				value = item.getString(key);
				if (value != null) {
					return value;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	// Finds the entry whose "language" equals the key and returns its display text, preferring
	// "Local", then "text", then "English". It returns "" when none matches.
	private String languageTemplateKeyToValue(JSONArray item, String key) {
		String value = "";
		if (item != null) {
			for (int i = 0; i < item.length(); i++) {
				try {
					JSONObject jsonObject = item.getJSONObject(i);
					if (jsonObject.has("language") && jsonObject.getString("language").equals(key)) {
						if (jsonObject.has("Local")) {
							value = jsonObject.getString("Local");
						} else if (jsonObject.has("text")) {
							value = jsonObject.getString("text");
						} else {
							value = jsonObject.getString("English");
						}
						return value;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	// Reverse of the key lookup: returns the first key whose string value equals the given value,
	// or "" when none does.
	private String messageTemplateValueToKey(JSONObject item, String value) {
		String key = "";
		if (item != null) {
			// keys() iteration order is not guaranteed, so if two keys share a value, either may
			// be returned.
			for (Iterator<?> keyIterator = item.keys(); keyIterator.hasNext(); ) {
				String itemKey = (String) keyIterator.next();
				try {
					String itemValue = (String) item.get(itemKey);
					if (itemValue.equals(value)) {
						return itemKey;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return key;
	}

	// Reverse of languageTemplateKeyToValue. Each entry is compared on the first field present
	// among "Local", "text" and "English", and the entry's "language" is returned on a match.
	private String languageTemplateValueToKey(JSONArray item, String value) {
		String key = "";
		if (item != null) {
			for (int i = 0; i < item.length(); i++) {
				try {
					JSONObject jsonObject = item.getJSONObject(i);
					if (jsonObject.has("Local")) {
						if (jsonObject.getString("Local").equals(value)) {
							key = jsonObject.getString("language");
							return key;
						}
					} else if (jsonObject.has("text")) {
						if (jsonObject.getString("text").equals(value)) {
							key = jsonObject.getString("language");
							return key;
						}
					} else {
						if (jsonObject.has("English")) {
							if (jsonObject.getString("English").equals(value)) {
								key = jsonObject.getString("language");
								return key;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return key;
	}

	// Maps a method tag to its localized label. Tags 1 to 10 each have a label, and any other tag
	// gives "".
	public static String getStringFromSendToMethodTag(Context context, int tag) {
		String str;
		switch (tag) {
			case 1:
				str = LocString.getString(context, R.string.TEXT_LBL2_TAG);
				break;
			case 9:
				str = LocString.getString(context, R.string.GOOGLE_VOICE_LBL_APP_TAG);
				break;
			case 2:
				str = LocString.getString(context, R.string.EMAIL_LBL_TAG);
				break;
			case 3:
				str = LocString.getString(context, R.string.WHATSAPP_LBL_TAG);
				break;
			case 4:
				str = LocString.getString(context, R.string.FB_MESSENGER_LBL_TAG);
				break;
			case 8:
				str = LocString.getString(context, R.string.KAKAO_TALK_LBL_TAG);
				break;
			case 5:
				str = LocString.getString(context, R.string.LINE_CHAT_LBL_TAG);
				break;
			case 6:
				str = LocString.getString(context, R.string.WE_CHAT_LBL_TAG);
				break;
			case 10:
				str = LocString.getString(context, R.string.TELEGRAM_APP_LBL_TAG);
				break;
			case 7:
				str = LocString.getString(context, R.string.EMAIL_SERVER_LBL_TAG);
				break;
			default:
				str = "";
				break;
		}
		return str;
	}
}
