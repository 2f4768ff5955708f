/*
 * A fragment that loads the member list from the server when its view first resumes, keeps the
 * full list in memory and shows a filtered, sorted copy through MemberListAdapter. The search
 * field, the filter-and-sort side menu and every later edit rebuild that copy through applyFilter,
 * which reads the search text, filterByState and sortBy. Row actions arrive in onMember and lead
 * to the detail, share, reminder, state-change and delete flows. Changes go to the server through
 * ServiceApiHelper and are merged back into memberList on success. An edit mode lets several rows
 * be checked for bulk state changes or deletion. onAttach must run before onCreateView, because
 * the view setup reads the activity field.
 */
package com.pridalor.nm.view;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.helper.CustomEditText;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.HistoryItemAdd;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.MemberItemComparator;
import com.pridalor.nm.model.MemberItemComparatorActivity;
import com.pridalor.nm.model.MemberItemComparatorFirstName;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MemberDeleteMessage;
import com.pridalor.nm.model.message.MemberModifyMessage;
import com.pridalor.nm.model.message.MembersMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Countries;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.model.rest.response.MembersResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.MemberListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class MemberListFragment extends ExtFragment implements MemberListAdapter.MemberListAdapterListener {
    /**
     * Set in onAttach only when the context is a FragmentActivity, and cleared in onDestroyView.
     * Most methods here use it as a context and cast it to StartupActivity for the bottom menu and
     * the right menu.
     */
    private FragmentActivity activity;

    /**
     * Full list from the last server load, sorted once with MemberItemComparator in
     * showMembersList. Edits and deletes are applied here first, and filteredMemberList is then
     * rebuilt from it.
     */
    private ArrayList<MemberItem> memberList = new ArrayList<>();
    /**
     * The list handed to the adapter, so row positions reported by the adapter index into it.
     * applyFilter clears and refills it in place rather than replacing it.
     */
    private ArrayList<MemberItem> filteredMemberList = new ArrayList<>();
    /**
     * Add-history entries from the last load, sorted ascending by sequence. They, the two arrays
     * below, flagBaseUrl and showProspectTransparency are only stored here and passed on to
     * MemberDetailsFragment.
     */
    private ArrayList<HistoryItemAdd> addHistories = null;
    private ArrayList<Countries> countriesArray;
    private ArrayList<Language> languagesArray;
    private String flagBaseUrl;
    private boolean showProspectTransparency;

    /**
     * The member whose details were opened last. displayMemberDetails also uses it as the result
     * of its id search.
     */
    private MemberItem detailMember;

    private MemberListAdapter adapter;
    /**
     * Adapters for the filter and sort lists inside rightActionParentView. They are built on the
     * first opening of the side menu and reused on later openings.
     */
    private SelectableListAdapter adapterFilter, adapterSort;

    /**
     * The bottom sheet from showShareDialog. Its buttons dismiss it through this field, which is
     * assigned before the sheet is shown, so it is set by the time any button is clicked.
     */
    private CustomBottomSheetGenericDialogFragment bottomSheetDialog;

    /**
     * MEMBER_STATE_MAX_VALUE means no state filter. Any other value keeps only members whose state
     * equals it.
     */
    private Types.MemberStateType filterByState = Types.MemberStateType.MEMBER_STATE_MAX_VALUE;
    /**
     * MEMBER_SORT_MAX_VALUE means no extra sort, so rows keep memberList's order. That is the case
     * until the user applies a sort or a reset.
     */
    private Types.MemberSortType sortBy = Types.MemberSortType.MEMBER_SORT_MAX_VALUE;
    //Temp values, holding values, while user is choosing filter and sort options,
    //applyed to filter and sort on "Ok" click
    private int tempFilterByState = 0;
    /**
     * Row index in the sort list, which matches the MemberSortType value one to one.
     */
    private int tempSortBy = 0;

    /**
     * Registered on the local broadcast manager in onCreateView and unregistered in onDestroyView,
     * while activity is still set.
     */
    private BroadcastReceiver onPermissionGranted;
    /**
     * Kept in a field so the same listener instance can be removed from the view tree in
     * onDestroyView.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    /**
     * keyboardIsOpen makes the layout listener act only on a change between open and closed.
     * firstOnResume is set in onCreateView so that the member load runs once per created view.
     */
    private boolean keyboardIsOpen, firstOnResume;

    private View rightActionParentView;
    private View buttonCancelEdit;
    private TextView textCancelEdit;

    private TextView txtRightAction, tvTitle;
    private RecyclerView recyclerView;
    private CustomEditText etSearch;
    private ImageView drawableClose;

    /**
     * Each helper field keeps the one from the latest call of its kind, so onDestroyView can stop
     * a request that is still running.
     */
    private ServiceApiHelper serviceApiHelperGetMembersList;
    private ServiceApiHelper serviceApiHelperDeleteMembers;
    private ServiceApiHelper serviceApiHelperModifyMembers;

    private int memberId = -1; //member whose details are shown after loading; -1 if none

    public static MemberListFragment newInstance() {
        return new MemberListFragment();
    }

    /**
     * MEMBER_ID is read back in onCreate. After the list has loaded, displayMemberDetails opens
     * the details for that id.
     */
    public static MemberListFragment newInstance(int memberId) {
        MemberListFragment fragment = new MemberListFragment();
        //We need to get all members, and then show a details (if memberId != -1)
        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", memberId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the no-argument newInstance, memberId stays -1 and no details
        // are opened after loading.
        Bundle args = getArguments();
        if (args != null) {
            memberId = args.getInt("MEMBER_ID", -1);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_list_member, container, false);
        // Inflated with no parent because StartupActivity later places it in its right-hand menu
        // through setViewInRightMenu.
        rightActionParentView = LayoutInflater.from(activity).inflate(R.layout.view_filter_prospects, null);
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        // The adapter's listener is this fragment, so every row action comes back through
        // onMember.
        adapter = new MemberListAdapter(activity, this);

        // onResume checks this flag so that the first resume after each view creation triggers the
        // server load.
        firstOnResume = true;

        View viewHeader = parentView.findViewById(R.id.header);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);
        ImageView imgRightAction = parentView.findViewById(R.id.iv_right_action);
        ImageView imgHamburger = parentView.findViewById(R.id.hamburgerImageId);
        ImageView imgHelp = parentView.findViewById(R.id.ButtonHelp);

        // Passed to DividerItemDecoration as its orientation argument.
        // LinearLayoutManager.VERTICAL is 1, so dividers run between vertical rows.
        final int divider = 1;
        buttonCancelEdit = parentView.findViewById(R.id.view_action);
        textCancelEdit = parentView.findViewById(R.id.tv_label);
        recyclerView = parentView.findViewById(R.id.rv_prospects);
        DividerItemDecoration dividerProspectItemDecoration = new DividerItemDecoration(this.activity,
                divider);
        Drawable dividerProspectDrawable = ContextCompat.getDrawable(this.activity,
                R.drawable.background_recycler_divider);
        if (dividerProspectDrawable != null) {
            dividerProspectItemDecoration.setDrawable(dividerProspectDrawable);
        }
        // The toolbar and list use the branding colours as they stand at view creation.
        // handleDarkMode only re-applies a subset of them later.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        recyclerView.addItemDecoration(dividerProspectItemDecoration);
        recyclerView.setAdapter(adapter);

        tvTitle = parentView.findViewById(R.id.tv_prospects);

        View clSubToolbar = parentView.findViewById(R.id.cl_sub_toolbar);
        etSearch = parentView.findViewById(R.id.et_search_list);
        ImageView imgIconSearch = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);

        viewHeader.setBackgroundColor(Branding.appTopToolbarColor);
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        textCancelEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        ImageViewCompat.setImageTintList(imgRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(imgHamburger, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(imgHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        clSubToolbar.setBackgroundColor(Branding.appTopToolbarColor);

        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // The help button's tag carries the help id for this screen, and HelpViewFirstTimeUtil is
        // later handed the same button.
        parentView.findViewById(R.id.ButtonTouchHelp).setTag(activity.getResources().getInteger(R.integer.HELP_MEMBER_LIST));

        // Text
        tvTitle.setText(LocString.getString(activity, R.string.PROSPECTS_TAG));
        ((TextView) parentView.findViewById(R.id.emptyListTV)).
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);

        ((Button) parentView.findViewById(R.id.btn_left)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        ((Button) parentView.findViewById(R.id.btn_right)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchSearchCB();
            }
        });

        // The filter-and-sort entry in the toolbar. enableSearch switches its clickability while
        // search is in use.
        LinearLayout rlRightAction = parentView.findViewById(R.id.ll_right_action);
        txtRightAction.setText(LocString.getString(activity, R.string.FILTER_AND_SORT));

        rlRightAction.setVisibility(View.VISIBLE);
        rlRightAction.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                openFilterSortMenu();
            }
        });

        // Only the keyboard's search action runs the filter. Any other editor action returns
        // false, so the default handling applies.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        etSearch.setBackKeyI(new CustomEditText.BackKeyInterface() {
            @Override
            public void onBackKey() {
                // hide keyboard, reset search results
                cancelSearch();
            }
        });

        //This is for hiding close search button, when nothing is written in search field
        //And this is why we are using TextWatcher
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the field itself rather than the Editable, with the same result. An empty
                // field hides the clear icon, for example after cancelSearch sets the text to "".
                if (etSearch.length() > 0) {
                    drawableClose.setVisibility(View.VISIBLE);
                } else {
                    drawableClose.setVisibility(View.GONE);
                }
            }
        });

        drawableClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        // The label text doubles as the edit-mode state: when it reads the localized EDIT label, a
        // click enters edit mode; otherwise the click leaves it. The bulk buttons below leave edit
        // mode by clicking this view.
        buttonCancelEdit.setVisibility(View.VISIBLE);
        buttonCancelEdit.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        buttonCancelEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LinearLayout linearLayout = parentView.findViewById(R.id.memberListEditModeToolbarLL);
                    RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();

                    // Entering edit mode shows the 100 dp bulk-action toolbar and hides the bottom
                    // menu only when rows exist. With an empty list the label still changes to
                    // CANCEL but the toolbar keeps height 0.
                    boolean editModeOn = false;
                    if (textCancelEdit.getText().toString().equals(LocString.getString(activity, R.string.EDIT_LBL_TAG))) {
                        textCancelEdit.setText(LocString.getString(activity, R.string.CANCEL_LBL_TAG));

                        //Disable Search view
                        etSearch.setEnabled(false);

                        editModeOn = true;

                        if (filteredMemberList != null && filteredMemberList.size() > 0) {
                            linearLayoutParams.height = Lib.converDpToPixel(activity, 100);

                            ((StartupActivity) activity).onHideBottomMenu();
                        }

                    } else {
                        textCancelEdit.setText(LocString.getString(activity, R.string.EDIT_LBL_TAG));

                        //Renable Search view
                        etSearch.setEnabled(true);

                        editModeOn = false;

                        // Leaving edit mode unchecks every visible member, so the bulk actions
                        // below must collect their checked members before they trigger this click.
                        if (filteredMemberList != null && filteredMemberList.size() > 0) {
                            for (MemberItem member : filteredMemberList)
                                member.setChecked(false);
                        }

                        linearLayoutParams.height = 0;

                        ((StartupActivity) activity).onShowBottomMenu(MemberListFragment.this);

                    }

                    linearLayout.setLayoutParams(linearLayoutParams);

                    if (adapter != null) {
                        // The adapter is told the new mode after the toolbar height is set, so
                        // both change in the same click.
                        adapter.enableEditMode(editModeOn);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        //Assign top buts actions
        ((RelativeLayout) parentView.findViewById(R.id.memberListEditModeMarkSelectAllB)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    if (adapter != null) {
                        // Select-all is left to the adapter. The checked flags it sets are read
                        // back from filteredMemberList by the buttons below.
                        adapter.checkAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        ((RelativeLayout) parentView.findViewById(R.id.memberListEditModeMarkHotB)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    //Collect members to modify
                    ArrayList<MemberItem> membersToModify = new ArrayList<>();
                    for (int i = 0; i < filteredMemberList.size(); i++) {
                        MemberItem member = filteredMemberList.get(i);
                        if (member.isChecked()) {
                            member.setState(Types.MemberStateType.MEMBER_STATE_HOT);
                            membersToModify.add(member);
                        }
                    }
                    //This will set editing mode off again
                    parentView.findViewById(R.id.view_action).performClick();

                    modifyMembers(membersToModify);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        ((RelativeLayout) parentView.findViewById(R.id.memberListEditModeMarkParkedB)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    //Collect members to modify
                    ArrayList<MemberItem> membersToModify = new ArrayList<>();
                    for (int i = 0; i < filteredMemberList.size(); i++) {
                        MemberItem member = filteredMemberList.get(i);
                        if (member.isChecked()) {
                            member.setState(Types.MemberStateType.MEMBER_STATE_PARKED);
                            membersToModify.add(member);
                        }
                    }
                    //This will set editing mode off again
                    parentView.findViewById(R.id.view_action).performClick();

                    modifyMembers(membersToModify);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        ((RelativeLayout) parentView.findViewById(R.id.memberListEditModeDeleteB)).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ArrayList<MemberItem> membersToDelete = new ArrayList<>();
                ArrayList<MemberItem> membersToDeleteFilter = new ArrayList<>();
                // Stays true only when no visible row is unchecked, which chooses the delete-all
                // confirmation instead of the counted one.
                boolean didTapOnAll = true;

                if (filteredMemberList != null && filteredMemberList.size() > 0) {
                    for (int i = 0; i < filteredMemberList.size(); i++) {
                        MemberItem member = filteredMemberList.get(i);
                        if (member.isChecked()) {
                            membersToDelete.add(member);
                            membersToDeleteFilter.add(member);
                        } else {
                            didTapOnAll = false;
                        }
                    }
                }

                if (didTapOnAll) {
                    Lib.ShowAlertDialog(activity, null,
                            LocString.getString(activity, R.string.CONFIRM_DELETE_ALL_PROSPECTS),
                            LocString.getString(activity, R.string.YES_LBL_TAG),
                            LocString.getString(activity, R.string.NO_LBL_TAG),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Members are removed from both lists before the server
                                    // request, and the edit-mode click then resets checked flags
                                    // on what remains. When the request succeeds, onDeletedMembers
                                    // removes them from memberList again, which changes nothing
                                    // for members already gone.
                                    memberList.removeAll(membersToDeleteFilter);
                                    filteredMemberList.removeAll(membersToDeleteFilter);

                                    //This will set editing mode off again
                                    parentView.findViewById(R.id.view_action).performClick();

                                    // The dialog is read from the clicked view's tag, as the cast
                                    // expects from Lib.ShowAlertDialog.
                                    Dialog dialog = (Dialog) view.getTag();
                                    dialog.cancel();

                                    deleteMembers(membersToDelete);
                                }
                            }, null);
                } else {
                    // Builds the count message. For 1 checked member it is the delete message,
                    // then 1, then the singular prospect word, with a question mark; for 3 it uses
                    // 3 and the plural members word instead.
                    String confirmTextSingle = String.format("%s %s %s?", LocString.getString(activity, R.string.DELETE_CONFIRM_MSG_TAG), membersToDeleteFilter.size(), LocString.getString(activity, R.string.PROSPECT2_LBL_TAG).toLowerCase());
                    String confirmText;
                    if (membersToDeleteFilter.size() > 1)
                        confirmText = String.format("%s %s %s?", LocString.getString(activity, R.string.DELETE_CONFIRM_MSG_TAG), membersToDeleteFilter.size(), LocString.getString(activity, R.string.MEMBERS_TAG).toLowerCase());
                    else
                        confirmText = confirmTextSingle;

                    // With nothing checked and some rows unchecked, no dialog opens and nothing is
                    // deleted.
                    if (membersToDeleteFilter.size() > 0) {
                        Lib.ShowAlertDialog(activity, null,
                                confirmText,
                                LocString.getString(activity, R.string.YES_LBL_TAG),
                                LocString.getString(activity, R.string.NO_LBL_TAG),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        memberList.removeAll(membersToDeleteFilter);
                                        filteredMemberList.removeAll(membersToDeleteFilter);

                                        //This will set editing mode off again
                                        parentView.findViewById(R.id.view_action).performClick();

                                        Dialog dialog = (Dialog) view.getTag();
                                        dialog.cancel();

                                        deleteMembers(membersToDelete);
                                    }
                                }, null);
                    }
                }
            }
        });

        // Detects the soft keyboard by comparing the root view height with the visible window
        // frame. On open it hides the bottom toolbar, shows the search toolbar and disables the
        // edit button; on close it reverses each step.
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    //Tree change listener, to check whether keyboard is shown or hidden
                    final Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);
                    final int screenHeight = parentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    final int keypadHeight = screenHeight - (r.bottom - r.top);
                    // 500 px is the threshold. For example, a 2000 px root with a visible frame
                    // from 0 to 1200 gives 800, so the keyboard counts as open; a frame from 0 to
                    // 1900 gives 100, so it counts as closed.
                    if (keypadHeight > 500) {
                        // keyboard is opened
                        if (!keyboardIsOpen) {
                            shouldHideBottomToolbar(true, MemberListFragment.this);

                            // Looks for the search toolbar under one of two containers, falling
                            // back to the second. If neither is found, only the bottom toolbar and
                            // the flag change.
                            RelativeLayout rl = parentView.findViewById(R.id.memberViewEditRL);
                            if (rl == null) {
                                rl = parentView.findViewById(R.id.memberViewSubMainList2RL);
                            }
                            LinearLayout ll = null;
                            if (rl != null)
                                ll = rl.findViewById(R.id.rl_search_toolbar);
                            if (ll != null) {
                                buttonCancelEdit.setEnabled(false);
                                ll.setVisibility(View.VISIBLE);
                            }

                            keyboardIsOpen = true;
                        }
                    } else if (keyboardIsOpen) {
                        // keyboard is closed
                        RelativeLayout rl = parentView.findViewById(R.id.memberViewEditRL);
                        if (rl == null) {
                            rl = parentView.findViewById(R.id.memberViewSubMainList2RL);
                        }
                        LinearLayout ll = null;
                        if (rl != null)
                            ll = rl.findViewById(R.id.rl_search_toolbar);
                        if (ll != null) {
                            buttonCancelEdit.setEnabled(true);
                            ll.setVisibility(View.GONE);
                        }
                        shouldHideBottomToolbar(false, MemberListFragment.this);

                        keyboardIsOpen = false;
                    }
                }
            }
        };
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        onPermissionGranted = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After CALL_PHONE is granted, the pending call is placed: Lib.callPhoneIntent
                // stored its number before asking. Only while this list is on top: the details
                // screen above places its own call.
                if (intent.hasExtra("MSG_PERMISSION_NAME")) {
                    String[] permission_name = intent.getStringArrayExtra("MSG_PERMISSION_NAME");
                    if (permission_name != null) {
                        for (String permission : permission_name) {
                            switch (permission) {
                                case Manifest.permission.CALL_PHONE:
                                    // amITop is checked so that the call is placed by only one
                                    // screen when both fragments receive the same broadcast.
                                    if (activity != null && FragmentUtil.amITop(activity, MemberListFragment.this)) {
                                        if (Globals.callPhoneIntentPhoneStr != null) {
                                            Lib.callPhoneIntent(activity, Globals.callPhoneIntentPhoneStr);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(onPermissionGranted, new IntentFilter("MSG_PERMISSION_GRANTED"));

        // Keyed by this class's simple name, which lets the helper tell this screen's first-time
        // help apart from others.
        HelpViewFirstTimeUtil.showHelpView(activity, MemberListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        // The load runs once per created view. Reloads after that come only from viewMemberShare's
        // close callback.
        if (firstOnResume) {
            firstOnResume = false;
            boolean showProgress = false;
            // A progress indicator is shown here only when details must be opened after loading;
            // displayMemberDetails removes it. The helper is given the inverse flag.
            if (memberId != -1) {
                showProgress = true;
                Lib.ShowProgress(activity);
            }
            getMembersMessage(showProgress);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity)
            activity = (FragmentActivity)context;
    }

    @Override
    public void onDestroyView() {
        // Unregistering uses activity, so it must come before activity is set to null further
        // down.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onPermissionGranted);

        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        // Pending requests are stopped before the fields they call back into are cleared.
        if (serviceApiHelperGetMembersList != null) {
            serviceApiHelperGetMembersList.stopCall();
        }
        if (serviceApiHelperDeleteMembers != null) {
            serviceApiHelperDeleteMembers.stopCall();
        }
        if (serviceApiHelperModifyMembers != null) {
            serviceApiHelperModifyMembers.stopCall();
        }

        ((StartupActivity) activity).clearViewInRightMenu();

        memberList = null;
        filteredMemberList = null;
        addHistories = null;
        languagesArray = null;
        countriesArray = null;

        drawableClose = null;
        etSearch = null;
        textCancelEdit = null;
        rightActionParentView = null;
        buttonCancelEdit = null;
        txtRightAction = null;
        tvTitle = null;
        recyclerView = null;
        flagBaseUrl = null;
        detailMember = null;
        // filterByState and sortBy are nulled with the rest, so any filter or sort use after this
        // point would need a new view, which onCreateView starts again with fresh flags.
        filterByState = null;
        sortBy = null;
        adapterFilter = null;
        adapterSort = null;
        adapter = null;
        serviceApiHelperGetMembersList = null;
        serviceApiHelperDeleteMembers = null;
        serviceApiHelperModifyMembers = null;
        activity = null;
        onPermissionGranted = null;
        treeObserver = null;
        bottomSheetDialog = null;

        parentView = null;

        super.onDestroyView();
    }

    @Override
    public void onBackPressed() {
        // The rows are redrawn before the fragment is removed, and removal happens only when this
        // fragment is on top of the stack.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the night-mode bits from the current resources rather than newConfig. Colours are
        // refreshed only when night mode is defined as yes or no, not when it is undefined.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == Configuration.UI_MODE_NIGHT_NO || nightMode == Configuration.UI_MODE_NIGHT_YES) {
            handleDarkMode();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMember(MemberItem member, int position, MemberListAdapter.MemberActions action) {
        // Dispatches each adapter action to its flow. Position is used only by CHECK and
        // CHANGED_SELECTED_POS; an action not listed here does nothing.
        if (action == MemberListAdapter.MemberActions.DELETE_MEMBER) {
            deleteMember(member);
        } else if (action == MemberListAdapter.MemberActions.SHOW_DETAILS) {
            showMemberDetail(member);
        } else if (action == MemberListAdapter.MemberActions.SHOW_SHARE) {
            showShareDialog(member);
        } else if (action == MemberListAdapter.MemberActions.CHECK) {
            setMemberChecked(member, position);
        } else if (action == MemberListAdapter.MemberActions.SET_FOLLOW_UP) {
            showDateTimeSliderDialog(member);
        } else if (action == MemberListAdapter.MemberActions.CHANGE_STATE) {
            showProspectStateDialog(member);
        } else if (action == MemberListAdapter.MemberActions.CHANGED_SELECTED_POS) {
            changeSelectedPos(position);
        }

    }

    /**
     * Re-applies toolbar image colours, the filter icons and the title colours, and redraws both
     * the member list and the sort list. The filter adapter is refreshed through setItemIcons.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

        changeFilterIconsInDarkMode();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (adapterSort != null) {
            adapterSort.notifyDataSetChanged();
        }

        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        setDarkModeColors();
    }

    /**
     * Looks the search field up again instead of using the etSearch field, then hides the keyboard
     * and refilters with the current text.
     */
    private void performSearch() {
        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearch);

        this.applyFilter();
    }

    /**
     * Clearing the text before applyFilter makes the refilter show every member that passes the
     * state filter.
     */
    private void cancelSearch() {
        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        etSearch.setText("");

        enableSearch(false);

        this.applyFilter();
    }

    /**
     * setFilter and setSort must run before the menu opens. On first use they build the two lists;
     * later they sync the highlighted rows with the applied choices. Picks stay in the temp fields
     * until Apply or Reset.
     */
    private void openFilterSortMenu() {
        setFilter();
        setSort();

        View.OnClickListener onApplied = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Filter row 0 means no filter, and row n maps to state n - 1. For example, row 3
                // applies MemberStateType.of(2).
                if (tempFilterByState == 0) {
                    filterByState = Types.MemberStateType.MEMBER_STATE_MAX_VALUE;
                } else {
                    filterByState = Types.MemberStateType.of(tempFilterByState - 1);
                }

                // The sort row index is the sort value itself, so no offset is applied, unlike the
                // filter.
                sortBy = Types.MemberSortType.of(tempSortBy);
                applyFilter();

                closeFilterSortMenu();
            }
        };

        View.OnClickListener onReset = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset clears the state filter but picks the last-name sort rather than
                // MEMBER_SORT_MAX_VALUE, so applyFilter sorts with MemberItemComparator, the
                // comparator used on load.
                filterByState = Types.MemberStateType.MEMBER_STATE_MAX_VALUE;
                adapterFilter.setSelectedPos(0);
                sortBy = Types.MemberSortType.MEMBER_SORT_LAST_NAME;
                adapterSort.setSelectedPos(sortBy.getValue());
                // The pending choices follow, so a later Apply keeps what the rows now show.
                tempFilterByState = 0;
                tempSortBy = sortBy.getValue();

                applyFilter();
                closeFilterSortMenu();
            }
        };

        StartupActivity act = ((StartupActivity) activity);
        act.setViewInRightMenu(rightActionParentView, onApplied, onReset);
        act.openRightMenu();

        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearch);
    }

    private void closeFilterSortMenu() {
        ((StartupActivity) activity).closeRightMenu(null);
    }

    /**
     * Rebuilds the icon list in the same row layout setFilter uses: first the X icon for no
     * filter, then one icon per state from 0 up to MEMBER_STATE_MAX_VALUE minus one. It does
     * nothing until the filter adapter exists.
     */
    private void changeFilterIconsInDarkMode() {
        if (adapterFilter != null) {
            ArrayList<SelectableListAdapter.ListItemIcons> filterItemIcons = new ArrayList<>();
            filterItemIcons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_x, Color.BLACK));

            for (int i = 0; i < Types.MemberStateType.MEMBER_STATE_MAX_VALUE.getValue(); i++) {
                filterItemIcons.add(new SelectableListAdapter.ListItemIcons(Types.MemberStateType.of(i).getImageForStateWhite(), Types.MemberStateType.of(i).getColor(activity), false));
            }

            adapterFilter.setItemIcons(filterItemIcons);
        }
    }

    private void setMemberChecked(MemberItem member, int position) {
        // Writes the member reported by the adapter back into filteredMemberList at the row's
        // position.
        filteredMemberList.set(position, member);
    }

    /**
     * Rebuilds the visible list in three passes: a case-insensitive name search, then the state
     * filter, then the chosen sort. It hands the result to the adapter and toggles the empty view.
     * It requires a live view and adapter.
     */
    private void applyFilter() {
        filteredMemberList.clear();

        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        // The search text is trimmed and upper-cased once, so matching is case-insensitive. For
        // example, "ann " becomes "ANN", which matches a member named Anna Lee.
        String filter = etSearch.getText().toString().trim().toUpperCase();
        if (filter.length() > 0) {
            for (MemberItem member : memberList) {
                // The name is first name, a space and last name, with null parts skipped. A member
                // with only a last name "Lee" gives " Lee", which still matches "LEE".
                String memberName = "";
                if (member.getFirstName() != null) {
                    memberName = member.getFirstName();
                }
                if (member.getLastName() != null) {
                    memberName = memberName + " " + member.getLastName();
                }

                if (memberName.toUpperCase().contains(filter)) {
                    filteredMemberList.add(member);
                }
            }
        } else {
            filteredMemberList.addAll(memberList);
        }

        // Members whose state differs are collected first and then removed, because removing from
        // the list while iterating it would throw.
        if (filterByState != Types.MemberStateType.MEMBER_STATE_MAX_VALUE) {
            ArrayList<MemberItem> filterMemberList = new ArrayList<>();

            for (MemberItem member : filteredMemberList) {
                if (member.getState() != filterByState) {
                    filterMemberList.add(member);
                }
            }

            filteredMemberList.removeAll(filterMemberList);
        }

        // First-name and activity sorts use their own comparators, and every other sort value
        // falls back to MemberItemComparator.
        if (sortBy != Types.MemberSortType.MEMBER_SORT_MAX_VALUE) {
            if (sortBy == Types.MemberSortType.MEMBER_SORT_FIRST_NAME) {
                Collections.sort(filteredMemberList, new MemberItemComparatorFirstName());
            } else if (sortBy == Types.MemberSortType.MEMBER_SORT_ACTIVITY) {
                Collections.sort(filteredMemberList, new MemberItemComparatorActivity());
            } else {
                Collections.sort(filteredMemberList, new MemberItemComparator());
            }
        }

        // The same list instance is passed on every call, so the adapter shows whatever the list
        // holds after this refill.
        adapter.setMemberList(filteredMemberList);

        View emptyView = parentView.findViewById(R.id.empty_view);
        if (filteredMemberList.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    private void keyboardToolbarSearchCloseCB() {
        // hide keyboard, reset search results
        cancelSearch();
    }

    private void showProspectStateDialog(MemberItem member) {
        showChangeProspectStateDialog(member);
    }

    private void changeSelectedPos(int position) {
        // Called when the adapter reports a new selected position. The list scrolls until that row
        // is visible.
        recyclerView.smoothScrollToPosition(position);
    }

    /**
     * While searching, the filter-and-sort entry is made unclickable. Disabling search hides the
     * keyboard and makes the entry clickable again.
     */
    private void enableSearch(boolean enable) {
        EditText etSearch = parentView.findViewById(R.id.et_search_list);
        LinearLayout llRightAction = parentView.findViewById(R.id.ll_right_action);
        if (enable) {
            llRightAction.setClickable(false);
        } else {
            Lib.hideSoftKeyboard(activity, etSearch);
            llRightAction.setClickable(true);
        }
    }

    /**
     * The filter list has one more row than there are states: row 0 is the upper-cased no-filter
     * label and row i + 1 is state i. A tap only records the row in tempFilterByState; nothing is
     * filtered until Apply.
     */
    private void setFilter() {
        if (adapterFilter == null) {
            ArrayList<String> filterItems = new ArrayList<>();
            ArrayList<SelectableListAdapter.ListItemIcons> filterItemIcons = new ArrayList<>();

            filterItems.add(LocString.getString(activity, R.string.NO_FILTER_LBL_TAG).toUpperCase());
            filterItemIcons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_x, Color.BLACK));

            for (int i = 0; i < Types.MemberStateType.MEMBER_STATE_MAX_VALUE.getValue(); i++) {
                filterItems.add(Types.MemberStateType.of(i).getString(activity));
                filterItemIcons.add(new SelectableListAdapter.ListItemIcons(Types.MemberStateType.of(i).getImageForStateWhite(), Types.MemberStateType.of(i).getColor(activity), false));
            }

            RecyclerView recyclerViewFilter = rightActionParentView.findViewById(R.id.rv_filter);
            DividerItemDecoration dividerProspectItemDecoration = new DividerItemDecoration(this.activity,
                    DividerItemDecoration.VERTICAL);
            Drawable dividerProspectDrawable = ContextCompat.getDrawable(this.activity,
                    R.drawable.background_recycler_divider_transparent);
            if (dividerProspectDrawable != null) {
                dividerProspectItemDecoration.setDrawable(dividerProspectDrawable);
            }
            recyclerViewFilter.setHasFixedSize(true);
            recyclerViewFilter.setLayoutManager(new LinearLayoutManager(this.activity));
            // The last argument, 0, starts the filter list on row 0, matching tempFilterByState's
            // initial value.
            adapterFilter = new SelectableListAdapter(filterItems, null, filterItemIcons, 0);
            adapterFilter.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int pos, int oldPos) {
                    adapterFilter.setSelectedPos(oldPos);
                    tempFilterByState = pos;
                }
            });

            recyclerViewFilter.addItemDecoration(dividerProspectItemDecoration);
            recyclerViewFilter.setAdapter(adapterFilter);
            ViewCompat.setNestedScrollingEnabled(recyclerViewFilter, false);
        } else {
            // The adapter is reused on later openings. Only the highlight, the pending pick and the
            // icons are brought back in line with the applied filter, using the same +1 row offset.
            if (tempFilterByState != filterByState.getValue()) {
                changeFilterIconsInDarkMode();

                if (filterByState == Types.MemberStateType.MEMBER_STATE_MAX_VALUE) {
                    adapterFilter.setSelectedPos(0);
                    tempFilterByState = 0;
                } else {
                    adapterFilter.setSelectedPos(filterByState.getValue() + 1);
                    tempFilterByState = filterByState.getValue() + 1;
                }
            } else {
                changeFilterIconsInDarkMode();
            }
        }
    }

    /**
     * Builds one row per sort type, from 0 up to MEMBER_SORT_MAX_VALUE minus one, so the max value
     * itself is never offered. Later openings reset the highlight and tempSortBy to the applied
     * sort when they differ.
     */
    private void setSort() {
        if (adapterSort == null) {
            ArrayList<String> sortItems = new ArrayList<>();
            for (int i = 0; i < Types.MemberSortType.MEMBER_SORT_MAX_VALUE.getValue(); i++) {
                sortItems.add(Types.MemberSortType.of(i).getString(activity));
            }

            RecyclerView recyclerViewSort = rightActionParentView.findViewById(R.id.rv_sort);
            DividerItemDecoration dividerProspectItemDecoration = new DividerItemDecoration(this.activity,
                    DividerItemDecoration.VERTICAL);
            Drawable dividerProspectDrawable = ContextCompat.getDrawable(this.activity,
                    R.drawable.background_recycler_divider_transparent);
            if (dividerProspectDrawable != null) {
                dividerProspectItemDecoration.setDrawable(dividerProspectDrawable);
            }
            recyclerViewSort.setHasFixedSize(true);
            recyclerViewSort.setLayoutManager(new LinearLayoutManager(this.activity));
            // Starts on row 0 while sortBy is still MEMBER_SORT_MAX_VALUE, so the highlight does
            // not show an applied sort until one is chosen.
            adapterSort = new SelectableListAdapter(sortItems, null, null, 0);
            adapterSort.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int pos, int oldPos) {
                    adapterSort.setSelectedPos(oldPos);
                    tempSortBy = pos;
                }
            });

            recyclerViewSort.addItemDecoration(dividerProspectItemDecoration);
            recyclerViewSort.setAdapter(adapterSort);
            ViewCompat.setNestedScrollingEnabled(recyclerViewSort, false);
        } else {
            // sortBy.getValue() here can be the max value, one past the last row, if no sort was
            // ever applied.
            if (tempSortBy != sortBy.getValue()) {
                adapterSort.setSelectedPos(sortBy.getValue());
                tempSortBy = sortBy.getValue();
            }
        }
    }

    /**
     * Opens the media grid for the member. When it closes, the whole list is reloaded with
     * progress, which also refreshes any member changed there.
     */
    private void viewMemberShare(MemberItem memberItem) {
        MediaGridFragment mediaGridDialog = MediaGridFragment.newInstance("1", null, Globals.getTitleForUrlIcon(activity, "media"), LocString.getString(activity, R.string.NEW_MEMBER_LBL_TAG), memberItem, true);
        mediaGridDialog.setListener(new MediaGridFragment.MediaGridViewListener() {
            @Override
            public void onClosedView() {
                getMembersMessage(true);
            }
        });
        FragmentUtil.add(activity, mediaGridDialog, true);
    }

    /**
     * Hands the details screen the data stored by the last load and routes its update, reminder
     * and delete callbacks back into this fragment's list handlers.
     */
    private void showMemberDetail(MemberItem member) {
        this.detailMember = member;
        MemberDetailsFragment memberDetailsDialog = MemberDetailsFragment.newInstance(detailMember, addHistories, languagesArray, countriesArray, flagBaseUrl, showProspectTransparency);
        memberDetailsDialog.setListener(new MemberDetailsFragment.MemberDetailsFragmentListener() {
            @Override
            public void onMemberUpdated(MemberItem member) {
                onMemberChanged(member);
            }

            @Override
            public void onMemberUpdatedReminder(int memberId, Calendar newTime) {
                onMemberChangedReminder(memberId, newTime);
            }

            @Override
            public void onMemberDeleted(MemberItem member) {
                onDeletedMember(member);
            }
        });
        FragmentUtil.add(activity, memberDetailsDialog, true);
    }

    /**
     * Builds the member's action sheet. Call and text are wired only when a telephone number is
     * non-empty, and email only when an address is non-empty; missing ones keep no listener and
     * are greyed with the state-1 colour. Each wired action dismisses the sheet afterwards.
     */
    private void showShareDialog(MemberItem member) {
        View memberPopupMenuView = LayoutInflater.from(activity).inflate(R.layout.view_member_popup_menu, null);
        Button moreCallB = memberPopupMenuView.findViewById(R.id.memberListMoreCallB);
        Button moreTextB = memberPopupMenuView.findViewById(R.id.memberListMoreTextB);
        Button moreEmailB = memberPopupMenuView.findViewById(R.id.memberListMoreEmailB);
        ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberListMoreShareIV), ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberListMoreDetailIV), ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberListMoreReminderIV), ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberListMoreDeleteIV), ColorStateList.valueOf(Branding.appDefaultColorDark));

        int colorPhoneEmailNotExists = ContextCompat.getColor(activity, R.color.color_state_1);
        if (member.getTelephone() != null && member.getTelephone().length() > 0) {
            moreCallB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lib.callPhoneIntent(activity, member.getTelephone());

                    bottomSheetDialog.dismiss();
                }
            });
            moreTextB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lib.sendTextIntent(activity, member.getTelephone());

                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberDetailHeaderCallIV), ColorStateList.valueOf(colorPhoneEmailNotExists));
            ((TextView) memberPopupMenuView.findViewById(R.id.memberDetailHeaderTextTV)).setTextColor(colorPhoneEmailNotExists);
            ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberDetailHeaderTextIV), ColorStateList.valueOf(colorPhoneEmailNotExists));
            ((TextView) memberPopupMenuView.findViewById(R.id.memberDetailHeaderCallTV)).setTextColor(colorPhoneEmailNotExists);
        }

        if (member.getEmail() != null && member.getEmail().length() > 0) {
            moreEmailB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lib.sendEmailIntent(activity, member.getEmail());

                    bottomSheetDialog.dismiss();
                }
            });
        } else {
            ImageViewCompat.setImageTintList((ImageView) memberPopupMenuView.findViewById(R.id.memberDetailHeaderEmailIV), ColorStateList.valueOf(colorPhoneEmailNotExists));
            ((TextView) memberPopupMenuView.findViewById(R.id.memberDetailHeaderEmailTV)).setTextColor(colorPhoneEmailNotExists);
        }

        RelativeLayout rlShare = memberPopupMenuView.findViewById(R.id.memberListMoreShareRL);
        TextView tvShare = memberPopupMenuView.findViewById(R.id.memberListMoreShareTV);
        Lib.setDarkModeBackgroundColor(activity, rlShare);
        Lib.setDarkModeTextColor(activity, tvShare);
        rlShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMemberShare(member);

                bottomSheetDialog.dismiss();
            }
        });

        RelativeLayout rlDetail = memberPopupMenuView.findViewById(R.id.memberListMoreDetailRL);
        TextView tvDetail = memberPopupMenuView.findViewById(R.id.memberListMoreDetailTV);
        Lib.setDarkModeBackgroundColor(activity, rlDetail);
        Lib.setDarkModeTextColor(activity, tvDetail);
        rlDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemberDetail(member);

                bottomSheetDialog.dismiss();
            }
        });

        RelativeLayout rlReminder = memberPopupMenuView.findViewById(R.id.memberListMoreReminderRL);
        TextView tvReminder = memberPopupMenuView.findViewById(R.id.memberListMoreReminderTV);
        Lib.setDarkModeBackgroundColor(activity, rlReminder);
        Lib.setDarkModeTextColor(activity, tvReminder);
        rlReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeSliderDialog(member);

                bottomSheetDialog.dismiss();
            }
        });

        RelativeLayout rlDelete = memberPopupMenuView.findViewById(R.id.memberListMoreDeleteRL);
        TextView tvDelete = memberPopupMenuView.findViewById(R.id.memberListMoreDeleteTV);
        Lib.setDarkModeBackgroundColor(activity, rlDelete);
        Lib.setDarkModeTextColor(activity, tvDelete);
        rlDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMember(member);

                bottomSheetDialog.dismiss();
            }
        });

        StartupActivity.setColorToImages((ViewGroup) memberPopupMenuView);

        // The sheet title joins the first and last name as they are, so a null part appears as the
        // text "null".
        String memberName = member.getFirstName() + " " + member.getLastName();
        bottomSheetDialog = new CustomBottomSheetGenericDialogFragment(activity, memberName, memberPopupMenuView);
        bottomSheetDialog.show();
    }

    private void setDarkModeColors() {
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        textCancelEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
    }

    /**
     * Handles a successful list load. It replaces memberList with the response list sorted by
     * MemberItemComparator and stores the extra data for the details screen. It opens pending
     * details, then refilters and shows the content.
     */
    private void showMembersList(MembersResponse membersResponseData) {
        memberList = membersResponseData.getMembers();
        Collections.sort(memberList, new MemberItemComparator());

        showProspectTransparency = false;
        // Only the value 1 turns transparency on; any other value leaves it off.
        if (membersResponseData.getShowProspectTransparency() == 1) {
            showProspectTransparency = true;
        }

        flagBaseUrl = membersResponseData.getFlagBaseUrl();
        // Each optional part is read in its own try block, so a failure in one leaves that part
        // null without stopping the load.
        try {
            countriesArray = membersResponseData.getCountries();
        } catch (Exception e) {
            countriesArray = null;
        }

        try {
            languagesArray = membersResponseData.getLanguages();
        } catch (Exception e) {
            languagesArray = null;
        }

        addHistories = null;
        try {
            // Copied before sorting by ascending sequence. For example, sequences 3, 1 and 2 end
            // up in the order 1, 2, 3.
            addHistories = new ArrayList<>(membersResponseData.getAddHistories());
            Collections.sort(addHistories, new Comparator<HistoryItemAdd>() {
                @Override
                public int compare(HistoryItemAdd lhs, HistoryItemAdd rhs) {
                    return lhs.sequence - rhs.sequence;
                }
            });
        } catch (Exception e) {
            addHistories = null;
        }

        // Runs before applyFilter, so the details screen is added while the list refresh follows
        // on this fragment underneath.
        displayMemberDetails(memberId);

        applyFilter();
        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
    }

    /**
     * With -1 it does nothing. Otherwise it searches memberList for the first matching id, removes
     * the progress shown in onResume and opens the details if a member is set.
     */
    public void displayMemberDetails(int memberId) {
        if (memberId != -1) {
            this.memberId = memberId;

            for (MemberItem member : memberList) {
                if (member.getMemberId() == this.memberId) {
                    this.detailMember = member;
                    break;
                }
            }

            Lib.RemoveProgress();

            if(this.detailMember != null) {
                showMemberDetail(detailMember);
            }
            // Shown once: later reloads (after a share) stay where the user is.
            this.memberId = -1;
        }
    }

    /**
     * Starts the picker at the member's reminder, or else at the next full hour. For example,
     * 14:37 becomes 15:37 after adding an hour and then 15:00:00.000 once minutes, seconds and
     * milliseconds are cleared.
     */
    private void showDateTimeSliderDialog(MemberItem member) {
        Calendar newTime = Calendar.getInstance();
        if(member.getReminderScheduleDateTime() != null) {
            newTime = member.getReminderScheduleDateTime();
        } else {
            newTime.add(Calendar.HOUR, 1);
            newTime.set(Calendar.MINUTE, 0);
            newTime.set(Calendar.SECOND, 0);
            newTime.set(Calendar.MILLISECOND, 0);
        }

        Lib.showDateTimePicker(activity, newTime, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar dateTime) {
                try {
                    // Times before now are rejected with an alert. Otherwise the reminder and its
                    // display string are set locally and sent to the server.
                    if(dateTime.before(Calendar.getInstance())) {
                        Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                    } else {
                        String reminderTime = Lib.DateTimeCalendarToLocalPrintable3(dateTime) + " " + Lib.DateTimeCalendarToLocalTime2(dateTime);
                        member.setReminderScheduleDateTime(dateTime);
                        member.setReminderScheduleDateTimeStr(reminderTime);
                        modifyMember(member);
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

    /**
     * Unlike the filter list there is no no-filter row, so row i is state i. A pick that equals
     * the member's current state sends nothing.
     */
    private void showChangeProspectStateDialog(MemberItem member) {
        ArrayList<String> states = new ArrayList<>();
        ArrayList<SelectableListAdapter.ListItemIcons> filterItemIcons = new ArrayList<>();

        for (int i = 0; i < Types.MemberStateType.MEMBER_STATE_MAX_VALUE.getValue(); i++) {
            Types.MemberStateType state = Types.MemberStateType.of(i);
            states.add(state.getString(activity));
            filterItemIcons.add(new SelectableListAdapter.ListItemIcons(state.getImageForStateWhite(), state.getColor(activity), false));
        }

        CustomBottomSheetListDialogFragment popupStateDialog = new CustomBottomSheetListDialogFragment(activity, null, LocString.getString(activity, R.string.UPDATE_MEMBER_STATUS_LBL_TAG), states, null, filterItemIcons, false, true, false, null, new CustomBottomSheetListDialogFragment.OnCustomBottomSheetListDialogFragmentListener() {
            @Override
            public void onItemClicked(int position) {
                Types.MemberStateType state = Types.MemberStateType.of(position);
                if (member.getState() != state) {
                    member.setState(state);
                    modifyMember(member);
                }
            }
        });
        popupStateDialog.show();
    }

    /**
     * Replaces the first memberList entry with the same id, then refilters. If no entry matches,
     * the list is unchanged but still refiltered.
     */
    private void onMemberChanged(MemberItem updatedMember) {
        for (int i = 0; i < memberList.size(); i++) {
            if (memberList.get(i).getMemberId() == updatedMember.getMemberId()) {
                memberList.set(i, updatedMember);
                break;
            }
        }
        applyFilter();
    }

    /**
     * Same lookup as onMemberChanged, but only the reminder time is set on the stored member.
     * Called from the details screen's reminder callback.
     */
    void onMemberChangedReminder(int memberId, Calendar newTime) {
        for (int i = 0; i < memberList.size(); i++) {
            if (memberList.get(i).getMemberId() == memberId) {
                MemberItem member = memberList.get(i);
                member.setReminderScheduleDateTime(newTime);
                memberList.set(i, member);
                break;
            }
        }

        applyFilter();
    }

    /**
     * Removes the member by equality, refilters, and then closes the screens stacked above this
     * list, such as the details that reported the deletion.
     */
    private void onDeletedMember(MemberItem deletedMember) {
        memberList.remove(deletedMember);
        applyFilter();

        FragmentUtil.removeUntilClassName(activity, MemberListFragment.class.getSimpleName());
    }

    private void onDeletedMembers(ArrayList<MemberItem> deletedMembers) {
        for (MemberItem deletedMember : deletedMembers)
            memberList.remove(deletedMember);
        applyFilter();
    }

    /**
     * Used for both message and HTTP failures. When the app is visible it restores the content,
     * removes any progress and shows the error; otherwise it only sets the inherited pendingPop
     * flag. Exceptions here are printed and dropped.
     */
    private void onFailureResponse() {
        try {
            if (NmApplication.isActivityVisible()) {
                onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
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
     * Shows a generic error. Both the OK button and dismissing the dialog lead to backBtnCB.
     */
    private void onError() {
        Lib.ShowAlertDialog(activity, null,
                LocString.getString(activity, R.string.ERROR_MSG),
                LocString.getString(activity, R.string.OK_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View view) {
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.cancel();

                        backBtnCB();
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        backBtnCB();
                    }
                });
    }

    /*--------------------------------------------------------------------------------------------*/
    /*-- API CALLS -------------------------------------------------------------------------------*/
    /*--------------------------------------------------------------------------------------------*/
    private void getMembersMessage(boolean showProgress) {
        // Requests the member list; a successful response goes to showMembersList and either
        // failure to onFailureResponse.
        RequestObject msg = new RequestObject(MembersMessage.create(), Constants.MsgTypeMemberList);
        serviceApiHelperGetMembersList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetMembersList.enqueue(msg, !showProgress, new ServiceApiHelper.CallBack<MembersResponse>() {
            @Override
            public void onMsgReceive(final MembersResponse membersResponse) {
                showMembersList(membersResponse);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Sends all selected ids in one delete request. Only after success are those members removed
     * from memberList and the list refiltered.
     */
    private void deleteMembers(ArrayList<MemberItem> membersToDelete) {
        List<Integer> memberIdsList = new ArrayList<>();
        for (MemberItem member : membersToDelete) {
            memberIdsList.add(member.getMemberId());
        }

        RequestObject msg = new RequestObject(MemberDeleteMessage.create(memberIdsList), Constants.MsgTypeMemberDelete);
        serviceApiHelperDeleteMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteMembers.enqueue(msg, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject crap) {
                onDeletedMembers(membersToDelete);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Sends a separate modify request per member, so each success refilters on its own and
     * serviceApiHelperModifyMembers ends up holding the helper from the last request.
     */
    private void modifyMembers(List<MemberItem> membersToModify) {
        for (final MemberItem memberItem : membersToModify) {
            modifyMember(memberItem);
        }
    }

    /**
     * On success the same MemberItem, already changed locally, is put back into memberList by id.
     */
    private void modifyMember(final MemberItem memberItem) {
        RequestObject msg = new RequestObject(MemberModifyMessage.create(memberItem), Constants.MsgTypeMemberModify);
        serviceApiHelperModifyMembers = ServiceApiHelper.getInstance(activity);
        serviceApiHelperModifyMembers.enqueue(msg, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject crap) {
                onMemberChanged(memberItem);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailureResponse();
            }

            @Override
            public void onHttpFailure() {
                onFailureResponse();
            }
        });
    }

    /**
     * Confirms with the member's name placed into the localized format string. Yes sends a
     * one-member delete and closes the dialog; no is left to the dialog's default handling.
     */
    private void deleteMember(final MemberItem memberItem) {
        String memberName = memberItem.getFirstName() + " " + memberItem.getLastName();
        String title = String.format(LocString.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), memberName);
        Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.DELETE_LBL_TAG), title,
                LocString.getString(activity, R.string.YES_LBL_TAG),
                LocString.getString(activity, R.string.NO_LBL_TAG),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<MemberItem> membersToDelete = new ArrayList<>();
                        membersToDelete.add(memberItem);
                        deleteMembers(membersToDelete);
                        Dialog dialog = (Dialog) view.getTag();
                        dialog.cancel();
                    }
                }, null);
    }

}
