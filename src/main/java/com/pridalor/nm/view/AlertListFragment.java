package com.pridalor.nm.view;

import android.app.AlertDialog;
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
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.core.content.ContextCompat;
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
import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.AlertItemComparator;
import com.pridalor.nm.model.Branding;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;
import com.pridalor.nm.model.Types;
import com.pridalor.nm.model.message.AlertDeleteMessage;
import com.pridalor.nm.model.message.AlertListMessage;
import com.pridalor.nm.model.rest.request.RequestObject;
import com.pridalor.nm.model.rest.response.AlertsResponse;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.util.FragmentUtil;
import com.pridalor.nm.util.HelpViewFirstTimeUtil;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.AlertListAdapter;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the user's alerts with filter, search, edit mode and per-item actions. All filtering is
 * done by the server, and the lists here mirror its last response.
 */
public class AlertListFragment extends ExtFragment implements AlertListAdapter.AlertListAdapterListener {
    private ArrayList<AlertItem> alertList = new ArrayList<>();
    private ArrayList<AlertItem> filteredAlertList = new ArrayList<>();
    private ImageView drawableClose;
    private CustomEditText etSearch;
    private View rightActionParentView, btnEdit;
    private TextView txtRightAction, btnEditLabel, tvTitle;
    private String searchStr;
    private AlertListAdapter adapter;
    private FragmentActivity activity;
    private boolean firstOnResume;
    private boolean keyboardIsOpen = false;
    private ViewTreeObserver.OnGlobalLayoutListener treeObserver;
    /**
     * Starts at ALL. Changed only by applyFilters and clearFilters.
     */
    private Types.AlertFilterType filterByType = Types.AlertFilterType.ALL;
    private BroadcastReceiver onAlertDelMsg;
    private BroadcastReceiver onAlertReadMsg;
    private ServiceApiHelper serviceApiHelperDeleteAlert;
    private ServiceApiHelper serviceApiHelperGetAlerts;
    /**
     * Filter positions 0 to 3. temp is the tapped row, and selected is the last applied one.
     */
    private int tempFilterByState = 0, selectedFilterByState = 0;
    private SelectableListAdapter adapterFilter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        super.onCreateView(inflater, group, savedInstanceState);
        parentView = inflater.inflate(R.layout.fragment_list_alert, group, false);
        onProgress(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

        StartupActivity.setFontForContainer((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) parentView);

        // Inflated without a parent. This view is later placed in the activity's right menu by
        // openFilterView.
        rightActionParentView = LayoutInflater.from(activity).inflate(R.layout.view_filter_alerts, null);

        StartupActivity.setFontForContainer((ViewGroup) rightActionParentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        final View view = parentView.findViewById(R.id.ButtonTouchHelp);
        // The tag carries the help topic id that is used when the help button is touched.
        view.setTag(activity.getResources().getInteger(R.integer.HELP_ALERT_LIST));

        View toolbar = parentView.findViewById(R.id.toolbar);
        View rightAction = parentView.findViewById(R.id.ll_right_action);
        txtRightAction = parentView.findViewById(R.id.tv_right_action);
        ImageView iv = parentView.findViewById(R.id.iv_right_action);
        ImageView hamburgerImage = parentView.findViewById(R.id.hamburgerImageId);
        ImageView ivHelp = parentView.findViewById(R.id.ButtonHelp);
        btnEdit = parentView.findViewById(R.id.view_action);
        btnEditLabel = parentView.findViewById(R.id.tv_label);
        tvTitle = parentView.findViewById(R.id.tv_title);
        RecyclerView recyclerView = parentView.findViewById(R.id.rv_alerts);
        ImageView ivSearch = parentView.findViewById(R.id.img_icon_search);
        drawableClose = parentView.findViewById(R.id.img_icon_search_check);
        etSearch = parentView.findViewById(R.id.et_search_list);

        Button doneB = parentView.findViewById(R.id.btn_left);
        Button searchB = parentView.findViewById(R.id.btn_right);
        String title = LocString.getString(activity, R.string.ALERTS_TAG);
        firstOnResume = true;
        searchStr = "";

        txtRightAction.setText(LocString.getString(activity, R.string.FILTER_LBL_TAG));
        rightAction.setVisibility(View.VISIBLE);
        rightAction.setOnClickListener(view1 -> openFilterView());

        Bundle b = getArguments();
        if (b != null && b.containsKey("title")) {
            title = b.getString("title");
        }

        if (title != null) {
            // Removes hyphenated line breaks that a title passed in as an argument may carry.
            title = title.replaceAll("-\n", "");
        }

        toolbar.setBackgroundColor(Branding.appTopToolbarColor);
        btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(hamburgerImage, ColorStateList.valueOf(Branding.appAccentColor));
        ImageViewCompat.setImageTintList(ivHelp, ColorStateList.valueOf(Branding.appDefaultColorDark));
        etSearch.setTextColor(Color.BLACK);
        ImageViewCompat.setImageTintList(ivSearch, ColorStateList.valueOf(Branding.appDefaultColorDark));
        ImageViewCompat.setImageTintList(drawableClose, ColorStateList.valueOf(Branding.appDefaultColorDark));

        TextView emptyListTV = parentView.findViewById(R.id.emptyListTV);

        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the text size is 18 dp.
        emptyListTV.setTextSize(1, 18);
        doneB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                keyboardToolbarSearchCloseCB();
            }
        });

        searchB.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                keyboardToolbarSearchSearchCB();
            }
        });

        // Separator
        DividerItemDecoration itemDivider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (dividerDrawable != null) itemDivider.setDrawable(dividerDrawable);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(itemDivider);

        tvTitle.setText(title);

        etSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }

            return false;
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is shown only while the search field has text.
                if (etSearch.length() > 0) {
                    drawableClose.setVisibility(View.VISIBLE);
                } else {
                    drawableClose.setVisibility(View.GONE);
                }
            }
        });

        drawableClose.setOnClickListener(v -> keyboardToolbarSearchCloseCB());

        adapter = new AlertListAdapter(activity, this);
        recyclerView.setAdapter(adapter);
        btnEdit.setVisibility(View.VISIBLE);
        btnEdit.setOnClickListener(view12 -> {
            try {
                LinearLayout alertListEditModeToolbarLL = parentView.findViewById(R.id.alertListEditModeToolbarLL);
                RelativeLayout.LayoutParams paras = (RelativeLayout.LayoutParams) alertListEditModeToolbarLL.getLayoutParams();
                boolean shouldBeEnable;
                // Edit mode is tracked only by the label text. A label equal to the localized Edit
                // string means edit mode is off. Any other text on btnEditLabel makes the next
                // click leave edit mode.
                if (btnEditLabel.getText().toString().equals(LocString.getString(activity, R.string.EDIT_LBL_TAG))) {
                    shouldBeEnable = true;
                    btnEditLabel.setText(LocString.getString(activity, R.string.CANCEL_LBL_TAG));

                    // Disable search view
                    etSearch.setEnabled(false);

                    // The edit toolbar expands to 84 dp only when there are rows. With an empty
                    // list, only the label and search state change.
                    if (filteredAlertList != null && filteredAlertList.size() > 0) {
                        paras.height = Lib.converDpToPixel(activity, 84);
                        shouldHideBottomToolbar(true, AlertListFragment.this);
                    }
                } else {
                    shouldBeEnable = false;
                    btnEditLabel.setText(LocString.getString(activity, R.string.EDIT_LBL_TAG));

                    // Enable search view back
                    etSearch.setEnabled(true);

                    // Coming out of edit mode: reset the check boxes
                    if (filteredAlertList != null && filteredAlertList.size() > 0) {
                        for (AlertItem alertItem : filteredAlertList) {
                            alertItem.setChecked(false);
                        }
                    }
                    // A height of 0 collapses the edit toolbar when leaving edit mode.
                    paras.height = 0;

                    shouldHideBottomToolbar(false, AlertListFragment.this);
                }

                alertListEditModeToolbarLL.setLayoutParams(paras);

                if (adapter != null) {
                    adapter.enableEditMode(shouldBeEnable);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onError();
            }
        });

        Button alertListEditModeMarkSelectAll = parentView.findViewById(R.id.alertListEditModeMarkSelectAllB);
        alertListEditModeMarkSelectAll.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                try {
                    if (adapter != null) {
                        adapter.checkAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        Button alertListEditModeMarkRead = parentView.findViewById(R.id.alertListEditModeMarkReadB);
        alertListEditModeMarkRead.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                try {
                    ArrayList<AlertItem> alerts = new ArrayList<>();
                    for (int i = 0; i < filteredAlertList.size(); i++) {
                        AlertItem alertItem = filteredAlertList.get(i);
                        if (alertItem.isChecked()) {
                            alertItem.setStatus(Types.AlertStatusType.READ);
                            alerts.add(alertItem);
                        }
                    }
                    // The checked items are collected before this click because the click leaves
                    // edit mode. With the label reading Cancel, it takes the branch that clears
                    // every checked flag in filteredAlertList. The statuses set above stay on the
                    // items.
                    parentView.findViewById(R.id.view_action).performClick();
                    deleteAlertWith(alerts);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        Button alertListEditModeMarkUnread = parentView.findViewById(R.id.alertListEditModeMarkUnreadB);
        alertListEditModeMarkUnread.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                try {
                    ArrayList<AlertItem> alertsToRecover = new ArrayList<>();
                    for (int i = 0; i < filteredAlertList.size(); i++) {
                        AlertItem alertItem = filteredAlertList.get(i);
                        if (alertItem.isChecked()) {
                            alertItem.setStatus(Types.AlertStatusType.UNREAD);
                            alertsToRecover.add(alertItem);
                        }
                    }
                    parentView.findViewById(R.id.view_action).performClick();
                    deleteAlertWith(alertsToRecover);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        Button alertListEditModeDeleteAll = parentView.findViewById(R.id.alertListEditModeDeleteAllB);
        alertListEditModeDeleteAll.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                try {
                    // Deleting is refused while the trash filter is active, before any item's
                    // status is touched.
                    if (filterByType == Types.AlertFilterType.DELETED) {
                        Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.CANT_DELETE_DELETED_ALERT));
                        return;
                    }

                    ArrayList<AlertItem> alerts = new ArrayList<>();
                    final ArrayList<AlertItem> alertsToRemove = new ArrayList<>();
                    boolean allItemsChecked = true;
                    for (int i = 0; i < filteredAlertList.size(); i++) {
                        AlertItem alertItem = filteredAlertList.get(i);
                        if (alertItem.isChecked()) {
                            alertItem.setStatus(Types.AlertStatusType.DELETED);
                            alertsToRemove.add(alertItem);
                            alerts.add(alertItem);
                        } else {
                            allItemsChecked = false;
                        }
                    }
                    // The confirmation is asked only when every visible row is checked. If
                    // filteredAlertList is empty, allItemsChecked stays true, so the dialog also
                    // appears with nothing to delete.
                    if (allItemsChecked) {
                        Lib.ShowAlertDialog(activity,
                                null,
                                LocString.getString(activity, R.string.CONFIRM_DELETE_ALL_ALERTS),
                                LocString.getString(activity, R.string.YES_LBL_TAG),
                                LocString.getString(activity, R.string.NO_LBL_TAG),
                                v -> {
                                    // delete the alerts from the list
                                    filteredAlertList.removeAll(alertsToRemove);
                                    parentView.findViewById(R.id.view_action).performClick();
                                    deleteAlertWith(alerts);

                                    // hide dialog
                                    Dialog dialog = (Dialog) v.getTag();
                                    dialog.cancel();
                                }, null);
                    } else {
                        // Items are taken out of the visible list right away. alertList keeps them
                        // until onDeleteAlerts handles the server reply.
                        filteredAlertList.removeAll(alertsToRemove);
                        parentView.findViewById(R.id.view_action).performClick();
                        deleteAlertWith(alerts);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError();
                }
            }
        });

        treeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (parentView != null) {
                    Rect r = new Rect();
                    parentView.getWindowVisibleDisplayFrame(r);
                    // Keyboard heuristic. It compares the root view height with the visible window
                    // frame. For example, a 2000 px root with a 1300 px visible frame gives 700,
                    // which is over 500, so the keyboard counts as open. The keyboardIsOpen flag
                    // makes each branch run only once per change.
                    int heightDiff = parentView.getRootView().getHeight() - (r.bottom - r.top);
                    if (heightDiff > 500) {
                        if (!keyboardIsOpen) {
                            // hide navigation buttons
                            shouldHideBottomToolbar(true, AlertListFragment.this);

                            LinearLayout rlSearchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
                            rlSearchToolbar.setVisibility(View.VISIBLE);

                            // The edit button is disabled while the keyboard is open. Edit mode in
                            // turn disables search, so the two never overlap.
                            btnEdit.setEnabled(false);
                            keyboardIsOpen = true;
                        }
                    } else if (keyboardIsOpen) {
                        LinearLayout rlSearchToolbar = parentView.findViewById(R.id.rl_search_toolbar);
                        rlSearchToolbar.setVisibility(View.GONE);

                        btnEdit.setEnabled(true);
                        // show navigation buttons
                        shouldHideBottomToolbar(false, AlertListFragment.this);
                        keyboardIsOpen = false;
                    }
                }
            }
        };

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(treeObserver);
        // register intent filter for delete alert message
        onAlertDelMsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // 0 is the default for a missing extra, so broadcasts without an alert id are
                    // ignored.
                    int alertId = intent.getIntExtra("MSG_ALERT_ID", 0);
                    if (alertId != 0) {
                        // Stop after the first match. doDeleteAlert removes the item from
                        // alertList, so going on with this for-each loop would throw
                        // ConcurrentModificationException.
                        for (AlertItem alertItem : alertList) {
                            if (alertItem.alertId == alertId) {
                                doDeleteAlert(alertItem);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        onAlertReadMsg = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    int alertId = intent.getIntExtra("MSG_ALERT_ID", 0);
                    if (alertId != 0) {
                        // An id not found in alertList is ignored.
                        AlertItem alertItem = getAlertFromAlertId(alertId);
                        if (alertItem != null) {
                            doReadAlert(alertItem);

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("MSG_ALERT_DELETE");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onAlertDelMsg, intentFilter);

        IntentFilter intentFilterRead = new IntentFilter("MSG_ALERT_READ");
        LocalBroadcastManager.getInstance(activity).registerReceiver(onAlertReadMsg, intentFilterRead);

        HelpViewFirstTimeUtil.showHelpView(activity, AlertListFragment.class.getSimpleName(), null, parentView.findViewById(R.id.ButtonTouchHelp));
        return parentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Store the parent activity
        if (context instanceof FragmentActivity) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        // The list is fetched only on the first resume after the view is created. Later resumes
        // keep what is shown.
        if (firstOnResume) {
            firstOnResume = false;
            // This is the initial load: no oldest item, no append, no filter and no search text.
            getAlerts(null, false, true, null, null);
        }
    }

    @Override
    public void onDestroyView() {
        // Receivers, pending calls and the layout listener are removed here. This must happen
        // while activity and parentView are still set, before they are nulled below.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onAlertDelMsg);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(onAlertReadMsg);
        if (serviceApiHelperDeleteAlert != null) {
            // In-flight requests are stopped before the lists their callbacks use are set to null.
            serviceApiHelperDeleteAlert.stopCall();
        }

        if (serviceApiHelperGetAlerts != null) {
            serviceApiHelperGetAlerts.stopCall();
        }

        parentView.getViewTreeObserver().removeOnGlobalLayoutListener(treeObserver);
        ((StartupActivity) activity).clearViewInRightMenu();

        alertList = null;
        filteredAlertList = null;
        filterByType = null;
        searchStr = null;
        drawableClose = null;
        btnEditLabel = null;
        etSearch = null;
        rightActionParentView = null;
        tvTitle = null;
        txtRightAction = null;
        btnEdit = null;
        serviceApiHelperDeleteAlert = null;
        serviceApiHelperGetAlerts = null;
        activity = null;
        adapterFilter = null;
        adapter = null;
        treeObserver = null;
        onAlertDelMsg = null;
        onAlertReadMsg = null;
        parentView = null;

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Checks the dark mode on current device
        int darkModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Both night and day modes reapply colors. An undefined night mode leaves them as they
        // are.
        switch (darkModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // The fragment is removed only when it is on top of the stack.
        if (FragmentUtil.amITop(activity, this)) {
            FragmentUtil.remove(activity);
        }
    }

    @Override
    public void onAlertSelected(final AlertItem alertItem, int index, AlertListAdapter.Gesture gesture) {
        try {
            if (gesture == AlertListAdapter.Gesture.SINGLE_CLICK) {
                // The "more" row requests the page that comes before the oldest alert loaded so
                // far, under the filter and search in force.
                if (alertItem.moreAlertsItem) {
                    boolean moveToTrash = filterByType == Types.AlertFilterType.DELETED;
                    getAlerts(getOldestAlertItem(), moveToTrash, true, filterByType, searchStr);
                } else
                    retrieveAlert(alertItem.alertId);
            } else {
                String[] items = new String[3];

                if (alertItem.getStatus() == Types.AlertStatusType.UNREAD) {
                    items[0] = LocString.getString(activity, R.string.MARK_AS_READ_LBL2_TAG);
                } else {
                    items[0] = LocString.getString(activity, R.string.MARK_AS_UNREAD_LBL2_TAG);
                }

                items[1] = LocString.getString(activity, R.string.MOVE_TO_TRASH_LBL2_TAG);
                items[2] = LocString.getString(activity, R.string.CANCEL_LBL2_TAG);

                // Alert dialog needs to use a delegate to retrieve the selected item. See below.
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // 0 -> Mark as read / unread
                            // 1 -> Move to trash (delete)
                            // 2 -> Cancel dialog
                            if (which == 0 && alertItem.getStatus() == Types.AlertStatusType.UNREAD) {
                                alertItem.setStatus(Types.AlertStatusType.READ);
                            } else if (which == 0 && alertItem.getStatus() == Types.AlertStatusType.READ) {
                                alertItem.setStatus(Types.AlertStatusType.UNREAD);
                            } else if (which == 1) {
                                // Alerts in the trash cannot be deleted again. The dialog returns
                                // before any status change or request.
                                if (filterByType == Types.AlertFilterType.DELETED) {
                                    Lib.ShowSimpleAlertDialog(activity, LocString.getString(activity, R.string.CANT_DELETE_DELETED_ALERT));
                                    return;
                                }
                                alertItem.setStatus(Types.AlertStatusType.DELETED);
                                // The item is removed only from the visible list here. alertList
                                // is updated when the server replies.
                                filteredAlertList.remove(alertItem);
                            } else
                                return;

                            deleteAlertWith(alertItem);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies toolbar colors and redraws both lists after a day or night change.
     */
    private void handleDarkMode() {
        StartupActivity.setColorToImages((ViewGroup) parentView.findViewById(R.id.toolbar));
        StartupActivity.setAlphaToImages((ViewGroup) parentView);
        StartupActivity.setAlphaToImages((ViewGroup) rightActionParentView);

        btnEditLabel.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        tvTitle.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());
        txtRightAction.setTextColor(CustomColor.make(Branding.appAccentColor).getLightColor());

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (adapterFilter != null) {
            adapterFilter.setEnableColorFilterDarkMode(true);
        }
    }

    private void performSearch() {
        EditText etSearchList = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearchList);
        applySearch();
    }

    private void cancelSearch() {
        EditText etSearchList = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearchList);
        etSearchList.setText("");
        applySearch();
    }

    /**
     * Each search reloads from the server with the current filter.
     */
    private void applySearch() {
        // Hide the empty view when filtering
        parentView.findViewById(R.id.empty_view).setVisibility(View.INVISIBLE);
        EditText et = parentView.findViewById(R.id.et_search_list);
        // Search text is trimmed and upper-cased before it is sent. An empty field sends an empty
        // search string.
        searchStr = et.getText().toString().trim().toUpperCase();
        // Filters in server
        applyFilterServer(true);
    }

    private void initAlertList() {
        filteredAlertList.clear();
        // filteredAlertList is rebuilt as a full copy of alertList every time. Filtering and
        // search happen on the server, so no local narrowing is done here. Both lists hold the
        // same AlertItem objects.
        filteredAlertList.addAll(alertList);
        adapter.setList(filteredAlertList);
        View emptyView = parentView.findViewById(R.id.empty_view);
        if (filteredAlertList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    public void applyFilterServer(boolean showProgress) {
        // Filters in server
        getAlerts(null, false, showProgress, filterByType, searchStr);
    }

    private void keyboardToolbarSearchSearchCB() {
        performSearch();
    }

    private void keyboardToolbarSearchCloseCB() {
        cancelSearch();
    }

    /**
     * Returns the alert with the earliest create date.
     */
    private AlertItem getOldestAlertItem() {
        // Requires a non-empty alertList, because get(0) throws on an empty one. On equal create
        // times the earliest item in list order is kept.
        AlertItem oldestItem = alertList.get(0);
        for (AlertItem alertItem : alertList) {
            if (oldestItem.getCreateDate().getTimeInMillis() > alertItem.getCreateDate().getTimeInMillis()) {
                oldestItem = alertItem;
            }
        }

        return oldestItem;
    }

    private void doDeleteAlert(AlertItem alertItem) {
        try {
            if (alertItem.getStatus() == Types.AlertStatusType.UNREAD) {
                // Local decrement only, with no server call. A non-numeric Globals.sUnreadAlerts
                // throws NumberFormatException, which is caught below, and then the item stays in
                // the list.
                int updatedValue = Integer.valueOf(Globals.sUnreadAlerts) - 1;
                Globals.setUnreadAlertCount(activity, String.valueOf(updatedValue));
            }

            alertItem.setStatus(Types.AlertStatusType.DELETED);
            alertList.remove(alertItem);
            Collections.sort(alertList, new AlertItemComparator());
            initAlertList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void doReadAlert(AlertItem alertItem) {
        for (int i = 0; i < alertList.size(); i++) {
            if (alertList.get(i).alertId == alertItem.alertId) {
                alertList.get(i).setStatus(Types.AlertStatusType.READ);
                break;
            }
        }
        Collections.sort(alertList, new AlertItemComparator());
        initAlertList();
    }

    private AlertItem getAlertFromAlertId(int alertId) {
        for (AlertItem alertItem : alertList) {
            if (alertItem.alertId == alertId)
                return alertItem;
        }
        return null;
    }

    /**
     * Used for read and unread changes as well as deletions. Each item's status is set before the
     * call.
     */
    private void deleteAlertWith(AlertItem alertItem) {
        ArrayList<AlertItem> alerts = new ArrayList<>();
        alerts.add(alertItem);
        JSONObject jsonObject = AlertDeleteMessage.create(alerts);
        deleteAlert(jsonObject, alerts);
    }

    private void deleteAlertWith(ArrayList<AlertItem> alertItemList) {
        JSONObject jsonObject = AlertDeleteMessage.create(alertItemList);
        deleteAlert(jsonObject, alertItemList);
    }

    private void deleteAlert(JSONObject jsonObject, ArrayList<AlertItem> alertsToDelete) {
        RequestObject requestObject = new RequestObject(jsonObject, Constants.MsgTypeAlertDelete);
        serviceApiHelperDeleteAlert = ServiceApiHelper.getInstance(activity);
        serviceApiHelperDeleteAlert.enqueue(requestObject, true, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse resp) {
                onDeleteAlerts(resp, alertsToDelete);
            }

            @Override
            public void onMsgFailure(String resp) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    /**
     * oldest and append select paging. A null filterType or searchStr is passed through unchanged.
     */
    private void getAlerts(AlertItem oldest, boolean append, boolean displayLoading, Types.AlertFilterType filterType, String searchStr) {
        final RequestObject requestObject = new RequestObject(AlertListMessage.create(oldest, append, filterType, searchStr), Constants.MsgTypeAlertList);
        serviceApiHelperGetAlerts = ServiceApiHelper.getInstance(activity);
        serviceApiHelperGetAlerts.enqueue(requestObject, displayLoading, new ServiceApiHelper.CallBack<AlertsResponse>() {
            @Override
            public void onMsgReceive(AlertsResponse resp) {
                onShowAlerts(resp);
            }

            @Override
            public void onMsgFailure(String resp) {
                onFailure();
            }

            @Override
            public void onHttpFailure() {
                onFailure();
            }
        });
    }

    private void retrieveAlert(int alertId) {
        if (activity instanceof StartupActivity) {
            StartupActivity startupActivity = (StartupActivity) activity;
            startupActivity.getAlert(alertId, true);
        }
    }

    /**
     * When the app is not visible, no dialog is shown. pendingPop is set to record the failure
     * instead.
     */
    private void onFailure() {
        try {
            if (NmApplication.isActivityVisible()) {
                // The content is restored from the progress state before the error dialog is
                // shown.
                onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));

                Lib.RemoveProgress();
                Lib.ShowErrorAlertDialog(activity, null, false);
            } else
                pendingPop = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void onDeleteAlerts(AlertsResponse resp, ArrayList<AlertItem> alertsToDelete) {
        try {
            int unreadAlertCount = resp.getUnreadAlertCount();
            if (alertsToDelete != null && alertsToDelete.size() > 0) {

                // The count from the server replaces the local unread count. This only happens
                // when the request carried at least one item.
                Globals.setUnreadAlertCount(activity, String.valueOf(unreadAlertCount));

                for (AlertItem alertItem : alertsToDelete) {
                    // Deleted items leave alertList. Other items get their new status copied onto
                    // the entry with the same alertId.
                    if (alertItem.getStatus() == Types.AlertStatusType.DELETED) {
                        alertItem.setStatus(Types.AlertStatusType.DELETED);
                        alertList.remove(alertItem);
                    } else {
                        for (int i = 0; i < alertList.size(); i++) {
                            if (alertItem.alertId == alertList.get(i).alertId) {
                                alertList.get(i).setStatus(alertItem.getStatus());
                                break;
                            }
                        }
                    }
                }

                Collections.sort(alertList, new AlertItemComparator());
                initAlertList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onShowAlerts(AlertsResponse resp) {
        tvTitle.setText(LocString.getString(activity, R.string.ALERTS_TAG));
        int append = resp.getAppend();
        // getAppend tells whether the response is a further page for the current list.
        boolean showMoreAlert = false;
        // A positive append value keeps the loaded alerts and adds the new page. Zero or less
        // replaces the whole list.
        if (append > 0)
            showMoreAlert = true;

        int unreadAlertCount = resp.getUnreadAlertCount();
        Globals.setUnreadAlertCount(activity, String.valueOf(unreadAlertCount));

        try {
            // Replaces the list when this is not an appended page; an appended page brings its
            // own "more" row, if any, in place of the one tapped.
            if (!showMoreAlert)
                alertList.clear();
            else
                for (int i = alertList.size() - 1; i >= 0; i--)
                    if (alertList.get(i).moreAlertsItem) alertList.remove(i);
            List<AlertItem> alerts = resp.getAlerts();

            if (alerts != null) {
                alertList.addAll(alerts);
            }

            Collections.sort(alertList, new AlertItemComparator());
            initAlertList();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        onReady(parentView.findViewById(R.id.toolbar), parentView.findViewById(R.id.rl_content));
    }

    private void onError() {
        Lib.ShowAlertDialog(activity, null, LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG), new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Dialog dialog = (Dialog) v.getTag();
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

    private void setFilter() {
        // The filter list and its adapter are built once, on the first open. Later opens only
        // resync the selection.
        if (adapterFilter == null) {
            ArrayList<SelectableListAdapter.ListItemIcons> icons = new ArrayList<>();
            String[] filterList = getResources().getStringArray(R.array.alert_list_filter_items);
            ArrayList<String> filterItems = new ArrayList<>(Arrays.asList(filterList));
            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_x, Color.BLACK));
            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_mark_ad_unread, ContextCompat.getColor(activity, R.color.color_state_2)));
            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_mark_as_read, ContextCompat.getColor(activity, R.color.color_state_1)));
            icons.add(new SelectableListAdapter.ListItemIcons(R.drawable.ic_deleted_new, ContextCompat.getColor(activity, R.color.color_state_3), false));

            RecyclerView rvFilter = rightActionParentView.findViewById(R.id.rv_filter);
            DividerItemDecoration itemDivider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider_transparent);
            if (dividerDrawable != null) itemDivider.setDrawable(dividerDrawable);
            rvFilter.setHasFixedSize(true);
            rvFilter.setLayoutManager(new LinearLayoutManager(activity));
            adapterFilter = new SelectableListAdapter(filterItems, null, icons, 0);
            adapterFilter.setListener(new SelectableListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int filterByState, int pos) {
                    adapterFilter.setSelectedPos(pos);
                    tempFilterByState = filterByState;
                }
            });
            rvFilter.addItemDecoration(itemDivider);
            rvFilter.setAdapter(adapterFilter);
        } else {
            // The filter adapter is reused. A selection that was tapped but never applied is
            // reverted to the last applied one when the menu opens again.
            if (tempFilterByState != selectedFilterByState) {
                adapterFilter.setSelectedPos(selectedFilterByState);
                tempFilterByState = selectedFilterByState;
            }
        }

        adapterFilter.setEnableColorFilterDarkMode(true);
    }

    private void openFilterView() {
        setFilter();
        View.OnClickListener clickListenerApply = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilters();
            }
        };

        View.OnClickListener clickListenerClear = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFilters();
            }
        };

        StartupActivity startupActivity = ((StartupActivity) activity);
        startupActivity.setViewInRightMenu(rightActionParentView, clickListenerApply, clickListenerClear);
        startupActivity.openRightMenu();
        EditText etSearchList = parentView.findViewById(R.id.et_search_list);
        Lib.hideSoftKeyboard(activity, etSearchList);
    }

    /**
     * Resets the applied filter to ALL and reloads. tempFilterByState is left as it was.
     */
    private void clearFilters() {
        selectedFilterByState = 0;
        filterByType = Types.AlertFilterType.ALL;

        applyFilterServer(true);
        closeFilterView();
    }

    /**
     * Commits the tapped row as the applied filter and reloads.
     */
    private void applyFilters() {
        selectedFilterByState = tempFilterByState;
        // Position-to-type mapping. 0 is ALL, 1 is UNREAD, 2 is READ and 3 is DELETED. This
        // follows the order of the icons added in setFilter, so both must change together.
        if (selectedFilterByState == 0) {
            filterByType = Types.AlertFilterType.ALL;
        } else if (selectedFilterByState == 2) {
            filterByType = Types.AlertFilterType.READ;
        } else if (selectedFilterByState == 1) {
            filterByType = Types.AlertFilterType.UNREAD;
        } else if (selectedFilterByState == 3) {
            filterByType = Types.AlertFilterType.DELETED;
        }

        applyFilterServer(true);
        closeFilterView();
    }

    private void closeFilterView() {
        if (keyboardIsOpen) {
            Lib.hideSoftKeyboard(activity, parentView);
            StartupActivity startupActivity = ((StartupActivity) activity);
            // With the keyboard open, the menu closes 120 ms after the keyboard is hidden, not at
            // once.
            new Handler().postDelayed(() -> startupActivity.closeRightMenu(null), 120);
        } else {
            // close the filter menu
            StartupActivity startupActivity = ((StartupActivity) activity);
            startupActivity.closeRightMenu(null);
        }
    }
}
