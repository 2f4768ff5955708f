/*
 * Shows one content type's media catalogue as category rows, with a search box and a
 * country/language picker. On first resume it settles a country and language (stored per type,
 * derived from a cached reply, or US/en), may draw the cached reply at once, then requests medias;
 * each reply goes through parseMedias, onGetMedias and populateMedias, which fill
 * filteredMediaList and the unfiltered mediaList. moreLevelsQueue is a stack of requested types
 * that back navigation pops. Search filters titles locally, or is sent to the service once any
 * category has a moreId. Picker choices are saved per type and trigger a reload; selfie upload
 * events arrive by local broadcast.
 */
package com.pridalor.nm.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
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
import com.pridalor.nm.helper.CustomEditText;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.MediaCategoryItem;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.MediasItem;
import com.pridalor.nm.model.MemberItem;
import com.pridalor.nm.model.Product;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.MediasMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.CacheHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.MediaGridAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a StartupActivity, since onDestroyView, openCountryLanguageMenu and
 * closeCountryLanguageMenu cast the activity to it. onAttach only keeps a FragmentActivity, which
 * onCreateView needs before it inflates the picker view. Create instances through newInstance so
 * that init fills the arguments and the level stack.
 */
public class MediaGridFragment extends ExtFragment {
    /**
     * The credit purchase texts, like postWarning, are copied from the reply's inner Medias object
     * and are only overwritten when their key is present, so a reply without the key keeps the
     * earlier value.
     */
    public String creditPurchaseCloseButtonText;
    public String creditPurchaseGotoButtonText;
    public String creditPurchaseOfficeMenuSubActionValue;
    public String creditPurchaseOfficeMenuValue;
    public String creditPurchaseText;
    public JSONObject dripCampaignJO;
    /**
     * Rows shown in the grid. populateMedias rebuilds it for each reply, and applyFilter narrows
     * or restores it. It is null before the first parse, after a parse that throws, and after
     * onDestroyView.
     */
    public ArrayList<MediasItem> filteredMediaList;
    public String mediasDefaultCountry;
    public String mediasDefaultLanguage;
    public String postWarning;
    /**
     * Set to true by initVars, and by parseMedias when ShareShowPreview is absent or not a number;
     * a value that parses to 0 turns it off.
     */
    public boolean showPreview;
    /**
     * Argument key for the shouldCloseWhenDone flag, written by init and read in onCreateView.
     */
    private static final String SHOULD_CLOSE_WHEN_DONE = "shouldCloseWhenDone";
    private FragmentActivity activity;
    private MediaGridAdapter adapter;
    private SelectableListAdapter adapterCountry;
    private SelectableListAdapter adapterLanguage;
    /**
     * Maps a country key to a JSON array of the language keys offered for it. getCountryNameList,
     * getLanguageNameList and the default-picking checks read it.
     */
    private JSONObject availableMediasCountries;
    private View countryAndLanguageView;
    private ImageView drawableClose;
    private CustomEditText etSearch;
    /**
     * True from onCreateView until the first onResume, so the initial load runs once per view.
     */
    private boolean firstOnResume;
    /**
     * checkForMoreButton recomputes hasMoreButtons only until some category with a positive moreId
     * is seen. From then on hasMoreButtonIsSet keeps it true until initVars runs, and applyFilter
     * uses it to choose server search over local filtering.
     */
    private boolean hasMoreButtonIsSet;
    private boolean hasMoreButtons;
    private MediaGridViewListener listener;
    /**
     * Full set of rows for the current reply, holding the same row objects as filteredMediaList
     * right after populateMedias. applyFilter starts every search from it and refills
     * filteredMediaList from it when the search is empty.
     */
    private ArrayList<MediasItem> mediaList;
    /**
     * Catalogue tree from the reply, keyed by country, then language, then category. It is null
     * when the reply has no inner Medias object.
     */
    private JSONObject medias;
    /**
     * Maps a country key to its display name. It is used both ways: key to name for labels, and
     * name back to key when a picker choice is applied.
     */
    private JSONObject mediasCountries;
    /**
     * Defaults named by the service. getBestDefaultCountryAndLanguage consults them only when the
     * device's own country and language pair is not offered.
     */
    private String mediasDefaultCountryServer;
    private String mediasDefaultLanguageServer;
    /**
     * Rows with a "language" key and a display name under Local, text or English; the two language
     * lookups try those fields in that order.
     */
    private JSONArray mediasLanguages;
    /**
     * Stack of type strings whose top is the level on screen. sendMessage pushes when given a type
     * and peeks when given null; onBackPressed, retryWithBestDefaults and
     * applySelectedCountryAndLanguage pop it. initVars supplies a fresh LinkedList.
     */
    private LinkedList<String> moreLevelsQueue;
    private BroadcastReceiver onSelfieCompleted;
    /**
     * Replaced by an empty map on each parse and dropped in onDestroyView.
     */
    private HashMap<Integer, RecyclerView> recycleViewMap;
    private RecyclerView recyclerView;
    private ServiceApiHelper serviceApiHelperMediasMessage;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    private TextView tvTitle;
    private TextView txtRightAction;
    public ArrayList<String> dontPostApps = new ArrayList<>();
    public ArrayList<Product> availableSelfieProducts = new ArrayList<>();
    public String titleForSendView = "";
    /**
     * Width in pixels, set by getCellDimension after each populate; -1 until then.
     */
    public int cellWidth = -1;
    /**
     * Index in filteredMediaList of the last row whose first category is a selfie category, set in
     * populateMedias; starts at -1.
     */
    public int selfiePos = -1;
    public boolean showProspectConsent = false;
    /**
     * Set when the keyboard opens and cleared by the search buttons and the IME search action.
     * While it is set, onBackPressed only clears it instead of navigating.
     */
    public boolean keyboardWasOpen = false;
    /**
     * True when the reply parsed no Category object at all. It drives the flattening of a single
     * row in populateMedias and the full-width cells in getCellDimension.
     */
    private boolean oneColumnGrid = false;
    private ArrayList<String> countriesList = new ArrayList<>();
    private ArrayList<String> languagesList = new ArrayList<>();
    /**
     * Display names of the country and language in effect. The temp pair below holds what the
     * picker shows before it is applied, and openCountryLanguageMenu resets the temp pair to these
     * when they differ.
     */
    private String selectedLanguage = "";
    private String selectedCountry = "";
    private String tempSelectedLanguage = "";
    private String tempSelectedCountry = "";
    /**
     * Last keyboard state seen by the layout listener, so toolbar changes happen once per open or
     * close rather than on every layout pass.
     */
    private boolean keyboardIsOpen = false;
    /**
     * Read from the arguments in onCreateView and exposed through shouldCloseWhenDone().
     */
    private boolean shouldCloseWhenDone = false;
    /**
     * Whether the country and language lists in the picker are open. The header clicks toggle
     * them, and closeCountryLanguageMenu resets both to false.
     */
    private boolean isSelectedCountryListExpanded = false;
    private boolean isSelectedLanguageListExpanded = false;

    /**
     * Orders media items within a row by ascending sequence, with null items last; sortMediaList
     * applies it to each row.
     */
    public static class MediaItemMediaComparator implements Comparator<MediaItem> {
        @Override
        public int compare(final MediaItem left, final MediaItem right) {
            // Two nulls are equal, and a single null sorts after the non-null item, e.g. [null, 2]
            // becomes [2, null].
            if (left == null && right == null)
                return 0;
            else if (left == null)
                return 1;
            else if (right == null)
                return -1;
            // Negative when left's sequence is smaller, e.g. 2 against 5 gives -3, so 2 comes
            // first. Equal sequences keep their relative order because Collections.sort is stable.
            return left.sequence - right.sequence;
        }
    }

    public MediaGridViewListener getListener() {
        return listener;
    }

    public void setListener(final MediaGridViewListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by whoever must learn that the view was closed. The fragment keeps it in
     * listener and drops it in onDestroyView.
     */
    public interface MediaGridViewListener {
        void onClosedView();
    }

    /**
     * Builds the view and hooks up the search, keyboard and broadcast listeners. It shows a
     * progress state until onGetMedias calls onReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With a saved state, the fragment may have been rebuilt without init, so initVars
        // restores the level stack and the flags that onBackPressed and sendMessage need.
        if (savedInstanceState != null) {
            this.initVars();
        }
        View view = inflater.inflate(R.layout.fragment_list_media_grid, container, false);
        parentView = view;

        // The picker view is inflated without a parent because it is not part of this layout;
        // openCountryLanguageMenu later hands it to the activity's right-hand menu.
        countryAndLanguageView = LayoutInflater.from(activity).inflate(R.layout.view_country_and_language, null);

        // Starts the inherited loading state for the toolbar and content. onGetMedias ends it with
        // onReady once a reply has rows for the chosen country and language.
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        if (getArguments() != null && getArguments().containsKey(SHOULD_CLOSE_WHEN_DONE)) {
            shouldCloseWhenDone = getArguments().getBoolean(SHOULD_CLOSE_WHEN_DONE, false);
        }
        // Without a titleForSendView argument, which init writes only when it is non-empty, the
        // localized default label is used.
        if (getArguments() != null && getArguments().containsKey("titleForSendView")) {
            titleForSendView = getArguments().getString("titleForSendView", "");
        } else {
            this.titleForSendView = LocString.getString(activity, R.string.NEW_MEMBER_LBL_TAG);
        }

        // custom font and colors
        StartupActivity.setFontForContainer((ViewGroup)this.parentView);
        // The detached picker view gets the same font and image alpha treatment, since passing
        // parentView alone would not reach it.
        StartupActivity.setFontForContainer((ViewGroup)this.countryAndLanguageView);
        StartupActivity.setAlphaToImages((ViewGroup)this.parentView);
        StartupActivity.setAlphaToImages((ViewGroup)this.countryAndLanguageView);

        // top toolbar
        View toolbar = this.parentView.findViewById(R.id.header);

        txtRightAction = this.parentView.findViewById(R.id.tv_right_action);
        ImageView ivRightAction = this.parentView.findViewById(R.id.iv_right_action);
        ImageView ivHamburger = parentView.findViewById(R.id.hamburgerImageId);
        ImageView ivHelp = parentView.findViewById(R.id.ButtonHelp);
        tvTitle = parentView.findViewById(R.id.tv_media_title);
        View clSubToolbar = this.parentView.findViewById(R.id.cl_sub_toolbar);

        etSearch = parentView.findViewById(R.id.et_search_list);
        ImageView ivSearch = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);

        // set colors
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        ImageViewCompat.setImageTintList(ivRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivHamburger, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ivHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
        clSubToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(ivSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        this.recyclerView = this.parentView.findViewById(R.id.rv_media_grid);

        Button btnLeft = this.parentView.findViewById(R.id.btn_left);
        Button btnRight = this.parentView.findViewById(R.id.btn_right);

        // These resets make the next onResume run the first load, and keep the lists null until a
        // reply is parsed.
        this.firstOnResume = true;
        this.filteredMediaList = null;
        this.recycleViewMap = null;

        // setup help button
        View button = this.parentView.findViewById(R.id.ButtonTouchHelp);
        // The help tag is the base media-grid help id plus the numeric type times the page offset,
        // so each type opens its own help page; e.g. type "2" adds twice the offset. A non-numeric
        // type makes getTypeAsInt throw here.
        button.setTag(this.activity.getResources().getInteger(R.integer.HELP_MEDIA_GRID));
        button.setTag((Integer)button.getTag() + (this.getTypeAsInt() * this.getResources().getInteger(R.integer.HELP_PAGE_INDEX_OFFSET)));
        this.setHelpButton(parentView);

        // empty list text size and title
        ((TextView) view.findViewById(R.id.emptyListTV)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        this.tvTitle.setText(this.getTitle());

        // The keyboard toolbar's left button cancels the search, and its right button runs it.
        btnLeft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View clickedView) {
                keyboardToolbarSearchCloseCB();
            }
        });

        btnRight.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View clickedView) {
                keyboardToolbarSearchSearchCB();
            }
        });

        // The IME search key runs the same search as the toolbar button and consumes the action;
        // other actions are left to the default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyboardWasOpen = false;
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // The back key, while the search field has focus, cancels the search: it clears the text
        // and restores all rows.
        etSearch.setBackKeyI(new CustomEditText.BackKeyInterface() {
            @Override
            public void onBackKey() {
                MediaGridFragment.this.cancelSearch();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the field has text.
                if (etSearch.length() > 0) {
                    drawableClose.setVisibility(View.VISIBLE);
                } else {
                    drawableClose.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        drawableClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        // global layout listener
        this.treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {

            // Infers the soft keyboard from the gap between the root view's height and the visible
            // window frame.
            public void onGlobalLayout() {
                if (MediaGridFragment.this.parentView != null) {
                    Rect r = new Rect();

                    MediaGridFragment.this.parentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = MediaGridFragment.this.parentView.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);


                    // Example: a 2400 px root with a visible frame from 0 to 1500 leaves 900 px,
                    // above the 500 px threshold, so the keyboard counts as open. A frame from 0
                    // to 2280 leaves 120 px and counts as closed.
                    if (keypadHeight > 500) {
                        // keyboard is opened
                        if (!MediaGridFragment.this.keyboardIsOpen) {
                            // On opening, the bottom toolbar hides and the search toolbar shows.
                            // keyboardWasOpen lets the next back press just end the search instead
                            // of leaving the level.
                            MediaGridFragment.this.shouldHideBottomToolbar(true, MediaGridFragment.this);
                            LinearLayout ll = parentView.findViewById(R.id.rl_search_toolbar);

                            if (ll != null) {
                                ll.setVisibility(View.VISIBLE);
                            }

                            MediaGridFragment.this.keyboardIsOpen = true;
                            MediaGridFragment.this.keyboardWasOpen = true;
                        }
                    } else if (MediaGridFragment.this.keyboardIsOpen) {
                        // On closing, the search toolbar hides and the bottom toolbar returns.
                        LinearLayout ll = parentView.findViewById(R.id.rl_search_toolbar);

                        if (ll != null) {
                            ll.setVisibility(View.GONE);
                        }

                        MediaGridFragment.this.shouldHideBottomToolbar(false, MediaGridFragment.this);
                        MediaGridFragment.this.keyboardIsOpen = false;
                    }
                }
            }
        };

        this.parentView.getViewTreeObserver().addOnGlobalLayoutListener(this.treeObserver);

        // Handles selfie upload broadcasts, choosing the action by the BROADCAST_SELFIE_STATE
        // extra.
        this.onSelfieCompleted = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = null;

                try {
                    if (intent != null) {
                        extras = intent.getExtras();
                    }

                    if (extras != null) {
                        // A missing state reads as "" and matches no case, so only the extras are
                        // cleared.
                        String state = extras.getString("BROADCAST_SELFIE_STATE", "");

                        switch (state) {
                            case "BROADCAST_SELFIE_STATE_COMPLETE":
                                // An absent selfie payload parses as "" and throws a
                                // JSONException, which the catch below logs.
                                JSONObject jsonObject = new JSONObject(extras.getString("BROADCAST_SELFIE_DATA_SELFIE", ""));

                                MediaGridFragment.this.onSelfieUploadComplete(jsonObject);
                                break;

                            case "BROADCAST_SELFIE_STATE_PROGRESS":
                                int progress = extras.getInt("BROADCAST_SELFIE_DATA_PROGRESS", 0);

                                MediaGridFragment.this.onSelfieProgress(progress);
                                break;

                            case "BROADCAST_SELFIE_STATE_ERROR":
                                MediaGridFragment.this.onSelfieError();
                                break;
                        }

                        // Clears the extras after they are handled; a broadcast with no extras is
                        // ignored.
                        extras.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        IntentFilter filter = new IntentFilter("BROADCAST_SELFIE");

        // Registered with LocalBroadcastManager on the activity. onDestroyView unregisters the
        // same receiver, so both calls rely on this.activity still being set.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.onSelfieCompleted, filter);

        // Shows the first-time help for this class and type, anchored on the help button.
        HelpViewFirstTimeUtil.showHelpView(this.activity, MediaGridFragment.class.getSimpleName(), this.getType(), this.parentView.findViewById(R.id.ButtonTouchHelp));

        return parentView;
    }

    /**
     * Persists the title, presentation flag and viewer ids into the "Preferences" file instead of
     * the bundle. Viewer keys are VideoListViewers0, VideoListViewers1 and so on, in list order.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            SharedPreferences si = this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = si.edit();
            editor.putString("VideoListType", this.getTitle());
            editor.putBoolean("IsPresentation", this.getIsPresentation());

            if (this.getViewers() != null) {
                int index = 0;

                for (String viewerId : this.getViewers()) {
                    editor.putString("VideoListViewers" + index, viewerId);

                    index++;
                }
            }

            editor.apply();

            // Clearing the bundle also discards what super.onSaveInstanceState put there; any
            // exception is only logged.
            outState.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in a fixed order. The receiver and layout listener are removed while activity and
     * parentView are still set, the pending request is stopped, and the row contents are cleared.
     * Then every reference is nulled before super runs.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.onSelfieCompleted);

        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        ((StartupActivity)activity).clearViewInRightMenu();

        // Stops the medias request that getMedias started, before the fields its callback reads
        // are nulled below.
        if (this.serviceApiHelperMediasMessage != null) {
            this.serviceApiHelperMediasMessage.stopCall();
        }

        // clear medias
        if (this.adapter != null) {
            this.adapter.cleanup();
        }
        // Rows are shared between mediaList and filteredMediaList after populateMedias, so
        // clearing a row's arrays here empties it in both lists.
        if (this.mediaList != null) {
            for (MediasItem mi : this.mediaList) {
                if (mi.mediasArray != null)
                    mi.mediasArray.clear();
                mi.mediasArray = null;
                if (mi.mediaCategories != null)
                    mi.mediaCategories.clear();
                mi.mediaCategories = null;
            }
            this.mediaList.clear();
            this.mediaList = null;
        }
        if (this.filteredMediaList != null) {
            for (MediasItem mi : this.filteredMediaList) {
                if (mi.mediasArray != null)
                    mi.mediasArray.clear();
                mi.mediasArray = null;
                if (mi.mediaCategories != null)
                    mi.mediaCategories.clear();
                mi.mediaCategories = null;
            }
            this.filteredMediaList.clear();
            this.filteredMediaList = null;
        }
        if (this.recycleViewMap != null) {
            this.recycleViewMap.clear();
            this.recycleViewMap = null;
        }

        // init others
        this.mediaList = null;
        this.countriesList = null;
        this.languagesList = null;
        this.recycleViewMap = null;
        this.moreLevelsQueue = null;
        this.filteredMediaList = null;
        this.dontPostApps = null;
        this.availableSelfieProducts = null;
        this.medias = null;
        this.mediasCountries = null;
        this.mediasLanguages = null;
        this.dripCampaignJO = null;
        this.availableMediasCountries = null;
        this.mediasDefaultCountry = null;
        this.mediasDefaultLanguage = null;
        this.postWarning = null;
        this.creditPurchaseText = null;
        this.creditPurchaseGotoButtonText = null;
        this.creditPurchaseCloseButtonText = null;
        this.creditPurchaseOfficeMenuValue = null;
        this.creditPurchaseOfficeMenuSubActionValue = null;
        this.titleForSendView = null;

        this.mediasDefaultCountryServer = null;
        this.mediasDefaultLanguageServer = null;
        this.selectedLanguage = null;
        this.selectedCountry = null;
        this.tempSelectedLanguage = null;
        this.tempSelectedCountry = null;

        this.serviceApiHelperMediasMessage = null;

        // clear views
        this.activity = null;
        this.adapterCountry = null;
        this.adapterLanguage = null;
        this.listener = null;
        this.drawableClose = null;
        this.etSearch = null;
        this.countryAndLanguageView = null;
        this.recyclerView = null;
        this.adapter = null;
        this.tvTitle = null;
        this.txtRightAction = null;

        this.treeObserver = null;
        this.parentView = null;

        // call parent
        super.onDestroyView();
    }

    /**
     * Recolors the toolbar and keeps the stored media language in step with Lib.getLanguage(). On
     * the first resume after onCreateView, it also starts the initial load.
     */
    @Override
    public void onResume() {
        super.onResume();

        StartupActivity.setColorToImages((ViewGroup)this.parentView.findViewById(R.id.toolbar));

        // Seeds the stored language with the current one when none is stored yet.
        if (Globals.storedLanMedias == null || Globals.storedLanMedias.isEmpty()) {
            Globals.setStoredLanMedias(this.activity, Lib.getLanguage());
        }

        // True when the stored language matches the current one. It turns false, and the stored
        // value is updated, only when they differ.
        boolean languageIsUnchanged = true;

        if (Globals.storedLanMedias != null && !Globals.storedLanMedias.equals(Lib.getLanguage())) {
            languageIsUnchanged = false;

            Globals.setStoredLanMedias(this.activity, Lib.getLanguage());
        }

        if (this.firstOnResume) {
            this.firstOnResume = false;

            // May set the defaults and draw a cached reply before the request below goes out.
            this.getDefaultCountryAndLanguage();

            // The cache is used when no cached response exists for this type, or when the stored
            // language differed.
            boolean shouldUseCache = CacheHelper.getInstance(this.activity).getJsonFromCache("" + Constants.MsgTypeMedias, this.getType()) == null || !languageIsUnchanged;

            // Passing the type pushes it as the first level, so the stack holds one entry, and a
            // back press at that depth removes the fragment when it is on top. The last argument
            // reaches ServiceApiHelper through shouldUseCacheKey and tells it whether the language
            // stayed the same.
            this.sendMessage(this.getType(), "", this.mediasDefaultCountry, this.mediasDefaultLanguage, shouldUseCache, languageIsUnchanged);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a FragmentActivity is kept. With any other context this.activity stays null, which
        // onCreateView and the loaders cannot work with.
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity)context;
        }
    }

    /**
     * Request code 1 matches the player launch in startInYouTubeAPI. When the player reports an
     * error, the video is started again with the method it names, used both as the player type and
     * the error method. Without a video id, the type stays YOUTUBE_PLAYER_API, and startVideo's
     * default branch reopens the player.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {
            // video player callback
            if (resultCode == Activity.RESULT_OK) {
                final Bundle bundle = data.getExtras();

                // Only results carrying an onError key act; the bundle is cleared after use.
                if (bundle != null && bundle.containsKey("onError")) {
                    Types.YouTubePlayerType youTubePlayerTypeErrorMethod = Types.YouTubePlayerType.YOUTUBE_PLAYER_API;
                    String videoId = bundle.getString("YOUTUBE_VIDEO_ID", "");
                    boolean shouldBePlayedInContinuousLoop = bundle.getBoolean("YOUTUBE_CONTINUOUS_LOOP", false);
                    if (bundle.containsKey("YOUTUBE_VIDEO_ID"))
                        youTubePlayerTypeErrorMethod = (Types.YouTubePlayerType.of(bundle.getString("YOUTUBE_ERROR_METHOD", "")));

                    this.startVideo(videoId, shouldBePlayedInContinuousLoop, youTubePlayerTypeErrorMethod, youTubePlayerTypeErrorMethod);

                    bundle.clear();
                }
            }
        }
    }

    /**
     * Reads the night-mode bits from the current resources. Either defined value recolors the
     * toolbar, labels and adapters, while UI_MODE_NIGHT_UNDEFINED changes nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int nightModeFlags = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                this.handleDarkMode();
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Same as the full factory with no titleForSendView, so the localized default is used, and
     * with shouldCloseWhenDone set to false.
     */
    public static MediaGridFragment newInstance(String type, ArrayList<String> viewers, String title, MemberItem memberItem) {
        MediaGridFragment fragment;

        fragment = new MediaGridFragment();
        fragment.init(type, viewers, title, null, memberItem, false);

        return fragment;
    }

    public static MediaGridFragment newInstance(String type, ArrayList<String> viewers, String title, String titleForSendView, MemberItem memberItem, boolean shouldCloseWhenDone) {
        MediaGridFragment fragment;

        fragment = new MediaGridFragment();
        fragment.init(type, viewers, title, titleForSendView, memberItem, shouldCloseWhenDone);

        return fragment;
    }

    /**
     * Opens VideoViewActivity with request code 1. The boolean goes out under
     * YOUTUBE_CONTINUOUS_LOOP and the type's string under YOUTUBE_ERROR_METHOD, the keys
     * onActivityResult reads back.
     */
    private void startInYouTubeAPI(String quickVideoVideoId, boolean shouldHideSelector, Types.YouTubePlayerType youTubePlayerType) {

        Intent intent_videoplayer = new Intent(this.activity, VideoViewActivity.class);
        intent_videoplayer.putExtra("YOUTUBE_VIDEO_ID", quickVideoVideoId);
        intent_videoplayer.putExtra("YOUTUBE_CONTINUOUS_LOOP", shouldHideSelector);
        intent_videoplayer.putExtra("YOUTUBE_ERROR_METHOD", youTubePlayerType.getString());

        this.activity.startActivityForResult(intent_videoplayer, 1);
    }

    /**
     * Opens the video through a vnd.youtube: URI. When no activity handles it, an install message
     * is shown instead. Otherwise, while Globals.firstTimeYouTubeUpdateAlert is set, an update
     * notice comes first, and its OK button stores the flag as false and then starts the video.
     */
    private void startInExtHtml(Activity from, String videoId) {
        Intent pushVideo = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        // The VIDEO_ID extra carries Globals.quickVideoId, not the videoId argument.
        pushVideo.putExtra("VIDEO_ID", Globals.quickVideoId);

        if (this.isCallable(from, pushVideo)) {
            boolean firstTimeYouTubeUpdateAlert = Globals.firstTimeYouTubeUpdateAlert;
            if (firstTimeYouTubeUpdateAlert) {

                // Launch of YouTube requires dismissal of warning dialogue
                Lib.ShowAlertDialog(from, null, LocString.getString(from, R.string.YOUTUBE_NEED_UPDATE_MESSAGE), LocString.getString(from, R.string.OK_LBL_TAG), new OnOneClickListener() {
                    @Override
                    public void onOneClick(View clickedView) {
                        // Persists the flag so the notice appears only until it is confirmed once.
                        // The in-memory Globals copy is updated too, so this session skips it.
                        SharedPreferences si = from.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = si.edit();
                        editor.putBoolean("SharedPreferenceFirstTimeYouTubeUpdateAlert", false);
                        Globals.firstTimeYouTubeUpdateAlert = false;
                        editor.apply();

                        ((Dialog) clickedView.getTag()).cancel();

                        try {
                            // A failure to start the video from the dialog is only logged.
                            from.startActivity(pushVideo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                from.startActivity(pushVideo);
            }
        } else {
            Lib.ShowSimpleAlertDialog(from, LocString.getString(from, R.string.YOUTUBE_NEED_INSTALL_MESSAGE_ANDROID));
        }
    }

    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, the flag that
     * implicit starts through startActivity use.
     */
    private boolean isCallable(Activity from, Intent intent) {
        List<ResolveInfo> list = from.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Reapplies theme colors after a night-mode change. The grid adapter is asked to redraw, and
     * the picker adapters get their dark-mode color filter enabled.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup)this.parentView.findViewById(R.id.toolbar));
        this.tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        this.txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        if (this.adapterCountry != null) {
            this.adapterCountry.setEnableColorFilterDarkMode(true);
        }
        if (this.adapterLanguage != null) {
            this.adapterLanguage.setEnableColorFilterDarkMode(true);
        }
    }

    /**
     * Back handling has three cases. A back press right after the keyboard was open only clears
     * that flag. With one level left, the fragment removes itself if it is on top. Otherwise the
     * top level is popped and the level below is requested again with useCache false; e.g. a
     * search pushes the type again, so stack [T, T] pops to [T] and T is reloaded.
     */
    @Override
    public void onBackPressed() {
        if (this.keyboardWasOpen) {
            this.keyboardWasOpen = false;
        } else if (this.moreLevelsQueue.size() == 1 ) {
            if (FragmentUtil.amITop(this.activity, this)) {
                FragmentUtil.remove(this.getActivity());
            }
        } else {
            if (!this.moreLevelsQueue.isEmpty()) {
                this.moreLevelsQueue.pop();
                this.sendMessage(null,"", this.mediasDefaultCountry, this.mediasDefaultLanguage, false, true);
            }
        }
    }

    /**
     * Stores everything in the arguments so it survives recreation. isPresentation is fixed to
     * false, and the member is added only when given. It runs initVars, so a fresh level stack
     * exists before onResume.
     */
    public void init(String type, ArrayList<String> viewers, String title, String titleForSendView, MemberItem passedItem, boolean shouldCloseWhenDone) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putStringArrayList("viewers", viewers);
        bundle.putString("title", title);
        bundle.putBoolean("isPresentation", false);

        if (passedItem != null) {
            bundle.putParcelable("member", passedItem);
        }

        bundle.putBoolean(SHOULD_CLOSE_WHEN_DONE, shouldCloseWhenDone);

        // titleForSendView is stored only when non-empty; otherwise onCreateView falls back to the
        // localized label.
        if (titleForSendView != null && !titleForSendView.isEmpty()) {
            bundle.putString("titleForSendView", titleForSendView);
        }

        this.setArguments(bundle);
        this.initVars();
    }

    /**
     * Resets the load state: no lists or defaults yet, one column until a Category is parsed,
     * previews on, no more-button latch, and an empty level stack.
     */
    private void initVars() {
        this.mediaList = null;
        this.filteredMediaList = null;
        this.mediasCountries = null;
        this.mediasLanguages = null;
        this.mediasDefaultCountry = null;
        this.mediasDefaultLanguage = null;
        this.oneColumnGrid = true;
        this.moreLevelsQueue = new LinkedList<>();
        this.hasMoreButtons = false;
        this.hasMoreButtonIsSet = false;
        this.showPreview = true;
    }

    /**
     * Type from the arguments, or "" when there are no arguments.
     */
    public String getType() {
        return this.getArguments() != null ? this.getArguments().getString("type", "") : "";
    }

    /**
     * Parses the type as a number, using "0" when it is absent; a non-numeric type throws
     * NumberFormatException.
     */
    private int getTypeAsInt() {
        return this.getArguments() != null ? Integer.parseInt(this.getArguments().getString("type", "0")) : 0;
    }

    private Boolean getIsPresentation() {
        return this.getArguments() != null ? this.getArguments().getBoolean("isPresentation", false) : false;
    }

    /**
     * Removes every "-\n" pair so a title hyphenated for display reads whole, e.g. "Pro-\nducts"
     * becomes "Products".
     */
    public String getTitle() {
        return (this.getArguments() != null ? this.getArguments().getString("title", "") : "").replaceAll("-\n", "");
    }

    public MemberItem getMember() {
        return this.getArguments() != null ? (MemberItem)this.getArguments().getParcelable("member") : null;
    }

    public boolean shouldCloseWhenDone() {
        return this.shouldCloseWhenDone;
    }

    /**
     * Viewer ids from the arguments, or null when there are no arguments or no key.
     */
    private List<String> getViewers() {
        return this.getArguments() != null ? this.getArguments().getStringArrayList("viewers") : null;
    }

    /**
     * Given a type, pushes it as a new level; given null, reuses the top level. A null type with
     * an empty stack stays null, so callers pass null only when a level exists.
     */
    public void sendMessage(String type, String searchString, String media_country, String media_language, boolean useCache, boolean forceReload) {
        if (type != null) {
            this.moreLevelsQueue.push(type);
        } else {
            if (!this.moreLevelsQueue.isEmpty()) {
                type = this.moreLevelsQueue.peek();
            }
        }

        this.getMedias(type, searchString, media_country, media_language, useCache, forceReload);
    }

    /**
     * Builds a medias request for the numeric type, the search text and the country/language pair,
     * and queues it on the shared ServiceApiHelper. The helper is kept so onDestroyView can stop
     * the request. The type must be a numeric string, since it is parsed for the request.
     */
    private void getMedias(String type, String searchString, String media_country, String media_language, boolean useCache,
                           boolean forceReload) {
        RequestObject requestObjectMediasMessage = new RequestObject(MediasMessage.create(type, searchString, media_country, media_language), Constants.MsgTypeMedias, Integer.parseInt(type));
        this.serviceApiHelperMediasMessage = ServiceApiHelper.getInstance(this.activity);
        this.serviceApiHelperMediasMessage.shouldUseCacheKey(forceReload);
        this.serviceApiHelperMediasMessage.enqueue(requestObjectMediasMessage, useCache, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject jsonObject) {
                // get default country and language from server if first time request
                if (MediaGridFragment.this.mediasDefaultCountry == null && MediaGridFragment.this.mediasDefaultLanguage == null) {
                    // When no default pair is set yet, the reply is parsed first so the pair can
                    // be chosen from what it offers before onGetMedias draws it.
                    MediaGridFragment.this.parseMedias(jsonObject);
                    MediaGridFragment.this.getBestDefaultCountryAndLanguage();
                }

                MediaGridFragment.this.onGetMedias(jsonObject);
                // Clearing the search afterwards hides the keyboard and empties the field; for
                // local filtering it also restores all rows of the new reply.
                MediaGridFragment.this.keyboardToolbarSearchCloseCB();
            }

            @Override
            public void onMsgFailure(String failureString) {
                // Server-reported failures and HTTP failures are handled alike.
                MediaGridFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                MediaGridFragment.this.onFailure();
            }
        }, true);
    }

    /**
     * Shows the generic error dialog when an activity is visible; otherwise it sets the inherited
     * pendingPop flag instead. Exceptions from the dialog are swallowed.
     */
    public void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Dispatches by player type. The external app is reached through a watch URL, and the
     * vnd.youtube path goes through startInExtHtml. Any type without its own case goes to the
     * in-app player, with errorMethod passed along for its error reply.
     */
    public void startVideo(String quickVideoVideoId, boolean shouldHideSelector, Types.YouTubePlayerType youTubePlayerType, Types.YouTubePlayerType errorMethod) {
        switch (youTubePlayerType) {
            case YOUTUBE_PLAYER_EXT_APP:
                String url = "http://www.youtube.com/watch?v=" + quickVideoVideoId;

                try {
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case YOUTUBE_PLAYER_INT_HTML:

                break;
            case YOUTUBE_PLAYER_EXT_HTML:

                this.startInExtHtml(this.activity, quickVideoVideoId);
                break;
            default:
                this.startInYouTubeAPI(quickVideoVideoId, shouldHideSelector, errorMethod);
                break;
        }
    }
    /**
     * Both toolbar callbacks clear keyboardWasOpen first, so the back press after them navigates
     * normally.
     */
    private void keyboardToolbarSearchSearchCB() {
        this.keyboardWasOpen = false;
        this.performSearch();
    }

    private void keyboardToolbarSearchCloseCB() {
        this.keyboardWasOpen = false;
        this.cancelSearch();
    }

    /**
     * Hides the keyboard and filters by the current text.
     */
    private void performSearch() {
        View v = parentView.findViewById(R.id.et_search_list);

        Lib.hideSoftKeyboard(this.activity, (EditText)v);
        this.applyFilter();
    }

    /**
     * Hides the keyboard, empties the field and moves focus off it before refiltering, so the
     * empty text brings back every row in local mode.
     */
    private void cancelSearch() {
        View v = parentView.findViewById(R.id.et_search_list);

        Lib.hideSoftKeyboard(this.activity, (EditText)v);
        ((EditText)v).setText("");
        parentView.requestFocus();

        this.applyFilter();
    }

    /**
     * Applies the search text, upper-cased and trimmed, either as a server request or as a local
     * filter on item titles. Any exception is logged and shown through onError, which goes back.
     */
    private void applyFilter() {
        try {
            // use removeAll() to remove items from list
            String filterText = ((EditText)parentView.findViewById(R.id.et_search_list)).getText().toString().trim().toUpperCase();
            View emptyView = parentView.findViewById(R.id.empty_view);

            emptyView.setVisibility(View.GONE);

            if (this.hasMoreButtons) {
                // Every reply clears the search (keyboardToolbarSearchCloseCB), so an empty filter
                // sends nothing here; it would re-request without end. Back leaves a search level.
                if (filterText.length() > 0) {
                    this.sendMessage(this.getType(), filterText, this.mediasDefaultCountry, this.mediasDefaultLanguage, true, false);
                }
            } else {
                // Trimming first keeps a leading empty word out of the split, since an empty word
                // would match every title. E.g. " red  car " becomes ["RED", "CAR"].
                String[] filterWords = filterText.split("\\s+");

                if (filterText.length() > 0) {

                    // rebuild filtered items from a copy of all items
                    this.filteredMediaList = new ArrayList<>();

                    // Each search rebuilds the rows from mediaList through the MediasItem copy
                    // constructor, rather than narrowing the previous result.
                    if (this.mediaList != null)
                        for (MediasItem mediasItem : this.mediaList) {
                            this.filteredMediaList.add(new MediasItem(mediasItem));
                        }

                    for (MediasItem mediasItem : this.filteredMediaList) {
                        if (mediasItem.mediasArray != null) {
                            ArrayList<MediaItem> arrayList = new ArrayList<>();

                            // An item stays when its upper-cased title contains any of the words;
                            // e.g. with ["RED", "CAR"], "Carbon Tips" matches through "CAR" and
                            // "Blue sky" does not.
                            for (MediaItem mediaItem : mediasItem.mediasArray) {
                                for (String filterWord : filterWords) {
                                    if (mediaItem.title.toUpperCase().contains(filterWord)) {
                                        arrayList.add(new MediaItem(mediaItem));
                                        break;
                                    }
                                }
                            }

                            // A row is rewritten only when some of its items failed to match, and
                            // then with copies of the matches.
                            if (arrayList.size() != mediasItem.mediasArray.size()) {
                                mediasItem.mediasArray.clear();

                                for (MediaItem mediaItem : arrayList) {
                                    mediasItem.mediasArray.add(new MediaItem(mediaItem));
                                }
                            }
                        }
                    }

                    // Rows left with no items lose their category headers too, so a header is not
                    // left without items. Rows with neither categories nor items are then removed
                    // below.
                    for (MediasItem mediasItem : this.filteredMediaList) {
                        if (mediasItem.mediasArray == null) {
                            mediasItem.mediasArray = new ArrayList<>();
                        }

                        if (mediasItem.mediasArray.size() == 0) {
                            if (mediasItem.mediaCategories == null)
                                mediasItem.mediaCategories = new ArrayList<>();
                            mediasItem.mediaCategories.clear();
                        }
                    }

                    // Removal happens after the scan, because removing while iterating
                    // filteredMediaList would throw ConcurrentModificationException.
                    ArrayList<MediasItem> removeMediasItem = new ArrayList<>();

                    for (MediasItem mediasItem : this.filteredMediaList) {
                        if (mediasItem.mediaCategories.size() == 0 && mediasItem.mediasArray.size() == 0)
                            removeMediasItem.add(mediasItem);
                    }

                    this.filteredMediaList.removeAll(removeMediasItem);
                } else {
                    // An empty search restores every row of mediaList.
                    this.filteredMediaList.clear();

                    this.filteredMediaList.addAll(this.mediaList);
                }

                if (this.adapter != null) {
                    this.adapter.notifyDataSetChanged();
                }

                // The empty view, hidden at the start, shows when no row is left.
                if (this.filteredMediaList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.onError();
        }
    }



    /**
     * Error dialog whose OK button and dismissal both run the inherited backBtnCB, so leaving the
     * dialog either way leaves the screen.
     */
    public void onError() {
        Lib.ShowAlertDialog(this.activity, LocString.getString(this.activity, R.string.ERROR_LBL_TAG), LocString.getString(this.activity, R.string.ERROR_MSG), LocString.getString(this.activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View clickedView) {
                ((Dialog) clickedView.getTag()).cancel();

                backBtnCB();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                backBtnCB();
            }
        });
    }

    /**
     * Picks the starting pair in three cases. A pair stored for this type is used as is, and a
     * cached reply is drawn if one exists. Otherwise a cached reply is parsed and the best pair is
     * derived from it before drawing. With neither, the pair falls back to US and en.
     */
    private void getDefaultCountryAndLanguage() {
        String countryType = Globals.getSelectedCountryByType(activity, this.getType());
        String languageType = Globals.getSelectedLanguageByType(activity, this.getType());
        // The stored pair is used only when both values exist and no default is set yet.
        if (countryType != null && languageType != null && this.mediasDefaultCountry == null && this.mediasDefaultLanguage == null) {
            this.mediasDefaultCountry = countryType;
            this.mediasDefaultLanguage = languageType;

            // if there is a cached response, init mediagridadapter with cached mediasobject
            CacheHelper cacheHelper = CacheHelper.getInstance(activity);
            JSONObject cacheValue = cacheHelper.getJsonFromCache("" + Constants.MsgTypeMedias, this.getType());

            if (cacheValue != null) {
                this.onGetMedias(cacheValue);
            }
        } else {
            CacheHelper cacheHelper = CacheHelper.getInstance(activity);
            JSONObject cacheValue = cacheHelper.getJsonFromCache("" + Constants.MsgTypeMedias, this.getType());

            if (cacheValue != null) {
                this.parseMedias(cacheValue);
                this.getBestDefaultCountryAndLanguage();
                this.onGetMedias(cacheValue);
            } else {
                // The request then goes out for US/en, and its reply keeps that pair since it is
                // already set, unless US/en has no media and onGetMedias retries.
                this.mediasDefaultCountry = "US";
                this.mediasDefaultLanguage = "en";
            }
        }
    }

    /**
     * Chooses the pair in order: the device's country and language if that country is offered with
     * that language, else the service's defaults under the same test, else US and en. The result
     * is saved for this type. E.g. with offered {"US":["en","es"],"DE":["de"]}, a DE/de device
     * picks DE/de, and an FR/fr device with service default US/es picks US/es. With no offered map
     * at all, the pair is US/en.
     */
    private void getBestDefaultCountryAndLanguage() {
        try {
            String letsGetDefaultCountry = null;
            String letsGetDefaultLanguage = null;
            if (this.availableMediasCountries != null) {

                if (!Lib.getCountry().isEmpty() && !Lib.getLanguage().isEmpty() && this.isKeyInCountryList(Lib.getCountry(), this.availableMediasCountries) && this.isKeyInLanguageListFromCountryList(Lib.getLanguage(), this.availableMediasCountries.getJSONArray(Lib.getCountry()))) {
                    letsGetDefaultCountry = Lib.getCountry();
                    letsGetDefaultLanguage = Lib.getLanguage();
                }

                if (letsGetDefaultCountry == null) {
                    if (this.mediasDefaultCountryServer != null && !this.mediasDefaultCountryServer.isEmpty() && this.mediasDefaultLanguageServer != null && !this.mediasDefaultLanguageServer.isEmpty() && this.isKeyInCountryList(this.mediasDefaultCountryServer, this.availableMediasCountries) && this.isKeyInLanguageListFromCountryList(this.mediasDefaultLanguageServer, this.availableMediasCountries.getJSONArray(this.mediasDefaultCountryServer))) {
                        letsGetDefaultCountry = this.mediasDefaultCountryServer;
                        letsGetDefaultLanguage = this.mediasDefaultLanguageServer;
                    }
                }
            }

            if (letsGetDefaultCountry == null && letsGetDefaultLanguage == null) {
                letsGetDefaultCountry = "US";
                letsGetDefaultLanguage = "en";
                // fall back to default language "en" and default country "US"
            }

            this.mediasDefaultCountry = letsGetDefaultCountry;
            this.mediasDefaultLanguage = letsGetDefaultLanguage;

            this.saveDefaultCountryAndLanguage();
        } catch (Exception e) {
            // An exception, e.g. from a country whose value is not an array, leaves the previous
            // pair unchanged and unsaved.
            e.printStackTrace();
        }
    }

    /**
     * Stores the pair under this type so getDefaultCountryAndLanguage can reuse it on the next
     * load.
     */
    private void saveDefaultCountryAndLanguage() {
        Globals.setSelectedCountryByType(this.activity, this.getType(), this.mediasDefaultCountry);
        Globals.setSelectedLanguageByType(this.activity, this.getType(), this.mediasDefaultLanguage);
    }

    /**
     * Copies the reply's settings into fields and Globals, and resets the row lists. For one reply
     * it can run twice: once in the getMedias callback and again in onGetMedias.
     */
    private void parseMedias(JSONObject jsonObject) {
        try {
            // The lists start empty here and populateMedias fills them; a failure below sets
            // filteredMediaList to null.
            this.filteredMediaList = new ArrayList<>();
            this.mediaList = new ArrayList<>();

            this.recycleViewMap = new HashMap<>();

            if (jsonObject.has("SHARED_METHOD_SEQUENCE")) {
                Globals.setMethodsSequence(jsonObject.getJSONArray("SHARED_METHOD_SEQUENCE"));
            }

            // The outer Medias object is required; without it, the catch at the end sets
            // filteredMediaList to null.
            JSONObject mediasJsonObjectParent = jsonObject.getJSONObject("Medias");
            // Prospect consent is on only for the value 1; an absent key means off.
            if (jsonObject.has("SHOW_PROSPECT_CONSENT")) {
                this.showProspectConsent = jsonObject.getInt("SHOW_PROSPECT_CONSENT") == 1;
            } else {
                this.showProspectConsent = false;
            }

            if (jsonObject.has("DripCampaign")) {
                this.dripCampaignJO = jsonObject.getJSONObject("DripCampaign");
            }

            // Continuous loop is stored globally and is on only for the string "1".
            Globals.continuousLoop = jsonObject.has("VideoContinuousLoop") && jsonObject.getString("VideoContinuousLoop").equals("1");

            // A missing or non-object inner Medias leaves medias null, which makes onGetMedias
            // retry with other defaults.
            try {
                this.medias = mediasJsonObjectParent.getJSONObject("Medias");
            } catch (JSONException e) {
                this.medias = null;
            }

            if (mediasJsonObjectParent.has("MediasCountries")) {
                this.availableMediasCountries = mediasJsonObjectParent.getJSONObject("MediasCountries");
            }

            if (mediasJsonObjectParent.has("Countries")) {
                this.mediasCountries = mediasJsonObjectParent.getJSONObject("Countries");
            }

            if (mediasJsonObjectParent.has("Languages")) {
                this.mediasLanguages = mediasJsonObjectParent.getJSONArray("Languages");
            }

            if (mediasJsonObjectParent.has("DefaultCountry")) {
                this.mediasDefaultCountryServer = mediasJsonObjectParent.getString("DefaultCountry");
            }

            if (mediasJsonObjectParent.has("DefaultLanguage")) {
                this.mediasDefaultLanguageServer = mediasJsonObjectParent.getString("DefaultLanguage");
            }

            // The do-not-post list is replaced only when its key is present.
            if (mediasJsonObjectParent.has("DontPostToApps")) {
                JSONArray jsonArray = mediasJsonObjectParent.getJSONArray("DontPostToApps");
                this.dontPostApps = new ArrayList<>();

                for (int dontPostToAppsIndex = 0; dontPostToAppsIndex < jsonArray.length(); dontPostToAppsIndex++) {
                    String doNotPostToApp = jsonArray.getString(dontPostToAppsIndex);

                    this.dontPostApps.add(doNotPostToApp);
                }
            }

            if (mediasJsonObjectParent.has("PostWarning")) {
                this.postWarning = mediasJsonObjectParent.getString("PostWarning");
            }

            if (mediasJsonObjectParent.has("CreditPurchaseText")) {
                this.creditPurchaseText = mediasJsonObjectParent.getString("CreditPurchaseText");
            }

            if (mediasJsonObjectParent.has("CreditPurchaseGotoButtonText")) {
                this.creditPurchaseGotoButtonText = mediasJsonObjectParent.getString("CreditPurchaseGotoButtonText");
            }

            if (mediasJsonObjectParent.has("CreditPurchaseCloseButtonText")) {
                this.creditPurchaseCloseButtonText = mediasJsonObjectParent.getString("CreditPurchaseCloseButtonText");
            }

            if (mediasJsonObjectParent.has("CreditPurchaseOfficeMenuValue")) {
                this.creditPurchaseOfficeMenuValue = mediasJsonObjectParent.getString("CreditPurchaseOfficeMenuValue");
            }

            if (mediasJsonObjectParent.has("CreditPurchaseOfficeMenuSubactionValue")) {
                this.creditPurchaseOfficeMenuSubActionValue = mediasJsonObjectParent.getString("CreditPurchaseOfficeMenuSubactionValue");
            }

            if (mediasJsonObjectParent.has("ShareShowPreview")) {
                try {
                    if (Integer.parseInt(mediasJsonObjectParent.getString("ShareShowPreview")) == 0) {
                        this.showPreview = false;
                    }
                } catch (Exception e) {
                    this.showPreview = true;
                }
            } else {
                this.showPreview = true;
            }

            try {
                // A missing or non-integer CellCache throws and is logged, leaving the global size
                // as it was.
                int cellCache = mediasJsonObjectParent.getInt("CellCache");
                Globals.setMediaGridCellCacheSize(this.activity, cellCache);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            this.filteredMediaList = null;
            e.printStackTrace();
        }
    }

    /**
     * Draws a reply. It parses the reply, rebuilds the picker lists and adapters, and updates the
     * toolbar label. Then it either fills the grid or retries with other defaults. An exception in
     * the outer part clears filteredMediaList.
     */
    private void onGetMedias(JSONObject jsonObject) {
        try {
            this.parseMedias(jsonObject);

            try {
                // Country names are sorted display names, and blank entries are dropped so they do
                // not appear as choices.
                this.countriesList = this.getCountryNameList();

                // List.remove(Object) drops only the first equal entry.
                this.countriesList.remove("");
                this.countriesList.remove(" ");

                // selectedCountry is the display name for the current key, or "" when it is
                // unknown. The temp copy starts equal, so the picker shows no pending change.
                if (this.mediasDefaultCountry != null) {
                    this.selectedCountry = this.messageTemplateKeyToValue(this.mediasCountries, this.mediasDefaultCountry);
                    this.tempSelectedCountry = this.selectedCountry;

                    this.languagesList = this.getLanguageNameList(this.mediasDefaultCountry);
                }

                if (this.mediasDefaultLanguage != null) {
                    this.selectedLanguage = this.languageTemplateKeyToValue(this.mediasLanguages, this.mediasDefaultLanguage);
                    this.tempSelectedLanguage = this.selectedLanguage;
                }

                int selectedPos;

                // spinner Country
                if (this.adapterCountry == null && this.countriesList != null && this.countriesList.size() > 1) {
                    // The country list is built once, and only when more than one country is
                    // offered. Later replies update its items and selection, and a reply with one
                    // country or none empties it.
                    RecyclerView recyclerViewCountry = this.countryAndLanguageView.findViewById(R.id.rv_country);
                    DividerItemDecoration decoration = new DividerItemDecoration(this.activity, RecyclerView.VERTICAL);
                    Drawable drawable = ContextCompat.getDrawable(this.activity, R.drawable.background_recycler_divider_transparent);

                    if (drawable != null) {
                        decoration.setDrawable(drawable);
                    }

                    recyclerViewCountry.setHasFixedSize(true);
                    recyclerViewCountry.setLayoutManager(new LinearLayoutManager(this.activity));
                    // indexOf gives -1 when the current country's name is not in the list.
                    selectedPos = this.countriesList.indexOf(this.selectedCountry);
                    this.adapterCountry = new SelectableListAdapter(this.countriesList, null, null, selectedPos);
                    this.adapterCountry.setLeftMargin(Lib.converDpToPixel(this.activity,70));
                    this.adapterCountry.setListener(new SelectableListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClicked(int itemPos, int expPos) {
                            try {
                                // Picking a country maps its name back to a key, reloads the
                                // language list for it and keeps a valid language chosen, all in
                                // the temp pair. Nothing is requested until the picker is applied.
                                MediaGridFragment.this.tempSelectedCountry = MediaGridFragment.this.countriesList.get(itemPos);
                                TextView textViewSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
                                TextView textViewSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);
                                String mediasCountryKey = null;

                                if (MediaGridFragment.this.mediasCountries != null) {
                                    mediasCountryKey = MediaGridFragment.this.messageTemplateValueToKey(MediaGridFragment.this.mediasCountries, MediaGridFragment.this.tempSelectedCountry);
                                }

                                // A name with no mapping and at most three characters is taken as
                                // the key itself. This matches getCountryNameList, which lists a
                                // raw key when no display name exists; e.g. "XK" with no entry in
                                // Countries maps back to "XK".
                                if ((mediasCountryKey == null || mediasCountryKey.isEmpty()) && !MediaGridFragment.this.tempSelectedCountry.isEmpty() && MediaGridFragment.this.tempSelectedCountry.length() <= 3) {
                                    mediasCountryKey = MediaGridFragment.this.tempSelectedCountry;
                                }

                                if (mediasCountryKey != null && !mediasCountryKey.isEmpty()) {
                                    MediaGridFragment.this.languagesList = MediaGridFragment.this.getLanguageNameList(mediasCountryKey);

                                    if (MediaGridFragment.this.languagesList.size() > 0) {
                                        String languageTemp;

                                        // The language is kept in this order: the temp language if
                                        // the new country offers it, else the temp value read as a
                                        // key and turned into a name, else the first name in the
                                        // sorted list.
                                        if (MediaGridFragment.this.languagesList.contains(MediaGridFragment.this.tempSelectedLanguage)) {
                                            languageTemp = MediaGridFragment.this.tempSelectedLanguage;
                                        } else {
                                            languageTemp = MediaGridFragment.this.languageTemplateKeyToValue(MediaGridFragment.this.mediasLanguages, MediaGridFragment.this.tempSelectedLanguage);

                                            if (!MediaGridFragment.this.languagesList.contains(languageTemp)) {
                                                if (MediaGridFragment.this.languagesList.size() > 0) {
                                                    languageTemp = MediaGridFragment.this.languagesList.get(0);
                                                } else {
                                                    languageTemp = "";
                                                }
                                            }
                                        }

                                        MediaGridFragment.this.tempSelectedLanguage = languageTemp;

                                        int languageSelectedPos = MediaGridFragment.this.languagesList.indexOf(MediaGridFragment.this.tempSelectedLanguage);

                                        // An existing language adapter gets the new list.
                                        // Otherwise createLanguageAdapter builds one when the list
                                        // has more than one entry.
                                        if (MediaGridFragment.this.adapterLanguage != null) {
                                            MediaGridFragment.this.adapterLanguage.setItems(MediaGridFragment.this.languagesList, null, null);
                                            MediaGridFragment.this.adapterLanguage.setSelectedPos(languageSelectedPos);

                                            LinearLayout llSelectedLanguage = countryAndLanguageView.findViewById(R.id.ll_language);

                                            if (MediaGridFragment.this.languagesList.size() > 1) {
                                                llSelectedLanguage.setVisibility(View.VISIBLE);
                                            } else {
                                                llSelectedLanguage.setVisibility(View.GONE);
                                            }
                                        } else {
                                            MediaGridFragment.this.createLanguageAdapter();
                                        }

                                        if (MediaGridFragment.this.tempSelectedCountry != null) {
                                            textViewSelectedCountry.setText(MediaGridFragment.this.tempSelectedCountry);
                                        }

                                        if (MediaGridFragment.this.tempSelectedLanguage != null) {
                                            textViewSelectedLanguage.setText(MediaGridFragment.this.tempSelectedLanguage);
                                        }

                                        MediaGridFragment.this.adapterCountry.setSelectedPos(itemPos);

                                        LinearLayout llSelectedLanguage = countryAndLanguageView.findViewById(R.id.ll_language);

                                        if (MediaGridFragment.this.languagesList.size() > 1) {
                                            llSelectedLanguage.setVisibility(View.VISIBLE);
                                        } else {
                                            llSelectedLanguage.setVisibility(View.GONE);
                                        }
                                    } else {
                                        LinearLayout llSelectedLanguage = countryAndLanguageView.findViewById(R.id.ll_language);

                                        llSelectedLanguage.setVisibility(View.GONE);
                                    }
                                }

                                // close list
                                RelativeLayout rlSelectedCountry = countryAndLanguageView.findViewById(R.id.rl_selected_country);
                                // Clicking the header toggles the list. Since the list is open
                                // while an item is tapped, this closes it and rotates the arrow
                                // back.
                                rlSelectedCountry.performClick();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    recyclerViewCountry.addItemDecoration(decoration);
                    recyclerViewCountry.setAdapter(this.adapterCountry);
                } else if (this.countriesList != null && this.countriesList.size() > 1) {
                    this.adapterCountry.setItems(this.countriesList, null, null);
                    selectedPos = this.countriesList.indexOf(this.selectedCountry);
                    this.adapterCountry.setSelectedPos(selectedPos);
                } else if (this.adapterCountry != null) {
                    this.adapterCountry.setItems(new ArrayList<String>(), null, null);
                }

                // Runs after the country part, so the language list for the current country is
                // already set.
                this.createLanguageAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Refreshes labels and visibility even when the part above threw, so the picker
            // matches the pair in use.
            this.showOrHideSpinner(this.parentView);

            // If the chosen country/language pair has no media, best defaults are picked again and,
            // only when they differ from the current pair, a new request is sent with the cache allowed.
            if (this.medias != null && this.availableMediasCountries != null) {

                // The grid is filled only when the tree holds the chosen country and, under it,
                // the chosen language. A non-object value throws and is caught below.
                if (this.medias.has(this.mediasDefaultCountry) && this.medias.getJSONObject(this.mediasDefaultCountry).has(this.mediasDefaultLanguage)) {
                    this.populateMedias(this.medias);

                    // Each successful reply gets a new adapter over the freshly built lists. The
                    // more-button latch is then checked before onReady ends the loading state.
                    this.initMediaGridAdapter();
                    this.checkForMoreButton();

                    onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

                } else {
                    this.retryWithBestDefaults();
                }
            } else {
                this.retryWithBestDefaults();
            }

        } catch (Exception e) {
            this.filteredMediaList = null;
            e.printStackTrace();
        }
    }

    /**
     * Retries with the best pair derived from the latest reply. If that pair equals the one just
     * tried, it reports failure instead, which stops a loop of requests for a pair with no media.
     * E.g. a stored FR/fr with no media picks US/en and requests it; if US/en has none either, the
     * same pair comes back and onFailure runs.
     */
    private void retryWithBestDefaults() {
        String previousCountry = this.mediasDefaultCountry;
        String previousLanguage = this.mediasDefaultLanguage;

        this.getBestDefaultCountryAndLanguage();

        if (previousCountry != null && previousCountry.equals(this.mediasDefaultCountry) && previousLanguage != null && previousLanguage.equals(this.mediasDefaultLanguage)) {
            this.onFailure();
            return;
        }

        // The current level is popped because sendMessage pushes the type again, so the stack
        // depth stays the same.
        if (!this.moreLevelsQueue.isEmpty()) {
            this.moreLevelsQueue.pop();
        }

        this.sendMessage(this.getType(), "", this.mediasDefaultCountry, this.mediasDefaultLanguage, true, false);
    }

    /**
     * Builds the language list once, and only for more than one language, preselecting the applied
     * language. Later calls update the items and select the temp language. Each call shows or
     * hides the language section.
     */
    private void createLanguageAdapter() {
        try {
            int selectedLangPos;

            if (this.adapterLanguage == null && this.languagesList != null && this.languagesList.size() > 1) {
                RecyclerView recyclerViewLanguage = this.countryAndLanguageView.findViewById(R.id.rv_language);
                DividerItemDecoration decoration = new DividerItemDecoration(this.activity, RecyclerView.VERTICAL);
                Drawable drawable = ContextCompat.getDrawable(this.activity, R.drawable.background_recycler_divider_transparent);

                if (drawable != null) {
                    decoration.setDrawable(drawable);
                }

                recyclerViewLanguage.setHasFixedSize(true);
                recyclerViewLanguage.setLayoutManager(new LinearLayoutManager(this.activity));

                selectedLangPos = this.languagesList.indexOf(this.selectedLanguage);
                this.adapterLanguage = new SelectableListAdapter(this.languagesList, null, null, selectedLangPos);
                this.adapterLanguage.setLeftMargin(Lib.converDpToPixel(this.activity,70));
                this.adapterLanguage.setListener(new SelectableListAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClicked(int itemPos, int expPos) {
                        try {
                            // Picking a language changes only the temp pair and the labels; it is
                            // applied when the menu closes.
                            MediaGridFragment.this.adapterLanguage.setSelectedPos(itemPos);

                            MediaGridFragment.this.tempSelectedLanguage = MediaGridFragment.this.languagesList.get(itemPos);
                            TextView textViewSelectedCountry = countryAndLanguageView.findViewById(R.id.tv_selected_country);
                            TextView textViewSelectedLanguage = countryAndLanguageView.findViewById(R.id.tv_selected_language);

                            if (MediaGridFragment.this.tempSelectedCountry != null) {
                                textViewSelectedCountry.setText(MediaGridFragment.this.tempSelectedCountry);
                            }

                            if (MediaGridFragment.this.tempSelectedLanguage != null) {
                                textViewSelectedLanguage.setText(MediaGridFragment.this.tempSelectedLanguage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // close list
                        RelativeLayout rlSelectedLanguage = countryAndLanguageView.findViewById(R.id.rl_selected_language);

                        // Toggles the header, which closes the open list.
                        rlSelectedLanguage.performClick();
                    }
                });
                recyclerViewLanguage.addItemDecoration(decoration);
                recyclerViewLanguage.setAdapter(this.adapterLanguage);

                LinearLayout llSelectedLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
                llSelectedLanguage.setVisibility(View.VISIBLE);
            } else if (this.adapterLanguage != null && this.languagesList != null && this.languagesList.size() > 0) {
                this.adapterLanguage.setItems(this.languagesList, null, null);
                selectedLangPos = this.languagesList.indexOf(this.tempSelectedLanguage);
                this.adapterLanguage.setSelectedPos(selectedLangPos);

                LinearLayout llSelectedLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
                llSelectedLanguage.setVisibility(View.VISIBLE);
            } else {
                // With no language adapter or an empty list, the language section is hidden.
                LinearLayout llSelectedLanguage = countryAndLanguageView.findViewById(R.id.ll_language);
                llSelectedLanguage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the vertical list for the current rows with a new adapter bound to this fragment.
     */
    private void initMediaGridAdapter() {
        this.adapter = new MediaGridAdapter(this.activity, this);

        this.recyclerView.setHasFixedSize(false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false);
        // Disabling the measurement cache makes the layout manager measure rows again instead of
        // reusing earlier sizes. This goes with the layout request on each scroll below.
        layoutManager.setMeasurementCacheEnabled(false);
        this.recyclerView.setLayoutManager(layoutManager);

        // request a new layout on every scroll
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                layoutManager.requestLayout();
            }
        });

        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Turns the catalogue tree into rows. It reads the chosen country's branch, or the "" key when
     * that is missing, and within it the chosen language or "". Each category may carry a Category
     * header. Each entry under the category's Medias is either a subcategory, which has its own
     * Medias array and becomes a new row, or a media item, collected into the row started by the
     * category's first entry.
     */
    private void populateMedias(JSONObject medias) {
        if (medias != null) {
            Gson gson = new Gson();

            this.filteredMediaList.clear();

            // Starts as one column and turns off as soon as any Category object parses.
            this.oneColumnGrid = true;

            try {
                JSONObject mediaObject = null;

                if (medias.has(this.mediasDefaultCountry)) {
                    mediaObject = medias.getJSONObject(this.mediasDefaultCountry);
                } else {
                    mediaObject = medias.getJSONObject("");
                }

                JSONObject mediaLanguageJsonObject = null;
                if (mediaObject.has(this.mediasDefaultLanguage)) {
                    mediaLanguageJsonObject = mediaObject.getJSONObject(this.mediasDefaultLanguage);
                } else {
                    // when parent has no language
                    mediaLanguageJsonObject = mediaObject.getJSONObject("");
                }

                Iterator<String> categoryIterator = mediaLanguageJsonObject.keys();

                while (categoryIterator.hasNext()) {
                    String subcategoryIndex = categoryIterator.next();
                    JSONObject mediaCategoryJsonObject = mediaLanguageJsonObject.getJSONObject(subcategoryIndex);
                    MediaCategoryItem mediaCategoryItemSubHeader = null;
                    try {
                        // A category without a usable Category object has no header; the exception
                        // is logged and parsing continues.
                        mediaCategoryItemSubHeader = gson.fromJson(mediaCategoryJsonObject.getJSONObject("Category").toString(), MediaCategoryItem.class);

                        this.oneColumnGrid = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject mediasJsonObject = mediaCategoryJsonObject.getJSONObject("Medias");
                    MediasItem mediasItem = null;
                    Iterator<String> subcategoryIterator = mediasJsonObject.keys();
                    // Counts every entry, subcategories included, so a plain-item row is started
                    // only when the category's first entry is an item.
                    int videoIndex = 0;

                    while (subcategoryIterator.hasNext()) {
                        String mediaIndex = subcategoryIterator.next();
                        JSONObject videoItemOrSubCategory = mediasJsonObject.getJSONObject(mediaIndex);

                        if (videoItemOrSubCategory.has("Medias")) {
                            mediasItem = new MediasItem();
                            this.filteredMediaList.add(mediasItem);

                            try {
                                MediaCategoryItem mediaCategoryItemSubCategory = gson.fromJson(videoItemOrSubCategory.getJSONObject("Category").toString(), MediaCategoryItem.class);

                                // The header is attached to the first subcategory row and then set
                                // to null, so later rows of this category carry only their own
                                // category.
                                if (mediasItem.mediaCategories == null) {
                                    mediasItem.mediaCategories = new ArrayList<>();
                                    if(mediaCategoryItemSubHeader != null) {
                                        mediasItem.mediaCategories.add(mediaCategoryItemSubHeader);
                                        mediaCategoryItemSubHeader = null;
                                    }
                                }

                                mediasItem.mediaCategories.add(mediaCategoryItemSubCategory);
                                this.oneColumnGrid = false;
                            } catch (JSONException e) {
                                if (mediasItem.mediaCategories == null) {
                                    mediasItem.mediaCategories = new ArrayList<>();
                                    if(mediaCategoryItemSubHeader != null) {
                                        mediasItem.mediaCategories.add(mediaCategoryItemSubHeader);
                                        mediaCategoryItemSubHeader = null;
                                    }
                                }
                            }

                            JSONArray array = videoItemOrSubCategory.getJSONArray("Medias");

                            for (int mediaCategoryIndex = 0; mediaCategoryIndex < array.length(); mediaCategoryIndex++) {
                                MediaItem mediaItem = gson.fromJson(array.getJSONObject(mediaCategoryIndex).toString(), MediaItem.class);

                                if (mediasItem.mediasArray == null) {
                                    mediasItem.mediasArray = new ArrayList<>();
                                }

                                mediasItem.mediasArray.add(mediaItem);
                            }
                        } else {
                            if (videoIndex == 0) {
                                mediasItem = new MediasItem();

                                this.filteredMediaList.add(mediasItem);

                                // The plain-item row gets the header only when one was parsed.
                                if(mediaCategoryItemSubHeader != null) {
                                    mediasItem.mediaCategories = new ArrayList<>();
                                    mediasItem.mediaCategories.add(mediaCategoryItemSubHeader);
                                }
                            }

                            MediaItem mediaItem = gson.fromJson(videoItemOrSubCategory.toString(), MediaItem.class);

                            if (mediasItem.mediasArray == null) {
                                mediasItem.mediasArray = new ArrayList<>();
                            }

                            mediasItem.mediasArray.add(mediaItem);
                        }

                        videoIndex++;
                    }

                    // A selfie category with no selfies yet still gets its row, which holds the
                    // add card (added below); without it a first selfie could never be made.
                    if (videoIndex == 0 && mediaCategoryItemSubHeader != null && mediaCategoryItemSubHeader.isSelfieVideo == 1) {
                        mediasItem = new MediasItem();
                        mediasItem.mediasArray = new ArrayList<>();
                        mediasItem.mediaCategories = new ArrayList<>();
                        mediasItem.mediaCategories.add(mediaCategoryItemSubHeader);
                        this.filteredMediaList.add(mediasItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no categories at all and a single row, every item becomes its own row with an
            // empty category list, e.g. one row of three videos becomes three rows of one.
            if (this.oneColumnGrid && this.filteredMediaList != null && this.filteredMediaList.size() == 1) {
                ArrayList<MediasItem> newOneColumnGridList = new ArrayList<>();

                MediasItem mediasItem = this.filteredMediaList.get(0);

                if (mediasItem.mediasArray != null && mediasItem.mediasArray.size() > 0) {
                    for (MediaItem mediaItem : mediasItem.mediasArray) {
                        MediasItem newMediaItem = new MediasItem();

                        newMediaItem.mediasArray = new ArrayList<>();
                        newMediaItem.mediasArray.add(mediaItem);
                        newMediaItem.mediaCategories = new ArrayList<>();

                        newOneColumnGridList.add(newMediaItem);
                    }
                }

                this.filteredMediaList = newOneColumnGridList;
            }

            // Sorting happens before the selfie add card is appended below, so that card stays
            // last in its row.
            this.sortMediaList();

            // copy filteredMediaList to mediaList
            this.mediaList = new ArrayList<>();

            // For each row whose first category is a selfie category, every item gets the
            // category's edit image. An add card of type "S" with sharing and posting disabled is
            // appended, the category's products become availableSelfieProducts, and selfiePos
            // records the row. With several such rows, the last one wins.
            for (int i = 0; i < this.filteredMediaList.size(); i++) {
                MediasItem topLevel = this.filteredMediaList.get(i);
                MediaCategoryItem catItem;
                MediaItem mItem;

                if (topLevel.mediaCategories != null && topLevel.mediaCategories.size() > 0) {
                    catItem = topLevel.mediaCategories.get(0);

                    // Add selfie item
                    if (catItem.isSelfieVideo == 1) {
                        // for each media in mediasarray, inject editimageurl
                        if (topLevel.mediasArray == null)
                            topLevel.mediasArray = new ArrayList<>();
                        else
                            for (MediaItem mit : topLevel.mediasArray) {
                                mit.editImageUrl = catItem.editImageUrl;
                            }

                        mItem = new MediaItem();
                        mItem.setShareDisabled(1);
                        mItem.setPostDisabled(1);
                        mItem.mediaType = "S";
                        mItem.title = "";
                        mItem.isContent = false;
                        mItem.plusImageUrl = catItem.plusImageUrl;
                        mItem.editImageUrl = catItem.editImageUrl;
                        mItem.thumbnailVideoLengthInSec = catItem.thumbnailVideoLengthInSec;
                        this.availableSelfieProducts = catItem.products;

                        topLevel.mediasArray.add(mItem);
                        this.selfiePos = i;
                    }
                }
            }

            // mediaList holds the same row objects as filteredMediaList, not copies.
            this.mediaList.addAll(this.filteredMediaList);

            // Cell width depends on oneColumnGrid, so it is computed after that flag is final.
            this.getCellDimension(activity);
        }
    }

    /**
     * Sorts the items inside each row by sequence; the order of the rows is left as built.
     */
    private void sortMediaList() {
        for (MediasItem mediaItem : this.filteredMediaList) {
            if (mediaItem.mediasArray != null) {
                Collections.sort(mediaItem.mediasArray, new MediaItemMediaComparator());
            }
        }
    }

    /**
     * Collapses both picker lists, sets the picker labels and the toolbar label from the current
     * keys, and wires the headers. Only the sections that have more than one choice are shown.
     */
    private void showOrHideSpinner(View view) {
        boolean isCountryAvailable = this.countriesList != null && this.countriesList.size() > 1;
        boolean isLanguageAvailable = this.languagesList != null && this.languagesList.size() > 1;
        LinearLayout llRightAction = view.findViewById(R.id.ll_right_action);

        LinearLayout llSelectedCountry = this.countryAndLanguageView.findViewById(R.id.ll_country);
        LinearLayout llSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.ll_language);

        RelativeLayout rlSelectedCountry = this.countryAndLanguageView.findViewById(R.id.rl_selected_country);
        RelativeLayout rlSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.rl_selected_language);

        View ivSelectedCountry = this.countryAndLanguageView.findViewById(R.id.iv_selected_country);
        View ivSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.iv_selected_language);

        RecyclerView recyclerViewCountry = this.countryAndLanguageView.findViewById(R.id.rv_country);
        RecyclerView recyclerViewLanguage = this.countryAndLanguageView.findViewById(R.id.rv_language);

        recyclerViewCountry.setVisibility(View.GONE);
        recyclerViewLanguage.setVisibility(View.GONE);

        TextView textViewSelectedCountry = this.countryAndLanguageView.findViewById(R.id.tv_selected_country);
        TextView textViewSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.tv_selected_language);

        TextView textViewRight = view.findViewById(R.id.tv_right_action);
        // The toolbar label is "country | language", e.g. "United States | English". The country
        // name is "" when the key has no display name.
        String selectedCountryLanguage = "";

        if (this.mediasDefaultCountry != null) {
            selectedCountryLanguage = this.messageTemplateKeyToValue(this.mediasCountries, this.mediasDefaultCountry);
            this.selectedCountry = selectedCountryLanguage;

            textViewSelectedCountry.setText(selectedCountryLanguage);
        }

        if (this.mediasDefaultLanguage != null) {
            this.selectedLanguage = this.languageTemplateKeyToValue(this.mediasLanguages, this.mediasDefaultLanguage);

            selectedCountryLanguage += " | " + this.selectedLanguage;

            textViewSelectedLanguage.setText(this.selectedLanguage);
        }

        textViewRight.setText(selectedCountryLanguage);

        // The listeners are set again on every reply, each replacing the previous one.
        llRightAction.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View clickedView) {
                MediaGridFragment.this.openCountryLanguageMenu();
            }
        });

        rlSelectedCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaGridFragment.this.adapterCountry != null) {
                    // A header toggles only when its adapter exists, that is, when its list had
                    // more than one entry at build time.
                    MediaGridFragment.this.isSelectedCountryListExpanded = !MediaGridFragment.this.isSelectedCountryListExpanded;

                    if (MediaGridFragment.this.isSelectedCountryListExpanded)
                        MediaGridFragment.this.animateExpand(ivSelectedCountry);
                    else
                        MediaGridFragment.this.animateCollapse(ivSelectedCountry);

                    recyclerViewCountry.setVisibility(MediaGridFragment.this.isSelectedCountryListExpanded ? View.VISIBLE : View.GONE);
                    recyclerViewCountry.scheduleLayoutAnimation();
                    recyclerViewCountry.invalidate();
                }
            }
        });

        rlSelectedLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaGridFragment.this.adapterLanguage != null) {
                    MediaGridFragment.this.isSelectedLanguageListExpanded = !MediaGridFragment.this.isSelectedLanguageListExpanded;

                    if (MediaGridFragment.this.isSelectedLanguageListExpanded)
                        MediaGridFragment.this.animateExpand(ivSelectedLanguage);
                    else
                        MediaGridFragment.this.animateCollapse(ivSelectedLanguage);

                    recyclerViewLanguage.setVisibility(MediaGridFragment.this.isSelectedLanguageListExpanded ? View.VISIBLE : View.GONE);
                    recyclerViewLanguage.scheduleLayoutAnimation();
                    recyclerViewLanguage.invalidate();
                }
            }
        });

        // The right-hand action hides when neither list offers a choice; otherwise only the
        // section without a choice is hidden.
        if (!isCountryAvailable && !isLanguageAvailable) {
            llRightAction.setVisibility(View.GONE);
        } else if (!isLanguageAvailable) {
            llRightAction.setVisibility(View.VISIBLE);
            llSelectedLanguage.setVisibility(View.GONE);
        } else if (!isCountryAvailable) {
            llRightAction.setVisibility(View.VISIBLE);
            llSelectedCountry.setVisibility(View.GONE);
        } else {
            llRightAction.setVisibility(View.VISIBLE);
            llSelectedCountry.setVisibility(View.VISIBLE);
            llSelectedLanguage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets pending picker changes, then opens the picker in the activity's right-hand menu and
     * hides the keyboard. A temp pair that differs from the applied one is reverted, along with
     * the labels, the country selection and the language list for the applied country.
     */
    private void openCountryLanguageMenu() {
        if (this.adapterCountry != null) {
            try {
                if (this.tempSelectedCountry.equals(this.selectedCountry) && this.tempSelectedLanguage.equals(this.selectedLanguage)) {

                } else {
                    this.tempSelectedCountry = this.selectedCountry;
                    this.tempSelectedLanguage = this.selectedLanguage;

                    TextView textViewRight = this.parentView.findViewById(R.id.tv_right_action);
                    TextView textViewSelectedCountry = this.countryAndLanguageView.findViewById(R.id.tv_selected_country);
                    TextView textViewSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.tv_selected_language);

                    String selectedCountryLanguage = "";

                    if (this.selectedCountry != null) {
                        selectedCountryLanguage = this.selectedCountry;
                        textViewSelectedCountry.setText(this.selectedCountry);
                    }


                    if (this.selectedLanguage != null) {
                        selectedCountryLanguage += " | " + this.selectedLanguage;

                        textViewSelectedLanguage.setText(this.selectedLanguage);
                    }

                    textViewRight.setText(selectedCountryLanguage);

                    int selectedPos = this.countriesList.indexOf(this.selectedCountry);
                    this.adapterCountry.setSelectedPos(selectedPos);

                    String mediasCountryKey = MediaGridFragment.this.messageTemplateValueToKey(MediaGridFragment.this.mediasCountries, MediaGridFragment.this.selectedCountry);

                    // Same short-name fallback as in the country click handler.
                    if ((mediasCountryKey == null || mediasCountryKey.isEmpty()) && !MediaGridFragment.this.selectedCountry.isEmpty() && MediaGridFragment.this.selectedCountry.length() <= 3) {
                        mediasCountryKey = MediaGridFragment.this.selectedCountry;
                    }

                    if (mediasCountryKey != null) {
                        this.languagesList = this.getLanguageNameList(mediasCountryKey);

                        if (this.languagesList.size() > 0) {
                            if (this.adapterLanguage != null) {
                                selectedPos = this.languagesList.indexOf(this.selectedLanguage);

                                this.adapterLanguage.setItems(this.languagesList, null, null);
                                this.adapterLanguage.setSelectedPos(selectedPos);

                                LinearLayout llSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.ll_language);

                                if (this.languagesList.size() > 1) {
                                    llSelectedLanguage.setVisibility(View.VISIBLE);
                                } else {
                                    llSelectedLanguage.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            LinearLayout llSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.ll_language);

                            llSelectedLanguage.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Passed to the menu as its close action: the menu closes, then the temp pair is applied.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaGridFragment.this.closeCountryLanguageMenu();
                MediaGridFragment.this.applySelectedCountryAndLanguage();
            }
        };

        StartupActivity startupActivity = (StartupActivity)this.activity;

        startupActivity.setViewInRightMenu(this.countryAndLanguageView, onClickListener, null);
        startupActivity.hideClearButton(true);
        startupActivity.openRightMenu();

        View v = parentView.findViewById(R.id.et_search_list);

        Lib.hideSoftKeyboard(this.activity, (EditText)v);
    }

    /**
     * Closes the right-hand menu. Once its animation ends, it collapses both lists and turns both
     * arrows back, so the picker opens collapsed next time.
     */
    private void closeCountryLanguageMenu() {
        ((StartupActivity)activity).closeRightMenu(new StartupActivity.OnAnimationListener() {
            @Override
            public void onAnimationEnded() {
                RecyclerView recyclerViewCountry = MediaGridFragment.this.countryAndLanguageView.findViewById(R.id.rv_country);
                RecyclerView recyclerViewLanguage = MediaGridFragment.this.countryAndLanguageView.findViewById(R.id.rv_language);

                View ivSelectedCountry = MediaGridFragment.this.countryAndLanguageView.findViewById(R.id.iv_selected_country);
                View ivSelectedLanguage = MediaGridFragment.this.countryAndLanguageView.findViewById(R.id.iv_selected_language);

                recyclerViewCountry.setVisibility(View.GONE);
                recyclerViewLanguage.setVisibility(View.GONE);

                MediaGridFragment.this.isSelectedCountryListExpanded = false;
                MediaGridFragment.this.isSelectedLanguageListExpanded = false;

                MediaGridFragment.this.animateCollapse(ivSelectedLanguage);
                MediaGridFragment.this.animateCollapse(ivSelectedCountry);
            }
        });
    }

    /**
     * Applies the temp pair when it differs from the applied one. Names are mapped back to keys,
     * saved for this type and shown in the labels, and the top level is reloaded with the new
     * pair. An unchanged pair does nothing.
     */
    private void applySelectedCountryAndLanguage() {
        if (this.tempSelectedCountry.equals(this.selectedCountry) && this.tempSelectedLanguage.equals(this.selectedLanguage)) {

        } else {
            TextView textViewRight = this.parentView.findViewById(R.id.tv_right_action);
            TextView textViewSelectedCountry = this.countryAndLanguageView.findViewById(R.id.tv_selected_country);
            TextView textViewSelectedLanguage = this.countryAndLanguageView.findViewById(R.id.tv_selected_language);

            String selectedCountryLanguage = "";

            this.selectedCountry = this.tempSelectedCountry;
            this.selectedLanguage = this.tempSelectedLanguage;

            // With no country map, the key stays as it was. A name with no mapping and at most
            // three characters is used as the key.
            if (this.mediasCountries != null) {
                this.mediasDefaultCountry = this.messageTemplateValueToKey(this.mediasCountries, this.selectedCountry);

                if ((this.mediasDefaultCountry == null || this.mediasDefaultCountry.isEmpty()) && !this.selectedCountry.isEmpty() && this.selectedCountry.length() <= 3) {
                    this.mediasDefaultCountry = this.selectedCountry;
                }
            }

            // languageTemplateValueToKey returns the name itself when no row matches, so an
            // unmapped name is sent as the language key.
            if (this.mediasLanguages != null) {
                this.mediasDefaultLanguage = this.languageTemplateValueToKey(this.mediasLanguages, this.selectedLanguage);
            }

            this.saveDefaultCountryAndLanguage();

            if (this.selectedCountry != null) {
                selectedCountryLanguage = this.selectedCountry;

                textViewSelectedCountry.setText(this.selectedCountry);
            }

            if (this.selectedLanguage != null) {
                selectedCountryLanguage += " | " + this.selectedLanguage;

                textViewSelectedLanguage.setText(this.selectedLanguage);
            }

            textViewRight.setText(selectedCountryLanguage);

            // Popping here and pushing in sendMessage keeps the stack depth, so the reload
            // replaces the current level.
            if (!this.moreLevelsQueue.isEmpty()) {
                this.moreLevelsQueue.pop();
            }

            this.sendMessage(this.getType(), "", this.mediasDefaultCountry, this.mediasDefaultLanguage, true, false);
        }
    }

    /**
     * Cell width is the display width, or three quarters of it when categories are shown; e.g.
     * 1080 px gives 810 px.
     */
    public void getCellDimension(Activity activity) {
        int cellWidth = Lib.getWidth(activity.getWindowManager().getDefaultDisplay());

        if (!this.oneColumnGrid) {
            cellWidth = (int)(cellWidth * 0.75);
        }

        this.cellWidth = cellWidth;
    }

    /**
     * Returns the display name of a language key, taken from the first row whose language matches
     * and trying Local, then text, then English. An unmatched key, or a null array, returns the
     * key itself. E.g. {"language":"de","Local":"Deutsch"} turns "de" into "Deutsch". A matching
     * row with none of the three fields throws; that is logged and the search goes on.
     */
    private String languageTemplateKeyToValue(JSONArray array, String language) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject row = array.getJSONObject(i);

                    if (row.has("language") && row.getString("language").equals(language)) {
                        if (row.has("Local")) {
                            return row.getString("Local");
                        } else if (row.has("text")) {
                            return row.getString("text");
                        } else {
                            return row.getString("English");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return language;
    }

    /**
     * Returns the value for the key, or "" when the map is null or lacks the key.
     */
    private String messageTemplateKeyToValue(JSONObject list, String key) {
        if (list != null) {
            try {
                return list.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Reverse of languageTemplateKeyToValue. Each row is compared through the same field that
     * lookup would return, so a name it produced maps back, e.g. "Deutsch" to "de". An unmatched
     * value comes back unchanged.
     */
    private String languageTemplateValueToKey(JSONArray array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject row = array.getJSONObject(i);

                    if (row.has("Local")) {
                        if (row.getString("Local").equals(value)) {
                            return row.getString("language");
                        }
                    } else if (row.has("text")) {
                        if (row.getString("text").equals(value)) {
                            return row.getString("language");
                        }
                    } else {
                        if (row.has("English") && row.getString("English").equals(value)) {
                            return row.getString("language");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }

    /**
     * Returns the first key whose string value equals the given name, in the map's key order, or
     * "" when there is none. A non-string value throws inside the loop and is logged.
     */
    private String messageTemplateValueToKey(JSONObject list, String value) {
        if (list != null) {
            Iterator<String> countryMapIterator = list.keys();

            while (countryMapIterator.hasNext()) {
                String key = countryMapIterator.next();

                try {
                    String val = (String)list.get(key);

                    if (val.equals(value)) {
                        return key;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    /**
     * Lists every offered country except the "" key, by display name when one exists and by raw
     * key otherwise, sorted in String order. Without an offered map, the exception is logged and
     * the list is empty.
     */
    private ArrayList<String> getCountryNameList() {
        ArrayList<String> arrayList = new ArrayList<>();

        try {
            Iterator<String> countryMapKeyIterator = this.availableMediasCountries.keys();

            while (countryMapKeyIterator.hasNext()) {
                String countryKey = countryMapKeyIterator.next();

                if (!countryKey.equals("")) {
                    String val = this.messageTemplateKeyToValue(this.mediasCountries, countryKey);

                    if (!val.isEmpty()) {
                        countryKey = val;
                    }

                    arrayList.add(countryKey);
                }
            }

            Collections.sort(arrayList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Lists the display names of the languages offered for a country key, skipping "" entries,
     * sorted. An unknown country gives an empty list.
     */
    private ArrayList<String> getLanguageNameList(String mediasDefaultCountry) {
        ArrayList<String> arrayList = new ArrayList<>();

        try {
            JSONArray languageArray = null;

            if (this.availableMediasCountries.has(mediasDefaultCountry)) {
                languageArray = this.availableMediasCountries.getJSONArray(mediasDefaultCountry);
            }

            if (languageArray != null) {
                for (int languageIndex = 0; languageIndex < languageArray.length(); languageIndex++) {
                    String mediasDefaultLanguage = languageArray.getString(languageIndex);

                    if (!mediasDefaultLanguage.equals("")) {
                        String val = this.languageTemplateKeyToValue(this.mediasLanguages, mediasDefaultLanguage);

                        if (!val.equals("")) {
                            arrayList.add(val);
                        }
                    }
                }

                Collections.sort(arrayList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * True when the key is present in the offered map; a null key or map gives false.
     */
    private boolean isKeyInCountryList(String itemKey, JSONObject list) {
        if (itemKey != null && list != null) {
            try {
                return list.has(itemKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * True when the array holds a string equal to the key; a null key or array gives false.
     */
    private boolean isKeyInLanguageListFromCountryList(String itemKey, JSONArray list) {
        if (itemKey != null && list != null) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    String item = list.getString(i);

                    if (item.equals(itemKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Looks for any category with a positive moreId and stops at the first hit. Before the latch
     * is set, the flag is reset and then raised on a hit; after that, it is left unchanged.
     */
    private void checkForMoreButton() {
        if (!this.hasMoreButtonIsSet) {
            this.hasMoreButtons = false;
        }

        if (this.filteredMediaList != null) {
            int i;

            // check the categories of filteredMediaList for a 'moreId' value
            for (MediasItem mediasItem : this.filteredMediaList) {
                if (mediasItem.mediaCategories != null) {
                    // check "moreId" for buttons
                    for (i = 0; i < mediasItem.mediaCategories.size(); i++) {
                        MediaCategoryItem mci = mediasItem.mediaCategories.get(i);

                        if (mci.moreId > 0) {
                            if (!this.hasMoreButtonIsSet) {
                                this.hasMoreButtons = true;
                                this.hasMoreButtonIsSet = true;
                            }

                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rotates the arrow from 360 to 180 degrees around its center over 200 ms. setFillAfter keeps
     * the end angle, so the arrow stays turned; the collapse below reverses it.
     */
    private void animateExpand(View viewPointer) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        viewPointer.startAnimation(rotate);
    }

    private void animateCollapse(View viewPointer) {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);
        viewPointer.startAnimation(rotate);
    }

    /**
     * Shows the percentage up to 100, e.g. 42 gives "Uploading video: 42%"; larger values show the
     * localized wait message.
     */
    private void onSelfieProgress(int progress) {
        if (progress <= 100) {
            Lib.ShowProgress(activity,  "Uploading video: " + progress + "%", Types.ProgressViewType.PROGRESS_UNKNOWN);
        } else {
            Lib.ShowProgress(activity, LocString.getString(this.activity, R.string.PLEASE_WAIT_MSG_TAG), Types.ProgressViewType.PROGRESS_UNKNOWN);
        }
    }

    /**
     * Removes the progress view and hands the uploaded selfie's data to the adapter.
     */
    private void onSelfieUploadComplete(JSONObject selfieData) {
        Lib.RemoveProgress();
        this.adapter.addSelfieToData(selfieData);
    }

    /**
     * Removes the progress view and shows the generic error with an OK button.
     */
    private void onSelfieError() {
        Lib.RemoveProgress();
        Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG), null);
    }
}
