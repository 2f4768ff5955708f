/*
 * Shows one event's details and lets the user act on it: owners see invitee and attendee counts
 * and can edit the event, others can attend or cancel attendance, and anyone can start sending
 * invitations. onCreateView reads the event, the category data and a date from the arguments,
 * initView binds and styles the views, and setDataToViews fills them from the shared eventItem.
 * Edit, attend and invite replies each change eventItem, rerun setDataToViews and notify the
 * EventDetailsListener. An invite reply can go on to open email, a chat app or SMS, and can
 * finally navigate elsewhere in the app. onDestroyView stops any pending call and clears every
 * reference.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalor.nm.ExtFragment;
import com.pridalor.nm.NmApplication;
import com.pridalor.nm.R;
import com.pridalor.nm.helper.CustomColor;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventAttendMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on ExtFragment for parentView, onReady, setHelpButton, the onBackPressed hook and the
 * pendingPop flag. Every update path checks listener for null, so the host must call setListener
 * to be told about changes.
 */
public class EventDetailsFragment extends ExtFragment {

    /**
     * The category lists are not shown on this screen. They are kept only so modifyEvent can pass
     * them on unchanged to the edit fragment. After onCreateView they are fixed-size lists backed
     * by the argument arrays.
     */
    private List<String> eventCategories = new ArrayList<>();
    private List<String> eventCategoriesNonRestricted = new ArrayList<>();
    private List<String> eventCategoriesRestricted = new ArrayList<>();
    /**
     * Boxed per-row flags. They are converted from the boolean[] argument on the way in, and back
     * to boolean[] in modifyEvent, because the Bundle holds the primitive array.
     */
    private List<Boolean> eventCategoriesHideRows = new ArrayList<>();

    /**
     * Date received from the caller and forwarded untouched to the edit fragment.
     */
    private Calendar selectedDate = null;
    private TextView tvTitle;
    private TextView tvEventTitle;
    private TextView tvEventDate;
    private TextView tvEventCategory;
    private TextView tvEventDescription;
    private TextView tvEventGlobal;
    private TextView tvEventCreatedBy;
    private TextView tvEventTelephone;
    private TextView tvEventInvitations;
    private TextView tvEventAttendees;
    private TextView mapFormattedAddress;
    private TextView eventAttendText;
    private TextView tvEdit;
    private Button inviteesBtn;
    private Button btnAttend;
    private View eventAttendLayout;
    private View btnBack;
    private View parentInvitations;
    private View parentEventAttendees;
    private View btnEdit;
    private View showMapBtn;
    /**
     * Stored as the tag of btnAttend so its click handler knows which action the button stands for
     * at the moment. setDataToViews picks the tag from eventItem.isAttending().
     */
    private final int attendBtnTag = 3;
    private final int cancelAttendBtnTag = 4;

    /**
     * Copied from eventItem on each setDataToViews pass, and -1 until the first one. Attend
     * requests read this value rather than eventItem, so they always use the event that is shown
     * now, including one replaced by an edit.
     */
    private int currentEditEventId = -1;

    /**
     * The event model that all handlers share. An edit reply replaces it, attend and invite
     * replies patch it in place, and each change is followed by setDataToViews.
     */
    private EventItem eventItem;
    /**
     * Chosen once in onCreateView according to the language. setDataToViews lowercases its output,
     * so the am/pm marker appears in lower case.
     */
    private SimpleDateFormat customDf;
    /**
     * Set only in onAttach, and only when the context is a FragmentActivity. Almost every dialog,
     * string lookup and request in this class passes it.
     */
    private FragmentActivity activity;
    private EventDetailsListener listener;
    /**
     * Kept so onDestroyView can stop a request that is still running. Each new request replaces
     * the reference with what ServiceApiHelper.getInstance returns.
     */
    private ServiceApiHelper serviceApiHelperAttendEvent;
    private ServiceApiHelper serviceApiHelperInviteToEvent;
    /**
     * Held in a field because the start and cancel buttons inside the chat sheet are wired before
     * the sheet exists. They read the field only when clicked, after it has been assigned.
     */
    private CustomBottomSheetGenericDialogFragment bottomSheetDialog;

    /**
     * Called after an edit, an attend result or an invite result has changed the event. It
     * receives the updated model so the host can refresh its own copy.
     */
    public interface EventDetailsListener {
        void onEventUpdated(
                EventItem eventItemAfterUpdate
        );
    }

    /**
     * Inflates the layout and passes the toolbar and the invitation form to onReady. It then picks
     * the date pattern, reads the arguments and binds everything through initView.
     */
    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_event_details, container, false);
        //noinspection ConstantConditions
        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.eventSendsendInvitationFormId));
        // The pattern is month first when Lib.isLanguageEN() is true and day first otherwise.
        // Either way it is followed by a bullet and a 12-hour time with an am/pm marker.
        if (Lib.isLanguageEN()){
            customDf = new SimpleDateFormat("M/d/yyyy \u2022 h:mm a", Lib.getLocale());
        }else{
            customDf = new SimpleDateFormat("d/M/yyyy \u2022 h:mm a", Lib.getLocale());
        }

        // initView runs even when arguments is null, and setDataToViews dereferences eventItem.
        // The fragment therefore depends on these arguments having been set.
        Bundle arguments = this.getArguments();

        if (arguments != null) {
            eventItem = (EventItem) arguments.getSerializable("EventItem");
            eventCategories = Arrays.asList(arguments.getStringArray("EventCategories"));
            eventCategoriesNonRestricted = Arrays.asList(arguments.getStringArray("EventCategoriesNonRestricted"));
            eventCategoriesRestricted = Arrays.asList(arguments.getStringArray("EventCategoriesRestricted"));
            eventCategoriesHideRows = Lib.convertbooleanArraytoBooleanArray(arguments.getBooleanArray("EventCategoriesHideRows"));
            selectedDate = (Calendar) arguments.getSerializable("SelectedDate");
        }
        initView();
        return parentView;
    }

    /**
     * Captures the host activity. onAttach runs before onCreateView, so activity is already set
     * when initView and setDataToViews use it.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity){
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the image colours to the toolbar again each time the fragment becomes visible.
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    }

    @Override
    public void onDestroyView() {
        // Stops both pending calls first, then clears every view and model reference before the
        // superclass tears down the view. The attend failure callbacks check eventItem for null,
        // so a reply that still arrives after this point does not dereference the cleared field.
        if (serviceApiHelperAttendEvent != null) {
            serviceApiHelperAttendEvent.stopCall();
        }
        if (serviceApiHelperInviteToEvent != null) {
            serviceApiHelperInviteToEvent.stopCall();
        }
        eventCategories = null;
        eventCategoriesNonRestricted = null;
        eventCategoriesRestricted = null;
        eventCategoriesHideRows = null;
        selectedDate = null;
        tvTitle = null;
        tvEventTitle = null;
        tvEventDate = null;
        tvEventCategory = null;
        tvEventDescription = null;
        tvEventGlobal = null;
        tvEventCreatedBy = null;
        tvEventTelephone = null;
        tvEventInvitations = null;
        tvEventAttendees = null;
        mapFormattedAddress = null;
        eventAttendText = null;
        tvEdit = null;
        inviteesBtn = null;
        btnAttend = null;
        eventAttendLayout = null;
        btnBack = null;
        parentInvitations = null;
        parentEventAttendees = null;
        btnEdit = null;
        showMapBtn = null;
        eventItem = null;
        customDf = null;
        activity = null;
        listener = null;
        serviceApiHelperAttendEvent = null;
        serviceApiHelperInviteToEvent = null;
        bottomSheetDialog = null;
        parentView = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the night-mode bits from the fragment's current resources, not from newConfig. The
        // night and day values both rerun handleDarkMode, and an undefined value changes nothing.
        final int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Reruns the colour and alpha passes that initView applies, over the toolbar and the whole
     * layout, and re-tints the title with the light accent colour.
     */
    private void handleDarkMode() {
        // top toolbar
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
    }

    public void setListener(EventDetailsListener listener){
        this.listener = listener;
    }

    /**
     * Looks up and caches the views, tints the icons with Branding colours, styles the toolbar and
     * fonts, and wires the help button. It then fills the data, once per onCreateView.
     */
    private void initView(){
        View toolbar = parentView.findViewById(R.id.toolbar);
        View navigationToolbar = parentView.findViewById(R.id.fl_navigation_toolbar);
        ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
        ImageView helpImage = parentView.findViewById(R.id.ButtonHelp);
        TextView backLabel = parentView.findViewById(R.id.tv_back_label);
        ImageView backIcon = parentView.findViewById(R.id.iv_back_icon);
        View touchHelpButton = parentView.findViewById(R.id.ButtonTouchHelp);
        ImageView attendIcon = parentView.findViewById(R.id.eventAttendButtonIV);
        ImageView inviteIcon = parentView.findViewById(R.id.eventInviteButtonIV);
        ImageView mapImage = parentView.findViewById(R.id.img_event_map);
        tvEdit = parentView.findViewById(R.id.tv_label);
        inviteesBtn = parentView.findViewById(R.id.eventInviteButtonB);
        eventAttendLayout = parentView.findViewById(R.id.eventAttendButtonRL);
        btnAttend = parentView.findViewById(R.id.eventAttendButtonB);
        eventAttendText = parentView.findViewById(R.id.eventAttendButtonTV);
        showMapBtn = parentView.findViewById(R.id.eventViewMapRL);
        btnBack = parentView.findViewById(R.id.view_back);
        tvTitle = parentView.findViewById(R.id.tv_title);
        tvEventTitle = parentView.findViewById(R.id.titleTEId);
        tvEventDate = parentView.findViewById(R.id.dateTEId);
        tvEventDescription = parentView.findViewById(R.id.descTEId);
        tvEventGlobal = parentView.findViewById(R.id.eventGlobalTV);
        tvEventCreatedBy = parentView.findViewById(R.id.createdByTEId);
        tvEventTelephone = parentView.findViewById(R.id.telephoneTEId);
        tvEventInvitations = parentView.findViewById(R.id.inviteesTEId);
        tvEventAttendees = parentView.findViewById(R.id.attendeesTEId);
        btnEdit = parentView.findViewById(R.id.view_action);
        mapFormattedAddress = parentView.findViewById(R.id.eventViewMapAddressTV);
        parentInvitations = parentView.findViewById(R.id.inviteesTRId);
        parentEventAttendees = parentView.findViewById(R.id.attendeesTRId);
        tvEventCategory = parentView.findViewById(R.id.categorySId);

        // tint
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(helpImage, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(backIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(attendIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(inviteIcon, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(mapImage, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // top toolbar
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        navigationToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setColorToImages((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // The help button carries this screen's help id as its tag before setHelpButton wires it.
        touchHelpButton.setTag(activity.getResources().getInteger(R.integer.HELP_EVENT_VIEW));
        setHelpButton(parentView);

        btnBack.setVisibility(View.VISIBLE);

        setDataToViews();
    }

    /**
     * Fills every field from eventItem and rewires the click listeners. It runs again after edit,
     * attend and invite replies, so the map button and attend button branches set their state
     * explicitly either way.
     */
    private void setDataToViews() {
        tvTitle.setText(LocString.getString(activity, R.string.EVENT_DETAIL_LBL_TAG));

        // Captured here so that attend requests use the id of the event currently shown, including
        // one replaced by an edit.
        currentEditEventId = eventItem.eventId;
        tvEventTitle.setText(eventItem.title);
        // date
        String myDate = customDf.format(eventItem.getDate().getTime()).toLowerCase();
        // Formatted with customDf and lowercased, so the marker reads as am or pm.
        tvEventDate.setText(myDate);
        // description
        tvEventDescription.setText(eventItem.description);
        // make links clickable
        Linkify.addLinks(tvEventDescription, Linkify.ALL);
        // category
        tvEventCategory.setText(eventItem.category);
        // global type
        tvEventGlobal.setText(eventItem.getGlobalType().toString(activity));

        // Joins the first and last name with one space. String.format writes a null part as the
        // text null.
        tvEventCreatedBy.setText(String.format("%s %s", eventItem.createdByFirstName, eventItem.createdByLastName));
        // Only phone numbers are turned into links in this field, while the description allows
        // every link type.
        tvEventTelephone.setText(eventItem.telephone);
        // make links clickable
        Linkify.addLinks(tvEventTelephone, Linkify.PHONE_NUMBERS);
        tvEdit.setText(LocString.getString(activity, R.string.EDIT_LBL_TAG));

        // show "View Map" button
        if (
                eventItem.zipCode != null &&
                        (eventItem.zipCode).length() != 0 &&
                        eventItem.getLocation() != null &&
                        eventItem.getLocation().getLatitude() != 0 &&
                        eventItem.getLocation().getLongitude() != 0
        )
        {
            // means we got an geolocation
            showMapBtn.setVisibility(View.VISIBLE);
            // View Map button, next to the button, show the address
            mapFormattedAddress.setText(eventItem.getFormattedAddress());
            // The map button is reached only when the zip code is non-empty and the location has
            // both a non-zero latitude and a non-zero longitude. For example, a location at
            // latitude 0 with a valid zip still takes the hidden branch.
            showMapBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });

        }
        // If geolocation was not fetched
        else {
            // Clearing the text and the listener matters on a rerun, where an earlier pass may
            // have shown the button for a location the updated event no longer has.
            showMapBtn.setVisibility(View.GONE);
            mapFormattedAddress.setText("");
            showMapBtn.setOnClickListener(null);
        }

        // show invitations if user is owner
        if (this.eventItem.isOwner()){
            // invitations
            tvEventInvitations.setText(String.valueOf(this.eventItem.numberOfInvitees));
            // attendees
            tvEventAttendees.setText(String.valueOf(this.eventItem.numberOfAttendees));
        }else{
            // Only owners see the counts. On a rerun for an owner, these rows keep whatever
            // visibility they already have.
            parentInvitations.setVisibility(View.GONE);
            parentEventAttendees.setVisibility(View.GONE);
        }

        // send invitation button
        inviteesBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
               // Tells the first send view which event the invitees are for and that this is an
               // event send. If a put throws, the trace is printed and the object is passed on
               // with whatever was already added.
               JSONObject viewProperty = null;
                try {
                    viewProperty = new JSONObject();
                    viewProperty.put("memberTemplateEventId",currentEditEventId);
                    viewProperty.put("memberTemplateViewType", Types.SendType.EVENT.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // send views
                ArrayList<SendViews> sv = new ArrayList<>();
                // The send flow shows these views in order: prospect entry, then confirmation,
                // then send method. Only the first one gets properties.
                sv.add(new SendViews("prospect_entry_view", viewProperty));
                sv.add(new SendViews("prospect_confirmation_view", null));
                sv.add(new SendViews("send_method_view", null));

                Lib.showSendView(activity, LocString.getString(activity, R.string.NEW_MEMBER_LBL_TAG), sv, true, false, new SendFragment.SendViewListener() {
                    @Override
                    public void onSendReady(HashMap<String,Object> args, Fragment thiz) {

                        // Closes the send flow if it is still on top, before the invite request
                        // starts.
                        if (FragmentUtil.amITop(activity, thiz)) {
                            FragmentUtil.remove(activity);
                        }

                        int eventId;
                        int methodApp;
                        int method;
                        InvitationItem invitationItem;
                        List<MemberSendItem> members;
                        Calendar reminderScheduleDateTime;

                        // Each missing key falls back to -1 for numbers or null for objects, and a
                        // null map does the same for all of them. inviteToEvent is therefore
                        // always called. It uses the eventId returned by the send flow, not
                        // currentEditEventId.
                        if (args != null){
                            eventId = args.containsKey("eventId") ? (int) args.get("eventId") : -1;
                            reminderScheduleDateTime = args.containsKey("reminderScheduleDateTime") ? (Calendar) args.get("reminderScheduleDateTime") : null;
                            method = args.containsKey("method") ? (int) args.get("method") : -1;
                            methodApp = args.containsKey("methodApp") ? (int) args.get("methodApp") : -1;
                            invitationItem = args.containsKey("invitationItem") ? (InvitationItem) args.get("invitationItem") : null;
                            // Unchecked cast: whatever list the send flow stored under membersPtr
                            // is passed on as it is.
                            members = args.containsKey("membersPtr") ? (List<MemberSendItem>) args.get("membersPtr") : null;
                        }else{
                            methodApp = method = eventId = -1;
                            reminderScheduleDateTime = null;
                            invitationItem = null;
                            members = null;
                        }

                        inviteToEvent(eventId, invitationItem, members, reminderScheduleDateTime, method, methodApp);
                    }
                });
            }
        });

        // show attending button if user is not owner
        if (!eventItem.isOwner()) {
            // Non-owners cannot edit. The edit view becomes invisible but keeps its space, and the
            // attend control is shown instead.
            btnEdit.setVisibility(View.INVISIBLE);
            eventAttendLayout.setVisibility(View.VISIBLE);
            // switch
            if (eventItem.isAttending()) {
                eventAttendText.setText(LocString.getString(activity, R.string.CANCEL_ATTEND_LBL_TAG));
                // The tag and the label change together, so a tap does the opposite of the current
                // attending state.
                btnAttend.setTag(cancelAttendBtnTag);
            } else {
                eventAttendText.setText(LocString.getString(activity, R.string.ATTEND_LBL_TAG));
                btnAttend.setTag(attendBtnTag);
            }

            // Routed by the boxed tag. A tag other than attendBtnTag or cancelAttendBtnTag does
            // nothing.
            btnAttend.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                        //  attend
                        if (v.getTag().equals(attendBtnTag)) {
                            attendEvent();
                            // cancel attend
                        } else if (v.getTag().equals(cancelAttendBtnTag)) {
                            cancelAttendEvent();
                        }
                }
            });
        } else {
            eventAttendLayout.setVisibility(View.GONE);
        }

        // edit action, if user is owner allow editing
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wired for everyone. Non-owners cannot tap it because their edit view is
                // invisible, and invisible views get no touches.
                modifyEvent();
            }
        });

        // go back to previous view
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    /**
     * Opens the map fragment at the event's coordinates. setDataToViews wires this only for a
     * non-null location with non-zero coordinates, and any exception is printed rather than passed
     * up.
     */
    private void showMap() {
        try {
            FragmentUtil.add(activity, MapViewFragment.newInstance(eventItem.getLocation().getLatitude(), eventItem.getLocation().getLongitude()), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pops only when this fragment is on top, so a back press while another fragment covers it
     * leaves this one in place.
     */
    private void onBack(){
        if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    /**
     * Opens the edit screen with the same argument keys onCreateView reads, plus EventItemReadOnly
     * set to false. When the edit screen reports a non-null event, any server text is shown first
     * and then onEditEvent replaces the model.
     */
    private void modifyEvent( ) {
        EventEditCreateFragment eventEdit = new EventEditCreateFragment();
        Bundle args = new Bundle();
        args.putSerializable("EventItem", eventItem);
        args.putBoolean("EventItemReadOnly", false);
        args.putStringArray("EventCategories", eventCategories.toArray(new String[0]));
        args.putStringArray("EventCategoriesNonRestricted", eventCategoriesNonRestricted.toArray(new String[0]));
        args.putStringArray("EventCategoriesRestricted", eventCategoriesRestricted.toArray(new String[0]));
        args.putSerializable("SelectedDate", selectedDate);
        args.putBooleanArray("EventCategoriesHideRows", Lib.convertBooleanArraytobooleanArray(eventCategoriesHideRows));
        eventEdit.setArguments(args);
        eventEdit.setListener(new EventEditCreateFragment.EventEditCreateFragmentListener() {
            @Override
            public void onEvent(EventCreateAttendResponse object, EventEditCreateFragment.EventEditCreateFragmentType eventEditCreateFragmentType) {
                // A reply without an event is ignored, and this screen stays unchanged.
                EventItem eventItem = object.getEvent();
                if (eventItem != null) {
                    String text = object.getText();
                    if (text != null && !text.isEmpty()) {
                        Lib.ShowSimpleAlertDialog(activity, text);
                    }
                    onEditEvent(eventItem);
                }
            }});
        FragmentUtil.add(activity, eventEdit, true);
    }

    /**
     * Both answers attend the event and differ only in the reminder flag: yes sends true, no sends
     * false. eventItem is marked attending before the request, so the model shows the choice at
     * once, and attendToEvent reverts it on failure.
     */
    private void attendEvent(){
        Lib.ShowAlertDialog(activity, null, LocString.getString(activity, R.string.EVENT_ATTEND_MSG_TAG), LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                eventItem.setAttending(true);
                attendToEvent(currentEditEventId, true, true);
                ((Dialog)view.getTag()).cancel();
            }
        }, new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                eventItem.setAttending(true);
                attendToEvent(currentEditEventId, true, false);
                ((Dialog)view.getTag()).cancel();
            }
        });
    }

    /**
     * Only the yes button has a listener. It marks the event as not attended and sends attend
     * false with no reminder.
     */
    private void cancelAttendEvent(){
        Lib.ShowAlertDialog(activity, null, LocString.getString(activity, R.string.EVENT_CANCEL_MSG_TAG), LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                eventItem.setAttending(false);
                attendToEvent(currentEditEventId, false, false);
                ((Dialog)view.getTag()).cancel();
            }
        }, null);
    }

    /**
     * Shows progress, builds the invite message from the values the send flow returned, and posts
     * it. onInviteToEvent clears the progress on success, and onFailure clears it on either
     * failure path.
     */
    private void inviteToEvent(int eventId, InvitationItem invitationItem, List<MemberSendItem> members, Calendar reminderScheduleDateTime, int method, int methodApp) {
        Lib.ShowProgress(this.activity);
        JSONObject msg =EventInviteMessage.create(eventId, invitationItem, members, reminderScheduleDateTime, method, methodApp);
        RequestObject r = new RequestObject(msg, Constants.MsgTypeEventInvite);

        // The returned helper is kept in the field so onDestroyView can stop this call.
        serviceApiHelperInviteToEvent = ServiceApiHelper.getInstance(activity);
        serviceApiHelperInviteToEvent.enqueue(r, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject response) {
                onInviteToEvent(response);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * Sends an attend or a cancel without a progress indicator. The caller has already changed the
     * model, so both failure paths undo it by setting the opposite of attend before showing the
     * error.
     */
    private void attendToEvent(int eventId, boolean attend, boolean reminder){
        JSONObject msg =EventAttendMessage.create(eventId, attend, reminder);
        RequestObject r = new RequestObject(msg, Constants.MsgTypeEventAttend);

        serviceApiHelperAttendEvent = ServiceApiHelper.getInstance(activity);
        serviceApiHelperAttendEvent.enqueue(r, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
            @Override
            public void onMsgReceive(EventCreateAttendResponse response) {
                onAttendToEvent(response);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                // The null check covers a reply that arrives after onDestroyView has cleared
                // eventItem.
                if (eventItem != null) eventItem.setAttending(!attend);
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                if (eventItem != null) eventItem.setAttending(!attend);
                onFailure();
            }
        });
    }


    /**
     * Takes the edited event as the new model, redraws the screen and passes the event to the
     * listener.
     */
    private void onEditEvent(EventItem eventItem){
            this.eventItem = eventItem;
            setDataToViews();
            if (listener != null) {
                listener.onEventUpdated(eventItem);
            }
    }


    /**
     * Copies only the attend and reminder fields from the server's event into the current model
     * instead of replacing it, so the other fields, such as the counts, are kept. It then redraws,
     * shows any server text and notifies the listener. Exceptions are printed and swallowed.
     */
    private void onAttendToEvent(EventCreateAttendResponse o) {
        try {
            String text = o.getText();
            EventItem eventItem = o.getEvent();

            if (this.eventItem != null) {
                this.eventItem.setAttending(eventItem.isAttending());
                this.eventItem.setReminder(eventItem.isReminder());
                this.eventItem.setReminderInt(eventItem.getReminderInt());
                this.eventItem.setAttendingInt(eventItem.getAttendingInt());
            }
            setDataToViews();

            // Any non-null text opens the dialog, even an empty one, because only null is checked
            // here.
            if (text != null){
                Lib.ShowSimpleAlertDialog(activity, null, text, LocString.getString(activity, R.string.OK_LBL_TAG));
            }

            if (listener != null) {
                listener.onEventUpdated(this.eventItem);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an invite reply in stages. It refreshes the counts from Event, clears progress, and
     * then hands the message to email, a chat app or SMS, or shows plain text. Last, an
     * OnFinishedAction moves the app to another screen.
     */
    private void onInviteToEvent(JSONObject jObject) {

        try {
            String text = jObject.has("Text") ? jObject.getString("Text") : null;
            // An empty OnFinishedAction counts as absent, so it neither suppresses the text dialog
            // nor triggers navigation.
            String onFinishedAction = jObject.has("OnFinishedAction") && jObject.getString("OnFinishedAction").length() > 0 ? jObject.getString("OnFinishedAction") : null;

            JSONObject event;

            if (jObject.has("Event") && eventItem != null){
                event = jObject.getJSONObject("Event");

                // Each count is reset to -1 before it is read, so a key missing from the reply
                // leaves -1 rather than the old value.
                this.eventItem.numberOfInvitees = -1;
                if (event.has("NumberOfInvitees")) {
                    this.eventItem.numberOfInvitees = event.getInt("NumberOfInvitees");
                }

                this.eventItem.numberOfAttendees = -1;
                if (event.has("NumberOfAttendees")) {
                    this.eventItem.numberOfAttendees = event.getInt("NumberOfAttendees");
                }

                setDataToViews();
                if (listener != null) {
                    listener.onEventUpdated(this.eventItem);
                }
            }

            // Progress is cleared after the counts are applied and before any dialog or outside
            // app opens.
            Lib.RemoveProgress();

            // A reply without an Sms key goes to email or to the text dialog. A reply with one
            // goes to a chat app or to SMS.
            if (!jObject.has("Sms")) {
                // isNull is true both for a missing Email key and for an explicit null, so either
                // case falls through to the text dialog.
                if (!jObject.isNull("Email")) {
                    try{
                        JSONObject email = jObject.getJSONObject("Email");

                        // Missing email fields become empty strings, so the email is still
                        // composed from whatever is present.
                        String subject = email.has("EmailSubject") ? email.getString("EmailSubject") : "";
                        String toEmail = email.has("EmailAddress") ? email.getString("EmailAddress") : "";
                        String body = email.has("EmailText") ? email.getString("EmailText") : "";

                        EmailUtil.sendMessageOther(this.activity, toEmail, subject, body);

                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // text alert dialog
                } else if (text != null && (text).length() > 0 && onFinishedAction == null) {
                    // The text is shown only when no OnFinishedAction is set. When one is set, the
                    // reply ends in navigation instead.
                    Lib.ShowAlertDialog(this.activity, "", text, LocString.getString(activity, R.string.OK_LBL_TAG), new View.OnClickListener() {
                        public void onClick(View v) {
                            ((Dialog) v.getTag()).cancel();
                        }
                    });
                }
            } else {
                // send sms
                try {
                    // If Sms is not an array, this throws, and the catch below skips the whole
                    // message step.
                    JSONArray messages = jObject.getJSONArray("Sms");

                    // A MethodApp value selects the chat-app path, which uses only the first
                    // message. Without it, the plain SMS path runs.
                    if (jObject.has("MethodApp")) {
                        // On the chat path, an empty Sms array shows nothing.
                        if (messages.length() > 0) {

                            JSONObject json = messages.getJSONObject(0);

                            // SmsText and SmsPhoneNumbers are required. A missing one throws, and
                            // the catch skips the sheet.
                            String tempSmsText = json.getString("SmsText");
                            // A trailing '#' is dropped before sending, so "Hi there#" becomes "Hi
                            // there".
                            String smsText = tempSmsText.endsWith("#") ? tempSmsText.substring(0, tempSmsText.length() - 1) : tempSmsText;
                            String smsPhone = json.getString("SmsPhoneNumbers");
                            // The method code sets the app name in the labels, and in the start
                            // button it also decides which chat utility sends the text.
                            int methodDefault = jObject.getInt("MethodApp");

                            String smsAppName = SendFragment.getStringFromSendToMethodTag(activity, methodDefault);

                            String sendSmsTo = String.format(LocString.getString(activity, R.string.SHARE_TO_LBL_MSG), smsAppName);
                            String startBtnLbl = LocString.getString(activity, R.string.START_LBL_TAG) + " " + smsAppName;
                            String sendToChatDialogText = String.format(LocString.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG), smsAppName);

                            // The message is copied to the clipboard before the sheet appears,
                            // whichever button the user taps later. If there is no clipboard
                            // service, the copy is skipped.
                            final ClipboardManager clipboardManager = (ClipboardManager)
                                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            final String msgcopy = smsText;
                            final ClipData clipData = ClipData.newPlainText("text", msgcopy);
                            if (clipboardManager != null) {
                                clipboardManager.setPrimaryClip(clipData);
                            }

                            // Inflated without a parent because it becomes the content of the
                            // bottom sheet created below.
                            View view = activity.getLayoutInflater().inflate(R.layout.view_send_to_chat, null);
                            StartupActivity.setFontForContainer((ViewGroup) view);
                            StartupActivity.setAlphaToImages((ViewGroup) view);

                            TextView textView1 = view.findViewById(R.id.send_to_chat_msg_text);
                            // Sizes are given in dip units, so they scale with screen density but
                            // not with the user's font-size setting.
                            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            textView1.setText(sendToChatDialogText);

                            TextView textView2 = view.findViewById(R.id.send_to_chat_sms_text);
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                            textView2.setText(smsText);


                            Button startBtn = view.findViewById(R.id.send_to_chat_start_btn);
                            Lib.setDarkModeBackgroundColor(activity, startBtn);
                            Lib.setDarkModeTextColor(activity, startBtn);
                            startBtn.setText(startBtnLbl);
                            // Each case sends through the utility it names, and only if that app
                            // exists. Any other code sends nothing, but the sheet is still
                            // dismissed when nothing throws. An exception shows the generic error
                            // through onFailure.
                            startBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        switch (methodDefault) {
                                            case 3:
                                                if (WhatsAppUtil.exists(getActivity())) {
                                                    WhatsAppUtil.sendMessage(activity, smsText, smsPhone);
                                                }
                                                break;
                                            case 4:
                                                if (FacebookMessengerUtil.exists(getActivity())) {
                                                    FacebookMessengerUtil.sendMessage(activity, smsText);
                                                }
                                                break;
                                            case 5:
                                                if (LineChatUtil.exists(getActivity())) {
                                                    LineChatUtil.sendMessage(activity, smsText);
                                                }
                                                break;
                                            case 6:
                                                if (WeChatUtil.exists(getActivity())) {
                                                    WeChatUtil.sendMessage(activity, smsText);
                                                }
                                                break;
                                            case 8:
                                                if (KakaoTalkUtil.exists(getActivity())) {
                                                    KakaoTalkUtil.sendMessage(activity, smsText);
                                                }
                                                break;
                                            case 9:
                                                if (GoogleVoiceUtil.exists(getActivity())) {
                                                    GoogleVoiceUtil.sendMessage(activity, smsText);
                                                }
                                                break;
                                            case 10:
                                                if (TelegramAppUtil.exists(getActivity())) {
                                                    TelegramAppUtil.sendMessage(activity, smsText);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        bottomSheetDialog.dismiss();
                                    } catch (Exception e) {
                                        onFailure();
                                    }
                                }
                            });

                            Button cancelBtn = view.findViewById(R.id.send_to_chat_cancel_btn);
                            Lib.setDarkModeBackgroundColor(activity, cancelBtn);
                            Lib.setDarkModeTextColor(activity, cancelBtn);
                            // Cancel only closes the sheet. The text stays on the clipboard.
                            cancelBtn.setOnClickListener(new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    try {
                                        bottomSheetDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Created after both listeners are set. Those listeners read
                            // bottomSheetDialog only when clicked, and by then it holds this
                            // instance.
                            bottomSheetDialog = new CustomBottomSheetGenericDialogFragment(activity, sendSmsTo, view);
                            bottomSheetDialog.show();
                        }
                    } else {
                        // send sms
                        String smsFirstTimeMsg = jObject.getString("SmsFirstTimeMsg");
                        // Plain SMS uses only the first message's text and numbers. The text is
                        // sent as received, without the trailing '#' removal of the chat path.
                        // SmsFirstTimeMsg must be present, or the catch skips the send.
                        String smsText = messages.getJSONObject(0).getString("SmsText");
                        final String smsPhone = messages.getJSONObject(0).getString("SmsPhoneNumbers");

                        // The first-time prompt appears until the user accepts it once. Declining
                        // sends nothing and leaves the flag set, so the prompt comes back on the
                        // next send.
                        if (Globals.firstTimeSendSms) {
                            Lib.ShowAlertDialog(activity, "", smsFirstTimeMsg, LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
                                public void onOneClick(View v) {
                                    SharedPreferences sharedPref =
                                            activity.getSharedPreferences(
                                                    "Preferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    // Accepting stores false both in preferences and in
                                    // Globals.firstTimeSendSms, so the current session also goes
                                    // straight to SmsUtil from now on.
                                    editor.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    Globals.firstTimeSendSms = false;
                                    editor.apply();

                                    SmsUtil.sendSmsMsg(activity, smsPhone, smsText);
                                    ((Dialog) v.getTag()).cancel();

                                }
                            }, new OnOneClickListener() {
                                public void onOneClick(View v) {
                                    ((Dialog) v.getTag()).cancel();
                                }
                            });

                        } else {
                            // Once the prompt has been accepted, the SMS goes out with no question
                            // asked.
                            SmsUtil.sendSmsMsg(activity, smsPhone, smsText);

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Runs after any dialog, email or SMS step. It returns to the home screen and then
            // opens the named menu target. The host must be a StartupActivity; otherwise the cast
            // throws and the outer catch prints it.
            if (onFinishedAction != null) {
                StartupActivity a = (StartupActivity)activity;
                a.homeBtnCB();
                // open
                a.menuCB(onFinishedAction, null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Failure handler shared by attend, invite and the chat start button. It removes any progress,
     * then shows the error dialog when the app is visible, or otherwise sets the inherited
     * pendingPop flag. Exceptions are printed.
     */
    private void onFailure() {
        try {
            Lib.RemoveProgress();
            if (NmApplication.isActivityVisible()){
                Lib.ShowErrorAlertDialog(this.activity, null, false);
            }else{
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
