/*
 * Shows the signed-in user's events, either as a plain list or as a month calendar with a list for
 * the chosen day, and lets the user search, filter, create, open, delete and invite people to
 * events. Data flows from getEvents through the server callback onShowEvents into eventList.
 * initEventList then filters that list with applyFilter and groups it by day, and initView picks
 * the adapter for the current Globals.eventListViewType. Every later change (create, edit, delete,
 * search, filter) ends with the same sort, initEventList, initView sequence. The filter panel is a
 * separately inflated view hosted in the activity's right menu, where a pending category waits
 * until OK applies it. The network helpers are kept in fields so onDestroyView can stop them
 * before it nulls the shared state.
 */
package com.pridalor.nm.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import com.pridalor.nm.listeners.OnSelectDateListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.EventItem;
import com.pridalor.nm.model.EventItemComparator;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;
import com.pridalor.nm.model.SendViews;
import com.pridalor.nm.model.StringSerializable;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.EventDeleteMessage;
import com.pridalor.nm.model.message.EventInviteMessage;
import com.pridalor.nm.model.message.EventsMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.Category;
import com.pridalor.nm.model.rest.response.EventCreateAttendResponse;
import com.pridalor.nm.model.rest.response.EventDeleteResponse;
import com.pridalor.nm.model.rest.response.EventsListResponse;
import com.pridalor.nm.model.rest.response.Language;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.EmailUtil;
import com.pridalor.nm.util.FacebookMessengerUtil;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.GoogleVoiceUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.KakaoTalkUtil;
import com.pridalor.nm.util.LineChatUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.util.SmsUtil;
import com.pridalor.nm.util.TelegramAppUtil;
import com.pridalor.nm.util.WeChatUtil;
import com.pridalor.nm.util.WhatsAppUtil;
import com.pridalor.nm.view.adapter.EventListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row clicks from EventListAdapter through onEventSelected. Relies on ExtFragment for
 * parentView, pendingPop and the onProgress/onReady pair that brackets the first load.
 */
public class EventListFragment extends ExtFragment implements EventListAdapter.EventListAdapterListener {
    private FragmentActivity activity;
    /**
     * Category names from the last server reply. Index 0 is "" whenever the reply had categories,
     * and eventCategoriesHideRows stays index-aligned with this list because both get one entry
     * per non-null category name.
     */
    private List<String> eventCategories = new ArrayList<>();
    /**
     * Names whose Restricted flag is not "1", plus the leading "". Restricted names go to
     * eventCategoriesRestricted instead; both lists are passed to the create and details
     * fragments.
     */
    private List<String> eventCategoriesNonRestricted = new ArrayList<>();
    private List<String> eventCategoriesRestricted = new ArrayList<>();
    /**
     * Parallel to eventCategories. Entry i is true when category i had a non-zero CategoryHideRows
     * value; the leading "" entry is always false.
     */
    private List<Boolean> eventCategoriesHideRows = new ArrayList<>();
    /**
     * True until the first onResume, which is where the initial server load is started; later
     * resumes only recolor the toolbar.
     */
    private boolean firstOnResume;
    /**
     * Copied from the server reply (value 1 means true) and forwarded to the create and details
     * fragments.
     */
    private boolean remindersEnabled;
    private Button footerCenterLeftBtn, footerCenterRightBtn;
    private ImageView drawableClose;
    private CustomEditText etSearch;
    private View rightActionParentView;
    private RecyclerView recyclerView;
    private TextView tvTitle, txtRightAction;
    private Button btnEdit;
    private EventListAdapter eventListAdapter;
    private SelectableListAdapter adapterCategory = null;
    /**
     * Full server list, sorted with EventItemComparator after every change. It is the only source
     * applyFilter reads, and month markers are built from it, so markers show all events even when
     * a search or category hides some.
     */
    private ArrayList<EventItem> eventList = new ArrayList<>();
    /**
     * Result of applyFilter: eventList narrowed by search text, then by the applied category. In
     * list mode the adapter is handed this very list object.
     */
    private ArrayList<EventItem> filteredEventList = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private ArrayList<HashMap<StringSerializable, StringSerializable>> languages;
    @SuppressWarnings("rawtypes")
    private HashMap<StringSerializable, StringSerializable> defaultLanguage;
    /**
     * Day chosen in the month view. Set to now by initMonthView if still null, and used by
     * createNewEventView and viewEventDetails to preset a future date.
     */
    private Calendar selectedDate = null;
    /**
     * Category picked in the filter panel but not yet applied; "" stands for the All row.
     * applyFilters copies it into selectedFilterByCategory.
     */
    private String tempSelectedFilterByCategory = "";
    /**
     * Applied category used by applyFilter; "" means no category filter.
     */
    private String selectedFilterByCategory = "";
    /**
     * Text shown in the filter panel's zip field. In English, distanceSearchStr is overwritten by
     * onShowEvents with the server's mile value.
     */
    private String zipCodeSearchStr = "";
    private String distanceSearchStr = "";
    private MonthView monthView = null;
    /**
     * Day-keyed groups of filteredEventList, rebuilt by initEventList. Keys come from
     * Lib.cloneOnlyDate, so a lookup matches only a Calendar equal to such a key.
     */
    private HashMap<Calendar, ArrayList<EventItem>> eventListByDay;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    private CustomBottomSheetGenericDialogFragment bottomSheetDialog;
    /**
     * Tracks the last keyboard state seen by treeObserver, so repeated layout passes do not toggle
     * toolbars twice. closeFilterView also reads it.
     */
    private boolean keyboardIsOpen = false;
    private boolean showProspectConsent = false;
    /**
     * Kept so onDestroyView can stop a pending events or delete call. Invite calls are not stored
     * here.
     */
    private ServiceApiHelper serviceApiHelperDeleteEvent, serviceApiHelperGetEvents;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole screen once: it inflates the list layout and the filter panel, sets
        // colors and texts, wires every button, registers the keyboard observer, then creates the
        // month view. Events are loaded later, from onResume, and onProgress here stays in effect
        // until onShowEvents or onFailure calls onReady.
        super.onCreateView(inflater, container, savedInstanceState);

        parentView = inflater.inflate(R.layout.fragment_list_event, container, false);

        // Inflated without a parent because the view is handed to the activity's right menu by
        // openFilterView, not added to this fragment's layout.
        rightActionParentView = LayoutInflater.from(activity).inflate(R.layout.view_filter_events, null);

        // Puts the toolbar and main container into the progress state. onReady with the same two
        // views, called from onShowEvents or onFailure, ends it.
        onProgress(parentView.findViewById(R.id.header_toolbar),
                parentView.findViewById(R.id.eventsubmainRL));
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        View btnHelp = parentView.findViewById(R.id.ButtonTouchHelp);
        // The help button carries the help-page id as its tag, the integer resource
        // HELP_EVENT_LIST.
        btnHelp.setTag(activity.getResources().getInteger(R.integer.HELP_EVENT_LIST));

        View headerToolbar = parentView.findViewById(R.id.header);

        View rightAction = parentView.findViewById(R.id.ll_right_action);

        tvTitle = parentView.findViewById(R.id.eventnameSubMainList2TV);

        recyclerView = parentView.findViewById(R.id.rv_events);

        txtRightAction = parentView.findViewById(R.id.tv_right_action);

        ImageView iconRightAction = parentView.findViewById(R.id.iv_right_action);

        ImageView iconToolbar = parentView.findViewById(R.id.hamburgerImageId);

        ImageView iconToolbarHelp = parentView.findViewById(R.id.ButtonHelp);

        btnEdit = parentView.findViewById(R.id.eventButtonFooterRight);

        View clSubToolbar = parentView.findViewById(R.id.cl_sub_toolbar);

        etSearch = (CustomEditText) parentView.findViewById(R.id.et_search_list);

        ImageView imgIconSearch = parentView.findViewById(R.id.img_icon_search);

        drawableClose = parentView.findViewById(R.id.img_icon_search_check);

        footerCenterLeftBtn = (Button) parentView.findViewById(R.id.btn_list);

        footerCenterRightBtn = (Button) parentView.findViewById(R.id.btn_month);

        // Texts/Colors
        headerToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        ImageViewCompat.setImageTintList(iconRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(iconToolbar, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(iconToolbarHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
        btnEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        clSubToolbar.setBackgroundColor(Branding.appTopToolbarColor);

        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // Texts
        txtRightAction.setText(LocString.getString(activity, R.string.FILTER_LBL_TAG));

        // Events
        rightAction.setVisibility(View.VISIBLE);
        // The "Filter" action in the header opens the right-menu filter panel.
        rightAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilterView();
            }
        });

        // Recycler view
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);

        if (dividerDrawable != null)
            dividerItemDecoration.setDrawable(dividerDrawable);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(dividerItemDecoration);

        // Texts
        tvTitle.setText(LocString.getString(activity, R.string.EVENTS2_TAG));

        // UI components
        Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), Branding.appFont);

        firstOnResume = true;

        remindersEnabled = false;

        languages = null;

        defaultLanguage = null;

        TextView tvEmptyListTV = (TextView) parentView.findViewById(R.id.emptyListTV);

        tvEmptyListTV.setTypeface(typeFace, Typeface.NORMAL);

        tvEmptyListTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        LinearLayout rl_sub_toolbar = (LinearLayout) parentView.findViewById(R.id.rl_sub_toolbar);

        // Texts
        if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
            // Initial button styling for the stored view mode. initView repeats the same styling
            // whenever the mode changes, so the two blocks must stay in step.
            rl_sub_toolbar.setVisibility(View.GONE);
            footerCenterLeftBtn.setBackgroundColor(Color.TRANSPARENT);
            footerCenterRightBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
            //noinspection ResourceType
            footerCenterLeftBtn.setTypeface(null, Typeface.NORMAL);
            //noinspection ResourceType
            footerCenterRightBtn.setTypeface(null, Typeface.BOLD);
        } else {
            rl_sub_toolbar.setVisibility(View.VISIBLE);
            footerCenterLeftBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
            footerCenterRightBtn.setBackgroundColor(Color.TRANSPARENT);
            //noinspection ResourceType
            footerCenterLeftBtn.setTypeface(null, Typeface.BOLD);
            //noinspection ResourceType
            footerCenterRightBtn.setTypeface(null, Typeface.NORMAL);
        }

        Button btnLeft = (Button) parentView.findViewById(R.id.btn_left);

        Button btnRight = (Button) parentView.findViewById(R.id.btn_right);

        // Events
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarSearchSearchCB();
            }
        });
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });
        // The keyboard's search key runs performSearch and consumes the action. Other actions
        // return false so the default handling still applies.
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
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the search field has text. Tapping it runs
                // keyboardToolbarSearchCloseCB, which empties the field and refreshes the list.
                if (etSearch.length() > 0)
                    drawableClose.setVisibility(View.VISIBLE);
                else
                    drawableClose.setVisibility(View.GONE);
            }

        });
        drawableClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        // Detects the soft keyboard from layout changes. The difference between the root view
        // height and the visible window frame is compared with 500 pixels; for example, a 2000 px
        // root with a 1200 px visible frame gives 800, which counts as open.
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    Rect r = new Rect();
                    View contentView = parentView;
                    contentView.getWindowVisibleDisplayFrame(r);
                    int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);

                    EditText etZipCode = (EditText) rightActionParentView.findViewById(R.id.et_zip_code);
                    EditText etMilesEditText = (EditText) rightActionParentView.findViewById(R.id.et_miles);

                    if (heightDiff > 500) { // a large height difference is taken as an open keyboard
                        // Nothing to do if the keyboard is already open,
                        // since onGlobalLayout can be called multiple times
                        if (!keyboardIsOpen) {
                            shouldHideBottomToolbar(true, EventListFragment.this);

                            // When the zip or miles field in the filter panel has focus, the
                            // keyboard belongs to that panel, so the search shortcut toolbar stays
                            // hidden and the footer buttons stay visible.
                            if (!(etZipCode.hasFocus() || etMilesEditText.hasFocus())) {
                                LinearLayout mainView = (LinearLayout) parentView.findViewById(R.id.rl_search_toolbar);

                                // keyboard search toolbar is shown unless a filter field has the focus
                                if (mainView != null)
                                    mainView.setVisibility(View.VISIBLE);

                                footerCenterLeftBtn.setVisibility(View.INVISIBLE);
                                footerCenterRightBtn.setVisibility(View.INVISIBLE);
                            }

                            keyboardIsOpen = true;
                        }
                    } else {
                        // Restores the footer and bottom toolbar only on the open-to-closed
                        // transition, mirroring the opening branch.
                        if (keyboardIsOpen) {
                            LinearLayout mainView = (LinearLayout) parentView.findViewById(R.id.rl_search_toolbar);
                            // hide the shortcut toolbar when keyboard is hidden
                            if (mainView != null)
                                mainView.setVisibility(View.GONE);

                            footerCenterLeftBtn.setVisibility(View.VISIBLE);
                            footerCenterRightBtn.setVisibility(View.VISIBLE);

                            shouldHideBottomToolbar(false, EventListFragment.this);

                            keyboardIsOpen = false;
                        }
                    }
                }
            }
        };

        // Registered on parentView's observer; onDestroyView removes the same listener object
        // before it nulls treeObserver and parentView.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        // Looks up the same view id as btnEdit, so both fields refer to one footer button, which
        // opens the create-event screen.
        Button btnAdd = (Button) parentView.findViewById(R.id.eventButtonFooterRight);
        btnAdd.setVisibility(View.VISIBLE);

        // Texts
        btnAdd.setText(LocString.getString(activity, R.string.NEW_EVENT_LBL_TAG));

        // Events
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewEventView();
            }
        });

        // Texts
        footerCenterLeftBtn.setText(LocString.getString(activity, R.string.LIST_LBL_TAG));

        // Events
        footerCenterLeftBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // OnOneClickListener wraps the tap; changeToListView does nothing if the list mode
                // is already active.
                changeToListView();
            }
        });

        // Texts
        footerCenterRightBtn.setText(LocString.getString(activity, R.string.MONTH_LBL_TAG));

        // Events
        footerCenterRightBtn.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                changeToMonthView();
            }
        });

        // Must run before any data arrives, because initEventList and initView both use monthView
        // and eventListByDay, which this call creates.
        initMonthView();

        // Shows the first-time help overlay for this screen, keyed by the class name and anchored
        // on the help button.
        HelpViewFirstTimeUtil.showHelpView(activity, EventListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));

        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        // activity is set only for a FragmentActivity context. onCreateView, which runs after
        // onAttach, uses it throughout and the StartupActivity casts elsewhere depend on it.
        super.onAttach(context);

        // If our main Activity was derived from the FragmentActivity class
        if (context instanceof FragmentActivity)
            activity = (FragmentActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar icon colors are reapplied on every resume, while the server load runs only
        // on the first resume, with no zip code and 0 miles.
        ViewGroup toolbarLayout = (ViewGroup) parentView.findViewById(R.id.header_toolbar);

        StartupActivity.setColorToImages(toolbarLayout);

        if (firstOnResume) {
            firstOnResume = false;

            getEvents(null, 0);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending calls are stopped first because their callbacks (onShowEvents, onDeleteEvent,
        // onFailure) read parentView and the lists that are nulled below.
        if (serviceApiHelperDeleteEvent != null)
            serviceApiHelperDeleteEvent.stopCall();

        if (serviceApiHelperGetEvents != null)
            serviceApiHelperGetEvents.stopCall();

        // Must happen while parentView is still set, since the observer is reached through it. The
        // right-menu content is cleared next so the activity no longer holds
        // rightActionParentView.
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        ((StartupActivity) activity).clearViewInRightMenu();

        //noinspection UnusedAssignment
        eventCategories = null;

        //noinspection UnusedAssignment
        eventCategoriesNonRestricted = null;

        //noinspection UnusedAssignment
        eventCategoriesRestricted = null;

        //noinspection UnusedAssignment
        eventCategoriesHideRows = null;

        //noinspection UnusedAssignment
        eventList = null;

        //noinspection UnusedAssignment
        filteredEventList = null;

        //noinspection UnusedAssignment
        this.languages = null;

        //noinspection UnusedAssignment
        this.eventListByDay = null;

        //noinspection UnusedAssignment
        this.defaultLanguage = null;

        //noinspection UnusedAssignment
        this.tempSelectedFilterByCategory = null;

        //noinspection UnusedAssignment
        this.selectedFilterByCategory = null;

        //noinspection UnusedAssignment
        this.zipCodeSearchStr = null;

        //noinspection UnusedAssignment
        this.distanceSearchStr = null;

        //noinspection UnusedAssignment
        this.serviceApiHelperDeleteEvent = null;

        //noinspection UnusedAssignment
        this.serviceApiHelperGetEvents = null;

        //noinspection UnusedAssignment
        this.footerCenterLeftBtn = null;

        //noinspection UnusedAssignment
        this.footerCenterRightBtn = null;

        //noinspection UnusedAssignment
        this.drawableClose = null;

        //noinspection UnusedAssignment
        this.etSearch = null;

        //noinspection UnusedAssignment
        this.rightActionParentView = null;

        //noinspection UnusedAssignment
        this.recyclerView = null;

        //noinspection UnusedAssignment
        this.tvTitle = null;

        //noinspection UnusedAssignment
        this.txtRightAction = null;

        //noinspection UnusedAssignment
        this.btnEdit = null;

        //noinspection UnusedAssignment
        this.eventListAdapter = null;

        //noinspection UnusedAssignment
        this.adapterCategory = null;

        //noinspection UnusedAssignment
        this.selectedDate = null;

        //noinspection UnusedAssignment
        this.monthView = null;

        //noinspection UnusedAssignment
        this.activity = null;

        //noinspection UnusedAssignment
        this.bottomSheetDialog = null;

        //noinspection UnusedAssignment
        this.parentView = null;

        //noinspection UnusedAssignment
        this.treeObserver = null;

        // The parent call comes last, after all references held by this fragment have been
        // dropped.
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Refresh colors when the night mode is set
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            // Both night-mode values lead to handleDarkMode; an undefined night mode skips the
            // recoloring.
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onEventSelected(final EventItem event, EventListAdapter.Gesture gesture) {
        // A single tap opens the details screen. A long press offers deletion, but only for an
        // event whose isOwner() is true; other long presses do nothing.
        if (gesture == EventListAdapter.Gesture.SINGLE_CLICK) {
            viewEventDetails(event);
        } else if (gesture == EventListAdapter.Gesture.LONG_CLICK) {
            if (event != null && event.isOwner()) {
                String message = String.format(LocString.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), event.title);

                Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.DELETE_LBL_TAG), message, LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // The delete request goes to the server first. The local list changes only
                        // when onDeleteEvent receives the server's list of deleted events.
                        deleteEvent(event.eventId);
                        ((Dialog) v.getTag()).cancel();
                    }
                }, null);
            }
        }
    }

    /**
     * Reapplies the colors that depend on the theme after a night-mode switch: toolbar icons,
     * image alpha in both the main view and the filter panel, and the accent-derived text colors.
     * Then it redraws the month view, list rows and category rows.
     */
    private void handleDarkMode() {
        ViewGroup toolbarLayout = (ViewGroup) parentView.findViewById(R.id.header_toolbar);

        StartupActivity.setColorToImages(toolbarLayout);

        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        btnEdit.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        // The selection is set again after updateColors so the selected day is redrawn with the
        // new colors.
        if (monthView != null) {
            monthView.updateColors();
            monthView.setSelectedDate(selectedDate);
        }

        if (eventListAdapter != null)
            eventListAdapter.notifyDataSetChanged();


        if (adapterCategory != null)
            adapterCategory.setEnableColorFilterDarkMode(true);
    }

    @SuppressWarnings("deprecation")
    private void initMonthView() {
        // Creates (or recreates) the month calendar inside the month_view container. Any earlier
        // instance is removed first so only one MonthView is attached.
        RelativeLayout baseMonthViewLayout = parentView.findViewById(R.id.month_view);

        if (monthView != null) {
            StartupActivity.setFontForContainer(monthView);

            baseMonthViewLayout.removeView(monthView);
        }

        eventListByDay = new HashMap<>();
        // Built from eventList, which is still empty on the call from onCreateView, so the
        // calendar starts without markers; initEventList supplies the dates later through
        // initEvents.
        Calendar[] dates = new Calendar[eventList.size()];
        int i = 0;
        for (EventItem ev : eventList) {
            dates[i++] = ev.getDate();
        }

        // On each day tap the selected day's group from eventListByDay becomes the recycler's
        // data. When emptyList is true an empty list is shown instead. If monthView is not yet
        // assigned, today is used.
        monthView = new MonthView(activity, dates, new OnSelectDateListener() {
            @Override
            public void onSelectDate(boolean emptyList) {
                if (monthView == null)
                    selectedDate = Lib.cloneOnlyDate(Calendar.getInstance());
                else
                    selectedDate = monthView.getSelectedDate();

                ArrayList<EventItem> filteredList = new ArrayList<>();

                if (!emptyList)
                    filteredList = eventListByDay.get(selectedDate);

                eventListAdapter = new EventListAdapter(activity, filteredList, EventListFragment.this);

                recyclerView.setAdapter(eventListAdapter);
            }
        });

        StartupActivity.setFontForContainer(monthView);

        monthView.setId(0x7FFFFFF9);

        // Visibility follows the stored view mode so the calendar appears only in month mode.
        if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH)
            monthView.setVisibility(View.VISIBLE);
        else
            monthView.setVisibility(View.GONE);

        baseMonthViewLayout.addView(monthView);

        // Without a prior selection the calendar starts on the current moment.
        if (selectedDate == null)
            selectedDate = Calendar.getInstance();

        monthView.setSelectedDate(selectedDate);
    }

    /**
     * Rebuilds all derived data from eventList: the filtered list (applyFilter), the per-day
     * groups, an adapter showing today's group, and the month markers. Callers follow it with
     * initView, which may replace the adapter again for the current mode.
     */
    private void initEventList() {
        applyFilter();

        // Each filtered event is appended to the group of its day. For example, two events on the
        // same date at 09:00 and 18:00 end up in one list under one key, in eventList's sorted
        // order.
        eventListByDay.clear();
        for (EventItem event : filteredEventList) {
            Calendar day = Lib.cloneOnlyDate(event.getDate());
            ArrayList<EventItem> filteredList;
            if (eventListByDay.containsKey(day)) {
                filteredList = eventListByDay.get(day);
                if (filteredList == null)
                    filteredList = new ArrayList<>();
            } else {
                filteredList = new ArrayList<>();
                eventListByDay.put(day, filteredList);
            }

            filteredList.add(event);
        }

        // Today's group is looked up with the same cloneOnlyDate call used for the keys, so
        // today's events show right after a rebuild; a day without events gives an empty list.
        ArrayList<EventItem> dateFilteredList = eventListByDay.get(Lib.cloneOnlyDate(Calendar.getInstance()));

        if (dateFilteredList == null)
            dateFilteredList = new ArrayList<>();

        eventListAdapter = new EventListAdapter(activity, dateFilteredList, this);

        recyclerView.setAdapter(eventListAdapter);

        // Markers use the unfiltered eventList, so days stay marked even when the search or
        // category hides their events.
        Calendar[] dates = new Calendar[eventList.size()];
        int i = 0;

        for (EventItem ev : eventList) {
            dates[i++] = ev.getDate();
        }

        monthView.initEvents(dates);
    }

    /**
     * Saves the new mode through Globals.setEventListView and redraws; calling it while already in
     * month mode does nothing.
     */
    private void changeToMonthView() {
        if (Globals.eventListViewType == Types.ViewType.VIEW_LIST) {
            Globals.setEventListView(activity, Types.ViewType.VIEW_MONTH);

            initView();
        }
    }

    private void changeToListView() {
        if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
            Globals.setEventListView(activity, Types.ViewType.VIEW_LIST);

            initView();
        }
    }

    /**
     * Switches the screen to the stored mode. Month mode shows the calendar and the selected day's
     * group. List mode shows filteredEventList with the empty view when it has no items. Either
     * way a fresh adapter is set and notified.
     */
    private void initView() {
        View emptyView = parentView.findViewById(R.id.empty_view);

        View viewLastDivider = parentView.findViewById(R.id.view_last_divider);

        View subToolbar = parentView.findViewById(R.id.rl_sub_toolbar);

        // Texts and visibility
        if (Globals.eventListViewType == Types.ViewType.VIEW_MONTH) {
            footerCenterLeftBtn.setBackgroundColor(Color.TRANSPARENT);
            footerCenterRightBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
            //noinspection ResourceType
            footerCenterLeftBtn.setTypeface(null, Typeface.NORMAL);
            //noinspection ResourceType
            footerCenterRightBtn.setTypeface(null, Typeface.BOLD);

            // Rows flagged headerRow are taken out of every day group, so the per-day list in
            // month mode holds only event rows.
            for (ArrayList<EventItem> arrEvents : eventListByDay.values()) {
                Iterator<EventItem> it = arrEvents.iterator();
                while (it.hasNext()) {
                    if (it.next().headerRow)
                        it.remove();
                }
            }

            // Uses the calendar's current selection, not today, so switching back to month mode
            // keeps the day the user had chosen.
            ArrayList<EventItem> dateFilteredList = eventListByDay.get(monthView.getSelectedDate());

            if (dateFilteredList == null)
                dateFilteredList = new ArrayList<>();

            eventListAdapter = new EventListAdapter(activity, dateFilteredList, this);

            recyclerView.setAdapter(eventListAdapter);

            monthView.setVisibility(View.VISIBLE);
            subToolbar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            viewLastDivider.setVisibility(View.GONE);
        } else {
            footerCenterLeftBtn.setBackgroundColor(ContextCompat.getColor(activity, R.color.ltGray8));
            footerCenterRightBtn.setBackgroundColor(Color.TRANSPARENT);
            //noinspection ResourceType
            footerCenterLeftBtn.setTypeface(null, Typeface.BOLD);
            //noinspection ResourceType
            footerCenterRightBtn.setTypeface(null, Typeface.NORMAL);

            // The adapter receives filteredEventList itself, so the next applyFilter, which
            // creates a new list object, requires a new adapter; initEventList and this method
            // both make one.
            eventListAdapter = new EventListAdapter(activity, filteredEventList, this);

            recyclerView.setAdapter(eventListAdapter);

            monthView.setVisibility(View.GONE);
            subToolbar.setVisibility(View.VISIBLE);

            // The empty view is managed only in list mode; month mode always hides it together
            // with the last divider.
            if (filteredEventList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                viewLastDivider.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                viewLastDivider.setVisibility(View.VISIBLE);
            }
        }

        eventListAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the keyboard, then reruns filtering with the current search text and redraws for the
     * current mode.
     */
    private void performSearch() {
        EditText searchEditText = (EditText) parentView.findViewById(R.id.et_search_list);

        Lib.hideSoftKeyboard(activity, searchEditText);

        initEventList();

        initView();
    }

    /**
     * Same as performSearch but empties the search field first, so applyFilter keeps every event
     * that passes the category filter.
     */
    private void cancelSearch() {
        EditText searchEditText = (EditText) parentView.findViewById(R.id.et_search_list);

        Lib.hideSoftKeyboard(activity, searchEditText);

        // setText("") also fires afterTextChanged, which hides the clear icon.
        searchEditText.setText("");

        initEventList();

        initView();
    }

    /**
     * Handler for the right button of the keyboard shortcut toolbar; the left button and the clear
     * icon both go to keyboardToolbarSearchCloseCB.
     */
    private void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    private void keyboardToolbarSearchCloseCB() {
        cancelSearch();
    }

    /**
     * Fills the category list in the filter panel: "All" first, then every non-restricted,
     * non-blank category. For example, eventCategories ["", "Sport", "Work"] with "Work"
     * restricted gives ["All", "Sport"]. The adapter is created once; later openings only resync
     * the selected row.
     */
    private void setFilterByTypeView() {
        final ArrayList<String> eventCategoriesArray = new ArrayList<>();

        eventCategoriesArray.add(Lib.capitalizeFirstLetter(LocString.getString(activity, R.string.ALL_LBL_TAG).toLowerCase()));

        // events non restricted and not blank
        for (String category : eventCategories)
            if (!eventCategoriesRestricted.contains(category) && !category.equals(""))
                eventCategoriesArray.add(category);

        // The rows array is captured only when the adapter is first built, so categories from a
        // later server reply do not appear in this list.
        if (adapterCategory == null) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);

            if (dividerDrawable != null)
                dividerItemDecoration.setDrawable(dividerDrawable);

            RecyclerView recyclerViewCategory = (RecyclerView) rightActionParentView.findViewById(R.id.rv_filter_category);

            adapterCategory = new SelectableListAdapter(eventCategoriesArray, null, null, 0);

            adapterCategory.setLeftMargin(Lib.converDpToPixel(activity, 50));

            adapterCategory.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int position, int viewTag) {
                    // A tap only updates the pending choice; nothing is filtered until
                    // applyFilters copies it into selectedFilterByCategory.
                    adapterCategory.setSelectedPos(position);

                    if (position == 0) // ALL
                        tempSelectedFilterByCategory = "";
                    else
                        tempSelectedFilterByCategory = eventCategoriesArray.get(position);
                }
            });

            recyclerViewCategory.setHasFixedSize(true);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);

            recyclerViewCategory.setLayoutManager(layoutManager);

            recyclerViewCategory.addItemDecoration(dividerItemDecoration);

            recyclerViewCategory.setAdapter(adapterCategory);
        } else {
            // The row and the pending choice are re-synced only when the pending choice differs
            // from the applied one, for example after the menu closed without applying. "" is
            // the "All" row 0.
            if (!tempSelectedFilterByCategory.equals(selectedFilterByCategory)) {
                int position = selectedFilterByCategory.isEmpty() ? 0 : eventCategoriesArray.indexOf(selectedFilterByCategory);

                adapterCategory.setSelectedPos(position);
                tempSelectedFilterByCategory = selectedFilterByCategory;
            }
        }
    }

    /**
     * Prepares the location fields of the filter panel. In languages other than English, the
     * labels switch to postal code and kilometers, and both fields are refilled from the saved
     * text.
     */
    private void setFilterByLocationView() {
        EditText zipCodeEditText = (EditText) rightActionParentView.findViewById(R.id.et_zip_code);

        EditText milesEditText = (EditText) rightActionParentView.findViewById(R.id.et_miles);

        // Texts
        if (!Lib.isLanguageEN()) {
            // English keeps the labels from the layout; other languages get the postal code and
            // kilometer labels, which matches the km-to-miles conversion in applyFilters.
            TextView zipCodeTextView = (TextView) rightActionParentView.findViewById(R.id.tv_zip_code);

            // Texts
            zipCodeTextView.setText(LocString.getString(activity, R.string.EVENT_POSTALCODE_LBL_TAG));

            TextView milesTextView = (TextView) rightActionParentView.findViewById(R.id.tv_miles);

            milesTextView.setText(LocString.getString(activity, R.string.EVENT_SEARCH_KM_LBL_TAG));
        }

        // Null or empty saved text shows an empty field; otherwise the last applied or
        // server-supplied value is shown again.
        if (zipCodeSearchStr == null || zipCodeSearchStr.isEmpty())
            zipCodeEditText.setText("");
        else
            zipCodeEditText.setText(zipCodeSearchStr);

        if (distanceSearchStr == null || distanceSearchStr.isEmpty())
            milesEditText.setText("");
        else
            milesEditText.setText(distanceSearchStr);
    }

    /**
     * Handles OK in the filter panel. It applies the pending category locally, then sends a new
     * events request with the location values and closes the panel. The local redraw runs before
     * the request, so the category takes effect at once and again on the reply.
     */
    private void applyFilters() {
        // From here on applyFilter uses the newly picked category.
        selectedFilterByCategory = tempSelectedFilterByCategory;

        EditText zipCodeEditText = (EditText) rightActionParentView.findViewById(R.id.et_zip_code);
        EditText milesEditText = (EditText) rightActionParentView.findViewById(R.id.et_miles);

        // HIDE_NOT_ALWAYS is passed for both panel fields, because either one may own the
        // keyboard.
        Lib.hideSoftKeyboard(activity, zipCodeEditText, InputMethodManager.HIDE_NOT_ALWAYS);
        Lib.hideSoftKeyboard(activity, milesEditText, InputMethodManager.HIDE_NOT_ALWAYS);

        initEventList();
        initView();

        // -1 is what the request carries when the distance field is empty; an empty field also
        // leaves distanceSearchStr unchanged.
        int miles = -1;

        // An emptied field drops the zip code, so the request asks for no location.
        zipCodeSearchStr = zipCodeEditText.getText().toString();

        if (!milesEditText.getText().toString().isEmpty()) {
            distanceSearchStr = milesEditText.getText().toString();

            // The field text must parse as an int; Integer.parseInt throws NumberFormatException
            // otherwise, and nothing in this method catches it.
            miles = Integer.parseInt(distanceSearchStr);

            // Calculate miles
            if (!Lib.isLanguageEN()) { // from km to miles
                // Outside English the field holds kilometers, converted here and truncated; for
                // example 10 km becomes 6.21371, then 6 miles.
                miles = (int) ((float) miles * 0.621371f); // m = (k * 0.621371)
            }
        }

        if (zipCodeSearchStr != null || miles != -1)
            getEvents(zipCodeSearchStr, miles);

        // The panel closes after the request is queued. The reply later replaces eventList and
        // redraws.
        closeFilterView();
    }

    private void clearFilters() {
        // Clearing resets the applied and the pending category and asks again for the events
        // with no location, as on the first load.
        selectedFilterByCategory = "";
        tempSelectedFilterByCategory = "";
        // The adapter exists only after the panel has been opened once, so a clear before that
        // only resets the strings.
        if (adapterCategory != null)
            adapterCategory.setSelectedPos(0);
        zipCodeSearchStr = "";
        distanceSearchStr = "";

        EditText zipCodeEditText = (EditText) rightActionParentView.findViewById(R.id.et_zip_code);
        Lib.hideSoftKeyboard(activity, zipCodeEditText, InputMethodManager.HIDE_NOT_ALWAYS);
        zipCodeEditText.setText("");

        EditText milesEditText = (EditText) rightActionParentView.findViewById(R.id.et_miles);
        Lib.hideSoftKeyboard(activity, milesEditText, InputMethodManager.HIDE_NOT_ALWAYS);
        milesEditText.setText("");

        // The local redraw uses the cleared category at once. getEvents then reloads the events
        // with no zip code and 0 miles, as onResume does on the first load.
        initEventList();

        initView();

        getEvents(null, 0);

        closeFilterView();
    }

    /**
     * Rebuilds filteredEventList in two passes. The first keeps events whose title or description
     * contains the trimmed search text, ignoring case. The second keeps only the applied category.
     * It also sets the empty-view state for list mode.
     */
    private void applyFilter() {
        filteredEventList = new ArrayList<>();

        View emptyView = parentView.findViewById(R.id.empty_view);
        View viewLastDivider = parentView.findViewById(R.id.view_last_divider);

        // INVISIBLE keeps the empty view's space; it is made VISIBLE again below only when the
        // result is empty in list mode.
        emptyView.setVisibility(View.INVISIBLE);

        EditText searchEditText = (EditText) parentView.findViewById(R.id.et_search_list);

        String searchString = searchEditText.getText().toString().trim().toUpperCase();

        // Matching uses upper-cased copies on both sides; for example, searching " party " becomes
        // "PARTY" and matches the title "Summer Party". Title is checked first, so an event is
        // added at most once.
        if (searchString.length() > 0) {
            for (EventItem event : eventList) {
                if (event.title != null && event.title.toUpperCase().contains(searchString))
                    filteredEventList.add(event);
                else if (event.description != null && event.description.toUpperCase().contains(searchString))
                    filteredEventList.add(event);
            }
        } else {
            filteredEventList.addAll(eventList);
        }

        // Events of other categories are collected and then removed in one step, which avoids
        // changing the list while iterating over it. event.category must be non-null here.
        if (!selectedFilterByCategory.isEmpty()) {
            ArrayList<EventItem> filteredList = new ArrayList<>();

            for (EventItem event : filteredEventList) {
                if (!event.category.equals(selectedFilterByCategory))
                    filteredList.add(event);

                Log.e("Error", "Category: " + event.category);
            }

            filteredEventList.removeAll(filteredList);
        }

        // The empty view appears only while the calendar is hidden, meaning list mode.
        if (filteredEventList.size() == 0 && monthView.getVisibility() == View.GONE) {
            emptyView.setVisibility(View.VISIBLE);
            viewLastDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes both panel sections before showing them, so the category row and the location
     * fields reflect the applied state. It then hands the panel and its OK and Clear handlers to
     * StartupActivity and opens the right menu.
     */
    private void openFilterView() {
        // Create view
        setFilterByTypeView();
        setFilterByLocationView();

        View.OnClickListener okClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();
            }
        };

        View.OnClickListener clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        };

        // The cast requires the host to be a StartupActivity; the right menu, closeFilterView and
        // onDestroyView rely on it.
        StartupActivity startupActivity = (StartupActivity) activity;
        startupActivity.setViewInRightMenu(rightActionParentView, okClickListener, clearClickListener);

        // Open right menu
        startupActivity.openRightMenu();

        // Hides any keyboard left open by the search field, since the search field stays behind
        // the menu.
        EditText searchEditText = (EditText) parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, searchEditText);
    }

    /**
     * Closes the right menu. When the keyboard is up, it hides the keyboard first and posts the
     * close 120 ms later, so the two do not happen in the same frame.
     */
    private void closeFilterView() {
        final StartupActivity startupActivity = (StartupActivity) activity;

        if (keyboardIsOpen) {
            Lib.hideSoftKeyboard(activity, parentView);

            // Close right menu
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startupActivity.closeRightMenu(null);
                }
            }, 120);
        } else {
            startupActivity.closeRightMenu(null);
        }
    }

    /**
     * Queues the events request for the given location; null and 0 mean no location filter. A
     * reply goes to onShowEvents; both error kinds go to onFailure.
     */
    private void getEvents(String zipCode, int miles) {
        RequestObject request = new RequestObject(EventsMessage.create(zipCode, miles), Constants.MsgTypeEventList);

        // The helper is stored so onDestroyView can stop this call; each new request overwrites
        // the stored reference.
        serviceApiHelperGetEvents = ServiceApiHelper.getInstance(activity);

        serviceApiHelperGetEvents.enqueue(request, true, new ServiceApiHelper.CallBack<EventsListResponse>() {
            @Override
            public void onMsgReceive(EventsListResponse eventsListResponse) {
                onShowEvents(eventsListResponse);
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
     * Sends the invitation for a created event with the recipients, reminder time and delivery
     * method chosen in the send view. A progress overlay stays up until onInviteToEvent or
     * onFailure calls Lib.RemoveProgress.
     */
    private void inviteToEvent(final EventItem justCreatedEvent, InvitationItem invitation, List<MemberSendItem> members, final Calendar reminderData, final int method, final int methodApp) {
        Lib.ShowProgress(activity);

        RequestObject request = new RequestObject(EventInviteMessage.create(justCreatedEvent.eventId, invitation, members, reminderData, method, methodApp), Constants.MsgTypeEventInvite);

        // This helper is a local variable, so onDestroyView cannot stop an invite in flight.
        ServiceApiHelper client = ServiceApiHelper.getInstance(activity);

        client.enqueue(request, false, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override

            public void onMsgReceive(JSONObject jObj) {
                onInviteToEvent(justCreatedEvent, jObj);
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
     * Asks the server to delete one event. The reply, handled by onDeleteEvent, lists the events
     * to drop locally.
     */
    private void deleteEvent(int eventId) {
        RequestObject request = new RequestObject(EventDeleteMessage.create(eventId), Constants.MsgTypeEventDelete);

        serviceApiHelperDeleteEvent = ServiceApiHelper.getInstance(activity);

        serviceApiHelperDeleteEvent.enqueue(request, true, new ServiceApiHelper.CallBack<EventDeleteResponse>() {
            @Override
            public void onMsgReceive(EventDeleteResponse eventDeleteResponse) {
                onDeleteEvent(eventDeleteResponse);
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
     * Opens the create screen with a start date and the category, language and consent data from
     * the last server reply. The result comes back through the listener to onCreateEvent.
     */
    public void createNewEventView() {
        Calendar hoy = Lib.cloneOnlyDate(Calendar.getInstance());

        Calendar seleccionada = Lib.cloneOnlyDate(selectedDate);

        Calendar c = (Calendar) Calendar.getInstance().clone();

        // Only a day after today moves the date; the time of day stays at now. For example, with
        // today the 10th and selectedDate the 15th, c becomes the 15th at the current time. Today
        // or a past day keeps c at now.
        if (seleccionada.after(hoy) && (selectedDate != null)) {
            c.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH));
            c.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
            c.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
        }

        Log.d("EVENT DATE", "EVENT DATE SELECTED: " + DateFormat.getDateTimeInstance().format(c.getTime()));

        EventEditCreateFragment eventEditCreateFragment = new EventEditCreateFragment();

        Bundle args = new Bundle();

        args.putSerializable("SelectedDate", c);

        args.putBoolean("memberTemplateViewRemindersEnabled", remindersEnabled);

        args.putSerializable("EventItem", null);

        args.putBoolean("EventItemReadOnly", false);

        // The category arrays and the boolean array are passed together; since eventCategories and
        // eventCategoriesHideRows are index-aligned, position i in both refers to the same
        // category.
        args.putStringArray("EventCategories", eventCategories.toArray(new String[eventCategories.size()]));

        args.putStringArray("EventCategoriesNonRestricted", eventCategoriesNonRestricted.toArray(new String[eventCategoriesNonRestricted.size()]));

        args.putStringArray("EventCategoriesRestricted", eventCategoriesRestricted.toArray(new String[eventCategoriesRestricted.size()]));

        args.putBooleanArray("EventCategoriesHideRows", Lib.convertBooleanArraytobooleanArray(eventCategoriesHideRows));

        // The language keys are added only when languages is non-null; defaultLanguage may still
        // be null inside.
        if (languages != null) {
            args.putSerializable("Languages", languages);
            args.putSerializable("DefaultLanguage", defaultLanguage);
        }

        args.putBoolean("showProspectConsent", showProspectConsent);

        eventEditCreateFragment.setArguments(args);

        // Only the create response is used; the type argument is ignored and every result goes
        // through onCreateEvent.
        eventEditCreateFragment.setListener(new EventEditCreateFragment.EventEditCreateFragmentListener() {
            @Override
            public void onEvent(EventCreateAttendResponse eventCreateAttendResponse, EventEditCreateFragment.EventEditCreateFragmentType type) {
                onCreateEvent(eventCreateAttendResponse);
            }
        });

        FragmentUtil.add(activity, eventEditCreateFragment, true);
    }

    /**
     * Opens the details screen for one event with the same date rule and reference data as
     * createNewEventView. Edits come back through onEventUpdated into onEventChanged.
     */
    private void viewEventDetails(EventItem event) {
        Calendar hoy = Lib.cloneOnlyDate(Calendar.getInstance());

        Calendar seleccionada = Lib.cloneOnlyDate(selectedDate);

        Calendar c = (Calendar) Calendar.getInstance().clone();

        if (seleccionada.after(hoy) && (selectedDate != null)) {
            c.set(Calendar.DAY_OF_MONTH, selectedDate.get(Calendar.DAY_OF_MONTH));
            c.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
            c.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
        }

        Log.d("EVENT DATE", "EVENT DATE SELECTED: " + DateFormat.getDateTimeInstance().format(c.getTime()));

        EventDetailsFragment eventDetailsFragment = new EventDetailsFragment();

        Bundle args = new Bundle();

        args.putSerializable("SelectedDate", c);

        args.putBoolean("memberTemplateViewRemindersEnabled", remindersEnabled);

        args.putSerializable("EventItem", event);

        args.putStringArray("EventCategories", eventCategories.toArray(new String[0]));

        args.putStringArray("EventCategoriesNonRestricted", eventCategoriesNonRestricted.toArray(new String[eventCategoriesNonRestricted.size()]));

        args.putStringArray("EventCategoriesRestricted", eventCategoriesRestricted.toArray(new String[eventCategoriesRestricted.size()]));

        args.putBooleanArray("EventCategoriesHideRows", Lib.convertBooleanArraytobooleanArray(eventCategoriesHideRows));

        if (languages != null) {
            args.putSerializable("Languages", languages);
            args.putSerializable("DefaultLanguage", defaultLanguage);
        }

        args.putBoolean("showProspectConsent", showProspectConsent);

        eventDetailsFragment.setArguments(args);

        // The details screen reports an updated event, which replaces the local copy with the same
        // eventId.
        eventDetailsFragment.setListener(new EventDetailsFragment.EventDetailsListener() {
            @Override
            public void onEventUpdated(EventItem event) {
                onEventChanged(event);
            }
        });

        FragmentUtil.add(activity, eventDetailsFragment, true);
    }

    /**
     * Starts the three-step send flow for a newly created event: prospect entry, consent
     * confirmation, then send method. On completion it queues the invitation through
     * inviteToEvent.
     */
    @SuppressWarnings("CatchMayIgnoreException")
    private void openSendView(final EventItem justCreatedEvent) {
        // Both objects start as null. If a put throws, the catch leaves whatever was built so far,
        // and that is still passed to the send views.
        JSONObject prospectEntry = null;
        JSONObject prospectConfirmation = null;

        try {
            prospectEntry = new JSONObject();

            prospectEntry.put("memberTemplateEventId", justCreatedEvent.eventId);

            prospectEntry.put("memberTemplateViewType", Types.SendType.EVENT.getValue());

            prospectConfirmation = new JSONObject();

            prospectConfirmation.put("showProspectConsent", showProspectConsent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list order sets the order of the steps: entry, then confirmation, then method
        // choice.
        ArrayList<SendViews> addProspectViewArgs = new ArrayList<>();

        addProspectViewArgs.add(new SendViews("prospect_entry_view", prospectEntry));

        addProspectViewArgs.add(new SendViews("prospect_confirmation_view", prospectConfirmation));

        addProspectViewArgs.add(new SendViews("send_method_view", null));

        Lib.showSendView(activity, LocString.getString(activity, R.string.NEW_MEMBER_LBL_TAG), addProspectViewArgs, true, false, new SendFragment.SendViewListener() {
            @Override
            @SuppressWarnings("rawtypes")
            public void onSendReady(HashMap<String, Object> map, Fragment fragment) {
                // The send fragment is removed only when it is on top, so another fragment opened
                // above it is not popped by mistake.
                if (FragmentUtil.amITop(activity, fragment))
                    FragmentUtil.remove(activity);

                InvitationItem invitationItem = null;
                ArrayList<MemberSendItem> items = null;
                Calendar selectedCalendar = null;
                // -1 and null are the values sent when the map lacks a key, and they are passed to
                // inviteToEvent unchanged.
                int method = -1;
                int methodApp = -1;

                if (map != null) {
                    if (map.containsKey("eventId")) {
                        int eventIdSend = (Integer) map.get("eventId");
                    }

                    if (map.containsKey("reminderScheduleDateTime")) {
                        selectedCalendar = (Calendar) map.get("reminderScheduleDateTime");
                    }

                    if (map.containsKey("method")) {
                        method = (Integer) map.get("method");
                    }

                    if (map.containsKey("methodApp")) {
                        methodApp = (Integer) map.get("methodApp");
                    }

                    if (map.containsKey("invitationItem")) {
                        invitationItem = (InvitationItem) map.get("invitationItem");
                    }

                    if (map.containsKey("membersPtr")) {
                        items = (ArrayList) map.get("membersPtr");
                    }
                }

                // Runs even when map is null, sending an invitation with no recipients and -1
                // methods.
                inviteToEvent(justCreatedEvent, invitationItem, items, selectedCalendar, method, methodApp);
            }
        });
    }

    /**
     * Handles the invite reply. It updates the event's counts, redraws, removes the progress
     * overlay, then delivers the message by chat app, SMS or e-mail, or shows the server text.
     * Finally it runs OnFinishedAction when present.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    private void onInviteToEvent(EventItem event, JSONObject jObj) {
        String onFinishAction = null;

        try {
            String text = null;

            if (jObj.has("Text"))
                text = jObj.getString("Text");

            if (jObj.has("OnFinishedAction") && (jObj.getString("OnFinishedAction").length() > 0))
                onFinishAction = jObj.getString("OnFinishedAction");

            // Counts missing from the Event object are set to -1 rather than keeping old values;
            // for example, a reply with only NumberOfInvitees 3 leaves numberOfAttendees at -1.
            if (jObj.has("Event")) {
                JSONObject evtObj = jObj.getJSONObject("Event");

                event.numberOfInvitees = -1;

                if (evtObj.has("NumberOfInvitees"))
                    event.numberOfInvitees = evtObj.getInt("NumberOfInvitees");

                event.numberOfAttendees = -1;

                if (evtObj.has("NumberOfAttendees"))
                    event.numberOfAttendees = evtObj.getInt("NumberOfAttendees");
            }

            // Redraws before any delivery UI opens, so the list already shows the new counts
            // behind the dialogs.
            onEventChanged(event);

            Lib.RemoveProgress();

            // Sms in the reply means a text message. With MethodApp it goes through a chat app
            // chosen by code; without it, it goes through the SMS app. Otherwise the e-mail or
            // plain-text branch below runs.
            if (jObj.has("Sms")) {
                try {
                    if (jObj.has("MethodApp")) {
                        try {
                            final JSONArray res = jObj.getJSONArray("Sms");

                            // An empty Sms array shows nothing; only the first entry is used when
                            // several are present.
                            if (res.length() > 0) {
                                JSONObject smsObj = res.getJSONObject(0);

                                // Sms message
                                String smsText = smsObj.getString("SmsText");
                                // A single trailing '#' is dropped, so "Hi#" becomes "Hi".
                                if (smsText.endsWith("#"))
                                    smsText = smsText.substring(0, smsText.length() - 1);
                                // phone number
                                final String smsPhoneNumbers = smsObj.getString("SmsPhoneNumbers");

                                // The app code chooses both the labels built below and the util
                                // called in the switch.
                                int sendToMethodApp = jObj.getInt("MethodApp");

                                final String methodAppString = SendFragment.getStringFromSendToMethodTag(activity, sendToMethodApp);

                                String title = String.format(LocString.getString(activity, R.string.SHARE_TO_LBL_MSG), methodAppString);

                                String startBtnText = LocString.getString(activity, R.string.START_LBL_TAG) + " " + methodAppString;

                                String shareContentViewMsg = String.format(LocString.getString(activity, R.string.SEND_TO_CHAT_DIALOG_MSG), methodAppString);

                                final String smsTextFinal = smsText;

                                // The message is placed on the clipboard as well as handed to the
                                // chat util; a null clipboard service only skips the copy.
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", smsText);
                                if (clipboard != null)
                                    clipboard.setPrimaryClip(clip);

                                // Open share bottom sheet
                                View sendToChatView = activity.getLayoutInflater().inflate(R.layout.view_send_to_chat, null);

                                StartupActivity.setFontForContainer((ViewGroup) sendToChatView);

                                StartupActivity.setAlphaToImages((ViewGroup) sendToChatView);

                                TextView tvMessage = (TextView) sendToChatView.findViewById(R.id.send_to_chat_msg_text);

                                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                                tvMessage.setText(shareContentViewMsg);

                                TextView tvPreview = (TextView) sendToChatView.findViewById(R.id.send_to_chat_sms_text);

                                tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                                tvPreview.setText(smsTextFinal);

                                Button startChatButton = (Button) sendToChatView.findViewById(R.id.send_to_chat_start_btn);

                                Lib.setDarkModeBackgroundColor(activity, startChatButton);

                                Lib.setDarkModeTextColor(activity, startChatButton);

                                startChatButton.setText(startBtnText);

                                startChatButton.setOnClickListener(new OnOneClickListener() {
                                    @Override
                                    public void onOneClick(View v) {
                                        try {
                                            // Codes 3, 4, 5, 6, 8, 9 and 10 each map to one chat
                                            // util, which is called only if its exists check
                                            // passes. Any other code, or a missing app, sends
                                            // nothing but still dismisses the sheet.
                                            switch (sendToMethodApp) {
                                                case 3:
                                                    if (WhatsAppUtil.exists(getActivity()))
                                                        WhatsAppUtil.sendMessage(activity, smsTextFinal, smsPhoneNumbers);

                                                    break;
                                                case 4:
                                                    if (FacebookMessengerUtil.exists(getActivity()))
                                                        FacebookMessengerUtil.sendMessage(activity, smsTextFinal);

                                                    break;
                                                case 5:
                                                    if (LineChatUtil.exists(getActivity()))
                                                        LineChatUtil.sendMessage(activity, smsTextFinal);

                                                    break;
                                                case 6:
                                                    if (WeChatUtil.exists(getActivity()))
                                                        WeChatUtil.sendMessage(activity, smsTextFinal);

                                                    break;
                                                case 8:
                                                    if (KakaoTalkUtil.exists(getActivity()))
                                                        KakaoTalkUtil.sendMessage(activity, smsTextFinal);

                                                    break;
                                                case 9:
                                                    if (GoogleVoiceUtil.exists(getActivity()))
                                                        GoogleVoiceUtil.sendMessage(activity, smsTextFinal);

                                                    break;
                                                case 10:
                                                    if (TelegramAppUtil.exists(getActivity()))
                                                        TelegramAppUtil.sendMessage(activity, smsTextFinal);

                                                    break;
                                            }

                                            // bottomSheetDialog is read when the button is tapped,
                                            // not when the listener is built, so it refers to the
                                            // sheet assigned at the end of this block.
                                            bottomSheetDialog.dismiss();
                                        } catch (Exception e) {
                                            onFailure();
                                        }
                                    }
                                });

                                Button cancelChatButton = (Button) sendToChatView.findViewById(R.id.send_to_chat_cancel_btn);

                                Lib.setDarkModeBackgroundColor(activity, cancelChatButton);

                                Lib.setDarkModeTextColor(activity, cancelChatButton);

                                cancelChatButton.setOnClickListener(new OnOneClickListener() {
                                    @Override
                                    public void onOneClick(View v) {
                                        try {
                                            bottomSheetDialog.dismiss();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // The field is assigned after both listeners are created; each
                                // later invite reply replaces the previous sheet reference.
                                bottomSheetDialog = new CustomBottomSheetGenericDialogFragment(this.activity, title, sendToChatView);

                                bottomSheetDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Requires SmsFirstTimeMsg and at least one Sms entry; a missing value
                        // throws JSONException, which the surrounding catch logs, so nothing is
                        // sent.
                        JSONArray res = jObj.getJSONArray("Sms");

                        String firstTimeMsg = jObj.getString("SmsFirstTimeMsg");

                        final String smsText = res.getJSONObject(0).getString("SmsText");

                        final String smsPhoneNumbers = res.getJSONObject(0).getString("SmsPhoneNumbers");

                        // The first send asks for agreement. Saying yes stores false in
                        // preferences and in Globals, so later replies send without asking; saying
                        // no only closes the dialog.
                        if (Globals.firstTimeSendSms) {
                            String btnTextAgree = LocString.getString(activity, R.string.YES_LBL_TAG);

                            String btnTextCancel = LocString.getString(activity, R.string.NO_LBL_TAG);

                            Lib.ShowAlertDialog(activity, "", firstTimeMsg, btnTextAgree, btnTextCancel, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    // apply() writes the flag asynchronously, and Globals is
                                    // updated right away, so the current session stops asking
                                    // immediately.
                                    SharedPreferences preferences = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("SharedPreferencesFirstTimeSendSmsStr", false);
                                    Globals.firstTimeSendSms = false;
                                    editor.apply();

                                    SmsUtil.sendSmsMsg(activity, smsPhoneNumbers, smsText);

                                    ((Dialog) v.getTag()).cancel();
                                }
                            }, new OnOneClickListener() {
                                @Override
                                public void onOneClick(View v) {
                                    ((Dialog) v.getTag()).cancel();
                                }
                            });
                        } else {
                            // No prompt after the first agreement; the SMS app gets the numbers
                            // and the text directly.
                            SmsUtil.sendSmsMsg(activity, smsPhoneNumbers, smsText);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // isNull is true for a missing key as well as a JSON null, so e-mail is sent only
                // when an Email object is present. Missing subject, address or text default to "".
                if (!jObj.isNull("Email")) {
                    String emailSubject = "";
                    String emailAddress = "";
                    String emailText = "";

                    try {
                        JSONObject res = jObj.getJSONObject("Email");

                        if (res.has("EmailSubject"))
                            emailSubject = res.getString("EmailSubject");

                        if (res.has("EmailAddress"))
                            emailAddress = res.getString("EmailAddress");

                        if (res.has("EmailText"))
                            emailText = res.getString("EmailText");

                        EmailUtil.sendMessageOther(activity, emailAddress, emailSubject, emailText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The server text is shown only when there is no finish action, since the
                    // finish action navigates away and would take the screen with it.
                    if (text != null && text.length() > 0 && onFinishAction == null) {
                        Lib.ShowAlertDialog(activity, "", text, LocString.getString(activity, R.string.OK_LBL_TAG), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Dialog) v.getTag()).cancel();
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any failure while reading the reply skips the finish action below. The progress
            // overlay stays up if the failure came before RemoveProgress.
            return;
        }

        try {
            // Returns to home first, then opens the menu entry named by OnFinishedAction.
            if (onFinishAction != null) {
                StartupActivity startupActivity = (StartupActivity) activity;
                startupActivity.homeBtnCB();
                startupActivity.menuCB(onFinishAction, null, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the created event to the local list and redraws. If the server sent text, it either
     * offers to send invitations, when the response lists members, or shows the text. A null event
     * shows only the text.
     */
    private void onCreateEvent(EventCreateAttendResponse eventCreateAttendResponse) {
        try {
            String text = eventCreateAttendResponse.getText();

            final EventItem justCreatedEvent = eventCreateAttendResponse.getEvent();

            // The new event is sorted into place before the redraw, so it appears in order and, if
            // on today's date, in today's group.
            if (justCreatedEvent != null) {
                eventList.add(justCreatedEvent);

                Collections.sort(eventList, new EventItemComparator());

                initEventList();

                initView();

                if (text != null) {
                    // A yes here starts openSendView, whose completion leads to inviteToEvent and
                    // onInviteToEvent.
                    if (eventCreateAttendResponse.getMembers() != null && eventCreateAttendResponse.getMembers().size() > 0) {
                        Lib.ShowAlertDialog(activity, null, LocString.getString(activity, R.string.NEW_EVENT_SEND_INVITATIONS_MSG_TAG), LocString.getString(activity, R.string.YES_LBL_TAG), LocString.getString(activity, R.string.NO_LBL_TAG), new OnOneClickListener() {
                            @Override
                            public void onOneClick(View v) {
                                ((Dialog) v.getTag()).cancel();

                                openSendView(justCreatedEvent);
                            }
                        }, null);
                    } else {
                        Lib.ShowSimpleAlertDialog(activity, null, text, LocString.getString(activity, R.string.OK_LBL_TAG));
                    }
                }
            } else {
                // With no event returned, the server text, when present, is shown with an empty
                // title.
                if (text != null)
                    Lib.ShowSimpleAlertDialog(activity, "", text, LocString.getString(activity, R.string.OK_LBL_TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the local event that has the same eventId, re-sorts and redraws. An id not in the
     * list changes nothing but the redraw still runs.
     */
    private void onEventChanged(EventItem event) {
        try {
            // Only the first match is replaced; for example, an updated event with id 42 takes the
            // place of the first eventList item with eventId 42.
            for (int pos = 0; pos < eventList.size(); pos++) {
                if (eventList.get(pos).eventId == event.eventId) {
                    eventList.set(pos, event);
                    break;
                }
            }

            Collections.sort(eventList, new EventItemComparator());

            initEventList();

            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every local event whose id appears in the server's list of deleted events, then
     * re-sorts and redraws.
     */
    private void onDeleteEvent(EventDeleteResponse eventDeleteResponse) {
        try {
            ArrayList<EventItem> itemsToBeRemoved = new ArrayList<>();

            // For each returned id only the first local match is collected, so a duplicate id in
            // eventList leaves its later copies in place.
            for (EventItem ev : eventDeleteResponse.getEvents()) {
                int gid = ev.eventId;

                for (EventItem evItem : eventList) {
                    if (gid == evItem.eventId) {
                        itemsToBeRemoved.add(evItem);
                        break;
                    }
                }
            }

            // removeAll drops the collected items by equality; the matching was already done by
            // eventId above.
            eventList.removeAll(itemsToBeRemoved);

            Collections.sort(eventList, new EventItemComparator());

            initEventList();

            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a full events reply into the fragment's state: distance, reminders, events, category
     * lists, languages and the consent flag. It then sorts and redraws. onReady runs after the
     * try, so the progress state ends even if parsing fails part way.
     */
    @SuppressWarnings({"ConstantConditions"})
    private void onShowEvents(EventsListResponse eventsListResponse) {
        try {
            // In English the field holds miles, so this overwrites distanceSearchStr with the
            // distance from the server, and the filter panel shows that value the next time it opens.
            if (Lib.isLanguageEN())
                distanceSearchStr = eventsListResponse.getDistanceInMile();

            // Only the value 1 enables reminders; any other number leaves them off.
            remindersEnabled = (eventsListResponse.getRemindersEnabled() == 1);

            // A fresh copy replaces the list, so filters and day groups are rebuilt from this
            // reply only.
            eventList = new ArrayList<>(eventsListResponse.getEvents());

            // With categories, each list starts with "" (and false for hide rows) and gains one
            // entry per non-null name. For example, [A hide "0" restricted "1", B hide "2"] gives
            // ["", "A", "B"], hide rows [false, false, true], restricted ["A"] and non-restricted
            // ["", "B"].
            if (eventsListResponse.getCategories() != null) {
                List<Category> categories = eventsListResponse.getCategories();

                eventCategories.clear();
                eventCategories.add("");

                eventCategoriesNonRestricted.clear();
                eventCategoriesNonRestricted.add("");

                eventCategoriesRestricted.clear();

                eventCategoriesHideRows.clear();
                eventCategoriesHideRows.add(false); // "" element is non restricted

                for (int pos = 0; pos < categories.size(); pos++) {
                    Category category = categories.get(pos);
                    String categoryName = category.getCategoryName();

                    if (categoryName != null)
                        eventCategories.add(categoryName);

                    if (categoryName != null) {
                        // CategoryHideRows must be an integer string; a non-number throws, which
                        // the outer catch logs, and the rest of this reply is skipped.
                        if (Integer.parseInt(category.getCategoryHideRows()) == 0)
                            eventCategoriesHideRows.add(false);
                        else
                            eventCategoriesHideRows.add(true);

                        String restricted = category.getRestricted();

                        if (restricted != null && restricted.equals("1"))
                            eventCategoriesRestricted.add(categoryName);
                        else
                            eventCategoriesNonRestricted.add(categoryName);
                    }
                }
            } else {
                // Without categories all four lists become empty, with no leading "" entry.
                eventCategories.clear();

                eventCategoriesRestricted.clear();

                eventCategoriesNonRestricted.clear();

                eventCategoriesHideRows.clear();
            }

            try {
                // A null language list makes the loop throw NullPointerException, which the catch
                // turns into languages = null, so callers omit the language arguments.
                List<Language> resLanguages = eventsListResponse.getLanguages();

                languages = new ArrayList<>();

                for (Language language : resLanguages) {
                    HashMap<StringSerializable, StringSerializable> lang = new HashMap<>();

                    lang.put(new StringSerializable("name"), new StringSerializable(language.getName()));

                    lang.put(new StringSerializable("abbr"), new StringSerializable(language.getAbbr()));

                    languages.add(lang);
                }
            } catch (Exception e) {
                //noinspection UnusedAssignment
                this.languages = null;
            }

            // A missing default language likewise ends with defaultLanguage null; languages and
            // defaultLanguage are set independently.
            try {
                Language defaultResLanguage = eventsListResponse.getDefaultLanguage();

                defaultLanguage = new HashMap<>();

                defaultLanguage.put(new StringSerializable("name"), new StringSerializable(defaultResLanguage.getName()));

                defaultLanguage.put(new StringSerializable("abbr"), new StringSerializable(defaultResLanguage.getAbbr()));
            } catch (Exception e) {
                //noinspection UnusedAssignment
                this.defaultLanguage = null;
            }

            showProspectConsent = (eventsListResponse.getShowProspectConsent() == 1);

            // Sorting happens before initEventList so that each day group receives its events in
            // comparator order.
            Collections.sort(eventList, new EventItemComparator());

            initEventList();

            initView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ends the progress state started by onProgress in onCreateView, whether or not the reply
        // parsed.
        onReady(parentView.findViewById(R.id.header_toolbar), parentView.findViewById(R.id.eventsubmainRL));
    }

    /**
     * Shared error path for every request: it ends the progress state, removes the overlay, then
     * shows the error dialog if the app is visible, or otherwise sets the inherited pendingPop
     * flag.
     */
    @SuppressWarnings("SameParameterValue")
    private void onFailure() {
        try {
            onReady(parentView.findViewById(R.id.header_toolbar), parentView.findViewById(R.id.eventsubmainRL));

            Lib.RemoveProgress();

            // NmApplication.isActivityVisible decides between showing the dialog now and only
            // setting pendingPop.
            if (NmApplication.isActivityVisible())
                Lib.ShowErrorAlertDialog(activity, null, false);
            else
                pendingPop = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
