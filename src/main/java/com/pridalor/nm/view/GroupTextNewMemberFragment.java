/*
 * Runs the add-member screen for a group-text group. The user either types a first name, last name
 * and telephone and taps the footer save button, or picks a person from the address book, which
 * arrives as a local broadcast. Both paths build a MemberSendItem and send it through
 * ServiceApiHelper. On success the member returned by the server is appended to groupInfo.members,
 * a "MSG_NEW_GROUP_TEXT_MEMBER" broadcast is sent, the keyboard is hidden and the fragment is
 * removed. A global layout listener watches for the soft keyboard and swaps the keyboard toolbar
 * and the dialog buttons as it opens and closes.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneTouchListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.GroupTextGroupMember;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.Person;
import com.pridalor.nm.model.Telephone;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.GroupTextNewMemberMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class GroupTextNewMemberFragment extends ExtFragment {

    /**
     * Replaced on every send and kept so that onDestroyView can stop a request that is still
     * running once the view is gone.
     */
    private ServiceApiHelper serviceApiHelperNewMemberGroupText;

    Typeface font;

    public Types.SendType sendType = Types.SendType.MEMBER;
    /**
     * Read from the "GroupInfo" argument; stays null when no arguments were given, and in that
     * case the null value is passed to every request and the success handler.
     */
    public GroupTextGroupInfo groupInfo;

    public View   memberListView;
    ArrayList<MemberSendItem>               members;

    /**
     * Built fresh for each address-book broadcast, one "description number" string per telephone;
     * the dialog's click listener reads it back by the clicked position.
     */
    List<String> telephoneStrings;

    EditText fieldInFocus;
    List<EditText> fields;
    /**
     * Together with prevKeyboardHeight, this lets the layout listener act only when the keyboard
     * opens, closes or changes height, not on every layout pass.
     */
    boolean keyboardIsOpen = false;
    int prevKeyboardHeight = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_group_text_new_member, container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            groupInfo = (GroupTextGroupInfo)bundle.getSerializable("GroupInfo");
        }

        members = null;

        parentView.findViewById(R.id.groupTextNewMemberheader).setBackgroundColor(Branding.appDefaultColor);
        RelativeLayout lbtnv = parentView.findViewById(R.id.groupTextNewMembersubMainListView2FooterRL);
        lbtnv.setBackgroundColor(Branding.appToolbarColor);

        final Button btn2 = parentView.findViewById(R.id.groupTextNewMemberButtonFooterCenter);
        Lib.setGradientDrawableColor(btn2, Color.WHITE);
        btn2.setBackgroundColor(Branding.appDefaultColor);

        final Button backBtn = parentView.findViewById(R.id.groupTextNewMemberButtonMainMenuSubMainList2);
        Lib.setGradientDrawableColor(backBtn, Color.WHITE);
        backBtn.setBackgroundColor(Branding.appDefaultColor);
        backBtn.setTextColor(Color.WHITE);
        // Pressed state is drawn on touch down and restored on touch up, and only touch up
        // triggers backBtnCB.
        backBtn.setOnTouchListener(new OnOneTouchListener() {
            @Override
            public boolean onOneTouchDown(View v, MotionEvent event) {
                backBtn.setBackgroundResource(R.drawable.rounded_edittext_appgreen2_small);
                Lib.setGradientDrawableColor(backBtn, Branding.appWhiteColorPressed);
                return true;
            }

            @Override
            public boolean onOneTouchUp(View v, MotionEvent event) {
                backBtn.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
                Lib.setGradientDrawableColor(backBtn, Color.WHITE);

                backBtnCB();
                return true;
            }
        });

        ImageView hamburgerImageId = parentView.findViewById(R.id.hamburgerImageId);
        Picasso.get().load(Branding.backgroundImgBaseUrl+"/icon_menu.png").into(hamburgerImageId);

        TextView nametv = parentView.findViewById(R.id.groupTextNewMembernameSubMainList2TV);
        nametv.setTextColor(Color.WHITE);
        nametv.setText(LocString.getString(getActivity(), R.string.ADD_MEMBER_TAG));
        font = Typeface.createFromAsset(getActivity().getAssets(), Branding.appFont);
        nametv.setTypeface(font);

        final Button footerRightButton = parentView.findViewById(R.id.groupTextNewMemberButtonFooterRight);
        Lib.setGradientDrawableColor(footerRightButton, Color.WHITE);
        footerRightButton.setTextColor(Branding.appDefaultColor);
        footerRightButton.setVisibility(View.VISIBLE);
        footerRightButton.setText(LocString.getString(getActivity(), R.string.SAVE_LBL_TAG));
        // The save button is sized to its localized label plus 20dp of padding; for example, at 2x
        // density a 60px label gives 40 + 60 = 100px wide and 50px tall.
        int deviceWidth2 = Lib.converDpToPixel(getActivity(),20) + Lib.getTextWidth(footerRightButton);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(deviceWidth2, Lib.converDpToPixel(getActivity(),25));
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams2.setMargins(0,0,Lib.converDpToPixel(getActivity(),5), Lib.converDpToPixel(getActivity(),4));
        footerRightButton.setLayoutParams(layoutParams2);
        footerRightButton.setOnTouchListener(new OnOneTouchListener() {
            @Override
            public boolean onOneTouchDown(View v, MotionEvent event) {
                footerRightButton.setBackgroundResource(R.drawable.rounded_edittext_appgreen2_small);
                Lib.setGradientDrawableColor(footerRightButton, Branding.appWhiteColorPressed);
                return true;
            }

            @Override
            public boolean onOneTouchUp(View v, MotionEvent event) {
                footerRightButton.setBackgroundResource(R.drawable.rounded_edittext_appgreen_small);
                Lib.setGradientDrawableColor(footerRightButton, Color.WHITE);

                EditText tv = parentView.findViewById(R.id.firstNameTEId);
                String fn = tv.getText().toString();

                tv = parentView.findViewById(R.id.lastNameTEId);
                String ln = tv.getText().toString();

                tv = parentView.findViewById(R.id.telephoneTEId);
                String telephone = tv.getText().toString();

                MemberSendItem item = new MemberSendItem();
                item.setFirstName(fn);
                item.setLastName(ln);
                item.setTelephone(telephone);

                newMemberGroupText(groupInfo, item);
                return true;
            }
        });

        final RelativeLayout shareLayout = parentView.findViewById(R.id.groupTextNewMemberShareRL);
        // The prospect-selection layout is reused here with its invitation-email row hidden, so
        // only the member-list and address-book choices remain.
        final View layoutView = inflater.inflate(R.layout.view_send_select_prospect, null);
        shareLayout.addView(layoutView);

        SendFragment.showNameViewLoad(parentView);
        TableRow tr = layoutView.findViewById(R.id.sendInvitationEmailTR);
        tr.setVisibility(View.GONE);

        final TextView tv = layoutView.findViewById(R.id.ViewSendButtonMemberListTV);
        final TextView tv2 = layoutView.findViewById(R.id.ViewSendButtonAddressBookTV);

        TextView textView = layoutView.findViewById(R.id.sendInvitationInfoTV);

        fields = new ArrayList<>();

        Iterator iterator = fields.iterator();
        while (iterator.hasNext()) {
            EditText editText = (EditText)iterator.next();
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        fieldInFocus = (EditText)view;
                    }
                }
            });
        }

        final View activityRootView = parentView.findViewById(R.id.groupTextNewMemberViewSubMainList2RL);
        // The keyboard height is the root view's height minus the bottom of the visible window
        // frame; for example, a 2000px root with a visible bottom of 1200 gives 800, which counts
        // as open, while 30 counts as closed.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener can still fire while parentView is null, so all work is skipped in
                // that case.
                if(parentView != null) {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    activityRootView.getWindowVisibleDisplayFrame(r);

                    int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                    if (heightDiff > 50 && heightDiff < activityRootView.getRootView().getHeight()) {
                        // if more than 50 pixels, its probably a keyboard...
                        if(!keyboardIsOpen || prevKeyboardHeight != heightDiff) {

                            ScrollView sv = parentView.findViewById(R.id.memberTemplateViewSendNameSV);
                            sv.scrollTo(0, sv.getBottom());
                            // The dialog toolbar is tried first and the template toolbar is used
                            // only when the dialog one is absent from the current layout.
                            RelativeLayout rl = parentView.findViewById(R.id.memberkeyboardToolbarSearchDialogRL);
                            if (rl != null) {
                                rl.setVisibility(View.VISIBLE);
                            } else {
                                rl = parentView.findViewById(R.id.memberTemplatekeyboardToolbarSearchRL);
                                if (rl != null) {
                                    rl.setVisibility(View.VISIBLE);
                                }
                            }

                            LinearLayout ll = parentView.findViewById(R.id.sendViewMemberListDialogBtnsLL);
                            if (ll != null) {
                                ll.setVisibility(View.INVISIBLE);
                            }

                            keyboardIsOpen = true;
                            prevKeyboardHeight = heightDiff;
                        }
                    } else if(keyboardIsOpen) {

                        RelativeLayout rl = parentView.findViewById(R.id.memberkeyboardToolbarSearchDialogRL);
                        if(rl != null) {
                            rl.setVisibility(View.INVISIBLE);
                        } else {
                            rl = parentView.findViewById(R.id.memberTemplatekeyboardToolbarSearchRL);
                            if(rl != null) {
                                rl.setVisibility(View.INVISIBLE);
                            }
                        }

                        LinearLayout ll = parentView.findViewById(R.id.sendViewMemberListDialogBtnsLL);
                        if(ll != null) {
                            ll.setVisibility(View.VISIBLE);
                        }

                        keyboardIsOpen = false;
                    }
                }
            }
        });

        return parentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMsgAddressbook);
        if(serviceApiHelperNewMemberGroupText != null) {
            serviceApiHelperNewMemberGroupText.stopCall();
        }
    }

    /**
     * Wraps the group and the new member in a RequestObject tagged with the new-member message
     * type. A server-side rejection and an HTTP failure are both routed to the same onFailure
     * handler.
     */
    private void newMemberGroupText(final GroupTextGroupInfo info, final MemberSendItem item)
    {
        final RequestObject ro = new RequestObject(GroupTextNewMemberMessage.create(info, item), Constants.MsgTypeGroupTextNewMember);
        serviceApiHelperNewMemberGroupText = ServiceApiHelper.getInstance(getActivity());
        serviceApiHelperNewMemberGroupText.enqueue(ro, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(final JSONObject jobj) {
                onNewMemberGroupText(jobj);
            }

            @Override
            public void onMsgFailure(String responseMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Missing keys in the reply become empty strings. Any exception is caught and printed, so a
     * failure after the member was added leaves it in the list while the screen stays open. This
     * includes groupInfo being null.
     */
    private void onNewMemberGroupText(JSONObject jobj)
    {
        try {
            GroupTextGroupMember member = new GroupTextGroupMember();
            member.name = jobj.has("Name")?jobj.getString("Name"):"";
            member.phoneNumber = jobj.has("PhoneNumber")?jobj.getString("PhoneNumber"):"";
            member.externalId = jobj.has("ExternalId")?jobj.getString("ExternalId"):"";
            groupInfo.members.add(member);

            // The broadcast carries no data; receivers are expected to re-read groupInfo.members.
            Intent intent = new Intent("MSG_NEW_GROUP_TEXT_MEMBER");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

            // The keyboard is hidden before this screen is closed so it does not stay open over the
            // previous screen.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // The soft keyboard is hidden using each of the three fields' window tokens in turn.
            EditText et = parentView.findViewById(R.id.firstNameTEId);
            inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
            et = parentView.findViewById(R.id.lastNameTEId);
            inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
            et = parentView.findViewById(R.id.telephoneTEId);
            inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);

            // back to the members screen (backBtnCB would unwind to the home screen)
            FragmentUtil.remove(getActivity());
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When the activity is not visible, no dialog is shown. Instead pendingPop is set for
     * ExtFragment to act on later.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(getActivity(), null, false);
            } else {
                pendingPop = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    //Call back after selected Address Book
    private BroadcastReceiver onMsgAddressbook = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Person person = (Person)intent.getSerializableExtra("Person");

            //To clear telephone of person in GUI
            EditText et = (EditText)parentView.findViewById(R.id.telephoneTEId);
            et.setText("");

            if(person.telephones.size() > 0) {
                telephoneStrings = new ArrayList<>();
                List<Boolean> checked = new ArrayList<>();
                int counter = 0;
                for(Telephone telephone : person.telephones) {
                    telephoneStrings.add(telephone.description + " " + telephone.number);
                    if(counter == 0) {
                        checked.add(true);
                    } else {
                        checked.add(false);
                    }
                    counter++;
                }

                final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int which, long arg) {

                        // The dialog is stored as the list adapter's tag, which is how the
                        // listener reaches it to dismiss it.
                        Dialog tagDialog = (Dialog)adapter.getTag();
                        tagDialog.dismiss();

                        EditText et = parentView.findViewById(R.id.telephoneTEId);

                        String str = telephoneStrings.get(which);
                        // The number is the text after the last space in the list entry; for
                        // example, "Mobile 5551234" yields "5551234".
                        int index = str.lastIndexOf(" ");
                        String telephone = str.substring(index + 1);
                        et.setText(telephone);

                        // The names are read at click time. By then the code below has already
                        // written the person's names into the fields, because the dialog waits for
                        // the user.
                        EditText et2 = parentView.findViewById(R.id.firstNameTEId);
                        String fn = et2.getText().toString();
                        et2 = parentView.findViewById(R.id.lastNameTEId);
                        String ln = et2.getText().toString();
                        MemberSendItem item = new MemberSendItem();
                        item.setFirstName(fn);
                        item.setLastName(ln);
                        item.setTelephone(telephone);

                        newMemberGroupText(groupInfo, item);
                    }
                };

                // The chooser lists the strings from telephoneStrings in order, so the clicked
                // position matches the index used in the listener.
                String t = LocString.getString(getActivity(),R.string.ADDRESS_BOOK_CHOOSE_TELEPHONE_TAG);
                Lib.ShowListDialog(getActivity(), t, telephoneStrings, listener, null);
            }

            //To setup name of person in GUI
            EditText et2 = parentView.findViewById(R.id.firstNameTEId);
            String lastMember = person.getFirstName();
            if (lastMember != null) {
                et2.setText(lastMember);
            } else {
                et2.setText("");
            }

            et2 = parentView.findViewById(R.id.lastNameTEId);
            String familyName = person.getLastName();
            if ( familyName != null) {
                et2.setText(familyName);
            } else {
                et2.setText("");
            }
        }
    };

}
