/*
 * Shows the user's text-message groups as a searchable list and lets the user add, rename and
 * delete groups, open a group's messages, or fetch subscription info. onResume fetches the list
 * once per created view, and onGetListGroupText parses the JSON reply into groups and sorts it.
 * applySearch then filters groups by the search box into filteredGroupInfoList and sets a fresh
 * GroupTextGroupInfoListAdapter. Add, edit and delete replies patch groups in place and then
 * re-run applySearch, the one step every path uses to rebuild the visible list. A layout listener
 * swaps the bottom toolbar for a search toolbar while the soft keyboard is open, and two local
 * broadcasts about member changes trigger a re-filter.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.GroupTextGroupMember;
import com.pridalor.nm.model.GroupTextGroups;
import com.pridalor.nm.model.GroupTextListComparator;
import com.pridalor.nm.model.GroupTextListMembersComparator;
import com.pridalor.nm.model.message.GroupTextAddMessage;
import com.pridalor.nm.model.message.GroupTextDeleteGroupMessage;
import com.pridalor.nm.model.message.GroupTextEditGroupMessage;
import com.pridalor.nm.model.message.GroupTextListMessage;
import com.pridalor.nm.model.message.GroupTextSubscriptionMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.GroupTextGroupInfoListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupTextListFragment extends ExtListFragment {
    /**
     * Set in onAttach and used as the context for resources, dialogs, requests and fragment
     * navigation. The fragment lifecycle runs onAttach before onCreateView, which already needs
     * this field to load the font.
     */
    private FragmentActivity activity = null;
    /**
     * Full, sorted group list from the last list reply. It stays null until onGetListGroupText
     * runs, which applySearch checks for. Add, edit and delete replies change it in place.
     */
    private GroupTextGroups groups;
    /**
     * The groups currently shown. applySearch replaces it with a new list on each call. The row
     * click handler indexes it by list position, so its order must match the rows on screen.
     */
    public List<GroupTextGroupInfo> filteredGroupInfoList = new ArrayList();
    /**
     * Each request's helper is kept in a field so onDestroyView can stop it. subscriptionGroupText
     * also stores its helper in serviceApiHelperEditGroupText.
     */
    private ServiceApiHelper serviceApiHelperGetListGroupText;
    private ServiceApiHelper serviceApiHelperAddGroupText;
    private ServiceApiHelper serviceApiHelperDeleteGroupText;
    private ServiceApiHelper serviceApiHelperEditGroupText;
    /**
     * The name dialog that is currently open. Its button handlers reach the EditText and dismiss
     * the dialog through this field, because the listeners are built before
     * Lib.ShowAlertDialogWithInput returns the dialog.
     */
    private Dialog addGroupD;
    /**
     * True from onCreateView until the first onResume after it, so the list is fetched once per
     * created view rather than on every resume.
     */
    private boolean firstOnResume;
    private Typeface font;
    /**
     * Group chosen for renaming from the long-press menu. While it is non-null, the name dialog's
     * OK sends an edit instead of an add. Both dialog buttons reset it to null, so the next dialog
     * opened from the footer adds a group.
     */
    private GroupTextGroupInfo editGroupInfo;
    /**
     * Keyboard height last recorded by the layout listener. Together with keyboardIsOpen it lets
     * repeat layout passes that report the same open keyboard be skipped.
     */
    private int prevKeyboardHeight = 0;
    private boolean keyboardIsOpen = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // parentView is kept and used later by the handlers and server replies to find views. The
        // layout is inflated without attaching to container, as a fragment view must be.
        parentView = inflater.inflate(R.layout.fragment_list_group_text, container, false);
        // Reset here so a view recreated from the back stack fetches the list again on its next
        // onResume.
        firstOnResume = true;
        addGroupD = null;
        editGroupInfo = null;

        //header of page
        View headerMainLL = parentView.findViewById(R.id.groupListheader);
        headerMainLL.setBackgroundColor(Branding.appDefaultColor);

        //Bottom menu
        RelativeLayout footerLL = (RelativeLayout) parentView.findViewById(R.id.groupListsubMainListView2FooterRL);
        footerLL.setBackgroundColor(Branding.appToolbarColor);

        //header in the page
        RelativeLayout header2RL = (RelativeLayout) parentView.findViewById(R.id.groupListsubmain2RL);
        header2RL.setBackgroundColor(Branding.appToolbarColor);

        //Center button in bottom bar
        Button callUsB = (Button) parentView.findViewById(R.id.groupListButtonFooterCenter);
        Lib.setGradientDrawableColor(callUsB, Color.WHITE);
        callUsB.setBackgroundColor(Branding.appDefaultColor);

        // One Typeface from the branding font asset is reused for the title, the empty-list text
        // and the footer lines.
        font = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);
        TextView emptyListTV = (TextView)parentView.findViewById(R.id.emptyListTV);
        emptyListTV.setTypeface(font, Typeface.NORMAL);
        emptyListTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        //Back button
        Button backB = (Button) parentView.findViewById(R.id.groupListButtonMainMenuSubMainList2);
        Lib.setGradientDrawableColor(backB, Color.WHITE);
        backB.setBackgroundColor(Branding.appDefaultColor);
        backB.setTextColor(Color.WHITE);
        backB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                backBtnCB();
            }
        });

        //Image hamburger
        ImageView hamburgerIV = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        Picasso.get().load(Branding.backgroundImgBaseUrl  + "/icon_menu.png").into(hamburgerIV);

        //Title text in header
        TextView titleTV = (TextView)parentView.findViewById(R.id.groupListnameSubMainList2TV);
        titleTV.setTextColor(Color.WHITE);
        titleTV.setText(LocString.getString(activity, R.string.GROUPS_TAG));
        titleTV.setTypeface(font);

        //Left button in bottom menu(close)
        Button keyboardToolbarSearchCloseB = (Button) parentView.findViewById(R.id.groupListkeyboardToolbarLeftEntryB);
        keyboardToolbarSearchCloseB.setBackgroundColor(Branding.appDefaultColor);
        keyboardToolbarSearchCloseB.setTextColor(Color.WHITE);
        keyboardToolbarSearchCloseB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        //Right button in bottom menu(search)
        Button keyboardToolbarSearchSearchB = (Button) parentView.findViewById(R.id.groupListkeyboardToolbarRightEntryB);
        keyboardToolbarSearchSearchB.setBackgroundColor(Branding.appDefaultColor);
        keyboardToolbarSearchSearchB.setTextColor(Color.WHITE);
        keyboardToolbarSearchSearchB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchSearchCB();
            }
        });

        //Bottom search
        EditText seachableET = (EditText) parentView.findViewById(R.id.groupListsearchListET);
        // Only the keyboard's search action is consumed, and it runs the filter. Returning false
        // for any other action leaves it to the default handling.
        seachableET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    performSearch();
                    return true;
                }else{
                    return false;
                }
            }
        });

        //Soft keyboard listener
        final View activityRootView = parentView.findViewById(R.id.groupListViewSubMainList2RL);
        // Runs on each layout pass of the root view. The keyboard is detected by comparing the
        // visible window frame with the root view height, since no open or close event is used
        // here.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Skips all the work while parentView is null, because every step below
                        // looks views up through it.
                        if (GroupTextListFragment.this.parentView != null) {
                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = activityRootView.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - r.bottom;
                            RelativeLayout toolbarBottomRL = (RelativeLayout)parentView.findViewById(R.id.groupListkeyboardToolbarBottomRL);
                            // A height of 50 px or less counts as closed, so a small inset is not
                            // taken for a keyboard. Example: root height 1920 and r.bottom 1080
                            // give 840, so the search toolbar opens. r.bottom 1872 gives 48, which
                            // counts as closed.
                            if (keypadHeight > 50 && keypadHeight < screenHeight) {
                                // keyboard is opened
                                if (keyboardIsOpen && prevKeyboardHeight == keypadHeight) {
                                    // ignore soft keyboard opened two consecutive times with same height
                                } else {
                                    // show the search toolbar and hide the bottom toolbar
                                    RelativeLayout keyboardToolbarSearchRL = (RelativeLayout) parentView.findViewById(R.id.groupListkeyboardToolbarSearchRL);
                                    // The search toolbar uses the half-transparent brand color.
                                    // The bottom toolbar is made INVISIBLE rather than GONE, so it
                                    // keeps its space in the layout.
                                    keyboardToolbarSearchRL.setBackgroundColor(Branding.appDefaultColorAlpha50);
                                    keyboardToolbarSearchRL.setVisibility(View.VISIBLE);
                                    keyboardIsOpen = true;
                                    // Recording the height means a later pass with a different
                                    // height runs this branch again and stores the new value.
                                    prevKeyboardHeight = keypadHeight;
                                    toolbarBottomRL.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                // keyboard is closed
                                if (keyboardIsOpen) {
                                    // Show the bottom toolbar and hide the search toolbar
                                    RelativeLayout keyboardToolbarSearchRL = (RelativeLayout) parentView.findViewById(R.id.groupListkeyboardToolbarSearchRL);
                                    if (keyboardToolbarSearchRL != null)
                                        keyboardToolbarSearchRL.setVisibility(View.INVISIBLE);

                                    keyboardIsOpen = false;
                                    toolbarBottomRL.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    }

                });

        //Right Button in bottom bar
        Button footerRightB = (Button) parentView.findViewById(R.id.groupListButtonFooterRight);
        Lib.setGradientDrawableColor(footerRightB, Color.WHITE);
        footerRightB.setTextColor(Branding.appDefaultColor);
        footerRightB.setVisibility(View.VISIBLE);
        footerRightB.setText(LocString.getString(activity, R.string.ADD_GROUP_TAG));
        int textWidth = Lib.getTextWidth(footerRightB);
        // Width is the measured text width plus 20 dp, and height is a fixed 25 dp. Example: with
        // 120 px of text and converDpToPixel(activity,20) returning 40, the button is 160 px wide.
        // It is pinned bottom-right with 5 dp right and 4 dp bottom margins.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(textWidth + Lib.converDpToPixel(activity,20), Lib.converDpToPixel(activity,25));
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param.setMargins(0, 0, Lib.converDpToPixel(activity,5), Lib.converDpToPixel(activity, 4));
        footerRightB.setLayoutParams(param);

        footerRightB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Opens with an empty prefill. The dialog adds a new group, because editGroupInfo
                // is only set by the long-press menu and both dialog buttons clear it.
                showNewGroupDialog("");
            }
        });

        //Left button in bottom bar
        Button footerLeftB = (Button) parentView.findViewById(R.id.groupListButtonFooterLeft);
        Lib.setGradientDrawableColor(footerLeftB, Color.WHITE);
        footerLeftB.setTextColor(Branding.appDefaultColor);
        footerLeftB.setVisibility(View.VISIBLE);
        footerLeftB.setText(LocString.getString(activity, R.string.SUBSCRIPTION_TAG));
        textWidth = Lib.getTextWidth(footerLeftB);
        // Sized like the right button, but only aligned to the bottom, so it sits at the left edge
        // with a 5 dp left margin.
        param = new RelativeLayout.LayoutParams(textWidth+ Lib.converDpToPixel(activity,20), Lib.converDpToPixel(activity,25));
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.setMargins(Lib.converDpToPixel(activity,5), 0, 0, Lib.converDpToPixel(activity,4));
        footerLeftB.setLayoutParams(param);
        footerLeftB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Only a successful subscription reply opens the subscription page; a failure goes
                // to onFailure.
                subscriptionGroupText();
            }
        });

        //Sticky bottom bar
        RelativeLayout keyboardToolbarBottomRL = (RelativeLayout) parentView.findViewById(R.id.groupListkeyboardToolbarBottomRL);
        keyboardToolbarBottomRL.setBackgroundColor(Branding.appDefaultColor);

        //register broadcast message
        IntentFilter filterMsgNewMember = new IntentFilter("MSG_NEW_GROUP_TEXT_MEMBER");
        LocalBroadcastManager.getInstance(activity).registerReceiver (onMsgNewMember, filterMsgNewMember);

        IntentFilter filterMsgDeleteMember = new IntentFilter("MSG_DELETE_GROUP_TEXT_MEMBER");
        LocalBroadcastManager.getInstance(activity).registerReceiver (onMsgDeleteMember, filterMsgDeleteMember);

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when the host context is not a FragmentActivity.
        if (context instanceof FragmentActivity){
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the two receivers registered in onCreateView, then calls stopCall on each
        // request helper that was created.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onMsgNewMember);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onMsgDeleteMember);

        if (serviceApiHelperAddGroupText != null) serviceApiHelperAddGroupText.stopCall();
        if (serviceApiHelperDeleteGroupText != null) serviceApiHelperDeleteGroupText.stopCall();
        if (serviceApiHelperEditGroupText != null) serviceApiHelperEditGroupText.stopCall();
        if (serviceApiHelperGetListGroupText != null) serviceApiHelperGetListGroupText.stopCall();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setSelector(R.drawable.list_selector);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // Tapping a row opens the group's messages. The group is read from
                // filteredGroupInfoList at the tapped position and passed serialized under
                // "GroupInfo".
                Fragment fragment = new GroupTextMessagesFragment();
                Bundle bundle = new Bundle();
                GroupTextGroupInfo groupInfo = filteredGroupInfoList.get(position);
                bundle.putSerializable("GroupInfo", groupInfo);
                fragment.setArguments(bundle);
                FragmentUtil.add(activity, (Fragment) fragment, true);
            }
        });
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id){
                // The long press reads its group from the list's adapter, not from
                // filteredGroupInfoList.
                final ArrayAdapter < GroupTextGroupInfo > adapter = (ArrayAdapter < GroupTextGroupInfo >)arg0.getAdapter();
                final GroupTextGroupInfo groupInfo = adapter.getItem(position);

                // Menu order matters: which 0 is edit and 1 is delete. Cancel (2) matches neither
                // branch, so choosing it only closes the menu.
                String[] items = new String[] {LocString.getString(activity, R.string.EDIT_LBL2_TAG),
                        LocString.getString(activity, R.string.DELETE_LBL_TAG),
                        LocString.getString(activity, R.string.CANCEL_LBL2_TAG)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if( which == 0){
                            //Edit
                            editGroupInfo = groupInfo;
                            showNewGroupDialog(groupInfo.name);
                        }else if( which == 1){
                            //Delete
                            String s = LocString.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG);
                            String deleteMsg = String.format(s, groupInfo.name);
                            Lib.ShowAlertDialog(activity, "", deleteMsg, LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The request is sent when Yes is tapped. The group
                                            // leaves the list only when onDeleteGroupText handles
                                            // the reply. Both buttons expect their dialog to be
                                            // stored in the clicked view's tag.
                                            deleteGroupText(groupInfo);
                                            Dialog dialog = (Dialog)v.getTag();
                                            dialog.cancel();
                                        }
                                    },
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Dialog dialog = (Dialog)v.getTag();
                                            dialog.cancel();
                                        }
                                    });

                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                // Returning true consumes the long press, so the row click does not fire as well.
                return true;
            }
        });
        getListView().setItemsCanFocus(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean doCall = false;
        // Only the first resume after onCreateView fetches the list. Later resumes, such as
        // returning from a fragment opened here, keep the current list.
        if( firstOnResume ){
            firstOnResume = false;
            doCall = true;
        }
        if( doCall ){
            getListGroupText();
        }
    }

    private void showNewGroupDialog(String name){
        // OK trims the entered text, and an empty or all-space name sends nothing but still closes
        // the dialog. Either button hides the soft keyboard and clears editGroupInfo before
        // dismissing.
        addGroupD = Lib.ShowAlertDialogWithInput(null, activity,
                LocString.getString(activity, R.string.ENTER_GROUP_NAME_TAG),
                "",
                LocString.getString(activity, R.string.OK_LBL_TAG),
                LocString.getString(activity, R.string.CANCEL_LBL_TAG),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText text = (EditText)addGroupD.findViewById(R.id.generalDialogMsgET);
                        String editTextStr = text.getText().toString().trim();
                        if( editTextStr.length() > 0 ){
                            if( editGroupInfo == null) {
                                addGroupText(editTextStr);
                            }else{
                                //edit it
                                // The request gets a new GroupTextGroupInfo built from the selected
                                // one, not the object held by the list.
                                GroupTextGroupInfo info = new GroupTextGroupInfo(editGroupInfo);
                                info.name = editTextStr;
                                // The list entry keeps its old name until editGroupText's reply
                                // copies the new one in, so the notify on the next line redraws
                                // the unchanged data.
                                editGroupText(info);
                                ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                            }
                        }
                        //Hide soft Kb
                        InputMethodManager imm =(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        editGroupInfo = null;
                        addGroupD.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final EditText text = (EditText)addGroupD.findViewById(R.id.generalDialogMsgET);
                        //Hide soft Kb
                        InputMethodManager imm =(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                        editGroupInfo = null;
                        addGroupD.dismiss();
                    }
                }
        );
        // Prefills the field with the given name (the current name when editing) and puts the
        // cursor at its end.
        EditText editText = (EditText)addGroupD.findViewById(R.id.generalDialogMsgET);
        editText.setText(name);
        editText.setSelection(editText.getText().length());
    }

    private void getListGroupText(){
        // The reply is parsed by onGetListGroupText, and both failure callbacks go to onFailure.
        RequestObject request = new RequestObject(GroupTextListMessage.create(), Constants.MsgTypeGroupTextList);
        serviceApiHelperGetListGroupText = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetListGroupText.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onGetListGroupText(response);
            }
            @Override
            public void onMsgFailure(String status) {
                onFailure();
            }
            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });

    }

    private void addGroupText(String name){
        // The group is added locally only after onAddGroupText finds Name and ExternalId in the
        // reply.
        RequestObject request = new RequestObject(GroupTextAddMessage.create(name), Constants.MsgTypeGroupTextAdd);
        serviceApiHelperAddGroupText = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAddGroupText.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onAddGroupText(response);
            }
            @Override
            public void onMsgFailure(String status) {
                onFailure();
            }
            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void deleteGroupText(GroupTextGroupInfo groupInfo){
        // The whole group object goes into the delete message. The reply's ExternalId decides
        // which group is removed locally.
        RequestObject request = new RequestObject(GroupTextDeleteGroupMessage.create(groupInfo), Constants.MsgTypeGroupTextDeleteGroup);
        serviceApiHelperDeleteGroupText = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteGroupText.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onDeleteGroupText(response);
            }
            @Override
            public void onMsgFailure(String status) {
                onFailure();
            }
            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void editGroupText(final GroupTextGroupInfo groupInfo){
        RequestObject request = new RequestObject(GroupTextEditGroupMessage.create(groupInfo), Constants.MsgTypeGroupTextEditGroup);
        serviceApiHelperEditGroupText = ServiceApiHelper.getInstance(activity);
        serviceApiHelperEditGroupText.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                // groupInfo is the renamed copy. Its name goes to every group with the same
                // externalId, not just the first one. The list is then re-filtered so the new name
                // is shown and matched against the search.
                for (GroupTextGroupInfo g : groups.groupInfos) {
                    if (g.externalId.equals(groupInfo.externalId)) {
                        g.name = groupInfo.name;
                    }
                }
                applySearch();
                onEditGroupText(response);
            }
            @Override
            public void onMsgFailure(String status) {
                onFailure();
            }
            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void subscriptionGroupText(){
        RequestObject request = new RequestObject(GroupTextSubscriptionMessage.create(), Constants.MsgTypeGroupTextGetSubscriptionInfo);
        serviceApiHelperEditGroupText = ServiceApiHelper.getInstance(activity);
        serviceApiHelperEditGroupText.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onSubscriptionGroupText(response);
            }
            @Override
            public void onMsgFailure(String status) {
                onFailure();
            }
            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }


    private void onGetListGroupText(JSONObject response){
        try {
            // org.json's getJSONObject throws when "Groups" is missing. The catch below then logs
            // it, and groups keeps its earlier value, or becomes empty through the fallback after
            // the catch.
            JSONObject groupsJ = response.getJSONObject("Groups");
            if (groupsJ != null) {
                //FooterLine1
                if (groupsJ.has("FooterLine1")) {
                    // Each footer line is styled and set only when its key is present; otherwise
                    // the text view keeps its layout text.
                    TextView emailTV = (TextView) parentView.findViewById(R.id.groupListkeyboardToolbarBottomFooter1TV);
                    emailTV.setTypeface(font, Typeface.NORMAL);
                    emailTV.setTextColor(Color.WHITE);
                    String name = groupsJ.getString("FooterLine1");
                    emailTV.setText(name);
                }
                //FooterLine2
                if (groupsJ.has("FooterLine2")) {
                    TextView emailTV = (TextView) parentView.findViewById(R.id.groupListkeyboardToolbarBottomFooter2TV);
                    emailTV.setTypeface(font, Typeface.NORMAL);
                    emailTV.setTextColor(Color.WHITE);
                    String name = groupsJ.getString("FooterLine2");
                    emailTV.setText(name);
                }
                //Groups
                if( groupsJ.has("Groups")){
                    JSONArray groupsArray = groupsJ.getJSONArray("Groups");
                    // A fresh GroupTextGroups replaces any earlier list only when the reply has a
                    // "Groups" array.
                    groups = new GroupTextGroups();
                    groups.groupInfos = new ArrayList<GroupTextGroupInfo>();
                    for(int i = 0;i < groupsArray.length(); i++){
                        GroupTextGroupInfo groupInfo = new GroupTextGroupInfo();
                        // Each group is added before its fields are read, so a parse error partway
                        // leaves the earlier groups and one partly filled group in the list.
                        groups.groupInfos.add(groupInfo);
                        JSONObject groupInfoObj = groupsArray.getJSONObject(i);
                        // A missing Name or ExternalId becomes "", so the later equals and
                        // toUpperCase calls on these fields get an empty string instead of null.
                        if( groupInfoObj.has("Name")){
                            groupInfo.name = groupInfoObj.getString("Name");
                        }else{
                            groupInfo.name = "";
                        }
                        if( groupInfoObj.has("ExternalId")){
                            groupInfo.externalId = groupInfoObj.getString("ExternalId");
                        }else{
                            groupInfo.externalId = "";
                        }
                        // members is assigned only when "Members" is present. applySearch checks
                        // for null members.
                        if( groupInfoObj.has("Members")){
                            groupInfo.members = new ArrayList<GroupTextGroupMember>();
                            JSONArray membersArray = groupInfoObj.getJSONArray("Members");
                            for(int j = 0; j < membersArray.length();j++) {
                                GroupTextGroupMember member = new GroupTextGroupMember();
                                groupInfo.members.add(member);
                                JSONObject memberObj = membersArray.getJSONObject(j);
                                if (memberObj.has("Name")) {
                                    member.name = memberObj.getString("Name");
                                } else {
                                    member.name = "";
                                }
                                if (memberObj.has("ExternalId")) {
                                    member.externalId = memberObj.getString("ExternalId");
                                } else {
                                    member.externalId = "";
                                }
                                if (memberObj.has("Telephone")) {
                                    member.phoneNumber = memberObj.getString("Telephone");
                                } else {
                                    member.phoneNumber = "";
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no list was parsed and none was loaded before, an empty list is used so the sort,
        // the filter and the empty-list message still run.
        if (groups == null) {
            groups = new GroupTextGroups();
            groups.groupInfos = new ArrayList<GroupTextGroupInfo>();
        }
        //Sort list
        Collections.sort(groups.groupInfos, new GroupTextListComparator());
        //sort list members for name
        for( GroupTextGroupInfo groupInfo: groups.groupInfos){
            if( groupInfo.members != null){
                // Member lists are sorted only when they have at least two entries.
                if( groupInfo.members.size() > 1){
                    Collections.sort(groupInfo.members, new GroupTextListMembersComparator());
                }
            }
        }


        // Filters against whatever is already in the search box before the adapter is set.
        applySearch();
        ArrayAdapter<GroupTextGroupInfo> groupInfoAdapter = new GroupTextGroupInfoListAdapter(this);
        setListAdapter(groupInfoAdapter);

        groupInfoAdapter.notifyDataSetChanged();

        TextView emptyListTV = (TextView)parentView.findViewById(R.id.emptyListTV);
        // The empty message follows the full group count, not the filtered count, and is set after
        // applySearch, so it overrides applySearch's hiding.
        if( groups.groupInfos.size() == 0 ){
            emptyListTV.setVisibility(View.VISIBLE);
        }else{
            emptyListTV.setVisibility(View.INVISIBLE);
        }

    }

    private void onAddGroupText(JSONObject response){
        try {
            if (response.has("Group")) {
                JSONObject groupJ = response.getJSONObject("Group");
                // Nothing changes unless the reply holds a "Group" with both Name and ExternalId.
                // The new group gets no member list here.
                if( groupJ.has("Name") && groupJ.has("ExternalId")){
                    GroupTextGroupInfo aGroupInfo = new GroupTextGroupInfo();
                    aGroupInfo.name = groupJ.getString("Name");
                    aGroupInfo.externalId = groupJ.getString("ExternalId");

                    groups.groupInfos.add(aGroupInfo);

                    //Make sure the list is sorted!
                    Collections.sort(groups.groupInfos, new GroupTextListComparator());

                    applySearch();
                    ArrayAdapter<GroupTextGroupInfo> groupInfoAdapter = (ArrayAdapter<GroupTextGroupInfo>)getListAdapter();
                    // applySearch normally has just set an adapter; a new one is created only when
                    // none is set.
                    if( groupInfoAdapter == null ){
                        groupInfoAdapter = new GroupTextGroupInfoListAdapter(this);
                        setListAdapter(groupInfoAdapter);
                    }
                    groupInfoAdapter.notifyDataSetChanged();

                    TextView emptyListTV = (TextView)parentView.findViewById(R.id.emptyListTV);
                    if( groups.groupInfos.size() == 0 ){
                        emptyListTV.setVisibility(View.VISIBLE);
                    }else{
                        emptyListTV.setVisibility(View.INVISIBLE);
                    }

                    //Go to member page.
                    GroupTextMembersFragment fragment = new GroupTextMembersFragment();
                    Bundle bundle = new Bundle();
                    bundle .putSerializable("GroupInfo", aGroupInfo);
                    fragment.setArguments(bundle);
                    FragmentUtil.add(activity, (Fragment) fragment, true);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteGroupText(JSONObject response){
        try {
            if (response.has("Group")) {
                JSONObject groupJ = response.getJSONObject("Group");
                if( groupJ.has("ExternalId")){
                    String externalId = groupJ.getString("ExternalId");
                    GroupTextGroupInfo delM = null;
                    // Takes the first group whose externalId equals the reply's. If none matches,
                    // the list is still re-filtered and redrawn.
                    for(GroupTextGroupInfo member: groups.groupInfos){
                        if( member.externalId.equals(externalId)){
                            delM = member;
                            break;
                        }
                    }
                    if( delM != null ){
                        //delete
                        groups.groupInfos.remove(delM);
                    }
                    applySearch();
                    ArrayAdapter<GroupTextGroupInfo> groupInfoA = (ArrayAdapter<GroupTextGroupInfo>) getListAdapter();
                    // Expects an adapter to be set already, as applySearch sets one whenever
                    // groups is loaded.
                    groupInfoA.notifyDataSetChanged();
                 TextView emptyListTV = (TextView)parentView.findViewById(R.id.emptyListTV);
                    if( groups.groupInfos.size() == 0 ){
                        emptyListTV.setVisibility(View.VISIBLE);
                    }else{
                        emptyListTV.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEditGroupText(JSONObject response){
    }

    private void onSubscriptionGroupText(JSONObject response){
        try {
            // The "SubscriptionInfo" object is passed on as a JSON string under
            // "groupTextSubscriptionInfoBundle". If the key is missing, getJSONObject throws, the
            // catch logs it and no page opens.
            String subscriptionInfoStr = response.getJSONObject("SubscriptionInfo").toString();

            //go to subscription page
            Bundle bundle = new Bundle();
            bundle .putString("groupTextSubscriptionInfoBundle",subscriptionInfoStr );

            Fragment fragment = new GroupTextSubscriptionFragment();
            fragment.setArguments(bundle);
            FragmentUtil.add(activity, (Fragment) fragment, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onFailure(){
        try {
            // The progress indicator is removed and the error dialog shown only while the activity
            // is visible. Otherwise pendingPop is set and the UI is left alone.
            if( NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            }else{
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver onMsgNewMember = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is read from the intent. The groups are re-filtered, so a member change can
            // add or drop a group from a member-name search, and the adapter is redrawn.
            applySearch();
            ArrayAdapter <GroupTextGroupInfo> adapterA = (ArrayAdapter <GroupTextGroupInfo>)getListAdapter();
            adapterA.notifyDataSetChanged();

        }
    };

    private BroadcastReceiver onMsgDeleteMember = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same re-filter and redraw as for a new member; the intent's contents are not used.
            applySearch();
            ArrayAdapter <GroupTextGroupInfo> adapterA = (ArrayAdapter <GroupTextGroupInfo>)getListAdapter();
            adapterA.notifyDataSetChanged();
        }
    };

    /**
     * The search toolbar's right button; it runs the same search as the keyboard's search action.
     */
    public void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    /**
     * The search toolbar's left button; it clears the search.
     */
    public void keyboardToolbarSearchCloseCB() {
        cancelSearch();
    }

    void performSearch(){
        EditText seachableET = (EditText)parentView.findViewById(R.id.groupListsearchListET);
        // The keyboard is hidden before filtering, which also lets the layout listener switch the
        // toolbars back.
        Lib.hideSoftKeyboard(activity, seachableET);
        applySearch();
    }

    void cancelSearch(){
        EditText seachableET = (EditText)parentView.findViewById(R.id.groupListsearchListET);
        Lib.hideSoftKeyboard(activity, seachableET);
        // Clearing the text makes applySearch restore the full list.
        seachableET.setText("");
        applySearch();
    }

    void applySearch(){
        // Until the group list has come in there is nothing to filter.
        if (groups == null) {
            return;
        }
        // Starts as a copy of every group, and that copy is kept when the search text is empty.
        filteredGroupInfoList = new ArrayList<GroupTextGroupInfo>(groups.groupInfos);
        EditText seachableET = (EditText)parentView.findViewById(R.id.groupListsearchListET);
        // The search ignores case: the text is upper-cased here, and names are upper-cased before
        // comparing, both with the default locale.
        String searchStr = seachableET.getText().toString().trim().toUpperCase();

        if( searchStr.length() > 0 ){
            // Terms are split on runs of spaces, and any one term may match. So "ANN BOB" lists
            // groups where either word appears in the group name or a member name.
            String[] scanTerms = searchStr.split(" +");
            List<GroupTextGroupInfo> matchingMembersList = new ArrayList<GroupTextGroupInfo>();
            // Terms form the outer loop and groups the inner one, so results come in term order.
            // With groups sorted as [Ann, Bob] and the search "BOB ANN", Bob is added first, then
            // Ann. The LinkedHashSet below keeps that first-seen order, giving [Bob, Ann] rather
            // than the sorted order.
            for(String scanTerm : scanTerms){
                for(GroupTextGroupInfo groupInfo : groups.groupInfos){
                    boolean matchOne = false;
                    if( groupInfo.name.toUpperCase().contains(scanTerm)) {
                        matchingMembersList.add(groupInfo);
                        matchOne = true;
                    }
                    // A group whose name already matched is not checked by member. The break stops
                    // at the first matching member, so each term adds a group at most once.
                    if( matchOne == false && groupInfo.members != null ){
                        for(GroupTextGroupMember member: groupInfo.members) {
                            if( member.name.toUpperCase().contains(scanTerm)) {
                                matchingMembersList.add(groupInfo);
                                break;
                            }
                        }
                    }

                }
            }
            // a group matching two terms is listed once
            filteredGroupInfoList = new ArrayList<GroupTextGroupInfo>(new LinkedHashSet<GroupTextGroupInfo>(matchingMembersList));

            // Once text is entered, the empty message is hidden even when nothing matched.
            TextView emptyListTV = (TextView)parentView.findViewById(R.id.emptyListTV);
            emptyListTV.setVisibility(View.INVISIBLE);
        }
        // Each call that gets past the null check ends by setting a new
        // GroupTextGroupInfoListAdapter built from this fragment. Callers that then call
        // getListAdapter get this new adapter.
        setListAdapter(new GroupTextGroupInfoListAdapter(this));
    }
}
