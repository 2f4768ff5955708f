/*
 * Shows one group's text-message thread and lets the user post to it. onCreateView styles the
 * screen and reads a serialized GroupInfo from the arguments. It wires the send button and the
 * keyboard Done action into send(), registers local broadcast receivers that refresh the member
 * header, and requests the thread from the server. The load reply replaces groupInfo.messages,
 * sorts it and builds the adapter. A sent message is appended as pending with a random tempId, and
 * the send reply uses that id to mark it sent or remove it. groupInfo is the state shared by the
 * list, the adapter, the header and the members screen; onDestroyView unregisters the receivers
 * and stops both requests.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.listeners.OnOneTouchListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.GroupTextGroupMember;
import com.pridalor.nm.model.GroupTextListMessagesComparator;
import com.pridalor.nm.model.GroupTextMessage;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.GroupTextMessageSend;
import com.pridalor.nm.model.message.GroupTextMessagesMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.GroupTextMessageListAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextMessagesFragment extends ExtFragment {

    Typeface font;

    /**
     * Read from the "GroupInfo" argument. Its messages list is replaced on load and changed in
     * place on send and reply. setTitle reads its members, and the members screen receives it
     * under the same key.
     */
    public GroupTextGroupInfo groupInfo;

    /**
     * Layout-listener state. The list scrolls to the newest message only when the keyboard first
     * appears or its height changes, not on every layout pass.
     */
    boolean keyboardIsOpen = false;
    int prevKeyboardHeight = 0;

    private RecyclerView mRecyclerView;
    /**
     * Stays null until the first load reply arrives, so code that runs before then checks it
     * before notifying.
     */
    private GroupTextMessageListAdapter mAdapter;
    /**
     * Both helpers are kept so onDestroyView can stop their calls, whose callbacks touch this
     * fragment's views and groupInfo.
     */
    private ServiceApiHelper serviceApiHelperSendGroupText;
    private ServiceApiHelper serviceApiHelperMessagesGroupText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // parentView must be set before anything else, because the listeners below and setTitle
        // look up views through it.
        parentView = inflater.inflate(R.layout.fragment_group_text_messages, container, false);

        keyboardIsOpen = false;

        font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);

        // groupInfo is only assigned when arguments exist. setTitle and messagesGroupText below
        // both dereference it.
        Bundle b = getArguments();
        if (b != null) {
            groupInfo = (GroupTextGroupInfo) b.getSerializable("GroupInfo");
        }

        //CORES
        (parentView.findViewById(R.id.groupListMessagesheader)).setBackgroundColor(Branding.appDefaultColor);
        (parentView.findViewById(R.id.groupListMessagessubMainListView2FooterRL)).setBackgroundColor(Branding.appToolbarColor);

        Button button = (Button) parentView.findViewById(R.id.groupListMessagesButtonFooterCenter);
        Lib.setGradientDrawableColor(button, Color.WHITE);

        button.setBackgroundColor(Branding.appDefaultColor);

        final Button backBtn = (Button) parentView.findViewById(R.id.groupListMessagesButtonMainMenuSubMainList2);
        Lib.setGradientDrawableColor(backBtn, Color.WHITE);

        backBtn.setBackgroundColor(Branding.appDefaultColor);

        backBtn.setTextColor(Color.WHITE);
        // Press feedback: touch-down swaps in the pressed drawable and colour. Touch-up restores
        // them and then runs backBtnCB; both handlers return true to consume the event.
        backBtn.setOnTouchListener(new OnOneTouchListener() {
            @Override
            public boolean onOneTouchDown(View view, MotionEvent motionEvent) {
                backBtn.setBackgroundResource(R.drawable.rounded_edittext_appgreen2_small);
                Lib.setGradientDrawableColor(backBtn, Branding.appWhiteColorPressed);
                return true;
            }

            @Override
            public boolean onOneTouchUp(View view, MotionEvent motionEvent) {
                backBtn.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
                Lib.setGradientDrawableColor(backBtn, Color.WHITE);
                backBtnCB();
                return true;
            }
        });

        ImageView mainLogo = (ImageView) parentView.findViewById(R.id.hamburgerImageId);
        String s = Branding.backgroundImgBaseUrl+"/icon_menu.png";
        Picasso.get().load(s).into(mainLogo);

        TextView tv = (TextView) parentView.findViewById(R.id.groupListMessagesnameSubMainList2TV);
        tv.setTextColor(Color.WHITE);
        tv.setText(LocString.getString(getActivity(), R.string.GROUP_TEXT_MESSAGES)); //Por defecto

        font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
        tv.setTypeface(font);

        Button btn = (Button) parentView.findViewById(R.id.groupTextMessagesSendB);
        // The text is read from the edit field at click time, so the button and the Done action
        // both go through the same send() path.
        btn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                final TextView tv = (TextView) parentView.findViewById(R.id.groupTextMessagesSendET);
                String oferValue = tv.getText().toString();
                send(oferValue);
            }
        });

        EditText et = (EditText) parentView.findViewById(R.id.groupTextMessagesSendET);
        et.setOnEditorActionListener(new DoneOnEditorActionListener());
        // The same send label is set for three action ids, so the key shows the send text
        // whichever of these actions the keyboard reports. Only IME_ACTION_DONE actually sends.
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setImeActionLabel(LocString.getString(getActivity(), R.string.SEND_LBL2_TAG), EditorInfo.IME_ACTION_DONE);
        et.setImeActionLabel(LocString.getString(getActivity(), R.string.SEND_LBL2_TAG), KeyEvent.KEYCODE_ENTER);
        et.setImeActionLabel(LocString.getString(getActivity(), R.string.SEND_LBL2_TAG), EditorInfo.IME_ACTION_GO);

        mRecyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final View activityRootView = parentView.findViewById(R.id.groupTextMessagesViewSubMainList2RL);
        // Detects the soft keyboard by comparing the root view's height with the bottom of the
        // visible window frame, then keeps the last message in view.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mRecyclerView != null) {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        // Example: with a 1920 px root and a visible frame ending at 1100,
                        // heightDiff is 820. That is above 50 and below the root height, so the
                        // keyboard counts as open.
                        int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                        if (heightDiff > 50 && heightDiff < activityRootView.getRootView().getHeight()) { // if more than 50 pixels, its probably a keyboard...
                            if (!keyboardIsOpen || prevKeyboardHeight != heightDiff) {
                                // With an empty list the position is -1. Any exception from the
                                // scroll is swallowed, so a layout pass never fails here.
                                try {
                                    mRecyclerView.scrollToPosition(groupInfo.messages.size() - 1);
                                } catch (Exception e) {

                                }
                                keyboardIsOpen = true;
                                prevKeyboardHeight = heightDiff;
                            }
                        } else {
                            // Resetting the flag lets the next keyboard appearance trigger a
                            // scroll again, even if it has the same height as before.
                            if (keyboardIsOpen) {
                                keyboardIsOpen = false;
                            }
                        }
                    }
                }
            });

        //Configuracion de boton de los miembros
        final Button footerB = (Button) parentView.findViewById(R.id.groupListMessagesButtonFooterRight);
        Lib.setGradientDrawableColor(footerB, Color.WHITE);
        footerB.setTextColor(Branding.appDefaultColor);
        footerB.setVisibility(View.VISIBLE);
        footerB.setText(LocString.getString(getActivity(), R.string.GROUP_TEXT_MEMBERS_TAG));

        // The members button is sized to its localized text plus 20 dp of width, at 25 dp high. It
        // is pinned bottom-right with 5 dp right and 4 dp bottom margins.
        int txtWidth = Lib.getTextWidth(footerB);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(txtWidth + Lib.converDpToPixel(getActivity(), 20), Lib.converDpToPixel(getActivity(), 25));
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.setMargins(0, 0, Lib.converDpToPixel(getActivity(), 5), Lib.converDpToPixel(getActivity(), 4));
        footerB.setLayoutParams(buttonLayoutParams);
        footerB.setOnTouchListener(new OnOneTouchListener() {
            @Override
            public boolean onOneTouchDown(View view, MotionEvent motionEvent) {
                footerB.setBackgroundResource(R.drawable.rounded_edittext_appgreen2_small);
                Lib.setGradientDrawableColor(footerB, Branding.appWhiteColorPressed);
                return true;
            }

            @Override
            public boolean onOneTouchUp(View view, MotionEvent motionEvent) {
                footerB.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
                Lib.setGradientDrawableColor(footerB, Color.WHITE);

                // The keyboard is hidden before the members screen opens on top of this one.
                if (getActivity() != null && getActivity().getCurrentFocus() != null)
                    Lib.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());

                GroupTextMembersFragment mainFragment = new GroupTextMembersFragment();

                Bundle b = new Bundle();
                // The same groupInfo goes to the members screen, under the key this fragment reads
                // its own arguments with.
                b.putSerializable("GroupInfo", groupInfo);
                mainFragment.setArguments(b);

                FragmentUtil.add(getActivity(), mainFragment, true);
                return true;
            }
        });

        //CORES
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
        final TextView groupTitleTV = (TextView) parentView.findViewById(R.id.groupTextMessagessubmainBodyName1TV);
        groupTitleTV.setTextColor(Branding.appListColor);
        groupTitleTV.setTypeface(typeface);

        final TextView groupMembersTV = (TextView) parentView.findViewById(R.id.groupTextMessagessubmainBodyName2TV);
        groupMembersTV.setTextColor(Branding.appListColor);
        groupMembersTV.setTypeface(typeface);

        // setTitle needs parentView and groupInfo, so it runs only after both are set.
        setTitle();

        // Both receivers only re-run setTitle. They read groupInfo.members, so member changes must
        // already be in that object when the broadcast arrives.
        IntentFilter filter = new IntentFilter("MSG_NEW_GROUP_TEXT_MEMBER");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgNewMember, filter);

        IntentFilter filter1 = new IntentFilter("MSG_DELETE_GROUP_TEXT_MEMBER");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMsgDeleteMember, filter1);

        //Llamada al servidor
        messagesGroupText(groupInfo);

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden when the view goes away, so it does not stay over the screen that
        // comes back.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            Lib.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgNewMember);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgDeleteMember);

        // Both requests' callbacks use parentView, mRecyclerView and groupInfo, so their calls are
        // stopped here.
        if (serviceApiHelperSendGroupText != null) {
            serviceApiHelperSendGroupText.stopCall();
        }

        if (serviceApiHelperMessagesGroupText != null) {
            serviceApiHelperMessagesGroupText.stopCall();
        }
    }

    /**
     * Trims the input before validating, so "  hi " is sent as "hi" and "   " becomes "" and is
     * dropped.
     */
    private void send(String oferValue) {

        oferValue = oferValue.trim();
        if(validateInput(oferValue)) {

            // The message is built locally as Sending, with an empty name and the current time,
            // before the server sees it.
            GroupTextMessage message = new GroupTextMessage();
            message.text = oferValue;
            message.name = "";
            message.date = Calendar.getInstance();
            message.type = Types.GroupTextMessageType.GroupTextMessageSending;
            // The 32-character random tempId is the only link between this local entry and the
            // server's send reply, which returns it as "TempId".
            message.tempId = Lib.getRandomString("", 32);

            // A confirmation dialog appears unless the user opted out. OK saves the opt-out if the
            // checkbox is ticked and then sends. Cancel only closes the dialog, so the message is
            // not added and the typed text stays in the field.
            if (Globals.groupTextShowSendDialogB) {
                Lib.ShowAlertDialogWithCheckbox(
                    null, getActivity(),
                    "",
                    LocString.getString(getActivity(), R.string.DIALOG_DO_NOT_SHOW_AGAIN),
                    LocString.getString(getActivity(), R.string.OK_LBL_TAG),
                    LocString.getString(getActivity(), R.string.CANCEL_LBL_TAG),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is taken from the clicked view's tag, and its checkbox is
                            // looked up inside that dialog.
                            Dialog dlg = (Dialog) v.getTag();

                            CheckBox cb = (CheckBox) dlg.findViewById(R.id.generalDialogMsgCB);
                            boolean saveCheckbox = cb.isChecked();
                            if (saveCheckbox) {
                                Globals.setGroupTextShowSendDialog(getActivity(), false);
                            }

                            sendMessage(message);
                            dlg.cancel();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Dialog dlg = (Dialog) v.getTag();
                            dlg.cancel();
                        }
                    }, null);
            }
            else {
                sendMessage(message);
            }
        }
    }

    /**
     * Appends the pending message and scrolls to it before the request is made, then clears the
     * input field. The entry shows at once only if the adapter already exists.
     */
    private void sendMessage(GroupTextMessage message) {

        groupInfo.messages.add(message);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mRecyclerView.scrollToPosition(groupInfo.messages.size() - 1);

        // The request carries this same message object, which the failure path later removes from
        // the list.
        sendGroupText(groupInfo, message);
        ((EditText) parentView.findViewById(R.id.groupTextMessagesSendET)).setText("");
    }

    /**
     * Only IME_ACTION_DONE sends. Returning false for other actions leaves them to the default
     * handling.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String oferValue = v.getText().toString();

                send(oferValue);
                return true;
            }
            return false;
        }
    }

    private void sendGroupText(GroupTextGroupInfo group, GroupTextMessage message) {

        RequestObject reqObj = new RequestObject(GroupTextMessageSend.create(group, message), Constants.MsgTypeGroupTextSend);
        // The message is captured so a failed request removes exactly this entry from
        // groupInfo.messages.
        final GroupTextMessage sending = message;

        serviceApiHelperSendGroupText = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelperSendGroupText.enqueue(
                reqObj,
                true,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject jsonObject) {
                        onSendGroupText(jsonObject);
                    }

                    @Override
                    public void onMsgFailure(String message) {
                        // On a server-side or HTTP failure, the pending entry is removed before
                        // the error is shown.
                        dropPending(sending);
                        onFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        dropPending(sending);
                        onFailure();
                    }
        });
    }

    /**
     * Removes m from the shared list and refreshes the adapter if it exists.
     */
    private void dropPending(GroupTextMessage m) {
        groupInfo.messages.remove(m);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the whole thread for the group. The reply is handled by onMessagesGroupText, and
     * both failure kinds go to onFailure.
     */
    private void messagesGroupText(GroupTextGroupInfo group) {

        RequestObject reqObj = new RequestObject(GroupTextMessagesMessage.create(group), Constants.MsgTypeGroupTextMessages);

        serviceApiHelperMessagesGroupText = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelperMessagesGroupText.enqueue(
                reqObj,
                true,
                new ServiceApiHelper.CallBack<JSONObject>() {
                    @Override
                    public void onMsgReceive(JSONObject jsonObject) {
                        onMessagesGroupText(jsonObject);
                    }

                    @Override
                    public void onMsgFailure(String message) {
                        onFailure();
                    }

                    @Override
                    public void onHttpFailure() {
                        onFailure();
                    }
        });
    }

    /**
     * Updates the reply only when "GroupExternalId" matches this group. The entry whose tempId
     * equals "TempId" becomes Sent when "Status" is 1; otherwise it is removed. A missing Status
     * stays -1, so that message is removed.
     */
    private void onSendGroupText(JSONObject jsonObject) {
        try {

            JSONObject groupObj = null;
            int status = -1;
            if (jsonObject.has("Groups")) {
                groupObj = jsonObject.getJSONObject("Groups");
            }

            if (jsonObject.has("Status")) {
                status = jsonObject.getInt("Status");
            }

            if (groupObj != null && groupObj.getString("GroupExternalId").equals(groupInfo.externalId)) {
                String tempId = groupObj.getString("TempId");
                GroupTextMessage toRemove = null;
                // The search stops at the first matching tempId, because each pending message gets
                // its own random id.
                for (GroupTextMessage m : groupInfo.messages) {
                    if (m.tempId != null && m.tempId.equals(tempId)) {
                        if (status == 1) {
                            m.type = Types.GroupTextMessageType.GroupTextMessageSent;
                        }
                        else {
                            toRemove = m;
                        }
                        break;
                    }
                }

                // Removal happens after the loop, because removing from the list inside the
                // for-each would throw ConcurrentModificationException.
                if (toRemove != null) {
                    groupInfo.messages.remove(toRemove);
                }
            }

            mAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds groupInfo.messages from the "GroupMessages" array. Each missing key falls back to a
     * default: empty text, empty name, the current time, or type Sent.
     */
    private void onMessagesGroupText(JSONObject jsonObject) {
        try {

            JSONArray groupMessages = jsonObject.getJSONArray("GroupMessages");
            if (groupMessages != null) {

                // A new list replaces the old one. Entries still pending from send() are not
                // carried over, so a later send reply finds no tempId to match.
                groupInfo.messages = new ArrayList<>();

                for (int i = 0; i < groupMessages.length(); i++) {

                    GroupTextMessage message = new GroupTextMessage();
                    // The message joins the list before its fields are filled, so a JSON error
                    // partway through leaves an entry with only some fields set.
                    groupInfo.messages.add(message);


                    JSONObject obj = groupMessages.getJSONObject(i);

                    if (obj.has("Text")) {
                        message.text = obj.getString("Text");
                    }
                    else {
                        message.text = "";
                    }

                    // The displayed name is the sender's "Telephone" value.
                    if (obj.has("Telephone")) {
                        message.name = obj.getString("Telephone");
                    }
                    else {
                        message.name = "";
                    }

                    if (obj.has("DateTime")) {
                        message.date = Lib.ApiStringToDate(obj.getString("DateTime"));
                    }
                    else {
                        message.date = Calendar.getInstance();
                    }

                    if (obj.has("Type")) {
                        // A numeric "Type" maps to the message state through
                        // GroupTextMessageType.of.
                        message.type = Types.GroupTextMessageType.of(obj.getInt("Type"));
                    }
                    else {
                        message.type = Types.GroupTextMessageType.GroupTextMessageSent;
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sorting and binding run even after a JSON error, over whatever entries were parsed.
        Collections.sort(groupInfo.messages, new GroupTextListMessagesComparator());
        // A new adapter is bound to the same list object, so later adds and removes on
        // groupInfo.messages show up after notifyDataSetChanged.
        mAdapter = new GroupTextMessageListAdapter(getActivity(), groupInfo.messages);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(groupInfo.messages.size() - 1);
    }

    /**
     * Shows an error dialog only while the app's activity is visible. Otherwise it sets the
     * inherited pendingPop flag. Exceptions here are printed and ignored.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(getActivity(), null, false);
            }
            else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for non-null, non-empty text. Because send() trims first, whitespace-only
     * input is rejected.
     */
    private boolean validateInput(String input) {

        if (input != null && input.length() > 0) {
            return true;
        }

        return false;
    }

    private BroadcastReceiver onMsgNewMember  = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent){
            //Actualizar los miembros
            setTitle();
        }
    };

    private BroadcastReceiver onMsgDeleteMember  = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent){
            setTitle();
        }
    };

    //Para cada vez que se entra se actualiza el titulo.
    private void setTitle() {
        // The title is the group name, plus the member count in brackets when there are members.
        // For example, "Team" with 3 members shows "Team (3)".
        final TextView groupTitleTV = (TextView) parentView.findViewById(R.id.groupTextMessagessubmainBodyName1TV);
        if (groupInfo.members == null || groupInfo.members.size() == 0) { //o no existe miembro, tomar el mismo nombre del grupo
            groupTitleTV.setText(groupInfo.name);
        }
        else {
            groupTitleTV.setText(groupInfo.name + " (" + groupInfo.members.size() + ")");
        }

        // Builds a comma-separated list of member names. The loop appends before it checks i ==
        // 20, so at most 21 names appear; with 25 members, the first 21 are listed.
        int i = 0;
        final TextView groupMembersTV = (TextView) parentView.findViewById(R.id.groupTextMessagessubmainBodyName2TV);
        StringBuilder builder = new StringBuilder();
        if (groupInfo.members != null) {
            for (GroupTextGroupMember member : groupInfo.members) {
                if (i!=0) {
                    builder.append(", ");
                }
                builder.append(member.name);
                if (i == 20) {
                    break;
                }
                i++;
            }
        }
        groupMembersTV.setText(builder.toString());
    }
}
