/*
 * Lets the user reorder selfie videos by dragging rows and keeps the new order pending until
 * onSaveChanges is called. newInstance stores the list as arguments. onCreateView restores it, and
 * setSelfiesList wires a MediaItemDragAdapter to an ItemTouchHelper, with this fragment acting
 * both as the drag starter and as the adapter's listener. The adapter asks for drags through
 * requestDrag and reports each new order through onNewSortedSelfies, which only records it.
 * onSaveChanges then commits the recorded order and forwards it to the listener.
 */
package com.pridalor.nm.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.listeners.ItemMoveCallback;
import com.pridalor.nm.listeners.StartDragListener;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.util.LocString;
import com.pridalor.nm.view.adapter.MediaItemDragAdapter;

import java.util.ArrayList;

public class SelfieVideoChangeReSortFragment extends Fragment implements StartDragListener,
        MediaItemDragAdapter.MediaItemDragAdapterListener {

    private RecyclerView rvSelfies;
    private MediaItemDragAdapter adapter;
    /**
     * Created only when the list is non-empty, together with the adapter that calls requestDrag.
     */
    private ItemTouchHelper touchHelper;
    private SelfieVideoChangeReSortFragmentListener listener;

    private static final String SELFIES = "SELFIES";
    private ArrayList<MediaItem> selfies = new ArrayList<>();
    /**
     * Holds the latest order reported by the adapter (at first the order shown). It only becomes
     * the current list when onSaveChanges runs.
     */
    private ArrayList<MediaItem> newSelfies = new ArrayList<>();

    private FragmentActivity activity;

    public SelfieVideoChangeReSortFragment() {
    }

    public static SelfieVideoChangeReSortFragment newInstance(ArrayList<MediaItem> selfies) {
        SelfieVideoChangeReSortFragment fragment = new SelfieVideoChangeReSortFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(SELFIES, selfies);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selfie_video_change_re_sort,
                container, false);

        StartupActivity.setFontForContainer((ViewGroup) view);
        StartupActivity.setAlphaToImages((ViewGroup) view);

        Bundle args = getArguments();
        if (args != null) {
            selfies = args.getParcelableArrayList(SELFIES);
        }
        // Saving before any drag keeps the order as shown (an empty list would empty the row).
        newSelfies = selfies;

        rvSelfies = view.findViewById(R.id.rv_selfies);
        setSelfiesList();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Other contexts fall back to getActivity(), which may still be null.
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        } else {
            activity = getActivity();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both night modes refresh the rows so they rebind with the current theme. Any other value
        // of the masked bits does nothing.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            case Configuration.UI_MODE_NIGHT_NO:
                handleDarkMode();
                break;
        }
        super.onConfigurationChanged(newConfig);
    }

    private void handleDarkMode() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setListener(SelfieVideoChangeReSortFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Package-private, so it is called from outside this class. It commits the last order the
     * adapter reported, or the restored list if no drag happened, and hands that order to the
     * listener.
     */
    void onSaveChanges() {
        selfies = newSelfies;
        if (listener != null)
            listener.onNewSortedSelfies(selfies);
    }

    /* initUI */
    private void setSelfiesList() {
        // With a null or empty list there is no adapter, no touch helper and no onReady call.
        if (selfies != null && selfies.size() > 0) {
            RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.background_recycler_divider);
            if (dividerDrawable != null)
                ((DividerItemDecoration) dividerItemDecoration).setDrawable(dividerDrawable);

            rvSelfies.setHasFixedSize(true);
            rvSelfies.setLayoutManager(new LinearLayoutManager(activity));

            // this is passed twice: once as the StartDragListener that lets rows begin drags, and
            // once as the listener that receives each new order.
            adapter = new MediaItemDragAdapter(selfies, this, this);

            // ItemMoveCallback wraps the adapter so the helper's move events reach it. The helper
            // is attached to the same RecyclerView that shows the adapter.
            ItemTouchHelper.Callback callback = new ItemMoveCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(rvSelfies);


            rvSelfies.addItemDecoration(dividerItemDecoration);
            rvSelfies.setAdapter(adapter);
            if (listener != null)
                listener.onReady();
        }
    }

    public void onError() {
        // Shows a localized error dialog with a single OK button.
        Lib.ShowAlertDialog(activity, LocString.getString(activity, R.string.ERROR_LBL_TAG), LocString.getString(activity, R.string.ERROR_MSG), LocString.getString(activity, R.string.OK_LBL_TAG), null);
    }

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is set whenever an adapter exists to call this, because both are created in
        // the same branch.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onNewSortedSelfies(ArrayList<MediaItem> selfies) {
        // Only records the order. The listener hears nothing until onSaveChanges runs.
        newSelfies = selfies;
    }

    /**
     * Interface that is notified for corresponding changes
     */
    public interface SelfieVideoChangeReSortFragmentListener {
        /**
         * Receives only the order committed by onSaveChanges.
         */
        void onNewSortedSelfies(ArrayList<MediaItem> selfies);

        void onReady();
    }
}
