/*
 * Shows the user's three-way-call helpers in a list the user can search and filter, and lets the
 * user add a helper, delete one and request calls through one. The first onResume loads the list
 * from the server. Each server answer arrives in an on... callback that changes threeWayCallList,
 * sorts it with ThreeWayCallItemComparator and rebuilds filteredThreeWayCallList through
 * applyFilter, which then notifies the adapter. Adding a helper runs through getIdToName, a
 * confirmation dialog and then addHelper. A call request starts a polling loop in which
 * callRequestStatus is posted again on statusHandler while the server reports pending and
 * keepCallRequest stays set. onDestroyView stops the six request helpers and the status handler
 * before it nulls the fields that those callbacks use.
 */
package com.pridalor.nm.view;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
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
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.ThreeWayCallItem;
import com.pridalor.nm.model.ThreeWayCallItemComparator;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.HelperAddMessage;
import com.pridalor.nm.model.message.HelperDeleteMessage;
import com.pridalor.nm.model.message.HelperRequestMessage;
import com.pridalor.nm.model.message.HelperRequestStatusMessage;
import com.pridalor.nm.model.message.IdToNameMessage;
import com.pridalor.nm.model.message.ThreeWayCallMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.HelperAddResponse;
import com.pridalor.nm.model.rest.response.HelperIdToNameResponse;
import com.pridalor.nm.model.rest.response.HelperListResponse;
import com.pridalor.nm.model.rest.response.HelperRequestResponse;
import com.pridalor.nm.model.rest.response.HelperRequestStatusResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.SelectableListAdapter;
import com.pridalor.nm.view.adapter.ThreeWayCallListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Three way call, List all helpers of the user
 */

public class ThreeWayCallListFragment extends ExtFragment implements ThreeWayCallListAdapter.ThreeWayCallListAdapterListener {
    /**
     * Every helper known to the screen, kept sorted after each change and used as the source that
     * applyFilter narrows. It is public and is set to null in onDestroyView, which is why
     * releaseDeletedHelpers checks it for null.
     */
    public ArrayList<ThreeWayCallItem> threeWayCallList = new ArrayList<>();
    /**
     * The rows currently shown. applyFilter clears and rebuilds this list on each call, so any
     * direct change to it lasts only until the next refilter.
     */
    public ArrayList<ThreeWayCallItem> filteredThreeWayCallList = new ArrayList<>();
    /**
     * Set in onAttach only when the context is a FragmentActivity. It serves as the context for
     * every request, dialog and string lookup, and it is set to null in onDestroyView.
     */
    private FragmentActivity activity;
    /**
     * Non-null exactly while the add-helper overlay is attached to rlParent. onBackPressed uses
     * this to choose between closing the overlay and leaving the fragment.
     */
    private View addHelperView;
    private ThreeWayCallListAdapter adapter;
    /**
     * Built lazily by the first setFilter call and reused each time the filter menu opens again.
     */
    private SelectableListAdapter adapterFilter;
    private CustomEditText etSearch;
    private ImageView drawableClose;
    private TextView tvTitle;
    private TextView txtRightAction;
    private TextView btnEditLabel;
    private View rightActionTitleView;
    private View rightActionParentView;
    /**
     * Set in onCreateView and cleared at the first onResume, so the helper list is fetched once
     * for each created view.
     */
    private boolean firstOnResume;
    /**
     * There is one holder per request type so that onDestroyView can stop each one. Each call
     * assigns a fresh ServiceApiHelper.getInstance result, so a field refers to the most recently
     * enqueued request of its type.
     */
    private ServiceApiHelper serviceApiHelperList;
    private ServiceApiHelper serviceApiAddHelper;
    private ServiceApiHelper serviceApiIdToNameHelper;
    private ServiceApiHelper serviceApiDeleteHelper;
    private ServiceApiHelper serviceApeHelperCallRequest;
    private ServiceApiHelper serviceApeHelperCallRequestStatus;
    /**
     * Built in onIdToName from the server's lookup reply, and sent by addHelper when the user
     * confirms.
     */
    private ThreeWayCallItem helperToSend;
    /**
     * Kept so that onDestroyView can remove the same listener instance it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    /**
     * Created lazily by initRequestCall to post status polls. onDestroyView drops all of its
     * pending callbacks.
     */
    private Handler statusHandler;
    /**
     * Helpers removed from the lists before the delete request is answered. releaseDeletedHelpers
     * either drops them from here or puts them back.
     */
    private final ArrayList<ThreeWayCallItem> deletedHelpers = new ArrayList<>();
    /**
     * The filter row tapped in the menu but not yet applied: 0 is All, 1 is Active, 2 is Pending,
     * matching the mapping in applyFilters. selectedFilterByState holds the row that was last
     * applied.
     */
    private int tempFilterByState = 0;
    private int selectedFilterByState = 0;
    /**
     * Remembers the last detected keyboard state, so the layout listener changes the toolbars only
     * when the state flips.
     */
    private boolean keyboardIsOpen = false;
    /**
     * Set to true by callRequest and to false by callCancelRequest. onCallRequestStatus polls
     * again on a pending answer only while it is true.
     */
    private boolean keepCallRequest = false;

    /**
     * The label the server sends with the helper list. It is used in the add-overlay text and in
     * the validation message.
     */
    private String distributorLbl = "";

    private Types.ThreeWayCallFilterType filterByType = Types.ThreeWayCallFilterType.ALL;
    /**
     * The container that the add-helper overlay is added to and removed from.
     */
    private RelativeLayout rlParent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup mainContainer, Bundle bundle) {
        super.onCreateView(inflater, mainContainer, bundle);

        //Inflate the fragment layout
        parentView = inflater.inflate(R.layout.fragment_list_three_way_call, mainContainer, false);
        // Inflated with no parent because it is not placed in this layout. openFilterView hands it
        // to the activity's right-side menu.
        rightActionParentView = LayoutInflater.from(activity).inflate(R.layout.view_filter_three_way_call, null);

        // Show progress
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.threeWayCallsubmainRL));

        // Set font
        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);

        // Handle image with alpha while press
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        // Initial state
        firstOnResume = true;
        // Resetting this state on each view creation means a recreated view loads the list again
        // at its next onResume and starts without an add overlay.
        helperToSend = null;
        handleBackBtn = false;
        addHelperView = null;

        //Setup help button
        View btnHelp = parentView.findViewById(R.id.ButtonTouchHelp);
        // The help touch area carries a help-topic integer in its tag. The add overlay sets
        // HELP_HELPER_ADD on its own help area instead.
        btnHelp.setTag(activity.getResources().getInteger(R.integer.HELP_HELPER_LIST));

        Typeface.createFromAsset(activity.getAssets(), Branding.appFont);


        View toolbar = parentView.findViewById(R.id.toolbar);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);
        ImageView ivRightAction = parentView.findViewById(R.id.iv_right_action);
        ImageView hamburgerImageView = parentView.findViewById(R.id.hamburgerImageId);
        ImageView ivHelp = parentView.findViewById(R.id.ButtonHelp);
        View actionView = parentView.findViewById(R.id.view_action);
        btnEditLabel = parentView.findViewById(R.id.tv_label);
        rlParent = parentView.findViewById(R.id.rl_parent);
        RecyclerView rv = parentView.findViewById(R.id.rv_three_way_call);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable verticalDivider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (verticalDivider != null) {
            dividerItemDecoration.setDrawable(verticalDivider);
        }
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.addItemDecoration(dividerItemDecoration);
        // The fragment is passed to the adapter. It implements ThreeWayCallListAdapterListener,
        // whose onThreeWayCallItemSelected opens the delete confirmation for a row.
        adapter = new ThreeWayCallListAdapter(activity, this, this);
        rv.setAdapter(adapter);


        tvTitle = parentView.findViewById(R.id.threeWayCallnameSubMainList2TV);
        View subToolbar = parentView.findViewById(R.id.cl_sub_toolbar);
        etSearch = parentView.findViewById(R.id.et_search_list);
        ImageView imgIconSearch = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);
        rightActionTitleView = parentView.findViewById(R.id.ll_right_action);

        // Set colors by Branding
        toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        ImageViewCompat.setImageTintList(hamburgerImageView, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ivRightAction, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));

        btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        subToolbar.setBackgroundColor(Branding.appTopToolbarColor);
        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(imgIconSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        // Help button and labels
        setHelpButton(parentView);
        tvTitle.setText(LocString.getString(activity, R.string.VIEW_3WAYCALL_LBL_TAG));
        txtRightAction.setText(LocString.getString(activity, R.string.FILTER_LBL_TAG));
        // The filter entry is shown here, hidden by sendHelper while the add overlay is open, and
        // shown again by onBackPressed or onAddHelper.
        rightActionTitleView.setVisibility(View.VISIBLE);
        rightActionTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilterView();
            }
        });

        TextView tv = parentView.findViewById(R.id.emptyListTV);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        Button btnLeft = parentView.findViewById(R.id.btn_left);
        Button btnRight = parentView.findViewById(R.id.btn_right);

        // These buttons belong to the keyboard toolbar that the layout listener shows. The left
        // one clears the search and the right one runs it.
        btnLeft.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchCloseCB();
            }
        });

        btnRight.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                keyboardToolbarSearchSearchCB();
            }
        });

        // The keyboard's search key runs the same search as the toolbar button. Returning true
        // consumes that action, and any other action is left to the default handling.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        // Only the clear icon follows the text as it changes. The list is refiltered only when a
        // search is run or cleared, not on each keystroke.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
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

        ////detect if keyboard is shown or hidden ////
        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = parentView.getRootView().getHeight();
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    // Example: a root height of 2000 with a visible frame from 0 to 1100 gives
                    // 900, which is above 500, so the keyboard counts as open; a frame of 0 to
                    // 1950 gives 50, so it counts as closed.
                    if (keypadHeight > 500) {
                        if (!keyboardIsOpen) {
                            // While the keyboard is up, the bottom toolbar is hidden and the
                            // search toolbar is shown; closing the keyboard reverses both changes.
                            shouldHideBottomToolbar(true, ThreeWayCallListFragment.this);
                            // KeyboardToolBar.
                            LinearLayout keyboardToolbar = parentView.findViewById(R.id.rl_search_toolbar);
                            if (keyboardToolbar != null) {
                                keyboardToolbar.setVisibility(View.VISIBLE);
                            }

                            keyboardIsOpen = true;
                        }
                    } else {
                        if (keyboardIsOpen) {
                            // KeyboardToolBar.
                            LinearLayout keyboardToolbar = parentView.findViewById(R.id.rl_search_toolbar);
                            if (keyboardToolbar != null) {
                                keyboardToolbar.setVisibility(View.GONE);
                            }

                            shouldHideBottomToolbar(false, ThreeWayCallListFragment.this);

                            keyboardIsOpen = false;
                        }
                    }
                }
            }
        };
        // Registered on parentView's tree. onDestroyView removes it before parentView is set to
        // null.
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);

        // The header action, labeled as adding a helper, opens the add overlay through sendHelper.
        actionView.setVisibility(View.VISIBLE);
        btnEditLabel.setText(LocString.getString(activity, R.string.THREEWAYCALL_ADD_HELPER_LBL_TAG));
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHelper();
            }
        });

        // Help view
        HelpViewFirstTimeUtil.showHelpView(activity, ThreeWayCallListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));
        return parentView;
    }


    @Override
    public void onAttach(Context context) {
        // onCreateView and every request depend on activity, so a context that is not a
        // FragmentActivity leaves it null.
        super.onAttach(context);
        // Place the context in a suitable format
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handel image tint
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));

        // Load the list only on the first resume
        if (firstOnResume) {
            // Cleared before the request is sent. Because onShowHelperList appends to
            // threeWayCallList rather than replacing it, a second load would duplicate the rows.
            firstOnResume = false;
            getHelperList();
        }
    }

    @Override
    public void onDestroyView() {
        // Stop pending requests
        if (serviceApiHelperList != null) {
            serviceApiHelperList.stopCall();
        }

        if (serviceApiAddHelper != null) {
            serviceApiAddHelper.stopCall();
        }

        if (serviceApiDeleteHelper != null) {
            serviceApiDeleteHelper.stopCall();
        }

        if (serviceApiIdToNameHelper != null) {
            serviceApiIdToNameHelper.stopCall();
        }

        if (serviceApeHelperCallRequest != null) {
            serviceApeHelperCallRequest.stopCall();
        }

        if (serviceApeHelperCallRequestStatus != null) {
            serviceApeHelperCallRequestStatus.stopCall();
        }

        // A null token removes every pending runnable, so no scheduled status poll runs after the
        // fields below are set to null.
        if (statusHandler != null) {
            statusHandler.removeCallbacksAndMessages(null);
        }

        // Remove the globalLayoutListener
        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);

        ((StartupActivity) activity).clearViewInRightMenu();

        // Nulling happens only after requests and callbacks have been stopped, because those
        // callbacks read the lists, the adapter and parentView.
        threeWayCallList = null;
        filteredThreeWayCallList = null;
        distributorLbl = null;
        filterByType = null;
        addHelperView = null;
        rightActionTitleView = null;
        drawableClose = null;
        etSearch = null;
        rightActionParentView = null;
        tvTitle = null;
        txtRightAction = null;
        btnEditLabel = null;
        adapterFilter = null;
        adapter = null;
        serviceApiHelperList = null;
        serviceApiAddHelper = null;
        serviceApiIdToNameHelper = null;
        serviceApeHelperCallRequest = null;
        serviceApeHelperCallRequestStatus = null;
        serviceApiDeleteHelper = null;
        activity = null;
        helperToSend = null;
        treeObserver = null;
        parentView = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the night bits from the current resources. Both YES and NO reapply the colors, so
        // any change with a defined night mode refreshes them; UNDEFINED does nothing.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Return from this menu (overrides fragment)
     * Close add helper view if exist or return last fragment
     */
    @Override
    public void onBackPressed() {
        // With the overlay open, back only removes the overlay and restores the filter entry.
        // Otherwise FragmentUtil.remove takes the fragment off the activity.
        if (addHelperView != null) {
            rlParent.removeView(addHelperView);
            rightActionTitleView.setVisibility(View.VISIBLE);
            addHelperView = null;
        } else {
            FragmentUtil.remove(activity);
        }
    }

    @Override
    public void onThreeWayCallItemSelected(final ThreeWayCallItem threeWayCallItem) {
        OnOneClickListener confirmListener = new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The helper is removed from both lists before the server answers. onDeleteHelper
                // only re-sorts and refilters, and the failure path puts the helper back.
                filteredThreeWayCallList.remove(threeWayCallItem);
                threeWayCallList.remove(threeWayCallItem);
                deletedHelpers.add(threeWayCallItem);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // deleteHelper takes a list of ids; here it holds one. releaseDeletedHelpers later
                // finds the parked item by this distributorId.
                List<String> helpers = new ArrayList<>();
                helpers.add(threeWayCallItem.distributorId);
                deleteHelper(helpers);
                ((Dialog) v.getTag()).cancel(); // v.getTag() holds the dialog of the button
            }
        };
        // The full name is "first last", and it is inserted into the localized confirmation format
        // with String.format.
        String helperName = threeWayCallItem.firstName + " " + threeWayCallItem.lastName;
        String msg = String.format(LocString.getString(activity, R.string.DELETE_CONFIRM_FORMAT_MSG_TAG), helperName);
        Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.DELETE_LBL_TAG),
                msg,
                LocString.getString(activity, R.string.YES_LBL_TAG),
                LocString.getString(activity, R.string.NO_LBL_TAG),
                confirmListener, null
        );
    }

    /**
     * Reapplies everything that depends on the theme: the toolbar image tints, the press alphas,
     * the accent text colors, the open overlay's images, the list rows, and the filter adapter's
     * dark-mode coloring.
     */
    private void handleDarkMode() {
        // Handel image tint
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        // Handle image with alpha while press
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        if (addHelperView != null) {
            StartupActivity.setAlphaToImages((ViewGroup) addHelperView);
            StartupActivity.setColorToImages((ViewGroup) addHelperView);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (adapterFilter != null) {
            adapterFilter.setEnableColorFilterDarkMode(true);
        }


    }

    /**
     * Hide the keyboard, update the list
     */
    void performSearch() {
        // Hides the keyboard first, then refilters with the current text in the search box.
        EditText editText = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, editText);
        applyFilter();
    }

    /**
     * Clean the search box, update the list
     */
    void cancelSearch() {
        EditText editText = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, editText);
        // Clearing the text fires the text watcher, which hides the clear icon. applyFilter then
        // shows every helper that passes the state filter.
        editText.setText("");
        applyFilter();
    }

    /**
     * Click on add new helper, open add helper view
     */
    void sendHelper() {
        rightActionTitleView.setVisibility(View.GONE);

        // When a scroll view with this id is found under parentView and it has children, no new
        // overlay is inflated, so repeated taps do not stack overlays.
        ScrollView scrollViewSV = parentView.findViewById(R.id.threewaycallitemsubmainSV);
        if (scrollViewSV != null && scrollViewSV.getChildCount() > 0) {
            return;
        }
        // Inflated without a parent and then added to rlParent, so it covers the list until
        // onBackPressed removes it.
        addHelperView = activity.getLayoutInflater().inflate(R.layout.view_add_three_way_call, null);
        rlParent.addView(addHelperView);

        StartupActivity.setFontForContainer((ViewGroup) addHelperView);
        StartupActivity.setAlphaToImages((ViewGroup) addHelperView);

        // Dont show the action button
        addHelperView.findViewById(R.id.view_action).setVisibility(View.INVISIBLE);

        final View buttonTouchHelp = addHelperView.findViewById(R.id.ButtonTouchHelp);
        buttonTouchHelp.setTag(activity.getResources().getInteger(R.integer.HELP_HELPER_ADD));
        setHelpButton(addHelperView);

        View toolbar = addHelperView.findViewById(R.id.toolbar);
        ImageView hamburgerImageView = addHelperView.findViewById(R.id.hamburgerImageId);
        ImageView ivHelp = addHelperView.findViewById(R.id.ButtonHelp);

        TextView tvBackArrow = addHelperView.findViewById(R.id.tv_back_label);
        ImageView ivBackArrow = addHelperView.findViewById(R.id.iv_back_icon);

        Button buttonSend = addHelperView.findViewById(R.id.sendThreeWayButtonAdd);

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);

        ImageViewCompat.setImageTintList(hamburgerImageView, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ivHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(ivBackArrow, ColorStateList.valueOf(Branding.appDefaultColorDark));

        tvBackArrow.setTextColor(ContextCompat.getColor(activity, R.color.ltGray6));

        buttonSend.setTextColor(Color.WHITE);
        ViewCompat.setBackgroundTintList(buttonSend, ColorStateList.valueOf(CustomColor.make(Branding.appAccentColor).getDarkColor()));
        Lib.setNavigationStyles(activity, addHelperView);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The overlay sits under parentView through rlParent, so the id field is found
                    // from parentView. Nothing is added here: a valid id only starts the name
                    // lookup, and adding waits for the confirmation in onIdToName.
                    String id = ((EditText) parentView.findViewById(R.id.distributorIdTEId)).getText().toString();

                    if (!errorsExist(id)) {
                        getIdToName(id);
                        Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                    }
                } catch (Exception e) {
                    // Any exception from the click is printed and swallowed, so the overlay stays
                    // open.
                    e.printStackTrace();
                }
            }
        });

        // Back button
        View backView = addHelperView.findViewById(R.id.view_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    Lib.hideSoftKeyboard(activity, activity.getCurrentFocus());
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        backView.setVisibility(View.VISIBLE);

        TextView sendThreeWayTVId = addHelperView.findViewById(R.id.sendThreeWayTVId);
        // The @DISTRIBUTOR placeholder in the localized message is replaced by the label received
        // with the helper list.
        String msg = LocString.getString(activity, R.string.THREEWAYCALL_ADD_HELPER_MSG_TAG).replace("@DISTRIBUTOR", distributorLbl);
        sendThreeWayTVId.setTypeface(Typeface.createFromAsset(activity.getAssets(), Branding.appFont), Typeface.NORMAL);
        sendThreeWayTVId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);       //text size
        sendThreeWayTVId.setText(msg);

        TextView distIdTRTV = addHelperView.findViewById(R.id.distIdTRTV);
        distIdTRTV.setText(distributorLbl);
        distIdTRTV.setTypeface(Typeface.createFromAsset(activity.getAssets(), Branding.appFont), Typeface.NORMAL);

        StartupActivity.setAlphaToImages((ViewGroup) addHelperView);
        StartupActivity.setColorToImages((ViewGroup) addHelperView);
        StartupActivity.setFontForContainer((ViewGroup) addHelperView);
    }

    public void initRequestCall(String distriutorId, final int requestId) {
        // update the distributor helper object with the new requestId
        if (distriutorId == null)
            return;

        // Only the first helper whose distributorId matches gets the new requestId. The status
        // poll is posted even when no helper matches.
        for (ThreeWayCallItem item : threeWayCallList) {
            if (item.distributorId.equals(distriutorId)) {
                item.requestId = requestId;
                break;
            }
        }

        if (statusHandler == null) {
            // A Handler built without arguments uses the Looper of the calling thread.
            statusHandler = new Handler();
        }
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: with helperCallStatusDelay set to 5, callRequestStatus for this id runs
                // 5000 ms later. A null distributorId returns before this point, which ends the
                // polling.
                callRequestStatus(requestId);
            }
        }, Globals.helperCallStatusDelay * 1000);  // call the request status delayed by helperCallStatusDelay seconds
    }

    public void successRequestCall(int requestId, String dialNumber) {
        // update the status of the request to completed

        for (ThreeWayCallItem item : threeWayCallList) {
            // Marks the first helper carrying this requestId as done: requestStatus becomes 1 and
            // requestStatusStr holds the server's text. When no helper matches, nothing is
            // redrawn.
            if (item.requestId == requestId) {
                item.requestStatus = 1;
                item.requestStatusStr = dialNumber;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    private boolean errorsExist(String id) {
        //Check if fields are empty
        String errors = "";
        boolean exist = false;

        // Only the exact empty string is rejected; the id is not trimmed first. A rejected id
        // shows the label and the required message in an OK dialog.
        if (id.equals("")) {
            exist = true;
            errors = distributorLbl + " " + LocString.getString(activity, R.string.SEND_INVIATION_IS_REQUIRED_TAG) + " ";
        }

        if (exist) {
            Lib.ShowSimpleAlertDialog(activity, null, errors, LocString.getString(activity, R.string.OK_LBL_TAG));
        }

        return exist;
    }


    /**
     * Rebuilds the visible rows in two stages, a name search followed by a status filter, then
     * refreshes the adapter and shows the empty view when nothing is left.
     */
    public void applyFilter() {
        // Clear filtered list
        filteredThreeWayCallList.clear();

        View emptyView = parentView.findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        // Handle search
        String search = ((EditText) parentView.findViewById(R.id.et_search_list)).getText().toString().trim().toUpperCase();
        // The search ignores case because both sides are upper-cased. Example: "an" becomes "AN",
        // which matches a first name of "Dana" through "DANA".
        if (search.length() > 0) {
            for (ThreeWayCallItem threeWayCallItem : threeWayCallList) {
                // The last name is checked only when the first name does not match. This else-if
                // keeps a helper whose two names both match from being added twice.
                if (threeWayCallItem.firstName != null && threeWayCallItem.firstName.toUpperCase().contains(search)) {
                    filteredThreeWayCallList.add(threeWayCallItem);
                } else if (threeWayCallItem.lastName != null && threeWayCallItem.lastName.toUpperCase().contains(search)) {
                    filteredThreeWayCallList.add(threeWayCallItem);
                }
            }
        } else {
            filteredThreeWayCallList.addAll(threeWayCallList);
        }

        // Handle filter
        // don't handle filter if set to all
        if (filterByType != Types.ThreeWayCallFilterType.ALL) {

            // handle filter
            ArrayList<ThreeWayCallItem> filterThreeWayCallItemRemove = new ArrayList<>();
            for (ThreeWayCallItem filterThreeWayCallItem : filteredThreeWayCallList) {
                switch (filterByType) {
                    // ACTIVE keeps only ACCEPTED helpers and PENDING keeps only PENDING helpers.
                    // ALL never reaches this switch because of the check above.
                    case ACTIVE:
                        if (filterThreeWayCallItem.getStatus() != Types.HelperStatusType.ACCEPTED)
                            filterThreeWayCallItemRemove.add(filterThreeWayCallItem);
                        break;
                    case PENDING:
                        if (filterThreeWayCallItem.getStatus() != Types.HelperStatusType.PENDING)
                            filterThreeWayCallItemRemove.add(filterThreeWayCallItem);
                        break;
                    default:
                        break;
                }
            }
            filteredThreeWayCallList.removeAll(filterThreeWayCallItemRemove);
        }

        // Update the list
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Handle the empty list
        if (filteredThreeWayCallList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // == Keyboard cb
    public void keyboardToolbarSearchSearchCB() {
        // Called from the keyboard toolbar's search button.
        performSearch();
    }

    public void keyboardToolbarSearchCloseCB() {
        // Called from the keyboard toolbar's left button and from the clear icon in the search
        // box.
        cancelSearch();
    }


    // == Server request calls

    /**
     * Get all helpers of the current user
     */
    private void getHelperList() {
        // Fetches the user's helpers. The reply goes to onShowHelperList, and both failure kinds
        // go to onFailure, which removes the progress shown since onCreateView.
        RequestObject request = new RequestObject(ThreeWayCallMessage.create(), Constants.MsgTypeHelperList);

        serviceApiHelperList = ServiceApiHelper.getInstance(activity);
        serviceApiHelperList.enqueue(request, true, new ServiceApiHelper.CallBack<HelperListResponse>() {
            @Override
            public void onMsgReceive(HelperListResponse respond) {
                ThreeWayCallListFragment.this.onShowHelperList(respond);
            }

            @Override
            public void onMsgFailure(String msg) {
                ThreeWayCallListFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                ThreeWayCallListFragment.this.onFailure();
            }
        });
    }

    /**
     * Add a new helper with first name, last name
     *
     * @param helper helper to add
     */
    private void addHelper(ThreeWayCallItem helper) {
        // Sends the confirmed helper. The reply, which holds the helper the server stored, goes to
        // onAddHelper.
        RequestObject request = new RequestObject(HelperAddMessage.create(helper), Constants.MsgTypeHelper);

        serviceApiAddHelper = ServiceApiHelper.getInstance(activity);
        serviceApiAddHelper.enqueue(request, true, new ServiceApiHelper.CallBack<HelperAddResponse>() {
            @Override
            public void onMsgReceive(HelperAddResponse respond) {
                ThreeWayCallListFragment.this.onAddHelper(respond);
            }

            @Override
            public void onMsgFailure(String msg) {
                ThreeWayCallListFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                ThreeWayCallListFragment.this.onFailure();
            }
        });
    }

    /**
     * Delete a helper from the users three way call list
     *
     * @param helperIds String List holding helper IDs to be deleted
     */
    private void deleteHelper(final List<String> helperIds) {
        RequestObject request = new RequestObject(HelperDeleteMessage.create(helperIds), Constants.MsgTypeHelperDelete);

        serviceApiDeleteHelper = ServiceApiHelper.getInstance(activity);
        // On success the parked items are dropped for good and the list is sorted and refiltered.
        // On either failure they are put back into the list before the error is shown.
        serviceApiDeleteHelper.enqueue(request, true, new ServiceApiHelper.CallBack<JSONObject>() {
            @Override
            public void onMsgReceive(JSONObject respond) {
                releaseDeletedHelpers(helperIds, false);
                ThreeWayCallListFragment.this.onDeleteHelper();
            }

            @Override
            public void onMsgFailure(String msg) {
                releaseDeletedHelpers(helperIds, true);
                ThreeWayCallListFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                releaseDeletedHelpers(helperIds, true);
                ThreeWayCallListFragment.this.onFailure();
            }
        });
    }

    private void releaseDeletedHelpers(List<String> helperIds, boolean restore) {
        // Walks a copy so that items can be removed from deletedHelpers inside the loop. Example:
        // with A (id 7) and B (id 9) parked, ids [7] and restore true, A returns to
        // threeWayCallList and B stays parked.
        for (ThreeWayCallItem item : new ArrayList<>(deletedHelpers)) {
            if (helperIds.contains(item.distributorId)) {
                deletedHelpers.remove(item);
                if (restore && threeWayCallList != null) {
                    threeWayCallList.add(item);
                }
            }
        }
        // When restoring, the returned helpers are re-sorted into place and the view is
        // refiltered. After onDestroyView the list is null, so the items are only dropped from
        // deletedHelpers.
        if (restore && threeWayCallList != null) {
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());
            applyFilter();
        }
    }

    /**
     * Check if entered ID is valid, if it is, it will get helper's first name and last name from the server
     *
     * @param id helper ID
     */
    private void getIdToName(String id) {
        RequestObject request = new RequestObject(IdToNameMessage.create(id), Constants.MsgTypeIdToName);

        serviceApiIdToNameHelper = ServiceApiHelper.getInstance(activity);
        // Checks the typed id on the server. onIdToName receives the helper's names for the
        // confirmation dialog.
        serviceApiIdToNameHelper.enqueue(request, true, new ServiceApiHelper.CallBack<HelperIdToNameResponse>() {

            @Override
            public void onMsgReceive(HelperIdToNameResponse respond) {
                ThreeWayCallListFragment.this.onIdToName(respond);
            }

            @Override
            public void onMsgFailure(String msg) {
                ThreeWayCallListFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                ThreeWayCallListFragment.this.onFailure();
            }
        });
    }

    /**
     * Sends a call request for the helper
     *
     * @param helper helper to send (contains ID of the helper)
     */
    public void callRequest(ThreeWayCallItem helper) {
        // Turns polling on before the request goes out. Each status reply that is still pending
        // then schedules another poll until callCancelRequest clears the flag.
        keepCallRequest = true;

        RequestObject request = new RequestObject(HelperRequestMessage.create(helper), Constants.MsgTypeHelperCallRequest);

        serviceApeHelperCallRequest = ServiceApiHelper.getInstance(activity);
        serviceApeHelperCallRequest.enqueue(request, false, new ServiceApiHelper.CallBack<HelperRequestResponse>() {
            @Override
            public void onMsgReceive(HelperRequestResponse respond) {
                ThreeWayCallListFragment.this.onCallRequest(respond);
            }

            @Override
            public void onMsgFailure(String msg) {
                ThreeWayCallListFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                ThreeWayCallListFragment.this.onFailure();
            }
        });

        // The rows are redrawn right after the request is enqueued, before any answer arrives.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Cancel the call request
     */
    public void callCancelRequest() {
        // With the flag cleared, a status reply that is still pending no longer schedules another
        // poll.
        keepCallRequest = false;

        // stop the serviceApeHelperCallRequestStatus
        if (serviceApeHelperCallRequestStatus != null) {
            serviceApeHelperCallRequestStatus.stopCall();
            serviceApeHelperCallRequestStatus = null;
        }

        // Each reset row forgets its request id, so a poll still scheduled for it marks nothing.
        for (ThreeWayCallItem item : threeWayCallList) {
            // Helpers flagged waitingForCallResponse keep their request id. Only the other helpers
            // holding an id are reset.
            if (item.requestId >= 0 && !item.waitingForCallResponse) {
                item.requestId = -1;
            }
        }

        // update the adapter
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Status update for a call request
     *
     * @param requestId The ID that the server assigned to our request.
     */
    public void callRequestStatus(int requestId) {
        RequestObject request = new RequestObject(HelperRequestStatusMessage.create(requestId), Constants.MsgTypeHelperRequestStatus);

        // Each poll replaces the previous status helper, so onDestroyView and callCancelRequest
        // stop only the newest one.
        serviceApeHelperCallRequestStatus = ServiceApiHelper.getInstance(activity);
        serviceApeHelperCallRequestStatus.enqueue(request, false, new ServiceApiHelper.CallBack<HelperRequestStatusResponse>() {
            @Override
            public void onMsgReceive(HelperRequestStatusResponse respond) {
                ThreeWayCallListFragment.this.onCallRequestStatus(respond);
            }

            @Override
            public void onMsgFailure(String msg) {
                ThreeWayCallListFragment.this.onFailure();
            }

            @Override
            public void onHttpFailure() {
                ThreeWayCallListFragment.this.onFailure();
            }
        });
    }


    // == Server calls callbacks

    private void onShowHelperList(HelperListResponse respond) {
        try {
            // Set the distribution LBL
            distributorLbl = respond.getDistributionLBL();

            // Add all helpers to the list
            threeWayCallList.addAll(respond.getHelpers());

            // Order the helpers list
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());

            // Refresh view
            applyFilter();

            // Show content
            onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.threeWayCallsubmainRL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAddHelper(HelperAddResponse respond) {
        try {
            // Restores the filter entry that sendHelper hid before the overlay closes.
            rightActionTitleView.setVisibility(View.VISIBLE);

            // Add the helper to the helpers list.
            threeWayCallList.add(respond.getHelper());

            // Order the helpers list
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());

            // Refresh view
            applyFilter();

            // Get message
            String msg = null;
            // The server's text is read before onBackPressed, and the dialog is shown afterwards,
            // so it appears over the list once the overlay is gone.
            if (respond.getText() != null)
                msg = respond.getText();

            // Go back
            onBackPressed();

            // Show message
            if (msg != null) {
                Lib.ShowSimpleAlertDialog(activity, null, msg, LocString.getString(activity, R.string.OK_LBL_TAG));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteHelper() {
        try {
            // Order the helpers list
            Collections.sort(threeWayCallList, new ThreeWayCallItemComparator());

            // Refresh view
            applyFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onIdToName(HelperIdToNameResponse respond) {
        try {
            // Save helper and open confirmation view
            // Confirmation view provide add button
            helperToSend = new ThreeWayCallItem();
            helperToSend.firstName = respond.getFirstName();
            helperToSend.lastName = respond.getLastName();
            helperToSend.distributorId = respond.getId();

            // The question reads as the localized prefix followed by "first last?". Yes sends
            // addHelper, and No only closes the dialog, leaving the overlay open.
            String msg = LocString.getString(activity, R.string.MSG_HELPER_REQUEST_ID_CONFIRM_PREFIX_TAG) + " " + helperToSend.firstName + " " + helperToSend.lastName + "?";

            Lib.ShowAlertDialog(activity,
                    "",
                    msg,
                    LocString.getString(activity, R.string.YES_LBL_TAG),
                    LocString.getString(activity, R.string.NO_LBL_TAG),
                    // Add listener
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            ((Dialog) v.getTag()).cancel(); // v.getTag() holds the dialog of the button
                            // Add to server and refresh view
                            addHelper(helperToSend);
                        }
                    },
                    // Back listener
                    new OnOneClickListener() {
                        @Override
                        public void onOneClick(View v) {
                            ((Dialog) v.getTag()).cancel(); // v.getTag() holds the dialog of the button
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCallRequest(HelperRequestResponse respond) {
        try {

            // Get distributor id. This will serve as a key to the request
            String distributorId = respond.getDistributorId();

            // Negative ids are normalized to -1
            int requestId = -1;
            // Example: a server id of 12 stays 12, while -5 becomes -1.
            if (respond.getRequestId() >= 0)
                requestId = respond.getRequestId();

            // get the status request delay from the respond
            Globals.helperCallStatusDelay = respond.getStatusRequestDelay();

            initRequestCall(distributorId, requestId);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCallRequestStatus(HelperRequestStatusResponse respond) {
        try {
            // Negative ids are normalized to -1
            int requestId = -1;
            if (respond.getRequestId() >= 0)
                requestId = respond.getRequestId();

            String distributorId = respond.getDistributorId();

            int status = -1;
            // A negative status becomes -1, which takes the completed branch below, just like any
            // positive status.
            if (respond.getRequestStatus() >= 0)
                status = respond.getRequestStatus();

            String dialNumber = null;
            if (respond.getText() != null)
                dialNumber = respond.getText();

            // Status 0 with keepCallRequest set posts another poll through initRequestCall. Status
            // 0 after a cancel ends the loop silently. Any other status marks the row through
            // successRequestCall.
            if (status == 0) {
                // request is still pending

                if (keepCallRequest) {
                    // ask for the status again, don't update the adapter
                    initRequestCall(distributorId, requestId);
                }
            } else {
                // update the status in the adapter
                successRequestCall(requestId, dialNumber);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * Callback for receive data from server failure
     * - Remove progress from screen
     * - Show message to user
     */
    private void onFailure() {
        try {
            // When the activity is visible, the progress is removed and an error dialog is shown.
            // Otherwise only the inherited pendingPop flag is set.
            if (NmApplication.isActivityVisible()) {
                // Remove progress
                onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.threeWayCallsubmainRL));
                // Show message error
                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else {
                pendingPop = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setFilter() {
        // On the first call it builds the three rows in the order All, Active, Pending. Their
        // positions 0, 1 and 2 are the values that applyFilters maps to filter types.
        if (adapterFilter == null) {
            // Labels
            ArrayList<String> items = new ArrayList<>();
            ArrayList<SelectableListAdapter.ListItemIcons> iconsTint = new ArrayList<>();
            items.add(LocString.getString(activity, R.string.ALL_LBL_TAG));
            items.add(LocString.getString(activity, R.string.ACTIVE_LBL_TAG));
            items.add(LocString.getString(activity, R.string.PENDING_LBL_TAG));

            iconsTint.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_all, ContextCompat.getColor(activity, R.color.color_state_1)));
            iconsTint.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_active, ContextCompat.getColor(activity, R.color.color_state_2)));
            iconsTint.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_pending, ContextCompat.getColor(activity, R.color.color_state_3)));
            // Get recycler and set adapter
            RecyclerView rv = rightActionParentView.findViewById(R.id.rv_filter);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable verticalDivider = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            if (verticalDivider != null) {
                dividerItemDecoration.setDrawable(verticalDivider);
            }
            rv.setHasFixedSize(true);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            // Adapter
            adapterFilter = new SelectableListAdapter(items, null, iconsTint, 0);
            // Update selected filters
            adapterFilter.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int position, int selectedPosition) {
                    // A tap only moves the highlight and records the row in tempFilterByState. The
                    // list changes only through applyFilters.
                    adapterFilter.setSelectedPos(selectedPosition);
                    tempFilterByState = position;
                }
            });
            rv.addItemDecoration(dividerItemDecoration);
            rv.setAdapter(adapterFilter);
            ViewCompat.setNestedScrollingEnabled(rv, false);
        } else {
            // Update adapter
            if (tempFilterByState != selectedFilterByState) {
                adapterFilter.setSelectedPos(selectedFilterByState);
                tempFilterByState = selectedFilterByState;
            }
        }
        // Dark-mode coloring is enabled on every open, whichever branch ran above.
        adapterFilter.setEnableColorFilterDarkMode(true);
    }

    private void openFilterView() {
        // Set filters view
        setFilter();

        // Handle cb filter
        View.OnClickListener applyFilter = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();
            }
        };
        View.OnClickListener clearFilter = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearFilters();
            }
        };
        StartupActivity startupActivity = (StartupActivity) activity;
        // The activity's right menu hosts the filter view and calls back into applyFilters or
        // clearFilters.
        startupActivity.setViewInRightMenu(rightActionParentView, applyFilter, clearFilter);
        startupActivity.openRightMenu();

        // Hide keyboard if is open
        EditText editText = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, editText);
    }

    /**
     * Apply the selected filters
     */
    private void applyFilters() {
        // The tapped row becomes the applied row, so a later setFilter keeps this highlight.
        selectedFilterByState = tempFilterByState;

        // Remember filters
        if (tempFilterByState == 0) {
            //All
            filterByType = Types.ThreeWayCallFilterType.ALL;
        } else if (tempFilterByState == 1) {
            //Active
            filterByType = Types.ThreeWayCallFilterType.ACTIVE;
        } else if (tempFilterByState == 2) {
            //Pending
            filterByType = Types.ThreeWayCallFilterType.PENDING;
        }

        // Refresh list
        applyFilter();

        // Close view
        closeFilterView();
    }

    /**
     * Return the filters list to default
     */
    private void clearFilters() {
        // Set default, with the "All" row highlighted again
        selectedFilterByState = tempFilterByState = 0;
        // Both indexes return to 0 and the type to ALL, so setFilter finds nothing to reset the
        // next time the menu opens.
        filterByType = Types.ThreeWayCallFilterType.ALL;
        if (adapterFilter != null)
            adapterFilter.setSelectedPos(0);

        // Refresh list
        applyFilter();

        // Close view
        closeFilterView();
    }

    private void closeFilterView() {
        final StartupActivity startupActivity = (StartupActivity) activity;
        // With the keyboard open, the keyboard is hidden first and the right menu closes 120 ms
        // later. Otherwise the menu closes at once.
        if (keyboardIsOpen) {
            Lib.hideSoftKeyboard(activity, parentView);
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
}
