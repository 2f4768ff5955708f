/*
 * Shows an editable form for one member and sends edits or a deletion to the server through
 * ServiceApiHelper. onCreateView reads a parcelled MemberItem and country and language lists from
 * the arguments, then initViews copies the member into detailMemberToEdit, builds code-to-name
 * lookups, fills the fields and wires the buttons. State and reminder changes go straight into the
 * copy. Text fields are copied into it only in sendMemberModifyMsg, after errorsExist and
 * hasMemberInfoChanged pass. Country and language are shown as names but stored as codes,
 * converted by the getXFromAbbr and getAbbrForX helpers. Server replies go to the registered
 * MemberEditFragmentListener, and onDestroyView stops pending calls and drops its view and data
 * references.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.StringSerializable;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MemberDeleteMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle runs newInstance, onAttach, onCreateView and then initViews; hasMemberInfoChanged
 * and sendMemberModifyMsg need both detailMember and detailMemberToEdit, which are set by that
 * sequence.
 */
public class MemberEditFragment extends ExtFragment {

    /**
     * The keyboard helper bar with the close and next buttons; the layout listener shows it while
     * the soft keyboard is judged open and hides it when the keyboard closes.
     */
    private View bottomNavToolbar;

    /**
     * Set in onAttach only when the context is a FragmentActivity, and used as the Context for
     * strings, dialogs and network helpers throughout.
     */
    private FragmentActivity activity;

    /**
     * Maps a country code to its display name and is built in initViews; when two entries share a
     * code, the later one replaces the earlier. It is null when building failed, which hides the
     * country row.
     */
    private HashMap<StringSerializable, StringSerializable> countries;
    /**
     * Holds one two-key map per language, keyed "name" and "abbr", in the order of languagesArray;
     * it is null when building failed.
     */
    private ArrayList<HashMap<StringSerializable, StringSerializable>> languages;
    private ArrayList<Countries> countriesArray;
    private ArrayList<Language> languagesArray;

    /**
     * The prefix for the flag image URLs shown in the country dialog.
     */
    private String flagBaseUrl;
    private AppCompatImageButton iBtnState;
    private TextView followUpTX;
    private TextView followUpTXDate;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etPhone;
    private EditText etEmail;
    private EditText etCountry;
    private EditText etLanguage;
    private EditText etNotes;

    /**
     * The order used by the keyboard bar's next button: first name, last name, phone, email,
     * notes. Country and language are not in it.
     */
    private ArrayList<EditText> fields;
    /**
     * The last field that gained focus; it is not cleared when focus leaves, so close and next act
     * on the most recent one.
     */
    private EditText fieldInFocus;

    private TextView tvSave;

    /**
     * The last keyboard state seen by the layout listener, so the toolbar is toggled once per
     * change and not on every layout pass.
     */
    private boolean keyboardIsOpen;

    private MemberEditFragmentListener listener;

    /**
     * Callbacks to the owner of this screen after a delete, a save or a reminder change.
     */
    public interface MemberEditFragmentListener {
        void onMemberDeleted(MemberItem memberItem);

        /**
         * msg is the server's "Text" field after a save, or null when that field is missing or
         * when only the reminder changed through onMemberChangedReminder.
         */
        void onMemberUpdated(MemberItem memberItem, String msg);

        /**
         * Receives reminder changes for a member other than the one being edited.
         */
        void onMemberUpdatedReminder(int memberId, Calendar reminder);
    }

    /**
     * The member as received; the shown code only reads from it, so it serves as the baseline for
     * change detection.
     */
    private MemberItem detailMember;
    /**
     * A working copy made with the MemberItem copy constructor; state and reminder are written to
     * it at once, and the text fields only on save.
     */
    private MemberItem detailMemberToEdit;

    /**
     * Lets the state bottom sheet hand the chosen state back to the click handler that opened it.
     */
    interface ChangeProspectStatusDialogListener {
        void onStatusSelected(Types.MemberStateType state);
    }

    /**
     * Kept so that onDestroyView can stop a pending delete or modify call.
     */
    private ServiceApiHelper serviceApiHelperDeleteMembers;
    private ServiceApiHelper serviceApiHelperModifyMembers;
    /**
     * Kept so that onDestroyView can detach the same listener instance that initViews attached.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;


    /**
     * The arguments are stored under the keys that onCreateView reads back; the lists are passed
     * as ArrayLists so they can be parcelled.
     */
    public static MemberEditFragment newInstance(MemberItem memberItem, String baseUrl, ArrayList<Language> languages, ArrayList<Countries> countries) {
        Bundle args = new Bundle();
        args.putParcelable("MemberItem", memberItem);
        args.putString("FlagBaseURL", baseUrl);
        args.putParcelableArrayList("Languages", languages);
        args.putParcelableArrayList("Countries", countries);

        MemberEditFragment fragment = new MemberEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_member_edit, container, false);

        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.memberDetailSendsendInvitationFormId));

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        //Get arguments
        Bundle b = getArguments();
        // Without arguments, all four fields stay null, and the lookup lists in initViews then
        // fail to build and end up null.
        if (b != null) {
            detailMember = b.getParcelable("MemberItem");
            flagBaseUrl = b.getString("FlagBaseURL");
            languagesArray = b.getParcelableArrayList("Languages");
            countriesArray = b.getParcelableArrayList("Countries");
        }

        // initViews needs detailMember and both arrays, so it must run after the arguments are
        // read.
        initViews();

        return parentView;
    }


    @Override
    public void onDestroyView() {
        // Detaches the keyboard listener first, while parentView is still set, so that it cannot
        // fire against the views cleared below.
        parentView.getViewTreeObserver()
                .removeOnGlobalLayoutListener(treeObserver);

        // Pending network calls are stopped before their helper fields, and the views they report
        // to, are cleared.
        if (serviceApiHelperDeleteMembers != null) {
            serviceApiHelperDeleteMembers.stopCall();
        }

        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }

        languages = null;
        countries = null;
        languagesArray = null;
        countriesArray = null;
        fields = null;
        flagBaseUrl = null;
        iBtnState = null;
        fieldInFocus = null;
        etFirstName = null;
        etLastName = null;
        etPhone = null;
        etEmail = null;
        etCountry = null;
        etLanguage = null;
        etNotes = null;
        followUpTX = null;
        followUpTXDate = null;
        bottomNavToolbar = null;
        detailMember = null;
        detailMemberToEdit = null;
        activity = null;
        listener = null;
        treeObserver = null;
        serviceApiHelperDeleteMembers = null;
        serviceApiHelperModifyMembers = null;

        tvSave = null;

        parentView = null;

        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, the user chooses between saving and leaving; with none, the screen
        // is removed at once.
        if (hasMemberInfoChanged()) {
            Lib.ShowAlertDialog(getActivity(), null, LocString.getString(getActivity(), R.string.SAVE_CHANGES_MSG), LocString.getString(getActivity(), R.string.YES_LBL_TAG), LocString.getString(getActivity(), R.string.NO_LBL_TAG),
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            // Saving validates first; on a successful reply onMemberModified
                            // removes the screen, so this path does not call onBack. If validation
                            // fails or nothing changed, the screen stays.
                            sendMemberModifyMsg();
                            // The clicked view carries its Dialog as its tag, and that dialog is
                            // cancelled after acting.
                            Dialog d = (Dialog) v.getTag();
                            d.cancel();
                        }
                    },
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            onBack();
                            Dialog d = (Dialog) v.getTag();
                            d.cancel();
                        }
                    });
        } else {
            onBack();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // For any other context type, activity stays null.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The night bits come from the fragment's current resources, not from newConfig; an
        // undefined night mode leaves the colours as they are.
        int selectedMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // user may have changed it in phone settings while in the app
        if (selectedMode == Configuration.UI_MODE_NIGHT_NO || selectedMode == Configuration.UI_MODE_NIGHT_YES) {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void initViews() {
        Button btnLeft = (Button) parentView.findViewById(R.id.btn_left);
        Button btnRight = (Button) parentView.findViewById(R.id.btn_right);

        View helpDetailEditRL = parentView.findViewById(R.id.ButtonTouchHelp);
        View flHeader = parentView.findViewById(R.id.header);
        View flNavibarToolBar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView menuImageId = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpDetailEditRIBtn = (ImageView) parentView.findViewById(R.id.ButtonHelp);

        tvSave = (TextView) parentView.findViewById(R.id.tv_label);

        View memberDetailEditBackRL = parentView.findViewById(R.id.view_back);
        View memberDetailEditSave = parentView.findViewById(R.id.view_action);
        Button memberDetailEditContactFollowUpB = (Button) parentView.findViewById(R.id.memberDetailEditContactFollowUpB);
        View memberDetailEditDeleteB = parentView.findViewById(R.id.memberDetailEditDeleteB);

        etFirstName = (EditText) parentView.findViewById(R.id.memberDetailFirstNameET);
        etLastName = (EditText) parentView.findViewById(R.id.memberDetailLastNameET);
        iBtnState = (AppCompatImageButton) parentView.findViewById(R.id.memberDetailEditHeaderStateIV);

        etPhone = (EditText) parentView.findViewById(R.id.memberDetailEditContactPhoneET);
        etEmail = (EditText) parentView.findViewById(R.id.memberDetailEditContactEmailET);
        followUpTX = (TextView) parentView.findViewById(R.id.memberDetailEditContactFollowUpTV);
        followUpTXDate = (TextView) parentView.findViewById(R.id.memberDetailEditContactFollowUpTVDate);
        TextView memberDetailEditLocationCountryTV = (TextView) parentView.findViewById(R.id.memberDetailEditLocationCountryTV);
        etCountry = (EditText) parentView.findViewById(R.id.memberDetailEditLocationCountryET);
        Button countryBtn = (Button) parentView.findViewById(R.id.memberDetailEditLocationCountryB);
        TextView memberDetailEditLocationLanguageTV = (TextView) parentView.findViewById(R.id.memberDetailEditLocationLanguageTV);
        etLanguage = (EditText) parentView.findViewById(R.id.memberDetailEditLocationLanguageET);
        Button languageBtn = (Button) parentView.findViewById(R.id.memberDetailEditLocationLanguageB);
        etNotes = (EditText) parentView.findViewById(R.id.memberDetailEditNotesET);

        bottomNavToolbar = parentView.findViewById(R.id.rl_search_toolbar);

        // All later edits go to this copy, so detailMember stays the baseline for comparison.
        detailMemberToEdit = new MemberItem(detailMember);

        //Create country list
        try {
            countries = new HashMap<>();
            // A null countriesArray throws here, and the catch leaves countries null, which hides
            // the country row and leaves its picker unwired.
            for (int i = 0; i < countriesArray.size(); i++) {
                countries.put(new StringSerializable(countriesArray.get(i).getAbbr()), new StringSerializable(countriesArray.get(i).getName()));
            }
        } catch (Exception e) {
            countries = null;
        }

        //Create language list
        try {
            languages = new ArrayList<>();
            for (int i = 0; i < languagesArray.size(); i++) {
                // Each language becomes a map with the fixed keys "name" and "abbr", which the
                // lookup helpers search by key text.
                HashMap<StringSerializable, StringSerializable> hm = new HashMap<>();
                hm.put(new StringSerializable("name"), new StringSerializable(languagesArray.get(i).getName()));
                hm.put(new StringSerializable("abbr"), new StringSerializable(languagesArray.get(i).getAbbr()));
                languages.add(hm);
            }
        } catch (Exception e) {
            languages = null;
        }

        // Runs on every layout pass of the window and infers the keyboard from the gap between the
        // root view height and the visible frame.
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Skips passes that arrive after onDestroyView has cleared parentView.
                if (parentView != null) {
                    Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);

                    // For example, a 2000 px root with a visible frame from 80 to 1180 gives 2000
                    // - 1100 = 900, above 500, so the keyboard counts as open; a gap of 60 px
                    // counts as closed.
                    int rootHeight = parentView.getRootView().getHeight();
                    int rHeight = r.bottom - r.top;

                    int heightDiff = rootHeight - rHeight;

                    // The 500 threshold is in raw pixels, not dp.
                    boolean fixOffsetMapIssue = (heightDiff > 500);

                    if (fixOffsetMapIssue) {
                        // if more than 500 pixels, its probably a keyboard...
                        if (!keyboardIsOpen) {
                            // Only the first pass after the keyboard opens shows the helper bar;
                            // later passes skip this because keyboardIsOpen is already true.
                            shouldHideBottomToolbar(true, MemberEditFragment.this);
                            bottomNavToolbar.setVisibility(View.VISIBLE);
                            keyboardIsOpen = true;
                        }
                    } else {
                        // The mirror of the open case: the helper bar is hidden once, and false is
                        // passed to shouldHideBottomToolbar.
                        if (keyboardIsOpen) {
                            bottomNavToolbar.setVisibility(View.GONE);
                            shouldHideBottomToolbar(false, MemberEditFragment.this);
                            keyboardIsOpen = false;
                        }
                    }
                }
            }
        };

        parentView.getViewTreeObserver()
                .addOnGlobalLayoutListener(treeObserver);

        Lib.setNavigationStyles(activity, parentView);

        // Repeats the font and alpha pass from onCreateView, now after the navigation styles are
        // applied.
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // The colours come from Branding's static values.
        flHeader.setBackgroundColor(Branding.appTopToolbarColor);

        flNavibarToolBar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(menuImageId, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpDetailEditRIBtn, ColorStateList.valueOf(Branding.appDefaultColorDark));

        ImageView memberDetailEditReminderIV = (ImageView) parentView.findViewById(R.id.memberDetailEditFollowUpRemindIV);
        ImageViewCompat.setImageTintList(memberDetailEditReminderIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageView memberDetailEditContactPhoneIV = (ImageView) parentView.findViewById(R.id.memberDetailEditContactPhoneIV);
        ImageViewCompat.setImageTintList(memberDetailEditContactPhoneIV, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageView memberDetailEditContactEmailIV = (ImageView) parentView.findViewById(R.id.memberDetailEditContactEmailIV);
        ImageViewCompat.setImageTintList(memberDetailEditContactEmailIV, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // Must run after detailMemberToEdit exists, because it reads the copy's state and
        // reminder.
        setDarkModeColors();

        memberDetailEditBackRL.setVisibility(View.VISIBLE);

        //Help Button
        helpDetailEditRL.setTag(activity.getResources().getInteger(R.integer.HELP_MEMBER_EDIT));
        setHelpButton(parentView);

        //Header
        tvSave.setText(LocString.getString(activity, R.string.SAVE_LBL_TAG));

        // Names are set even when null; the contact and notes fields below are filled only when a
        // value is set, and otherwise stay empty.
        etFirstName.setText(detailMemberToEdit.getFirstName());
        etLastName.setText(detailMemberToEdit.getLastName());
        setStateButton(detailMemberToEdit.getState());

        //Contact Info
        if (detailMemberToEdit.getTelephone() != null) {
            etPhone.setText(detailMemberToEdit.getTelephone());
        }

        if (detailMemberToEdit.getEmail() != null) {
            etEmail.setText(detailMemberToEdit.getEmail());
        }

        setFollowUpBtns();

        //Location
        //Country
        if (!showCountry()) {
            // When the lookup failed or the member has no country, the label and field are hidden
            // and the picker button gets no listener.
            memberDetailEditLocationCountryTV.setVisibility(View.GONE);
            etCountry.setVisibility(View.GONE);
        } else {
            if (detailMemberToEdit.getCountry() != null) {
                // The field shows the country name; a code with no entry is shown as the code
                // itself.
                etCountry.setText(getCountryFromAbbr(detailMemberToEdit.getCountry()));
            }
            countryBtn.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    showCountryDialog();
                }
            });
        }
        //Language
        if (!showLanguage()) {
            // The language row follows the same rule as the country row.
            memberDetailEditLocationLanguageTV.setVisibility(View.GONE);
            etLanguage.setVisibility(View.GONE);
        } else {
            if (detailMemberToEdit.getLanguage() != null) {
                if (languages != null) {
                    etLanguage.setText(getLanguageFromAbbr(detailMemberToEdit.getLanguage()));
                }
            }
            languageBtn.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    showLanguageDialog();
                }
            });
        }

        //Notes
        if (detailMemberToEdit.getNotes() != null) {
            etNotes.setText(detailMemberToEdit.getNotes());
        }

        // The back control goes through the same unsaved-changes check as system back.
        memberDetailEditBackRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //keyboard toolbar
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close keyboard
                keyboardToolbarEntryCloseCB();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //next
                keyboardToolbarEntryNextCB();
            }
        });

        // Save validates and then sends only when something changed; with no changes, the tap does
        // nothing visible.
        memberDetailEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMemberModifyMsg();
            }
        });

        iBtnState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeProspectStateDialog(new ChangeProspectStatusDialogListener() {
                    @Override
                    public void onStatusSelected(Types.MemberStateType state) {
                        // Only a different state is written to the copy and redrawn; picking the
                        // current state does nothing.
                        if (detailMemberToEdit.getState() != state) {
                            detailMemberToEdit.setState(state);
                            setStateButton(state);
                        }
                    }
                });
            }
        });

        memberDetailEditContactFollowUpB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Calendar reminderCal = Calendar.getInstance();
                if (detailMemberToEdit.getReminderScheduleDateTime() != null) {
                    reminderCal = detailMemberToEdit.getReminderScheduleDateTime();
                } else {
                    // With no reminder set, the picker starts at the next whole hour: 14:37:12
                    // plus one hour is 15:37:12, and zeroing minutes, seconds and milliseconds
                    // gives 15:00:00.
                    reminderCal.add(Calendar.HOUR, 1);
                    reminderCal.set(Calendar.MINUTE, 0);
                    reminderCal.set(Calendar.SECOND, 0);
                    reminderCal.set(Calendar.MILLISECOND, 0);
                }
                // The picked time is checked in showDateTimeSliderDialog before it touches the
                // copy.
                showDateTimeSliderDialog(reminderCal);
            }
        });

        memberDetailEditDeleteB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Runs only for the Yes button; the No button is given no listener.
                OnOneClickListener listener = new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // The delete request takes a list, which here holds only the edited
                        // member.
                        List<Integer> memberIds = new ArrayList<>();
                        memberIds.add(detailMemberToEdit.getMemberId());
                        deleteMembers(memberIds);
                        Dialog d = (Dialog) v.getTag();
                        d.cancel();
                    }
                };

                String nameToDisplay = detailMemberToEdit.getFirstName() + " " + detailMemberToEdit.getLastName();
                // The format string's placeholder receives the first and last name joined by a
                // space.
                String msg = String.format(LocString.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), nameToDisplay);

                Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.DELETE_LBL_TAG), msg,
                        LocString.getString(activity, R.string.YES_LBL_TAG),
                        LocString.getString(activity, R.string.NO_LBL_TAG),
                        listener,
                        null);
            }
        });

        fields = new ArrayList<>();
        fields.add(etFirstName);
        fields.add(etLastName);
        fields.add(etPhone);
        fields.add(etEmail);
        fields.add(etNotes);

        for (EditText field : fields) {
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        fieldInFocus = ((EditText) v);
                    }
                }
            });
        }
    }

    /**
     * Only delegates to setDarkModeColors.
     */
    private void handleDarkMode() {
        setDarkModeColors();
    }

    private void showDateTimeSliderDialog(Calendar cal) {
        Lib.showDateTimePicker(activity, cal, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar selectedDate) {
                try {
                    //If date is less than now, alert user that date must be in the future
                    if (selectedDate.before(Calendar.getInstance())) {
                        // A time earlier than now is rejected with an alert, and the copy is left
                        // unchanged.
                        Lib.ShowSimpleAlertDialog(
                                activity,
                                LocString.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        // Guards against the picker returning after onDestroyView has cleared the
                        // copy.
                        if (detailMemberToEdit != null) {
                            detailMemberToEdit.setReminderScheduleDateTime(selectedDate);
                        }
                        setFollowUpBtns();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while applying the date shows the error dialog, where both OK
                    // and dismissal lead to backBtnCB.
                    onError();
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
    }

    private void showChangeProspectStateDialog(final ChangeProspectStatusDialogListener listener) {
        ArrayList<String> itemLbls = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemIcons> iconList = new ArrayList<>();

        // Adds one entry per state value, from 0 up to one less than MEMBER_STATE_MAX_VALUE's
        // value, so list position idx maps back to the state with value idx through
        // MemberStateType.of.
        for (int i = 0; i < Types.MemberStateType.MEMBER_STATE_MAX_VALUE.getValue(); i++) {
            Types.MemberStateType type = Types.MemberStateType.of(i);

            itemLbls.add(type.getString(activity));
            // Each icon uses the white image tinted with the state's own colour.
            iconList.add(new SelectableListAdapter.ListItemIcons(type.getImageForStateWhite(), type.getColor(activity), false));
        }

        CustomBottomSheetListDialogFragment customBottomSheetListDialogFragment = new CustomBottomSheetListDialogFragment(activity, null, LocString.getString(activity, R.string.UPDATE_MEMBER_STATUS_LBL_TAG),
                itemLbls, null, iconList, false, true, false, null,
                new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
                    @Override
                    public void onItemClicked(int idx) {
                        // This listener is the parameter, not the fragment's listener field.
                        listener.onStatusSelected(Types.MemberStateType.of(idx));
                    }
                });
        customBottomSheetListDialogFragment.show();
    }

    private void showCountryDialog() {
        // Does nothing when the country lookup failed.
        if (countries != null) {
            String currentCountry = getCountryFromAbbr(detailMemberToEdit.getCountry());
            ArrayList<String> itemLbls = getCountries();
            // getCountries already returns a sorted list, so sorting again keeps the same order.
            Collections.sort(itemLbls);

            ArrayList<SelectableListAdapter.ListItemIcons> iconList = new ArrayList<>();
            for (String countryLbl : itemLbls) {
                // Each label is mapped back to its code to build the flag URL; for example, code
                // "FR" gives flagBaseUrl + "/fr50.png".
                String abbr = getAbbrForCountry(countryLbl);
                final String flagURL = flagBaseUrl + "/" + abbr.toLowerCase() + "50.png";

                iconList.add(new SelectableListAdapter.ListItemIcons(flagURL));
            }

            // indexOf returns -1 when the current country's name is not among the labels, for
            // example when the member's code has no entry.
            int initialIndex = itemLbls.indexOf(currentCountry);

            CustomBottomSheetListDialogFragment ld = new CustomBottomSheetListDialogFragment(activity, null, LocString.getString(activity, R.string.CHOOSE_COUNTRY), itemLbls, null, iconList, false, true, false, initialIndex,
                    new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
                        @Override
                        public void onItemClicked(int idx) {
                            // Only the field text changes here; the code is worked out again from
                            // that text on save and in hasMemberInfoChanged.
                            etCountry.setText(itemLbls.get(idx));
                        }
                    }
            );
            ld.show();
        }
    }

    private void showLanguageDialog() {
        // Does nothing when the language lookup failed; unlike the country list, these entries
        // have no icons.
        if (languages != null) {
            String currentLanguage = getLanguageFromAbbr(detailMemberToEdit.getLanguage());
            ArrayList<String> itemLbls = getLanguages();
            Collections.sort(itemLbls);
            // Gives -1 when the current language name is not in the list.
            int initialIndex = itemLbls.indexOf(currentLanguage);
            CustomBottomSheetListDialogFragment ld = new CustomBottomSheetListDialogFragment(activity, null, LocString.getString(activity, R.string.CHOOSE_LANGUAGE), itemLbls, null, null, false, true, false, initialIndex,
                    new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
                        @Override
                        public void onItemClicked(int idx) {
                            etLanguage.setText(itemLbls.get(idx));
                        }
                    }
            );
            ld.show();
        }
    }

    /**
     * The country row is shown only when the lookup was built and the member already has a country
     * code.
     */
    private boolean showCountry() {
        return (countries != null && detailMemberToEdit.getCountry() != null);
    }

    private boolean showLanguage() {
        return (languages != null && detailMemberToEdit.getLanguage() != null);
    }

    /**
     * Recolours the icons in the listed rows and the toolbar, reapplies alpha, and redraws the
     * follow-up texts and state button; any failure is printed and ignored.
     */
    private void setDarkModeColors() {
        try {
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEditFollowUpRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEditContactPhoneRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.memberDetailEditContactEmailRL));
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

            StartupActivity.setAlphaToImages((ViewGroup) parentView);

            setFollowUpBtns();
            setStateButton(detailMemberToEdit.getState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> getLanguages() {
        ArrayList<String> result = new ArrayList<>();

        // Collects each "name" value in list order; the caller sorts the result.
        for (HashMap<StringSerializable, StringSerializable> hm : languages) {
            for (StringSerializable key : (hm.keySet())) {
                if (key.str.equals("name")) {
                    StringSerializable value = hm.get(key);
                    if (value != null) {
                        result.add(value.str);
                    }
                }
            }
        }
        return result;
    }

    private ArrayList<String> getCountries() {
        // From the next line on, the local list shadows the countries field, and the names are
        // taken from the map's values.
        Object values[] = countries.values().toArray();
        ArrayList<String> countries = new ArrayList<>();
        for (Object obj : values) {
            countries.add(obj.toString());
        }
        Collections.sort(countries);
        return countries;
    }

    private void deleteMembers(List<Integer> memberIds) {
        // MemberDeleteMessage builds the body, and MsgTypeMemberDelete tags the request type.
        RequestObject requestObject = new RequestObject(MemberDeleteMessage.create(memberIds), Constants.MsgTypeMemberDelete);
        serviceApiHelperDeleteMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteMembers.enqueue(requestObject
                , true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject jObject) {
                        onMemberDeleted();
                    }

                    @Override
                    public void onMsgFailure(String msg) {
                        // Server-side failures and HTTP failures are handled the same way by
                        // onFailureResponse.
                        onFailureResponse();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailureResponse();
                    }
                });
    }

    /**
     * Sends the copy as it stands, so sendMemberModifyMsg must copy the fields into it first.
     */
    private void modifyMember() {
        RequestObject requestObject = new RequestObject(MemberModifyMessage.create(detailMemberToEdit), Constants.MsgTypeMemberModify);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(requestObject
                , true, new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject jObject) {
                        onMemberModified(jObject);
                    }

                    @Override
                    public void onMsgFailure(String msg) {
                        onFailureResponse();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailureResponse();
                    }
                });
    }

    private void onMemberModified(JSONObject response) {
        String msg = null;
        try {
            // A reply without "Text" throws; the exception is printed, msg stays null, and the
            // listener is still told.
            msg = response.getString("Text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is called before onBack removes the fragment.
        if (listener != null) {
            listener.onMemberUpdated(detailMemberToEdit, msg);
        }

        onBack();
    }

    /**
     * Unlike onMemberModified, this does not call onBack; it only hides the keyboard and tells the
     * listener.
     */
    private void onMemberDeleted() {
        try {
            Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (listener != null) {
            listener.onMemberDeleted(detailMemberToEdit);
        }
    }

    private void onFailureResponse() {
        try {
            // When the app is not visible, no dialog is shown and the inherited pendingPop flag is
            // set instead.
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the OK button and dismissal lead to backBtnCB.
     */
    private void onError() {
        Lib.ShowAlertDialog(
                activity,
                null,
                LocString.getString(activity, R.string.ERROR_MSG),
                LocString.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        Dialog d = (Dialog) v.getTag();
                        d.cancel();
                        backBtnCB();
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        backBtnCB();
                    }
                }
        );
    }

    private void onBack() {
        FragmentUtil.remove(activity);
    }

    /**
     * Without a listener, saves and deletes still run and a save still removes the screen, but no
     * owner is told.
     */
    public void setListener(MemberEditFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * In dark mode the outline and the icon tint are forced to white on a black fill; otherwise
     * the fill is white. The outline is 1 dp wide. The state is also stored as the button's tag.
     */
    private void setStateButton(Types.MemberStateType state) {
        // Uses the same white image as the state dialog; the tint below supplies the colour.
        int stateImage = state.getImageForStateWhite();
        int stateColor = state.getColor(activity);

        if (Globals.isDarkModeEnabled) {
            stateColor = Color.WHITE;
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Globals.isDarkModeEnabled ? Color.BLACK : Color.WHITE);
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(Lib.converDpToPixel(activity, 1), stateColor);

        iBtnState.setTag(state);
        // Picasso loads the drawable resource id into the button.
        Picasso.get().load(stateImage).into(iBtnState);
        iBtnState.setBackground(shape);
        ImageViewCompat.setImageTintList(iBtnState, ColorStateList.valueOf(stateColor));
    }


    private void setFollowUpBtns() {
        // The text views are looked up again on each call instead of relying on the cached fields.
        followUpTX = (TextView) parentView.findViewById(R.id.memberDetailEditContactFollowUpTV);
        followUpTXDate = (TextView) parentView.findViewById(R.id.memberDetailEditContactFollowUpTVDate);

        if (followUpTX != null) {
            // A null or empty reminder string selects the "none set" branch.
            if (detailMemberToEdit.getReminderScheduleDateTimeStr() != null && !detailMemberToEdit.getReminderScheduleDateTimeStr().equals("")) {
                followUpTX.setText(LocString.getString(activity, R.string.PROSPECT_FOLLOW_UP));
                followUpTXDate.setText(detailMemberToEdit.getReminderScheduleDateTimeStr());

                // With a reminder set, both texts use the light variant of the darkRed colour from
                // CustomColor.
                CustomColor color = CustomColor.make(ContextCompat.getColor(activity, R.color.darkRed));
                followUpTX.setTextColor(color.getLightColor());
                followUpTXDate.setTextColor(color.getLightColor());
            } else {
                // The label and the "none set" text are joined with a space, and the date line is
                // emptied.
                followUpTX.setText(String.format("%s %s", LocString.getString(activity, R.string.PROSPECT_FOLLOW_UP), LocString.getString(activity, R.string.PROSPECT_FOLLOW_UP_NONE_SET)));
                followUpTXDate.setText("");

                followUpTX.setTextColor(Color.BLACK);
                followUpTXDate.setTextColor(Color.BLACK);
            }
        }
    }

    public void onMemberChangedReminder(int memberId, Calendar reminderSchedule) {
        // The id is checked against detailMember while the write goes to detailMemberToEdit; once
        // onDestroyView has cleared the copy, every call takes the forwarding branch.
        if ((detailMemberToEdit != null && detailMember.getMemberId() == memberId)) {
            detailMemberToEdit.setReminderScheduleDateTime(reminderSchedule);
            setFollowUpBtns();

            //Update listener
            if (listener != null) {
                // The owner receives the copy with a null msg; unsaved text edits are not in it,
                // because they are copied only on save.
                listener.onMemberUpdated(detailMemberToEdit, null);
            }
        } else {
            //Forward to listener
            if (listener != null) {
                // Reminders for other members are passed on unchanged.
                listener.onMemberUpdatedReminder(memberId, reminderSchedule);
            }
        }
    }

    private void keyboardToolbarEntryCloseCB() {
        // Does nothing before any field has had focus.
        if (fieldInFocus != null) {
            Lib.hideSoftKeyboard(getActivity(), fieldInFocus);
        }
    }

    private void keyboardToolbarEntryNextCB() {
        try {
            // i tracks the index of the current field. With focus on email (index 3), ++i gives 4
            // < 5 and notes takes focus; from notes, ++i gives 5 and the keyboard closes. With no
            // match, focus stays where it is.
            int i = 0;
            for (EditText field : fields) {
                if (field == fieldInFocus) {
                    if (++i < fields.size()) {
                        fields.get(i).requestFocus();
                        break;
                    } else {
                        keyboardToolbarEntryCloseCB();
                        break;
                    }
                }

                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMemberModifyMsg() {
        // Names, email and phone are trimmed; notes are saved untrimmed.
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();

        // Validation runs before the change check, so invalid input shows an alert even when
        // nothing changed.
        boolean errorsExists = errorsExist(firstName, lastName, email, phone);

        if (!errorsExists) {

            // Valid input with no changes sends nothing and stays on the screen.
            if (hasMemberInfoChanged()) {
                detailMemberToEdit.setFirstName(firstName);
                detailMemberToEdit.setLastName(lastName);
                detailMemberToEdit.setEmail(email);
                detailMemberToEdit.setTelephone(phone);
                // Country and language are stored as abbreviations. An unmatched code shown raw
                // is kept, and an empty field stores "US" or "en".
                detailMemberToEdit.setCountry(getAbbrForCountry(etCountry.getText().toString()));
                detailMemberToEdit.setLanguage(getAbbrForLanguage(etLanguage.getText().toString()));
                detailMemberToEdit.setNotes(etNotes.getText().toString());

                // Called after the copy is filled, because MemberModifyMessage is built from the
                // copy.
                modifyMember();

                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares the original detailMember with the current input. Names, email and phone are
     * trimmed the same way sendMemberModifyMsg trims them, and notes are not trimmed. Reminder and
     * state are read from detailMemberToEdit because they change on the copy itself and not
     * through a text field. A null text on detailMember matches an empty field, as the field shows
     * it; a null country or language counts as changed. Any exception makes this return false,
     * which counts as unchanged.
     */
    private boolean hasMemberInfoChanged() {
        try {
            String firstName = etFirstName.getText().toString().trim();
            String lastName = etLastName.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            // Country and language are compared as abbreviations. A text with no match stays as
            // it is in the getAbbrFor methods, and an empty one becomes "US" or "en".
            String country = getAbbrForCountry(etCountry.getText().toString());
            String language = getAbbrForLanguage(etLanguage.getText().toString());
            String notes = etNotes.getText().toString();
            Calendar reminderSchedule = detailMemberToEdit.getReminderScheduleDateTime();

            // Two reminders match only when both are null, or both are set and equal. State is
            // compared against the edited copy.
            if (firstName.equals(Objects.toString(detailMember.getFirstName(), "")) &&
                    lastName.equals(Objects.toString(detailMember.getLastName(), "")) &&
                    email.equals(Objects.toString(detailMember.getEmail(), "")) &&
                    phone.equals(Objects.toString(detailMember.getTelephone(), "")) &&
                    country.equals(detailMember.getCountry()) &&
                    language.equals(detailMember.getLanguage()) &&
                    notes.equals(Objects.toString(detailMember.getNotes(), "")) &&
                    !((detailMember.getReminderScheduleDateTime() == null && reminderSchedule != null) ||
                            (detailMember.getReminderScheduleDateTime() != null && reminderSchedule == null)) &&
                    !((detailMember.getReminderScheduleDateTime() != null && reminderSchedule != null) &&
                            !reminderSchedule.equals(detailMember.getReminderScheduleDateTime())) &&
                    detailMember.getState() == detailMemberToEdit.getState()) {
                // For example, if only the state was changed through the dialog, every text test
                // passes but the final state test fails, so this returns true.
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Gathers every problem into one message and shows it in a single alert.
     */
    private boolean errorsExist(String firstName, String lastName, String email, String phone) {
        boolean found = false;
        String msg = "";
        // an invalid email always counts as an error
        boolean errorsExist = true;

        // The required message is added only when both names are empty; one name on its own is
        // enough.
        if (firstName == null || firstName.length() == 0) {
            if (lastName == null || lastName.length() == 0) {
                msg += LocString.getString(activity, R.string.FIRST_OR_LAST_NAME_LBL_TAG) + " " +
                        LocString.getString(activity, R.string.ADD_HELPER_DIST_ID_REQUIRED_TAG) + " ";
                found = true;
            }
        }

        // Each trimmed name is limited to 16 characters; a 17-character first name adds the
        // too-long message.
        if (firstName == null || firstName.length() > 16) {
            msg += LocString.getString(activity, R.string.FIRST_NAME_LBL_TAG) + " " +
                    LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            found = true;
        }

        if (lastName == null || lastName.length() > 16) {
            msg += LocString.getString(activity, R.string.LAST_NAME_LBL_TAG) + " " +
                    LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
            found = true;
        }


        // An empty email is allowed; a non-empty one is limited to 128 characters and checked with
        // Lib.IsEmailValid.
        if (email != null && email.length() > 0) {
            if (email.length() > 128) {
                msg += LocString.getString(activity, R.string.EMAIL_LBL_TAG) + " " +
                        LocString.getString(activity, R.string.SEND_INVIATION_TOO_LONG_TAG) + " ";
                found = true;
            }

            // An invalid email adds its text to the message without setting found; the result then
            // stays true.
            if (!Lib.IsEmailValid(email)) {
                msg += email + " " + LocString.getString(activity, R.string.SEND_INVIATION_EMAIL_INVALID_TAG) + " ";
            } else {
                // With a valid email, the result is whatever the name and length checks found. For
                // example, names "Ann" and "Lee" with a valid or empty email give false, and two
                // empty names give true.
                errorsExist = found;
            }
        } else {
            errorsExist = found;
        }

        // The alert is shown only when the method returns true.
        if (errorsExist) {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), msg, LocString.getString(activity, R.string.OK_LBL_TAG));
        }

        return errorsExist;
    }

    /**
     * There is no early exit, so when several entries share a name the last one scanned wins.
     * With no match, or when languages is null, the text is the member's own code, which
     * getLanguageFromAbbr shows raw, and is kept; an empty text falls back to "en".
     */
    private String getAbbrForLanguage(String language) {
        String result = language.isEmpty() ? "en" : language;
        if (languages != null) {
            for (HashMap<StringSerializable, StringSerializable> hm : languages) {
                for (StringSerializable key : (hm.keySet())) {
                    if (key.str.equals("name")) {
                        StringSerializable value = hm.get(key);
                        if (value != null && value.str.equals(language)) {
                            // After a name match, the same map is scanned again for its "abbr"
                            // key; for example, the text "French" in {name "French", abbr "fr"}
                            // gives "fr".
                            for (StringSerializable abbr_key : (hm.keySet())) {
                                if (abbr_key.str.equals("abbr")) {
                                    StringSerializable abbr_value = hm.get(abbr_key);
                                    if (abbr_value != null) {
                                        result = abbr_value.str;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Linear search by display name. When names repeat, the first match found in HashMap order
     * wins. With no match, or when countries is null, the text is the member's own code, which
     * getCountryFromAbbr shows raw, and is kept; an empty text falls back to "US".
     */
    private String getAbbrForCountry(String country) {
        String result = country.isEmpty() ? "US" : country;
        if (countries != null) {
            for (Map.Entry<StringSerializable, StringSerializable> entry : countries.entrySet()) {
                // For example, with {"FR" → "France"}, "France" returns "FR", and "FR" itself
                // matches no name and is returned unchanged.
                if (country.equals(entry.getValue().toString())) {
                    return entry.getKey().toString();
                }
            }
        }

        return result;
    }

    /**
     * The reverse of getAbbrForLanguage: returns the name for a code, or the code itself when no
     * entry has that code. Callers pass a non-null code, because initViews checks it and the
     * picker is wired only when showLanguage confirms it.
     */
    private String getLanguageFromAbbr(String languageAbbr) {

        String lang = languageAbbr;
        if (languages != null) {
            for (HashMap<StringSerializable, StringSerializable> hm : languages) {
                for (StringSerializable abbr_key : (hm.keySet())) {
                    if (abbr_key.str.equals("abbr")) {
                        StringSerializable abbr_value = hm.get(abbr_key);
                        if (abbr_value != null && abbr_value.str.equals(languageAbbr)) {
                            for (StringSerializable key : (hm.keySet())) {
                                if (key.str.equals("name")) {
                                    StringSerializable value = hm.get(key);
                                    if (value != null) {
                                        lang = value.str;
                                    }
                                    // This break ends only the name search within the current map.
                                    break;
                                }
                            }
                        }
                    }
                }

                // The outer loop stops after the first map whose name differs from the code; if a
                // name equals its own code, scanning goes on, and a later map with the same code
                // can still set lang.
                if (!lang.equals(languageAbbr)) {
                    break;
                }
            }
        }

        return lang;
    }

    /**
     * Returns the name for a code by scanning the entries; keys in the map are unique, so at most
     * one entry matches, and an unknown code comes back as it was. Callers pass a non-null code,
     * checked in initViews or through showCountry.
     */
    private String getCountryFromAbbr(String abbr) {
        String result = abbr;
        if (countries != null) {
            for (Map.Entry<StringSerializable, StringSerializable> entry : countries.entrySet()) {
                StringSerializable key = entry.getKey();
                StringSerializable value = entry.getValue();
                if (abbr.equals(key.toString())) {
                    result = value.toString();
                    break;
                }
            }
        }

        return result;
    }
}
