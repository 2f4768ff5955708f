/*
 * Builds a bottom sheet holding an optional title, an optional caller-supplied top view, a
 * single-selection list and an optional search field. The constructor inflates the layout, finds
 * its child views, wires them up in setBottomSheetListViews, and then wraps the root view in a
 * BottomDialog. A row tap goes from the SelectableListAdapter listener to
 * OnCustomBottomSheetListDialogFragmentListener.onItemClicked, and can then close the sheet after
 * a short delay. dismiss hides the keyboard first when an EditText has focus, then closes the
 * dialog, and onDestroyView clears every field. Callers call show after construction; if
 * construction threw before the dialog was built, show and dismiss do nothing.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.helper.BottomDialog;
import com.pridalor.nm.helper.CustomEditText;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomBottomSheetListDialogFragment {

    /**
     * Boxed so that onDestroyView can null it along with the other settings.
     */
    private Boolean isDividerVisible = false;
    private OnCustomBottomSheetListDialogFragmentListener bottomSheetListener;

    /**
     * Holds the activity weakly; every use reads it through get(), and onDestroyView nulls the
     * reference itself.
     */
    private WeakReference<Context> context;
    private SelectableListAdapter recycleAdapter;
    private String title;
    private ArrayList<String> itemLabels;
    private ArrayList<SelectableListAdapter.ListItemSubLabel> itemSubLabels;
    private ArrayList<SelectableListAdapter.ListItemIcons> itemIcons;
    private View topView;
    private Integer defaultPos;
    private Boolean isSearchable;
    private Boolean shouldCloseAfterSelection;
    private View rootView, closeView, searchParent;
    private LinearLayout replaceableViewList;
    private FrameLayout replaceableTopView;
    private RecyclerView listView;
    private TextView titleView;
    private CustomEditText searchView;
    private ImageView drawableClose;
    /**
     * Shared by the close, selection and focus delays; each use replaces it with a new Handler,
     * and runnables already posted still run.
     */
    private Handler delayHandler;

    private BottomDialog bottomDialog;

    /**
     * Package-private; any exception is printed and swallowed, which can leave bottomDialog null
     * so the instance silently never shows.
     */
    CustomBottomSheetListDialogFragment(FragmentActivity context, View topView, String title,
                                        ArrayList<String> itemLabels, ArrayList<SelectableListAdapter.ListItemSubLabel> itemSubLabels,
                                        ArrayList<SelectableListAdapter.ListItemIcons> itemIcons, boolean isSearchable,
                                        boolean shouldCloseAfterSelection, boolean isDividerVisible, Integer defaultPos,
                                        OnCustomBottomSheetListDialogFragmentListener bottomSheetListener) {
        try {
            this.context = new WeakReference<>(context);
            this.topView = topView;
            this.title = title;
            this.itemLabels = itemLabels;
            this.itemSubLabels = itemSubLabels;
            this.itemIcons = itemIcons;
            this.bottomSheetListener = bottomSheetListener;
            this.isSearchable = isSearchable;
            this.shouldCloseAfterSelection = shouldCloseAfterSelection;
            this.isDividerVisible = isDividerVisible;
            this.defaultPos = defaultPos;

            rootView = View.inflate(this.context.get(), R.layout.fragment_bottom_sheet_dialog, null);
            StartupActivity.setFontForContainer((ViewGroup) rootView);
            StartupActivity.setAlphaToImages((ViewGroup) rootView);
            closeView = rootView.findViewById(R.id.iv_close_bottom_sheet);
            replaceableViewList = rootView.findViewById(R.id.ll_replaceable_main_view_list);
            searchParent = rootView.findViewById(R.id.rl_search);
            searchView = rootView.findViewById(R.id.et_search);
            replaceableTopView = rootView.findViewById(R.id.fl_replaceable_top_view);
            listView = rootView.findViewById(R.id.list_view);
            titleView = rootView.findViewById(R.id.tv_title);
            drawableClose = rootView.findViewById(R.id.img_icon_search_check);

            rootView.requestFocus();

            // The focus listener set up here dereferences bottomDialog, which is assigned only on
            // the next statement, so it relies on focus changes arriving after construction
            // finishes.
            setBottomSheetListViews();

            // Routing the dialog's own close path through dismiss means keyboard hiding and
            // onDestroyView cleanup also run when the user cancels the sheet.
            bottomDialog = new BottomDialog
                    .Builder(this.context.get())
                    .setCustomView(rootView)
                    .setListener(this::dismiss)
                    .setCancelable(true)
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        if (bottomDialog != null) {
            bottomDialog.show();
        }
    }

    /**
     * The bottomDialog check makes any call after onDestroyView a no-op, so repeated close
     * requests are harmless.
     */
    public void dismiss() {
        if (bottomDialog != null) {
            try {
                // Only a focused EditText, such as the search field, delays closing by 500 ms;
                // otherwise the dialog closes and cleans up at once.
                if (rootView.findFocus() instanceof EditText) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(rootView.findFocus().getWindowToken(), 0);
                    }

                    // Give the keyboard time to hide before closing the dialog
                    delayHandler = new Handler();
                    delayHandler.postDelayed(() -> {
                        // Another close path may have run onDestroyView during the delay, leaving
                        // bottomDialog null.
                        if (bottomDialog != null) {
                            bottomDialog.dismiss();
                        }
                        onDestroyView();
                    }, 500);
                } else {
                    if (bottomDialog != null) {
                        bottomDialog.dismiss();
                    }
                    onDestroyView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After this, show and dismiss do nothing, and the view and listener references are released.
     */
    public void onDestroyView() {
        closeView = null;
        replaceableViewList = null;
        searchView = null;
        searchParent = null;
        replaceableTopView = null;
        listView = null;
        titleView = null;
        rootView = null;
        recycleAdapter = null;
        context = null;
        topView = null;
        drawableClose = null;
        title = null;
        itemLabels = null;
        itemSubLabels = null;
        itemIcons = null;
        bottomSheetListener = null;
        defaultPos = null;
        isSearchable = null;
        shouldCloseAfterSelection = null;
        isDividerVisible = null;
        delayHandler = null;
        bottomDialog = null;
    }

    /**
     * Requires the views found in the constructor to be non-null, and runs before bottomDialog
     * exists.
     */
    private void setBottomSheetListViews() {
        replaceableViewList.setVisibility(View.VISIBLE);
        rootView.setBackgroundColor(Color.WHITE);

        closeView.setOnClickListener(v -> dismiss());

        // A null or empty title hides the title row instead of showing blank text.
        if (this.title == null || this.title.isEmpty()) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        // Clearing the frame first leaves only the caller's view in it; topView must be a
        // ViewGroup because of the casts.
        if (topView != null) {
            replaceableTopView.removeAllViews();
            StartupActivity.setFontForContainer((ViewGroup) topView);
            StartupActivity.setAlphaToImages((ViewGroup) topView);
            replaceableTopView.addView(topView);
        }
        if (itemLabels == null || itemLabels.size() <= 0) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);
            int preselectedPos = -1;
            // An out-of-range default means nothing is preselected, e.g. defaultPos 5 with 3
            // labels gives -1, as does a negative or null value.
            if (defaultPos != null && defaultPos >= 0 && defaultPos < itemLabels.size()) {
                preselectedPos = defaultPos;
            }

            DividerItemDecoration itemDecoration = new DividerItemDecoration(context.get(), DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable;
            // Both branches install a divider drawable; the flag only picks the visible or the
            // transparent one.
            if (isDividerVisible) {
                dividerDrawable = ContextCompat.getDrawable(context.get(), R.drawable.background_recycler_divider);
            } else {
                dividerDrawable = ContextCompat.getDrawable(context.get(), R.drawable.background_recycler_divider_transparent);
            }
            // If the drawable cannot be loaded, the decoration keeps its default divider.
            if (dividerDrawable != null) {
                itemDecoration.setDrawable(dividerDrawable);
            }
            listView.setHasFixedSize(true);
            listView.addItemDecoration(itemDecoration);
            listView.setLayoutManager(new LinearLayoutManager(context.get(), LinearLayoutManager.VERTICAL, false));

            // itemSubLabels and itemIcons are handed over as given, including null.
            recycleAdapter = new SelectableListAdapter(itemLabels, itemSubLabels, itemIcons, preselectedPos);
            // position drives the highlight inside the adapter, while selectedIndex is what the
            // caller receives.
            recycleAdapter.setListener((position, selectedIndex) -> {
                try {
                    recycleAdapter.setSelectedPos(position);
                    // When closing after selection, the highlighted row stays on screen for 200
                    // ms; the callback runs before dismiss, while bottomSheetListener has not yet
                    // been nulled.
                    if (shouldCloseAfterSelection) {
                        delayHandler = new Handler();
                        delayHandler.postDelayed(() -> {
                            if (bottomSheetListener != null) {
                                bottomSheetListener.onItemClicked(selectedIndex);
                            }
                            dismiss();
                        }, 200);
                    } else {
                        if (bottomSheetListener != null) {
                            bottomSheetListener.onItemClicked(selectedIndex);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            listView.setAdapter(recycleAdapter);
        }

        if (isSearchable) {
            searchParent.setVisibility(View.VISIBLE);
            View outerView = rootView.findViewById(R.id.ll_wrapper);

            // Tapping the wrapper pulls focus off the search field, which triggers the focus
            // listener's hide-keyboard branch.
            outerView.setOnClickListener(v -> outerView.requestFocus());

            searchParent.setOnClickListener(v -> searchView.requestFocus());

            searchView.setOnClickListener(v -> searchView.requestFocus());

            // On focus gain the dialog is told the keyboard is open, and after 400 ms focus is
            // requested again and the keyboard is forced up; the null check covers a sheet
            // destroyed during that wait.
            searchView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    bottomDialog.isKeyBoardOpen(true);

                    delayHandler = new Handler();
                    delayHandler.postDelayed(() -> {
                        if (searchView != null) {
                            searchView.requestFocus();
                            searchView.setFocusableInTouchMode(true);
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) context.get().getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (inputMethodManager != null) {
                                inputMethodManager.showSoftInput(searchView, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }, 400);
                } else {
                    // On focus loss the dialog's keyboard state is reset and the keyboard hidden,
                    // so every path that moves focus to outerView also closes the keyboard.
                    bottomDialog.isKeyBoardOpen(false);
                    Lib.hideSoftKeyboard(context.get(), searchView);
                }
            });

            // The search action filters with the current text and then moves focus out, closing
            // the keyboard; returning true consumes the action, while other actions fall through.
            searchView.setOnEditorActionListener((v, pos, event) -> {
                if (pos == EditorInfo.IME_ACTION_SEARCH) {
                    String searchKey = searchView.getText().toString();
                    if (recycleAdapter != null) {
                        recycleAdapter.filter(searchKey);
                    }
                    outerView.requestFocus();
                    return true;
                }
                return false;
            });

            // Back on the search field moves focus out instead of closing the sheet first, which
            // hides the keyboard through the focus listener.
            searchView.setBackKeyI(outerView::requestFocus);

            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable key) {
                    // The clear icon shows only while the field has text.
                    if (searchView.length() > 0) {
                        drawableClose.setVisibility(View.VISIBLE);
                    } else {
                        drawableClose.setVisibility(View.GONE);
                    }

                    String searchKey = searchView.getText().toString();
                    if (recycleAdapter != null) {
                        // The highlight is cleared before each refilter, so no row stays marked
                        // across a changed list.
                        recycleAdapter.setSelectedPos(-1);
                        recycleAdapter.filter(searchKey);
                    }
                }
            });

            // Clearing the text fires afterTextChanged, which hides this icon and refilters with
            // the emptied key.
            drawableClose.setOnClickListener(view -> searchView.setText(""));

        } else {
            searchParent.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the selectedIndex value from the adapter listener, possibly after the 200 ms close
     * delay.
     */
    public interface OnCustomBottomSheetListDialogFragmentListener {
        void onItemClicked(int selectedPos);
    }
}
