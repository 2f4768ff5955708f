/*
 * Shows a four-entry menu for one selfie video and turns the tapped row into a call on the
 * listener given through setListener. newInstance packs the preselected row and the MediaItem into
 * the arguments, and onCreateView reads them back before showView builds the list. Rows 0 to 2 map
 * straight to the edit, edit-products and add-products callbacks. Row 3 first opens a yes/no
 * dialog and reports onDeleted only after yes. The listener must be set before onCreateView for
 * onReady to fire, and no callback fires at all while it is null.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.OnOneClickListener;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.SelectableListAdapter;

import java.util.ArrayList;

public class SelfieVideoChangeOptionsFragment extends Fragment {

    private static final String TAG = SelfieVideoChangeOptionsFragment.class.getSimpleName();

    private RecyclerView rvSources;
    private AppCompatDialog deleteDialog;
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String DEF_POS = "DEF_POS";
    private static final String SELFIE = "SELFIE";
    /**
     * Stays -1 when no argument is present; it is handed to SelectableListAdapter as the initially
     * selected row.
     */
    private int defaultSelectedPos = -1;

    private MediaItem selfie;
    private FragmentActivity activity;
    private SelectableListAdapter adapter;
    private SelfieVideoEditDeleteFragmentListener listener;

    public SelfieVideoChangeOptionsFragment() {
    }

    /**
     * pos is the row shown as selected, for example 3 preselects the delete row. selfie goes in as
     * a Parcelable so it is restored together with the fragment's arguments.
     */
    public static SelfieVideoChangeOptionsFragment newInstance(int pos, MediaItem selfie) {
        SelfieVideoChangeOptionsFragment fragment = new SelfieVideoChangeOptionsFragment();

        Bundle args = new Bundle();
        args.putInt(DEF_POS, pos);
        args.putParcelable(SELFIE, selfie);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfie_video_source,
                container, false);

        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        Bundle args = getArguments();
        if (args != null) {
            defaultSelectedPos = args.getInt(DEF_POS, -1);
            selfie = args.getParcelable(SELFIE);
        }

        //language strings
        rvSources = view.findViewById(R.id.rv_video_source);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        // activity was set in onAttach, which runs before onCreateView, so the localized lookup
        // has a context here.
        tvTitle.setText(LocString.getString(activity, R.string.SELECT_AN_OPTION_LBL_TAG));

        showView();
        return view;
    }

    /* Override */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the context is not a FragmentActivity, activity stays null, and every LocString and
        // drawable lookup in this class uses it.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Masks uiMode down to its night bits. Both yes and no refresh the rows so they rebind
        // with the current theme, while an undefined night mode does nothing.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    private void handleDarkMode() {
        // adapter is null until showView has run, so a configuration change before that is a
        // no-op.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /* setter */
    public void setListener(SelfieVideoEditDeleteFragmentListener listener) {
        this.listener = listener;
    }

    /* initUI */
    private void showView() {
        if (selfie != null)
            Log.e(TAG, selfie.toString());

        // The order of this list fixes the row indices that onItemClicked maps, so inserting an
        // entry would shift positions 0 to 3.
        final ArrayList<String> options = new ArrayList<>();
        options.add(LocString.getString(activity, R.string.EDIT_SELFIE_LBL_TAG));
        options.add(LocString.getString(activity, R.string.EDIT_PRODUCT_TIMES_SELFIE_VIDEO_LBL_TAG));
        options.add(LocString.getString(activity, R.string.ADD_PRODUCT_TIMES_SELFIE_VIDEO_LBL_TAG));
        options.add(LocString.getString(activity, R.string.DELETE_SELFIE_LBL_TAG));

        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
        if (dividerDrawable != null)
            ((DividerItemDecoration) dividerItemDecoration).setDrawable(dividerDrawable);

        rvSources.setHasFixedSize(true);
        rvSources.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new SelectableListAdapter(options, null,
                null, defaultSelectedPos);
        adapter.setIconSize(Lib.converDpToPixel(activity, 25));
        adapter.setListener(new SelectableListAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int pos, int oldPos) {
                // Without a listener nothing happens, not even the delete dialog. Each position
                // matches one branch only: pos 2 fails the first two checks, calls
                // onAddProductsSelected, and its else skips the delete check.
                if (listener != null) {
                    if (pos == 0)
                        listener.onEditSelected();
                    if (pos == 1)
                        listener.onEditProductsSelected();
                    if (pos == 2)
                        listener.onAddProductsSelected();
                    else if (pos == 3)
                        onDeleteSelfie();
                }
            }
        });

        rvSources.addItemDecoration(dividerItemDecoration);
        rvSources.setAdapter(adapter);
        // Fires only if setListener ran before onCreateView.
        if (listener != null) {
            listener.onReady();
        }
    }

    private void onDeleteSelfie() {
        // The returned dialog is kept in a field so the yes handler can dismiss it after reporting
        // the deletion.
        deleteDialog = Lib.ShowAlertDialog(activity, null,
                "Are you sure you want to delete selfie '" + selfie.title + "'?",
                LocString.getString(activity, R.string.YES_LBL_TAG),
                LocString.getString(activity, R.string.NO_LBL_TAG),
                new OnOneClickListener() {
                    @Override
                    public void onOneClick(View v) {
                        // The listener is told first, then the dialog is closed.
                        deleteSelfie();
                        deleteDialog.dismiss();
                    }
                }, null);
    }

    private void deleteSelfie() {
        // Passes the MediaItem restored from the arguments.
        if (listener != null)
            listener.onDeleted(selfie);
    }

    /**
     * Interface that is notified for corresponding changes
     */
    public interface SelfieVideoEditDeleteFragmentListener {
        void onEditSelected();

        void onEditProductsSelected();

        /**
         * Called only after the user confirms the yes/no dialog.
         */
        void onDeleted(MediaItem selfie);

        void onAddProductsSelected();

        /**
         * Called once the adapter is attached to the list.
         */
        void onReady();
    }
}
