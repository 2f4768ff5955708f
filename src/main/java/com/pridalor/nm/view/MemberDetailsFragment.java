/*
 * Shows one member's detail screen: it reads the member, a flag URL base, the history choices,
 * languages and countries from the fragment arguments, binds them into header, contact, follow-up,
 * notes and history views, and wires buttons for calling, texting, emailing, sharing, editing,
 * changing state, setting a follow-up reminder and adding history. Server work goes through
 * ServiceApiHelper requests, each kept in its own field so onDestroyView can stop any that were
 * started. Replies update detailMember, redraw the affected views and report the member through
 * the optional listener's onMemberUpdated. The history text is fetched after the views are cached
 * and is drawn as one block in which editable entries carry a tappable delete label. A local
 * broadcast of granted permissions starts a phone call once CALL_PHONE is among them, and
 * newInstance must be used so that onCreateView finds its arguments.
 */
package com.pridalor.nm.view;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.HistoryItem;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MemberAskForInfo;
import com.pridalor.nm.model.message.MemberHistoryAddMessage;
import com.pridalor.nm.model.message.MemberHistoryDeleteMessage;
import com.pridalor.nm.model.message.MemberHistoryMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.model.rest.response.MemberHistoriesResponse;
import com.pridalor.nm.model.rest.response.MemberHistory;
import com.pridalor.nm.model.rest.response.MemberUpdatedHistoriesResponse;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * parentView, onReady, setHelpButton and pendingPop are not declared here, so they come from
 * ExtFragment; parentView is the inflated root that every view lookup below goes through.
 */
public class MemberDetailsFragment extends ExtFragment {

  private Button btnAddHistory;
  /**
   * Time stamped on the next added history entry; reset to now each time the add dialog opens and
   * replaced when the user picks another time in that dialog.
   */
  private Calendar addHistoriesDate;

  private AppCompatImageButton ivState;
  private Button btnViewDetails;
  private TextView tvProspectName;
  private TextView tvCallLabel;
  private ImageView ivCall;
  private TextView tvTextLabel;
  private ImageView ivText;
  private TextView tvEmailLabel;
  private ImageView ivSendEmail;
  private Button btnCall;
  private Button btnText;
  private Button btnEmail;
  private Button btnShareContent;
  private Button btnFollowUp;
  private TextView tvMemberPhone;
  private TextView tvMemberEmail;
  private TextView tvNotes;
  private TextView tvLanguage;
  private TextView tvHistory;
  private TextView tvEdit;
  /**
   * Only forwarded to the edit screen, together with countriesArray; nothing on this screen reads
   * them.
   */
  private ArrayList<Language> languagesArray;
  /**
   * Last history list from the server; each item's stringIndex holds where its delete label starts
   * in the history text, which is how a tapped span is mapped back to its item.
   */
  private ArrayList<HistoryItem> historyItems;
  /**
   * Choices offered in the add-history sheet; sheet positions index this list directly, so its
   * order must match the list of texts built from it.
   */
  private ArrayList<HistoryItemAdd> addHistories;
  private ImageView ivFlag;
  /**
   * Prefix for flag image URLs; when it is null showFlag returns early and the flag view keeps its
   * layout visibility.
   */
  private String flagBaseUrl;
  private TextView followUpTX;
  private TextView followUpTXDate;
  private ImageView ivBackground;
  private ImageView ivReminder;
  private ImageView ivEmail;
  private ImageView ivTelephone;
  private ImageView ivAddHistory;
  private ImageView ivShare;
  private ArrayList<Countries> countriesArray;
  /**
   * Decides whether btnViewDetails is shown; set once from the arguments.
   */
  private boolean showProspectTransparency;


  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // The view is inflated, styled and filled here, so initViews needs the arguments read just
    // below before it runs.
    super.onCreateView(inflater, container, savedInstanceState);
    //Start
    //Creates the View with proper layout
    parentView = inflater.inflate(R.layout.fragment_member_details, container, false);
    // Hands the toolbar and content container to the base class; onFailureResponse repeats this
    // call with the same two views.
    onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_member_detail_content));

    //Font
    StartupActivity.setFontForContainer((ViewGroup) parentView);
    // Font and alpha are applied again inside initViews after the navigation styles are set.
    StartupActivity.setAlphaToImages((ViewGroup) parentView);

    // Without arguments these fields stay null, and initViews then dereferences detailMember, so
    // the fragment must be built through newInstance.
    final Bundle bundle = this.getArguments();
    if (bundle != null) {
      detailMember = bundle.getParcelable("MemberItem");
      flagBaseUrl = bundle.getString("FlagBaseURL");
      addHistories = bundle.getParcelableArrayList("AddHistories");
      showProspectTransparency = bundle.getBoolean("ShowProspectTransparency");
      languagesArray = bundle.getParcelableArrayList("Languages");
      countriesArray = bundle.getParcelableArrayList("Countries");
    }

    this.initViews();

    return parentView;
  }

  /**
   * Packs everything the screen needs into the argument bundle; the keys must match the ones
   * onCreateView reads back.
   */
  public static MemberDetailsFragment newInstance(MemberItem member, ArrayList<HistoryItemAdd> addHistories, ArrayList<Language> languagesList, ArrayList<Countries> countriesArray,
                                                  String flagBaseUrl, boolean showProspectTransparency) {
    // Passing the data as arguments, not as constructor parameters, lets the framework restore it
    // when it recreates the fragment.
    final Bundle args = new Bundle();
    args.putParcelable("MemberItem", member);
    args.putString("FlagBaseURL", flagBaseUrl);
    args.putParcelableArrayList("AddHistories", addHistories);
    args.putBoolean("ShowProspectTransparency", showProspectTransparency);
    args.putParcelableArrayList("Languages", languagesList);
    args.putParcelableArrayList("Countries", countriesArray);

    final MemberDetailsFragment fragment = new MemberDetailsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onDestroyView() {
    // Unregistering has to come before activity and onPermissionGranted are cleared below, because
    // the call needs both.
    LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPermissionGranted);

    // Stops each helper that was created; helpers for requests never made stay null and are
    // skipped.
    if (serviceApiHelperGetHistory != null)
      serviceApiHelperGetHistory.stopCall();
    if (serviceApiHelperDeleteMemberHistory != null)
      serviceApiHelperDeleteMemberHistory.stopCall();
    if (serviceApiHelperAddMemberHistory != null)
      serviceApiHelperAddMemberHistory.stopCall();
    if (serviceApiHelperAddMemberNote != null)
      serviceApiHelperAddMemberNote.stopCall();
    if (serviceApiHelperAskForUserDetails != null)
      serviceApiHelperAskForUserDetails.stopCall();
    if (serviceApiHelperModifyMembers != null)
      serviceApiHelperModifyMembers.stopCall();
    if (serviceApiHelperGetMembersList != null)
      serviceApiHelperGetMembersList.stopCall();

    // Drops every reference to data, views, the listener and the host activity so that nothing
    // from the destroyed view hierarchy is held.
    this.addHistories = null;
    this.historyItems = null;
    this.flagBaseUrl = null;
    this.addHistoriesDate = null;
    this.detailMember = null;
    this.historyItemToDelete = null;
    this.activity = null;
    this.memberHistoryAddHeaderDF = null;
    this.onPermissionGranted = null;
    this.listener = null;
    this.serviceApiHelperGetHistory = null;
    this.serviceApiHelperDeleteMemberHistory = null;
    this.serviceApiHelperAddMemberHistory = null;
    this.serviceApiHelperAddMemberNote = null;
    this.serviceApiHelperAskForUserDetails = null;
    this.serviceApiHelperModifyMembers = null;
    this.serviceApiHelperGetMembersList = null;
    this.ivFlag = null;
    this.followUpTX = null;
    this.followUpTXDate = null;
    this.ivBackground = null;
    this.ivReminder = null;
    this.ivEmail = null;
    this.ivTelephone = null;
    this.ivAddHistory = null;
    this.ivShare = null;
    this.tvLanguage = null;
    this.ivState = null;
    this.btnViewDetails = null;
    this.tvProspectName = null;
    this.tvCallLabel = null;
    this.ivCall = null;
    this.tvTextLabel = null;
    this.ivText = null;
    this.tvEmailLabel = null;
    this.btnCall = null;
    this.btnText = null;
    this.btnEmail = null;
    this.btnShareContent = null;
    this.btnFollowUp = null;
    this.tvMemberPhone = null;
    this.tvMemberEmail = null;
    this.btnAddHistory = null;
    this.tvNotes = null;
    this.tvHistory = null;
    this.ivSendEmail = null;
    this.tvEdit = null;
    this.parentView = null;

    // The superclass is told last, after this class has finished its own cleanup.
    super.onDestroyView();
  }

  @Override
  public void onBackPressed() {
    // Back is handed to FragmentUtil.remove with the host activity; the back label in the toolbar
    // routes here too.
    FragmentUtil.remove(activity);
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    // activity is set only for a FragmentActivity host; any other context leaves it null, and most
    // methods below use it without a check.
    if (context instanceof FragmentActivity) {
      this.activity = (FragmentActivity) context;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Reads the night bits from the current resources rather than from newConfig; both the day and
    // the night value trigger a recolour, and only an undefined night mode skips it.
    int mode = getResources().getConfiguration().uiMode;
    if ((mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO
      || (mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
      // Recolouring happens before the superclass sees the change.
      handleDarkMode();
    }
    super.onConfigurationChanged(newConfig);
  }

  // -----------------------------------------------------------------------------------------------------------------
  // Init

  private void initViews() {
    // Caches every view the screen updates later; setDataToViews, setFollowUpBtns and
    // setStateButton rely on these fields being set.
    View viewTouchHelp = parentView.findViewById(R.id.ButtonTouchHelp);
    View viewHeader = parentView.findViewById(R.id.header);
    View viewNavigationToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
    ImageView ivHamburgerColor = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
    ImageView ivHelpColor = (ImageView) parentView.findViewById(R.id.ButtonHelp);
    View viewLabelBack = this.parentView.findViewById(R.id.view_back);
    final View viewLabelAction = parentView.findViewById(R.id.view_action);
    this.tvEdit = (TextView) parentView.findViewById(R.id.tv_label);
    this.ivFlag = (ImageView) parentView.findViewById(R.id.memberDetailHeaderFlagIV);
    this.followUpTX = (TextView) parentView.findViewById(R.id.memberDetailFollowUpTV);
    this.followUpTXDate = (TextView) parentView.findViewById(R.id.memberDetailFollowUpTVDate);
    this.ivBackground = (ImageView) parentView.findViewById(R.id.iv_member_detail_background);
    this.ivReminder = (ImageView) parentView.findViewById(R.id.memberDetailFollowUpRemindIV);
    this.ivTelephone = (ImageView) parentView.findViewById(R.id.memberDetailTelephoneIV);
    this.ivEmail = (ImageView) parentView.findViewById(R.id.memberDetailEmailIV);
    this.ivAddHistory = (ImageView) parentView.findViewById(R.id.img_add_history);
    this.ivShare = (ImageView) parentView.findViewById(R.id.memberDetailHeaderShareIV);
    this.tvLanguage = (TextView) parentView.findViewById(R.id.memberDetailHeaderLanguageTV);
    this.ivState = (AppCompatImageButton) parentView.findViewById(R.id.memberDetailHeaderStateIV);
    this.btnViewDetails = (Button) parentView.findViewById(R.id.btn_view_details);
    this.tvProspectName = (TextView) parentView.findViewById(R.id.memberDetailHeaderNameTV);
    this.tvCallLabel = (TextView) parentView.findViewById(R.id.memberDetailHeaderCallTV);
    this.ivCall = (ImageView) parentView.findViewById(R.id.memberDetailHeaderCallIV);
    this.tvTextLabel = (TextView) parentView.findViewById(R.id.memberDetailHeaderTextTV);
    this.ivText = (ImageView) parentView.findViewById(R.id.memberDetailHeaderTextIV);
    this.tvEmailLabel = (TextView) parentView.findViewById(R.id.memberDetailHeaderEmailTV);
    this.ivSendEmail = (ImageView) parentView.findViewById(R.id.memberDetailHeaderEmailIV);
    this.btnCall = (Button) parentView.findViewById(R.id.memberDetailHeaderCallB);
    this.btnText = (Button) parentView.findViewById(R.id.memberDetailHeaderTextB);
    this.btnEmail = (Button) parentView.findViewById(R.id.memberDetailHeaderEmailB);
    this.btnShareContent = (Button) parentView.findViewById(R.id.memberDetailHeaderShareB);
    this.btnFollowUp = (Button) parentView.findViewById(R.id.memberDetailViewFollowUpB);
    this.tvMemberPhone = (TextView) parentView.findViewById(R.id.memberDetailTelephoneTV);
    this.tvMemberEmail = (TextView) parentView.findViewById(R.id.memberDetailEmailTV);
    this.btnAddHistory = (Button) parentView.findViewById(R.id.memberDetailAddHistoryButton);
    this.tvNotes = (TextView) parentView.findViewById(R.id.memberDetailNotesTV);
    this.tvHistory = (TextView) parentView.findViewById(R.id.memberDetailHistoryTV);

    //Font
    Lib.setNavigationStyles(activity, parentView);
    // Styling runs after Lib.setNavigationStyles, so the font and alpha end up applied on top of
    // the navigation styles.
    StartupActivity.setFontForContainer((ViewGroup) parentView);
    StartupActivity.setAlphaToImages((ViewGroup) parentView);

    // Set colors
    viewHeader.setBackgroundColor(Branding.appTopToolbarColor);
    // Header and navigation bar share the brand toolbar colour, while the help and action icons
    // take the darker brand colour.
    viewNavigationToolbar.setBackgroundColor(Branding.appTopToolbarColor);
    ImageViewCompat.setImageTintList(ivHamburgerColor, ColorStateList.valueOf(Branding.appAccentColor));
    ImageViewCompat.setImageTintList(ivHelpColor, ColorStateList.valueOf(Branding.appDefaultColorDark));
    this.btnViewDetails.setTextColor(Color.WHITE);
    ImageViewCompat.setImageTintList(ivReminder, ColorStateList.valueOf(Branding.appDefaultColorDark));
    ImageViewCompat.setImageTintList(ivTelephone, ColorStateList.valueOf(Branding.appDefaultColorDark));
    ImageViewCompat.setImageTintList(ivEmail, ColorStateList.valueOf(Branding.appDefaultColorDark));
    ImageViewCompat.setImageTintList(ivAddHistory, ColorStateList.valueOf(Branding.appDefaultColorDark));
    ImageViewCompat.setImageTintList(ivShare, ColorStateList.valueOf(Branding.appDefaultColorDark));
    ViewCompat.setBackgroundTintList(btnViewDetails, ColorStateList.valueOf(Branding.appDefaultColor));

    // setDarkModeColors also calls setFollowUpBtns and setStateButton, so detailMember must
    // already be set here; setDataToViews repeats both calls just after.
    this.setDarkModeColors();
    // The details request button only exists when the arguments asked for it.
    this.btnViewDetails.setVisibility(showProspectTransparency ? View.VISIBLE : View.GONE);

    // Button Set
    viewLabelBack.setVisibility(View.VISIBLE);

    // The help topic id is stored as the view's tag before setHelpButton runs.
    viewTouchHelp.setTag(this.activity.getResources().getInteger(R.integer.HELP_MEMBER_VIEW));
    this.setHelpButton(parentView);

    this.tvEdit.setText(LocString.getString(this.activity, R.string.EDIT_LBL_TAG));

    // The background is a bundled drawable loaded through Picasso rather than set directly.
    Picasso.get().load(R.drawable.member_detail_bg).into(this.ivBackground);

    // Button CB
    viewLabelBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MemberDetailsFragment.this.onBackPressed();
      }
    });

    viewLabelAction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editMember();
      }
    });

    // Tapping the state icon opens the state picker for the member currently on screen.
    this.ivState.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        showChangeProspectStateDialog(detailMember);
      }
    });

    // Asks the server for more details about this member; the reply text is shown in a dialog by
    // askForUserDetails.
    this.btnViewDetails.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        askForUserDetails(detailMember.getMemberId());
      }
    });

    // The contact buttons pass the raw telephone or email to Lib's intent helpers; setDataToViews
    // only greys the labels when a value is missing and does not remove these listeners.
    this.btnCall.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Lib.callPhoneIntent(activity, detailMember.getTelephone());
      }
    });

    this.btnText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Lib.sendTextIntent(activity, detailMember.getTelephone());
      }
    });

    this.btnEmail.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Lib.sendEmailIntent(activity, detailMember.getEmail());
      }
    });

    this.btnShareContent.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View v) {
        viewMemberShare(detailMember);
      }
    });

    this.btnFollowUp.setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View view) {
        Calendar date = Calendar.getInstance();
        // An existing reminder time is reused as the picker's start value; it is the member's own
        // Calendar object, not a copy.
        if (detailMember.getReminderScheduleDateTime() != null) {
          date = detailMember.getReminderScheduleDateTime();
        } else {
          // set new reminder time default to next hour
          date.add(Calendar.HOUR, 1);
          // With no reminder set, the picker starts at the next full hour: at 14:37:12 the hour is
          // added to give 15:37:12, and zeroing the minutes, seconds and milliseconds gives
          // 15:00:00.
          date.set(Calendar.MINUTE, 0);
          date.set(Calendar.SECOND, 0);
          date.set(Calendar.MILLISECOND, 0);
        }
        showDateTimeSliderDialog(date);
      }
    });

    this.btnAddHistory.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showAddHistoryDialog();
      }
    });


    // For each granted permission named CALL_PHONE it dials the member's number when that is
    // non-empty and otherwise the number in Globals.callPhoneIntentPhoneStr; the activity check
    // skips the work once the fragment has detached.
    this.onPermissionGranted = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("MSG_PERMISSION_NAME")) {
          final String[] perms = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
          if (perms != null) {
            for (String permName : perms) {
              if (activity != null && permName.equals(Manifest.permission.CALL_PHONE)) {
                if (detailMember != null && detailMember.getTelephone() != null && detailMember.getTelephone().length() > 0) {
                  Lib.callPhoneIntent(activity, detailMember.getTelephone());
                } else if (Globals.callPhoneIntentPhoneStr != null) {
                  Lib.callPhoneIntent(activity, Globals.callPhoneIntentPhoneStr);
                }
              }
            }
          }
        }
      }
    };
    // The receiver listens for the local action string MSG_PERMISSION_GRANTED, so the sender must
    // broadcast that exact action through LocalBroadcastManager.
    final IntentFilter myIntentFilter = new IntentFilter("MSG_PERMISSION_GRANTED");
    LocalBroadcastManager.getInstance(activity).registerReceiver(onPermissionGranted, myIntentFilter);

    // The first history load shows a progress indicator; its reply is drawn by showMemberHistory.
    this.getMemberHistory(detailMember.getMemberId(), true);

    // Data binding runs last, after every view field has been cached.
    this.setDataToViews();
  }

  private void setDataToViews() {
    // Redraws the whole screen from detailMember; onMemberChanged calls this again whenever the
    // member is replaced.
    this.setStateButton(detailMember.getState());
    this.showFlag(detailMember.getCountry());
    this.setFollowUpBtns();

    // Set data to view
    tvProspectName.setText(MessageFormat.format("{0} {1}", detailMember.getFirstName(), detailMember.getLastName()));

    // A null language leaves the language view as it was, so it stays on any text and visibility
    // it already had.
    if (detailMember.getLanguage() != null) {
      this.tvLanguage.setText(detailMember.getLanguage().toUpperCase());
      this.tvLanguage.setVisibility(View.VISIBLE);
    }

    // Null and empty phone or email both show the localised not-entered placeholder.
    if (detailMember.getTelephone() != null && detailMember.getTelephone().length() > 0)
      tvMemberPhone.setText(detailMember.getTelephone());
    else
      tvMemberPhone.setText(LocString.getString(activity, R.string.NOT_ENTERED_TAG));

    if (detailMember.getEmail() != null && detailMember.getEmail().length() > 0)
      tvMemberEmail.setText(detailMember.getEmail());
    else
      tvMemberEmail.setText(LocString.getString(activity, R.string.NOT_ENTERED_TAG));

    // Null notes leave the earlier text in place rather than clearing it.
    if (detailMember.getNotes() != null) tvNotes.setText(detailMember.getNotes());

    // Missing contact channels use this grey: call and text both depend on the telephone, and
    // email depends on the email address.
    int grey = ContextCompat.getColor(activity, R.color.color_state_1);

    if (detailMember.getTelephone() != null && detailMember.getTelephone().length() != 0) {
      tvCallLabel.setTextColor(Color.BLACK);
      ImageViewCompat.setImageTintList(ivCall, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.green1)));
      tvTextLabel.setTextColor(Color.BLACK);
      ImageViewCompat.setImageTintList(ivText, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.green2)));
    } else {
      tvCallLabel.setTextColor(grey);
      ImageViewCompat.setImageTintList(ivCall, ColorStateList.valueOf(grey));
      tvTextLabel.setTextColor(grey);
      ImageViewCompat.setImageTintList(ivText, ColorStateList.valueOf(grey));
    }
    if (detailMember.getEmail() != null && detailMember.getEmail().length() != 0) {
      tvEmailLabel.setTextColor(Color.BLACK);
      ImageViewCompat.setImageTintList(ivSendEmail, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.blue)));
    } else {
      tvEmailLabel.setTextColor(grey);
      ImageViewCompat.setImageTintList(ivSendEmail, ColorStateList.valueOf(grey));
    }
  }

  // -----------------------------------------------------------------------------------------------------------------
  //  Listener
  // -----------------------------------------------------------------------------------------------------------------

  public interface MemberDetailsFragmentListener {
    /**
     * Called with the current detailMember after local changes and after server replies that
     * change it.
     */
    void onMemberUpdated(MemberItem item);

    /**
     * Only forwarded from the edit screen; this screen stays open after the delete is reported.
     */
    void onMemberDeleted(MemberItem item);

    /**
     * Carries reminder changes from the edit screen, and reminder changes for other members passed
     * to onMemberChangedReminder.
     */
    void onMemberUpdatedReminder(int memberId, Calendar reminderTime);
  }

  /**
   * Optional; every call site checks it for null first.
   */
  private MemberDetailsFragmentListener listener;

  public void setListener(MemberDetailsFragmentListener listener) {
    this.listener = listener;
  }

  /**
   * Configuration changes reuse the same recolouring as the first setup.
   */
  private void handleDarkMode() {
    setDarkModeColors();
  }

  private void setDarkModeColors() {
    // Recolours the images in six view groups, reapplies alpha, then redraws the follow-up text
    // and the state button; any exception, for example from a missing view or a null detailMember,
    // is printed and ignored.
    try {
      ViewGroup actionsRl = parentView.findViewById(R.id.memberDetailsActionsRL);
      StartupActivity.setColorToImages(actionsRl);
      actionsRl = parentView.findViewById(R.id.memberDetailFollowUpRL);
      StartupActivity.setColorToImages(actionsRl);
      actionsRl = parentView.findViewById(R.id.memberDetailTelephoneRL);
      StartupActivity.setColorToImages(actionsRl);
      actionsRl = parentView.findViewById(R.id.memberDetailEmail2RL);
      StartupActivity.setColorToImages(actionsRl);
      actionsRl = parentView.findViewById(R.id.memberDetailHistoryLblRL);
      StartupActivity.setColorToImages(actionsRl);
      actionsRl = parentView.findViewById(R.id.toolbar);
      StartupActivity.setColorToImages(actionsRl);
      StartupActivity.setAlphaToImages((ViewGroup) parentView);
      setFollowUpBtns();
      setStateButton(detailMember.getState());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // -----------------------------------------------------------------------------------------------------------------
  //  Actions
  // -----------------------------------------------------------------------------------------------------------------

  private void editMember() {
    // The edit screen gets the member, flag base, languages and countries; an update it reports
    // comes back through onMemberChanged, while reminder and delete events go straight on to the
    // listener.
    final MemberEditFragment fragment = MemberEditFragment.newInstance(detailMember, flagBaseUrl, languagesArray, countriesArray);
    fragment.setListener(new MemberEditFragment.MemberEditFragmentListener() {
      @Override
      public void onMemberUpdated(MemberItem member, String alert) {
        onMemberChanged(member, alert);
      }

      @Override
      public void onMemberUpdatedReminder(int memberId, Calendar reminderTime) {
        if (listener != null) listener.onMemberUpdatedReminder(memberId, reminderTime);
      }

      @Override
      public void onMemberDeleted(MemberItem member) {
        if (listener != null) listener.onMemberDeleted(member);
      }
    });
    FragmentUtil.add(activity, fragment, true);
  }

  private void viewMemberShare(MemberItem member) {
    final MediaGridFragment fragment = MediaGridFragment.newInstance(
      "1",
      null,
      Globals.getTitleForUrlIcon(activity, "media"),
      LocString.getString(activity, R.string.NEW_MEMBER_LBL_TAG),
      member,
      true);

    // When the media grid closes, a progress indicator is shown here and the member list is
    // fetched without one of its own, so that onGetMembers can pick up the refreshed copy of this
    // member.
    fragment.setListener(new MediaGridFragment.MediaGridViewListener() {
      @Override
      public void onClosedView() {
        Lib.ShowProgress(activity);
        getMembersMessage();
      }
    });

    FragmentUtil.add(activity, fragment, true);
  }


  /**
   * The member on screen; onMemberChanged and onGetMembers replace it outright, while reminder,
   * state and history updates change it in place, and modifyMember sends this same object.
   */
  private MemberItem detailMember;

  // region Messages
  // -----------------------------------------------------------------------------------------------------------------
  //				Messages
  // -----------------------------------------------------------------------------------------------------------------
  private ServiceApiHelper serviceApiHelperGetHistory;
  /**
   * Null until onAttach sees a FragmentActivity, and cleared again in onDestroyView.
   */
  private FragmentActivity activity;
  /**
   * Created in initViews and registered right after; onDestroyView unregisters it before clearing
   * it.
   */
  private BroadcastReceiver onPermissionGranted;

  /**
   * showProgress is true for the first load and false for refreshes after add, delete or a list
   * reload, where a progress indicator is already up; both failure paths end in onFailureResponse.
   */
  private void getMemberHistory(final int memberId, final boolean showProgress) {
    final RequestObject requestObject = new RequestObject(MemberHistoryMessage.create(memberId), Constants.MsgTypeMemberHistory);
    this.serviceApiHelperGetHistory = ServiceApiHelper.getInstance(this.activity);
    this.serviceApiHelperGetHistory.enqueue(requestObject, showProgress, new ServiceApiHelper.CallBack<MemberHistoriesResponse>() {
      @Override
      public void onMsgReceive(MemberHistoriesResponse response) {
        showMemberHistory(response);
      }

      @Override
      public void onMsgFailure(String message) {

        onFailureResponse();
      }

      @Override
      public void onHttpFailure() {

        onFailureResponse();
      }
    });
  }

  private ServiceApiHelper serviceApiHelperDeleteMemberHistory;

  /**
   * Deletes one history entry; the reply carries the member's latest history summary, which
   * showNewMemberHistory applies before the list is fetched again.
   */
  private void deleteMemberHistory(final int memberHistoryId, final int memberId) {
    final RequestObject requestObject = new RequestObject(MemberHistoryDeleteMessage.create(memberHistoryId, memberId), Constants.MsgTypeMemberHistoryDelete);
    this.serviceApiHelperDeleteMemberHistory = ServiceApiHelper.getInstance(this.activity);
    this.serviceApiHelperDeleteMemberHistory.enqueue(requestObject, true, new ServiceApiHelper.CallBack<MemberUpdatedHistoriesResponse>() {
      @Override
      public void onMsgReceive(MemberUpdatedHistoriesResponse response) {
        showNewMemberHistory(response);
      }

      @Override
      public void onMsgFailure(String message) {
        onFailureResponse();
      }

      @Override
      public void onHttpFailure() {
        onFailureResponse();
      }
    });
  }

  private ServiceApiHelper serviceApiHelperAddMemberHistory;

  /**
   * The progress indicator opened here stays up across the refetch started by
   * showNewMemberHistory; showMemberHistory removes it on success, and showNewMemberHistory or
   * onFailureResponse remove it otherwise.
   */
  private void addMemberHistory(final HistoryItemAdd historyItemAdd, final Calendar addHistoriesDate, final int memberId) {
    Lib.ShowProgress(this.activity);
    final RequestObject requestObject = new RequestObject(MemberHistoryAddMessage.create(historyItemAdd, addHistoriesDate, memberId), Constants.MsgTypeMemberHistoryAdd);
    this.serviceApiHelperAddMemberHistory = ServiceApiHelper.getInstance(this.activity);
    this.serviceApiHelperAddMemberHistory.enqueue(requestObject, false, new ServiceApiHelper.CallBack<MemberUpdatedHistoriesResponse>() {
      @Override
      public void onMsgReceive(MemberUpdatedHistoriesResponse response) {
        showNewMemberHistory(response);
      }

      @Override
      public void onMsgFailure(String message) {
        onFailureResponse();
      }

      @Override
      public void onHttpFailure() {
        onFailureResponse();
      }
    });
  }

  private ServiceApiHelper serviceApiHelperAddMemberNote;
  private ServiceApiHelper serviceApiHelperAskForUserDetails;

  /**
   * Shows the server's Text field in an OK dialog; a reply without Text, or one whose Text cannot
   * be read, shows nothing, and both failure paths go to onError, which also calls backBtnCB.
   */
  private void askForUserDetails(final int memberId) {
    final RequestObject requestObject = new RequestObject(MemberAskForInfo.create(memberId), Constants.MsgTypeMemberAskForInfo);
    this.serviceApiHelperAskForUserDetails = ServiceApiHelper.getInstance(this.activity);
    this.serviceApiHelperAskForUserDetails.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
      @Override
      public void onMsgReceive(JSONObject response) {
        String msg = null;
        if (response.has("Text")) try {
          msg = response.getString("Text");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (msg != null)
          Lib.ShowAlertDialog(activity, null, msg, LocString.getString(activity, R.string.OK_LBL_TAG), null);
      }

      @Override
      public void onMsgFailure(String message) {
        onError();
      }

      @Override
      public void onHttpFailure() {
        onError();
      }
    });
  }

  private ServiceApiHelper serviceApiHelperModifyMembers;

  /**
   * Sends the whole member object; callers have already updated the views, so a success only
   * notifies the listener through onModifiedMember.
   */
  private void modifyMember(final MemberItem member) {
    final RequestObject requestObject = new RequestObject(MemberModifyMessage.create(member), Constants.MsgTypeMemberModify);
    this.serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(this.activity);
    this.serviceApiHelperModifyMembers.enqueue(requestObject, true, new ServiceApiHelper.CallBack<JSONObject>() {
      @Override
      public void onMsgReceive(JSONObject response) {
        onModifiedMember();
      }

      @Override
      public void onMsgFailure(String message) {
        onFailureResponse();
      }

      @Override
      public void onHttpFailure() {
        onFailureResponse();
      }
    });
  }

  private ServiceApiHelper serviceApiHelperGetMembersList;

  /**
   * Fetches the full member list without its own progress indicator, because the only caller shows
   * one first; onGetMembers then picks this member out of the list.
   */
  private void getMembersMessage() {
    final RequestObject requestObject = new RequestObject(MembersMessage.create(), Constants.MsgTypeMemberList);
    this.serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(this.activity);
    this.serviceApiHelperGetMembersList.enqueue(requestObject, false, new ServiceApiHelper.CallBack<MembersResponse>() {
      @Override
      public void onMsgReceive(MembersResponse response) {
        onGetMembers(response);
      }

      @Override
      public void onMsgFailure(String message) {
        onFailureResponse();
      }

      @Override
      public void onHttpFailure() {
        onFailureResponse();
      }
    });
  }

  // endregion

  private SimpleDateFormat memberHistoryAddHeaderDF;

  /**
   * Builds a header with the entry time and an edit button above a bottom sheet listing each
   * addHistories text; English uses month first (M/dd/yyyy) and other languages day first
   * (d/MM/yyyy), both with a 12-hour clock and an AM/PM marker.
   */
  private void showAddHistoryDialog() {
    final LinearLayout memberHistoryAddHeaderV = (LinearLayout) this.activity.getLayoutInflater().inflate(R.layout.row_header_add_history, null);
    // Each opening of the dialog starts from the current time, dropping any time picked in an
    // earlier opening.
    this.addHistoriesDate = Calendar.getInstance();
    if (Lib.isLanguageEN()) {
      memberHistoryAddHeaderDF = new SimpleDateFormat("M/dd/yyyy hh:mm a", Lib.getLocale());
    } else {
      memberHistoryAddHeaderDF = new SimpleDateFormat("d/MM/yyyy hh:mm a", Lib.getLocale());
    }
    ((TextView) memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderDateTimeTV)).setText(memberHistoryAddHeaderDF.format(this.addHistoriesDate.getTime()));
    ((Button) memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderEditDateTimeB)).setOnClickListener(new OnOneClickListener() {
      @Override
      public void onOneClick(View view) {
        // The picker opens at the current entry time; a chosen time replaces addHistoriesDate and
        // the header text is reformatted, and any exception while doing so shows the error dialog.
        Lib.showDateTimePicker(activity, addHistoriesDate, new Lib.SelectedDateListener() {
          @Override
          public void onSelectedDate(Calendar date) {
            try {
              addHistoriesDate = date;
              ((TextView) memberHistoryAddHeaderV.findViewById(R.id.memberAddHistoryHeaderDateTimeTV)).setText(memberHistoryAddHeaderDF.format(addHistoriesDate.getTime()));
            } catch (Exception e) {
              e.printStackTrace();
              onError();
            }
          }

          @Override
          public void onNothingSelected() {

          }
        });
      }
    });


    CustomBottomSheetListDialogFragment setReminderTimeDialogFragment;
    final ArrayList<String> list = new ArrayList<>();
    // addHistories must be non-null here; the texts keep its order so a tapped position indexes it
    // directly.
    for (HistoryItemAdd item : MemberDetailsFragment.this.addHistories) {
      list.add(item.text);
    }
    setReminderTimeDialogFragment = new CustomBottomSheetListDialogFragment(
      activity,
      memberHistoryAddHeaderV,
      LocString.getString(this.activity, R.string.ADD_HISTORY_LBL),
      list,
      null,
      null,
      false,
      true, false, -1,
      new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
        @Override
        public void onItemClicked(int itemPosition) {
          // The entry is stamped with addHistoriesDate as it stands when the item is tapped, so a
          // time edited in the header applies.
          addMemberHistory(MemberDetailsFragment.this.addHistories.get(itemPosition), addHistoriesDate, detailMember.getMemberId());
        }
      });

    setReminderTimeDialogFragment.show();
  }

  // -----------------------------------------------------------------------------------------------------------------
  //				Lists
  // -----------------------------------------------------------------------------------------------------------------

  private HistoryItem historyItemToDelete;

  private void showMemberHistory(final MemberHistoriesResponse result) {
    // Joins every history message into one text, with a blank line between entries, then puts a
    // clickable span on the delete label of each editable entry.
    final StringBuilder displayText = new StringBuilder();
    try {
      boolean hasEdits = false;
      this.historyItems = result.getMemberHistories();
      for (int i = 0; i < this.historyItems.size(); i++) {
        final HistoryItem item = this.historyItems.get(i);

        String displayString = item.getMessage();
        int pos = -1;

        // The history is a single text or one that can be edited?
        if (item.getIsEditable() == 1) {
          // Example with a delete label of length 6: entries "A" (not editable) then "Bc"
          // (editable) give "A\n\n" first (length 3), then pos = 3 + 2 + 1 = 6, and "Bc Delete"
          // puts the label at indices 6 to 11.
          hasEdits = true;
          // pos is found before anything is appended: the current buffer length plus the message
          // length plus 1 for the space is where the label begins.
          pos = displayText.length() + displayString.length() + 1;
          displayString = displayString + " " + LocString.getString(this.activity, R.string.DELETE_LBL_TAG);
        }

        // Separate line from item from last one
        if (i != this.historyItems.size() - 1) {
          // The separator goes between entries only, so the last entry has no trailing blank line.
          displayString = displayString + "\n\n";
        }

        // Add to buffer
        displayText.append(displayString);
        // -1 marks an entry without a delete label; the span loop below skips it.
        item.stringIndex = pos;
      }
      if (hasEdits) {
        // An empty history list leaves hasEdits false, so the else branch sets an empty text.
        final Spannable modifiedText = Spannable.Factory.getInstance().newSpannable(displayText.toString());
        for (HistoryItem item : this.historyItems) {
          if (item.stringIndex != -1) {
            // One span covers each label from stringIndex up to stringIndex plus the label length,
            // exclusive at both ends so that text typed next to it does not join it.
            modifiedText.setSpan(new ClickableSpan() {
                                   public void onClick(View v) {
                                     TextView tv = (TextView) v;
                                     // The span does not hold its item, so the item is found again
                                     // by matching the span's start offset to the stringIndex
                                     // values.
                                     int start = ((Spanned) tv.getText()).getSpanStart(this);
                                     for (HistoryItem item : historyItems) {
                                       if (item.stringIndex == start) {
                                         historyItemToDelete = item;
                                         Lib.ShowAlertDialog(
                                           activity,
                                           null,
                                           LocString.getString(activity, R.string.MEMBER_HISTORY_DELETE_CONFIRM_LBL),
                                           LocString.getString(activity, R.string.YES_LBL_TAG),
                                           LocString.getString(activity, R.string.NO_LBL_TAG),
                                           new OnOneClickListener() {
                                             @Override
                                             public void onOneClick(View view) {
                                               // Confirming sends the delete for the remembered
                                               // item and then clears it; the dialog to close is
                                               // stored as the tag of the clicked view.
                                               deleteMemberHistory(historyItemToDelete.memberHistoryId, detailMember.getMemberId());
                                               historyItemToDelete = null;
                                               ((Dialog) view.getTag()).cancel();
                                             }
                                           },
                                           new OnOneClickListener() {
                                             @Override
                                             public void onOneClick(View view) {
                                               historyItemToDelete = null;
                                               ((Dialog) view.getTag()).cancel();
                                             }
                                           });
                                         break;
                                       }
                                     }
                                   }
                                 }

              , item.stringIndex, item.stringIndex + LocString.getString(this.activity, R.string.DELETE_LBL_TAG).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
        // LinkMovementMethod is needed for taps on the ClickableSpans to reach their onClick.
        this.tvHistory.setText(modifiedText);
        this.tvHistory.setMovementMethod(LinkMovementMethod.getInstance());
      } else {
        // just show the history
        this.tvHistory.setText(displayText.toString());
      }
      // add web, email, phone and map links
      Linkify.addLinks(this.tvHistory, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
      // The progress indicator is removed only on this path; an exception is printed and leaves it
      // as it was.
      Lib.RemoveProgress();
      return;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Applies the add/delete reply to detailMember only when it names the same member and carries
   * date, status and text. Otherwise only the progress dialog is removed.
   */
  private void showNewMemberHistory(final MemberUpdatedHistoriesResponse result) {
    // A null reply or history throws and is printed here without removing the progress indicator.
    try {
      // Check result
      final MemberHistory memberHistory = result.getMemberHistory();
      // A member id of 0 in the reply is treated as carrying no history.
      if (memberHistory.getMemberId() != 0) {

        final int memberId = memberHistory.getMemberId();
        // Valid?
        if (this.detailMember.getMemberId() == memberId && memberHistory.getMemberHistoryDate() != null && memberHistory.getMemberHistoryStatus() != null && memberHistory.getMemberHistoryText() != null) {
          // set new history date
          final String memberHistoryDateTimeStr = memberHistory.getMemberHistoryDate();
          // The all-zero date string clears the member's history date and text; any other string
          // is parsed into a Calendar and a printable date and time.
          if (!memberHistoryDateTimeStr.equals("0000-00-00 00:00")) {
            this.detailMember.setMemberHistoryDateTime(Lib.ApiStringToDate(memberHistoryDateTimeStr));
            final String memberHistoryDateTime = Lib.DateTimeStringToLocalPrintable3(memberHistoryDateTimeStr) + " " + Lib.DateTimeStringToLocalTime(memberHistoryDateTimeStr);
            this.detailMember.setMemberHistoryDateText(memberHistoryDateTime);
          } else {
            this.detailMember.setMemberHistoryDateTime(null);
            this.detailMember.setMemberHistoryDateText("");
          }

          // set new history text
          this.detailMember.setMemberHistoryStatusText(memberHistory.getMemberHistoryStatus());
          // Status and text are copied even when the date was cleared.
          this.detailMember.setMemberHistoryText(memberHistory.getMemberHistoryText());

          // update data
          this.onModifiedMember();
          // The listener hears of the change first, then the full list is fetched again without
          // new progress, and showMemberHistory removes the indicator left up by the add or
          // delete.
          this.getMemberHistory(this.detailMember.getMemberId(), false);
        } else {
          Lib.RemoveProgress();
        }
      } else {
        Lib.RemoveProgress();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // -----------------------------------------------------------------------------------------------------------------
  //				Helper Functions
  // -----------------------------------------------------------------------------------------------------------------

  private void showFlag(final String country) {
    // Refuse bad parameters
    if (this.flagBaseUrl == null || country == null || country.length() <= 0) return;
    // Builds base + "/" + lowercased country + "50.png", so base B and country "US" give
    // B/us50.png, loaded into a 25dp square.
    final String url = this.flagBaseUrl + "/" + country.toLowerCase() + "50" + ".png";
    // Show flag
    final int sizePixel = Lib.converDpToPixel(this.activity, 25);
    // The image size is converted from dp to pixels first, so the flag keeps the same physical
    // size on any screen density.
    Picasso.get().load(url).resize(sizePixel, sizePixel).into(this.ivFlag);
    this.ivFlag.setVisibility(View.VISIBLE);
  }

  private void showDateTimeSliderDialog(final Calendar currentDate) {
    Lib.showDateTimePicker(this.activity, currentDate, new Lib.SelectedDateListener() {
      @Override
      public void onSelectedDate(Calendar selectedDate) {
        try {
          // A time before now shows a warning and changes nothing; the member keeps its earlier
          // reminder.
          if (selectedDate.before(Calendar.getInstance())) {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(MemberDetailsFragment.this.activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
          } else {
            // The printable form is stored beside the Calendar because setFollowUpBtns draws the
            // string, not the Calendar.
            String notificationStr = Lib.DateTimeCalendarToLocalPrintable3(selectedDate) + " " + Lib.DateTimeCalendarToLocalTime2(selectedDate);
            // Set reminder time
            if (detailMember != null) {
              detailMember.setReminderScheduleDateTime(selectedDate);
              detailMember.setReminderScheduleDateTimeStr(notificationStr);
              // The server is sent the whole member; the follow-up text is redrawn right away
              // without waiting for its reply.
              modifyMember(detailMember);

              setFollowUpBtns();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          onError();
        }
      }

      @Override
      public void onNothingSelected() {

      }
    });
  }


  private void showChangeProspectStateDialog(final MemberItem member) {
    final ArrayList<String> list = new ArrayList<>();
    final ArrayList<SelectableListAdapter.ListItemIcons> icons = new ArrayList<>();

    // States are listed from value 0 up to, but not including, MEMBER_STATE_MAX_VALUE, so a sheet
    // position equals the state value that of() maps back.
    for (int i = 0; i < Types.MemberStateType.MEMBER_STATE_MAX_VALUE.getValue(); i++) {
      final Types.MemberStateType item = Types.MemberStateType.of(i);
      list.add(item.getString(this.activity));
      icons.add(new SelectableListAdapter.ListItemIcons(item.getImageForStateWhite(), item.getColor(this.activity), false));
    }

    // Each row carries the state's white icon and colour; no header view is passed.
    CustomBottomSheetListDialogFragment setReminderTimeDialogFragment = new CustomBottomSheetListDialogFragment(activity, null, LocString.getString(this.activity, R.string.UPDATE_MEMBER_STATUS_LBL_TAG), list, null, icons, false, true, false, null, new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
      @Override
      public void onItemClicked(int itemPosition) {
        final Types.MemberStateType newValue = Types.MemberStateType.of(itemPosition);
        // Send to server if changed
        if (member.getState() != newValue) {
          // Only a real change is sent; the member is changed in place and the icon is redrawn
          // right away, before the server replies.
          member.setState(newValue);
          modifyMember(member);
          setStateButton(newValue);
        }
      }
    });

    setReminderTimeDialogFragment.show();
  }

  private void setStateButton(Types.MemberStateType state) {
    // Icon and colour come from the state; dark mode replaces the colour with white.
    int stateImg = state.getImageForStateWhite();
    int stateColor = state.getColor(activity);

    if (Globals.isDarkModeEnabled) {
      stateColor = Color.WHITE;
    }

    // Oval behind the icon, with a 1dp ring in the state colour; black in dark mode, under the
    // white icon, and white otherwise.
    GradientDrawable gradientDrawable = new GradientDrawable();
    // The fill is black under dark mode and white otherwise, so the white-tinted icon in dark mode
    // shows on black.
    gradientDrawable.setColor(Globals.isDarkModeEnabled ? Color.BLACK : Color.WHITE);
    gradientDrawable.setShape(GradientDrawable.OVAL);
    // The ring is 1dp converted to pixels, drawn in the same colour as the icon tint.
    gradientDrawable.setStroke(Lib.converDpToPixel(activity, 1), stateColor);

    Picasso.get()
      .load(stateImg)
      .into(ivState);
    ivState.setBackground(gradientDrawable);

    // The tint matches the ring colour, so in dark mode both are white.
    ImageViewCompat.setImageTintList(this.ivState, ColorStateList.valueOf(stateColor));
  }

  private void setFollowUpBtns() {
    // Returns early when the views are not bound, such as before initViews or after onDestroyView.
    if (followUpTX == null) return;

    // A null or empty reminder string shows the follow-up label with its none-set text in black
    // and clears the date view.
    if (detailMember.getReminderScheduleDateTimeStr() == null || detailMember.getReminderScheduleDateTimeStr().equals("")) {
      this.followUpTX.setText(String.format("%s %s", LocString.getString(this.activity, R.string.PROSPECT_FOLLOW_UP), LocString.getString(this.activity, R.string.PROSPECT_FOLLOW_UP_NONE_SET)));
      this.followUpTXDate.setText("");
      this.followUpTX.setTextColor(Color.BLACK);
      this.followUpTXDate.setTextColor(Color.BLACK);
    } else {
      this.followUpTX.setText(LocString.getString(this.activity, R.string.PROSPECT_FOLLOW_UP));
      this.followUpTXDate.setText(detailMember.getReminderScheduleDateTimeStr());
      // A set reminder shows its stored string in the light variant of the darkRed colour.
      CustomColor color = CustomColor.make(ContextCompat.getColor(this.activity, R.color.darkRed));
      this.followUpTX.setTextColor(color.getLightColor());
      this.followUpTXDate.setTextColor(color.getLightColor());
    }
  }

  private void onGetMembers(final MembersResponse result) {
    // Only the member with the same id is taken; if none matches, nothing is changed.
    for (MemberItem i : result.getMembers()) {
      // The matching list entry replaces detailMember, the listener is told, and the history is
      // fetched again, whose success removes the progress shown in viewMemberShare.
      if (i.getMemberId() == detailMember.getMemberId()) {
        detailMember = i;
        onModifiedMember();
        this.getMemberHistory(this.detailMember.getMemberId(), false);
        break;
      }
    }
  }

  void onMemberChangedReminder(final int memberId, Calendar reminderTime) {
    // Same member?
    if (this.detailMember != null && this.detailMember.getMemberId() == memberId) {
      // Package-visible entry point: for the member on screen, the reminder Calendar is set and
      // the screen is redrawn and reported; any other member id is handed on to the listener.
      this.detailMember.setReminderScheduleDateTime(reminderTime);
      // Update view
      this.onMemberChanged(this.detailMember, null);
    }
    // A list item is changed
    else if (this.listener != null) {
      // Lets a reminder change for another member still reach whoever shows the member list.
      this.listener.onMemberUpdatedReminder(memberId, reminderTime);
    }
  }

  private void onMemberChanged(final MemberItem updatedMember, String infoMessage) {
    // Replaces the member outright, so any earlier in-place changes to the old object are no
    // longer shown.
    this.detailMember = updatedMember;
    this.setDataToViews();
    // The info message appears only when it is non-null and non-empty.
    if (infoMessage != null && !infoMessage.isEmpty()) Lib.ShowSimpleAlertDialog(activity, infoMessage);
    // The listener is notified after the views are redrawn.
    this.onModifiedMember();
  }

  private void onModifiedMember() {
    // Hands the listener the current object itself, not a copy.
    if (this.listener != null) this.listener.onMemberUpdated(this.detailMember);
  }

  private void onError() {
    // Shows the generic error; both the OK button and dismissing the dialog call backBtnCB.
    Lib.ShowAlertDialog(this.activity, null, LocString.getString(this.activity, R.string.ERROR_MSG), LocString.getString(this.activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
      @Override
      public void onOneClick(View view) {
        ((Dialog) view.getTag()).cancel();
        backBtnCB();
      }
    }, new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        backBtnCB();
      }
    });
  }

  private void onFailureResponse() {
    try {
      // While the app is visible, the base view setup is run again, progress is removed and a
      // generic error is shown.
      if (NmApplication.isActivityVisible()) {
        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_member_detail_content));

        Lib.RemoveProgress();
        Lib.ShowErrorAlertDialog(activity, null, false);
      } else {
        // When the app is not visible, only pendingPop is set, for the base class to act on later.
        pendingPop = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
