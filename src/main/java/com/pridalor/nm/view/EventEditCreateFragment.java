/*
 * Holds the state of one event form in fields: the date, category, type and global choice live in
 * fields, each picker dialog writes one of them, and a matching show method repaints its row.
 * onCreateView reads the arguments, picks create or edit mode, then initView fills the views
 * through setDataToViews before it wires the pickers, so a read-only form still shows its values.
 * Saving validates the title, builds the JSON with createEventMessage and queues it on
 * ServiceApiHelper; the reply goes to onEventSaved or onFailure. The activity from onAttach is
 * used for every string, dialog and keyboard call, so the view must not be built before attach.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MessageWrapper;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.LocString;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Form that creates an event (no EventItem argument, type 12) or changes the caller's own event
 * (type 23). On a reply carrying the stored event the form closes and the listener gets the reply.
 * A category whose hide-rows flag is set hides the address rows.
 */
public class EventEditCreateFragment extends ExtFragment {

    /**
     * Chosen once in onCreateView from whether an EventItem argument exists; it then decides the
     * toolbar title, the request type sent and the value handed back to the listener.
     */
    public enum EventEditCreateFragmentType {
        CREATE,
        EDIT
    }

    /**
     * Called only from onEventSaved: after the form closes when the reply holds the stored event,
     * and also for a create whose reply holds no event, while the form stays open.
     */
    public interface EventEditCreateFragmentListener {
        void onEvent(EventCreateAttendResponse eventCreateAttendResponse, EventEditCreateFragmentType type);
    }

    /**
     * Stays null if the host is not a FragmentActivity; every LocString, dialog and keyboard call
     * below passes it on.
     */
    private FragmentActivity activity;
    private EventEditCreateFragmentListener listener;
    /**
     * Kept so onDestroyView can stop a save still in flight, which keeps a late reply from
     * reaching a form whose views are already cleared.
     */
    private ServiceApiHelper serviceApiHelperSaveEvent;

    /**
     * Becomes EDIT only when an EventItem argument is present.
     */
    private EventEditCreateFragmentType fragmentType = EventEditCreateFragmentType.CREATE;
    private EventItem eventItem;
    /**
     * When set, the save button is hidden, every field is disabled and no picker is wired.
     */
    private boolean readOnly;
    /**
     * Decides both whether the reminder checkbox is shown and whether its state is what gets sent.
     */
    private boolean remindersEnabled;

    /**
     * These three lists stay empty when their arguments are absent. eventCategories and
     * eventCategoriesHideRows are read by the same index in showCategory; the non-restricted list
     * feeds only the category dialog.
     */
    private List<String> eventCategories = new ArrayList<>();
    private List<String> eventCategoriesNonRestricted = new ArrayList<>();
    private List<Boolean> eventCategoriesHideRows = new ArrayList<>();

    /**
     * Starts from the SelectedDate argument, is replaced by a copy of the edited event's date, and
     * falls back to now, so it is never null once setDataToViews has run; showDate and
     * createEventMessage depend on that.
     */
    private Calendar eventDate;
    /**
     * The empty string means no category, both in the form and in the request.
     */
    private String category = "";
    private Types.EventType eventType = Types.EventType.GEOGRAPHIC;
    private Types.EventGlobalType globalType = Types.EventGlobalType.NO;

    private EditText etTitle;
    private EditText etDescription;
    private EditText etStreet;
    private EditText etCity;
    private EditText etState;
    private EditText etZipCode;
    private EditText etCountry;
    private EditText etTelephone;
    private TextView tvDate;
    private TextView tvCategory;
    private TextView tvType;
    private TextView tvGlobal;
    private TextView tvTitle;
    private CheckBox cbReminder;
    /**
     * Its visibility, set by showCategory, is what saveEvent reads to decide whether address
     * fields are sent.
     */
    private View addressRows;
    private SimpleDateFormat customDf;

    public EventEditCreateFragment() {
    }

    public void setListener(EventEditCreateFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_event_edit_create, container, false);

        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        // Month first for English, day first otherwise: day 5 of month 3 at 14:30 reads 3/5/… •
        // 2:30 PM in English and 5/3/… • 2:30 PM elsewhere, before showDate lowercases it.
        if (Lib.isLanguageEN()) {
            customDf = new SimpleDateFormat("M/d/yyyy \u2022 h:mm a", Lib.getLocale());
        } else {
            customDf = new SimpleDateFormat("d/M/yyyy \u2022 h:mm a", Lib.getLocale());
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key yields null here, which leaves the form in create mode.
            eventItem = (EventItem) arguments.getSerializable("EventItem");
            readOnly = arguments.getBoolean("EventItemReadOnly", false);
            remindersEnabled = arguments.getBoolean("memberTemplateViewRemindersEnabled", false);
            eventDate = (Calendar) arguments.getSerializable("SelectedDate");

            String[] categories = arguments.getStringArray("EventCategories");
            if (categories != null)
                eventCategories = Arrays.asList(categories);
            String[] nonRestricted = arguments.getStringArray("EventCategoriesNonRestricted");
            if (nonRestricted != null)
                eventCategoriesNonRestricted = Arrays.asList(nonRestricted);
            // Converted to a List so showCategory can index it alongside eventCategories.
            boolean[] hideRows = arguments.getBooleanArray("EventCategoriesHideRows");
            if (hideRows != null)
                eventCategoriesHideRows = Lib.convertbooleanArraytoBooleanArray(hideRows);
        }

        if (eventItem != null) {
            fragmentType = EventEditCreateFragmentType.EDIT;
            // The details screen passes no reminder flag; an event that has a reminder keeps the
            // row so it can be switched off.
            if (eventItem.isReminder())
                remindersEnabled = true;
        }

        // Runs after the arguments are read, because setDataToViews and the read-only branch
        // depend on them.
        initView();

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar images are recoloured on every resume, not only at creation.
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
    }

    @Override
    public void onDestroyView() {
        if (serviceApiHelperSaveEvent != null) {
            serviceApiHelperSaveEvent.stopCall();
            serviceApiHelperSaveEvent = null;
        }
        // The fragment can outlive its view, so each view reference is dropped here and rebuilt by
        // initView on the next onCreateView.
        etTitle = null;
        etDescription = null;
        etStreet = null;
        etCity = null;
        etState = null;
        etZipCode = null;
        etCountry = null;
        etTelephone = null;
        tvDate = null;
        tvCategory = null;
        tvType = null;
        tvGlobal = null;
        tvTitle = null;
        cbReminder = null;
        addressRows = null;
        parentView = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the night bits of the current configuration are checked; light or dark recolours
        // the toolbar images, image alpha and the title, while an undefined mode leaves them as
        // they are.
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (uiMode == Configuration.UI_MODE_NIGHT_YES || uiMode == Configuration.UI_MODE_NIGHT_NO) {
            StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
            StartupActivity.setAlphaToImages((ViewGroup) parentView);
            tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * Order matters: labels and data are set before the read-only check, so a read-only form still
     * shows its values, and the click listeners are attached only after that check.
     */
    private void initView() {
        View toolbar = parentView.findViewById(R.id.toolbar);
        TextView tvBack = parentView.findViewById(R.id.tv_back_label);
        TextView tvSave = parentView.findViewById(R.id.tv_label);
        View btnSave = parentView.findViewById(R.id.view_action);
        View touchHelpButton = parentView.findViewById(R.id.ButtonTouchHelp);
        tvTitle = parentView.findViewById(R.id.tv_title);

        etTitle = parentView.findViewById(R.id.titleTEId);
        etDescription = parentView.findViewById(R.id.descTEId);
        etStreet = parentView.findViewById(R.id.et_event_street);
        etCity = parentView.findViewById(R.id.et_event_city);
        etState = parentView.findViewById(R.id.et_event_state);
        etZipCode = parentView.findViewById(R.id.et_zip_code);
        etCountry = parentView.findViewById(R.id.et_event_country);
        etTelephone = parentView.findViewById(R.id.telephoneTEId);
        tvDate = parentView.findViewById(R.id.dateTEId);
        tvCategory = parentView.findViewById(R.id.categorySId);
        tvType = parentView.findViewById(R.id.tv_event_type);
        tvGlobal = parentView.findViewById(R.id.eventGlobalTV);
        cbReminder = parentView.findViewById(R.id.cb_event_reminder);
        addressRows = parentView.findViewById(R.id.ll_address);

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvBack.setTextColor(Branding.appDefaultColorDark);
        tvSave.setTextColor(Branding.appDefaultColorDark);

        setLabel(R.id.tv_lbl_event_title, R.string.EVENT_TITLE_LBL_TAG);
        setLabel(R.id.tv_lbl_event_date, R.string.EVENT_DATE_LBL_TAG);
        setLabel(R.id.tv_lbl_event_category, R.string.EVENT_CATEGORY_LBL_TAG);
        setLabel(R.id.tv_lbl_event_type, R.string.EVENT_TYPE_LBL_TAG);
        setLabel(R.id.tv_lbl_event_global, R.string.EVENT_GLOBAL_LBL_TAG);
        setLabel(R.id.tv_lbl_event_description, R.string.EVENT_DESCRIPTION_LBL_TAG);
        setLabel(R.id.tv_lbl_event_street, R.string.EVENT_STREET_LBL_TAG);
        setLabel(R.id.tv_lbl_event_city, R.string.CITY_LBL_TAG);
        setLabel(R.id.tv_lbl_event_state, R.string.STATE_LBL_TAG);
        setLabel(R.id.tv_lbl_event_zip_code, R.string.EVENT_ZIPCODE_LBL_TAG);
        setLabel(R.id.tv_lbl_event_country, R.string.EVENT_COUNTRY_LBL_TAG);
        setLabel(R.id.tv_lbl_event_telephone, R.string.EVENT_TELEPHONE_LBL_TAG);
        cbReminder.setText(LocString.getString(activity, R.string.EVENT_REMINDER_LBL_TAG));

        if (fragmentType == EventEditCreateFragmentType.EDIT)
            tvTitle.setText(LocString.getString(activity, R.string.EDIT_EVENT_LBL_TAG));
        else
            tvTitle.setText(LocString.getString(activity, R.string.NEW_EVENT_LBL_TAG));
        tvBack.setText(LocString.getString(activity, R.string.CANCEL_LBL_TAG));
        tvSave.setText(LocString.getString(activity, R.string.SAVE_LBL_TAG));

        Lib.setNavigationStyles(activity, parentView);
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // The help button's tag gets this screen's help id before setHelpButton is called.
        touchHelpButton.setTag(activity.getResources().getInteger(R.integer.HELP_EVENT_EDIT));
        setHelpButton(parentView);

        setDataToViews();

        parentView.findViewById(R.id.view_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        // INVISIBLE rather than GONE keeps the toolbar layout unchanged; returning here leaves
        // save and all four pickers without listeners.
        if (readOnly) {
            btnSave.setVisibility(View.INVISIBLE);
            setEditable(false);
            return;
        }

        btnSave.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                saveEvent();
            }
        });

        tvDate.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showDatePicker();
            }
        });

        tvCategory.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showCategoryDialog();
            }
        });

        tvType.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showTypeDialog();
            }
        });

        tvGlobal.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                showGlobalDialog();
            }
        });
    }

    private void setLabel(int viewId, int stringId) {
        TextView tv = parentView.findViewById(viewId);
        tv.setText(LocString.getString(activity, stringId));
    }

    /**
     * Covers all eight text fields, the four picker rows and the reminder checkbox.
     */
    private void setEditable(boolean editable) {
        EditText[] fields = new EditText[]{etTitle, etDescription, etStreet, etCity, etState, etZipCode, etCountry, etTelephone};
        for (EditText field : fields) {
            field.setEnabled(editable);
        }
        tvDate.setEnabled(editable);
        tvCategory.setEnabled(editable);
        tvType.setEnabled(editable);
        tvGlobal.setEnabled(editable);
        cbReminder.setEnabled(editable);
    }

    /**
     * Fills the form from the event being edited, or with the defaults of a new event: the date
     * chosen in the list, no category, in person, not global.
     */
    private void setDataToViews() {
        // Any null text of the edited event becomes an empty string, so no field shows a null.
        if (eventItem != null) {
            etTitle.setText(nonNull(eventItem.title));
            etDescription.setText(nonNull(eventItem.description));
            etStreet.setText(nonNull(eventItem.street));
            etCity.setText(nonNull(eventItem.city));
            etState.setText(nonNull(eventItem.state));
            etZipCode.setText(nonNull(eventItem.zipCode));
            etCountry.setText(nonNull(eventItem.country));
            etTelephone.setText(nonNull(eventItem.telephone));
            // The copy keeps the form's Calendar apart from the one held by eventItem.
            if (eventItem.getDate() != null)
                eventDate = (Calendar) eventItem.getDate().clone();
            category = nonNull(eventItem.category);
            // An event without a type keeps the in-person default.
            if (eventItem.getType() != null)
                eventType = eventItem.getType();
            globalType = eventItem.getGlobalType();
            cbReminder.setChecked(eventItem.isReminder());
        }

        if (eventDate == null)
            eventDate = Calendar.getInstance();

        // GONE removes the row entirely when reminders are off; saveEvent then sends the event's
        // existing reminder flag instead of the checkbox.
        cbReminder.setVisibility(remindersEnabled ? View.VISIBLE : View.GONE);

        showDate();
        showCategory();
        showType();
        showGlobal();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private void showDate() {
        // Lowercasing turns the AM/PM marker into am/pm, e.g. 2:30 pm.
        tvDate.setText(customDf.format(eventDate.getTime()).toLowerCase());
    }

    private void showCategory() {
        if (category.isEmpty())
            tvCategory.setText(LocString.getString(activity, R.string.NONE_LBL_TAG));
        else
            tvCategory.setText(category);

        // The flags line up with EventCategories; an unknown category hides nothing.
        boolean hide = false;
        // Example: categories "", Training, Webinar with flags false, false, true; choosing
        // Webinar gives pos 2 and hides the address rows, and choosing Training shows them again.
        int pos = eventCategories.indexOf(category);
        if (pos >= 0 && pos < eventCategoriesHideRows.size())
            hide = eventCategoriesHideRows.get(pos);
        addressRows.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * The ALL label is lowercased and then capitalised, so a label of ALL shows as All; GEOGRAPHIC
     * and any other value fall to the default label.
     */
    private String typeLabel(Types.EventType type) {
        switch (type) {
            case TELEPHONE:
                return LocString.getString(activity, R.string.EVENT_TYPE_TELEPHONE_LBL_TAG);
            case WEB:
                return LocString.getString(activity, R.string.EVENT_TYPE_WEB_LBL_TAG);
            case ALL:
                return Lib.capitalizeFirstLetter(LocString.getString(activity, R.string.ALL_LBL_TAG).toLowerCase());
            default:
                return LocString.getString(activity, R.string.EVENT_TYPE_GEOGRAPHIC_LBL_TAG);
        }
    }

    private void showType() {
        tvType.setText(typeLabel(eventType));
    }

    private void showGlobal() {
        tvGlobal.setText(globalType.toString(activity));
    }

    /**
     * A time in the past is refused with the same message the reminder pickers use.
     */
    private void showDatePicker() {
        // The keyboard is closed first so it does not sit over the picker.
        Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        Lib.showDateTimePicker(activity, eventDate, new Lib.SelectedDateListener() {
            @Override
            public void onSelectedDate(Calendar selectedDate) {
                // Compared with the clock at the moment of choosing; a picked time equal to now is
                // not before it and is accepted.
                if (selectedDate.before(Calendar.getInstance())) {
                    Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.NEW_DATE_FUTURE_FAIL_MSG_TAG));
                } else {
                    eventDate = selectedDate;
                    showDate();
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });
    }

    /**
     * Offers the non-restricted categories (the first one, "", means none). An event already in a
     * restricted category keeps it as a choice.
     */
    private void showCategoryDialog() {
        // With no non-restricted list the only choice is none.
        final ArrayList<String> values = new ArrayList<>();
        if (eventCategoriesNonRestricted.isEmpty())
            values.add("");
        else
            values.addAll(eventCategoriesNonRestricted);
        // A restricted category already on the event is appended last, so saving does not force a
        // change of category.
        if (!category.isEmpty() && !values.contains(category))
            values.add(category);

        ArrayList<String> labels = new ArrayList<>();
        for (String value : values) {
            // labels and values share indexes, which is how the clicked position maps back to a
            // category.
            labels.add(value.isEmpty() ? LocString.getString(activity, R.string.NONE_LBL_TAG) : value);
        }

        Lib.ShowListDialog(activity, LocString.getString(activity, R.string.EVENT_CATEGORY_LBL_TAG), labels, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((Dialog) adapterView.getTag()).dismiss();
                category = values.get(position);
                showCategory();
            }
        }, null);
    }

    private void showTypeDialog() {
        // Every EventType is offered, in declaration order, ALL included; the position indexes the
        // same array.
        final Types.EventType[] types = Types.EventType.values();
        ArrayList<String> labels = new ArrayList<>();
        for (Types.EventType type : types) {
            labels.add(typeLabel(type));
        }

        Lib.ShowListDialog(activity, LocString.getString(activity, R.string.EVENT_TYPE_LBL_TAG), labels, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((Dialog) adapterView.getTag()).dismiss();
                eventType = types[position];
                showType();
            }
        }, null);
    }

    private void showGlobalDialog() {
        // Only these two choices are offered, NO first.
        final Types.EventGlobalType[] values = new Types.EventGlobalType[]{Types.EventGlobalType.NO, Types.EventGlobalType.YES};
        ArrayList<String> labels = new ArrayList<>();
        for (Types.EventGlobalType value : values) {
            labels.add(value.toString(activity));
        }

        Lib.ShowListDialog(activity, LocString.getString(activity, R.string.EVENT_GLOBAL_LBL_TAG), labels, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((Dialog) adapterView.getTag()).dismiss();
                globalType = values[position];
                showGlobal();
            }
        }, null);
    }

    /**
     * Trims, so a field holding only spaces counts as empty and is sent as "".
     */
    private static String text(EditText et) {
        return et.getText().toString().trim();
    }

    /**
     * The title is required; the date always holds a value.
     */
    private boolean isValid() {
        if (text(etTitle).isEmpty()) {
            Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG),
                    LocString.getString(activity, R.string.EVENT_TITLE_REQUIRED_MSG_TAG),
                    LocString.getString(activity, R.string.OK_LBL_TAG));
            return false;
        }
        return true;
    }

    private void saveEvent() {
        Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        if (!isValid())
            return;

        // Hidden address rows make every address field go out as "", whatever was typed in them;
        // the telephone is always sent.
        boolean hideAddress = addressRows.getVisibility() != View.VISIBLE;
        // -1 is a placeholder for a create and is never sent, since createEventMessage adds
        // EventId only for a modify.
        int eventId = (eventItem != null) ? eventItem.eventId : -1;
        final int messageType = (fragmentType == EventEditCreateFragmentType.EDIT) ? Constants.MsgTypeEventModify : Constants.MsgTypeNewEvent;

        // With the reminder row hidden, an edit keeps the event's current reminder and a create
        // sends no reminder.
        JSONObject message = createEventMessage(messageType, eventId, text(etTitle), text(etDescription), eventDate,
                eventType, globalType, category,
                hideAddress ? "" : text(etStreet), hideAddress ? "" : text(etCity), hideAddress ? "" : text(etState),
                hideAddress ? "" : text(etZipCode), hideAddress ? "" : text(etCountry), text(etTelephone),
                remindersEnabled ? cbReminder.isChecked() : (eventItem != null && eventItem.isReminder()));

        RequestObject requestObject = new RequestObject(message, messageType);
        serviceApiHelperSaveEvent = ServiceApiHelper.getInstance(activity);
        serviceApiHelperSaveEvent.enqueue(requestObject, true, new ServiceApiHelper.CallBack<EventCreateAttendResponse>() {
            @Override
            public void onMsgReceive(EventCreateAttendResponse response) {
                onEventSaved(response);
            }

            @Override
            public void onMsgFailure(String errorMsg) {
                onFailure(errorMsg);
            }

            @Override
            public void onHttpFailure() {
                onFailure(null);
            }
        });
    }

    /**
     * With the stored event in the reply the form closes first, then the caller updates its list
     * or details. Without one the form stays open: the list shows the reply's text itself, and
     * for an edit this screen shows it.
     */
    private void onEventSaved(EventCreateAttendResponse response) {
        Lib.RemoveProgress();
        // A null reply is treated like a transport failure.
        if (response == null) {
            onFailure(null);
            return;
        }

        // onBack removes the form only if it is on top, and the listener then runs with the
        // activity's stack already updated.
        if (response.getEvent() != null) {
            onBack();
            if (listener != null)
                listener.onEvent(response, fragmentType);
        } else if (fragmentType == EventEditCreateFragmentType.CREATE && listener != null) {
            listener.onEvent(response, fragmentType);
        } else {
            // An edit without a stored event shows the reply's text, or the general error text
            // when it is empty.
            String text = response.getText();
            if (text == null || text.isEmpty())
                text = LocString.getString(activity, R.string.ERROR_MSG);
            Lib.ShowSimpleAlertDialog(activity, "", text, LocString.getString(activity, R.string.OK_LBL_TAG));
        }
    }

    private void onFailure(String errorMsg) {
        // The error dialog appears only while the activity is visible; otherwise pendingPop is set
        // and no dialog is shown.
        if (NmApplication.isActivityVisible()) {
            Lib.RemoveProgress();
            Lib.ShowErrorAlertDialog(activity, (errorMsg != null && !errorMsg.isEmpty()) ? errorMsg : null, false);
        } else {
            pendingPop = true;
        }
    }

    private void onBack() {
        Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
        // Guarded by amITop, so when another fragment is on top nothing is removed.
        if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    /**
     * Builds the type 12 (create) or 23 (modify) request. The event travels under Message.Event
     * with the EventItem keys; EventId only for a change. DateTime is "yyyy-MM-dd HH:mm" in UTC,
     * the form Lib.ApiStringToDate reads back.
     */
    static JSONObject createEventMessage(int messageType, int eventId, String title, String description, Calendar date,
                                         Types.EventType type, Types.EventGlobalType global, String category,
                                         String street, String city, String state, String zipCode, String country,
                                         String telephone, boolean reminder) {
        JSONObject msg = new JSONObject();
        try {
            JSONObject jsonApi = new JSONObject();

            MessageWrapper builder = new MessageWrapper();
            jsonApi.put("Id", builder.create());

            JSONObject json = new JSONObject();
            json.put("Type", messageType);

            // Locale.US keeps the digits ASCII, and UTC shifts the time: a local 14:30 in a zone
            // two hours ahead of UTC is sent as 12:30.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject event = new JSONObject();
            if (messageType == Constants.MsgTypeEventModify)
                event.put("EventId", eventId);
            event.put("Title", title);
            event.put("Description", description);
            event.put("DateTime", sdf.format(date.getTime()));
            // Type and Global go out as the numeric codes from getValue, not as labels.
            event.put("Type", type.getValue());
            event.put("Global", global.getValue());
            event.put("Category", category);
            event.put("Street", street);
            event.put("City", city);
            event.put("State", state);
            event.put("ZipCode", zipCode);
            event.put("Country", country);
            event.put("Telephone", telephone);
            // The reminder is sent as 1 or 0 rather than as a JSON boolean.
            event.put("Reminder", reminder ? 1 : 0);

            json.put("Event", event);
            jsonApi.put("Message", json);
            msg.put("pridaLorApi", jsonApi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msg;
    }
}
