/*
 * Shows a reorderable list of media items as text rows, and touching a row starts a drag through
 * the supplied StartDragListener. The drag helper calls back into the ItemTouchHelperContract
 * methods. onRowSelected and onRowClear recolor the row being dragged. onRowMoved reorders the
 * adapter's own copy of the list, renumbers the content items, and hands that list to
 * MediaItemDragAdapterListener before notifying the RecyclerView.
 */
package com.pridalor.nm.view.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.R;
import com.pridalor.nm.listeners.ItemMoveCallback;
import com.pridalor.nm.listeners.StartDragListener;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.view.StartupActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MediaItemDragAdapter extends RecyclerView.Adapter<MediaItemDragAdapter.MyViewHolder> implements ItemMoveCallback.ItemTouchHelperContract {

    /**
     * Private list filled in the constructor, so moves reorder this list and not the caller's. The
     * MediaItem objects themselves are shared, so sequence updates made during moves also show on
     * the caller's items.
     */
    private ArrayList<MediaItem> data = new ArrayList<>();
    private final StartDragListener mStartDragListener;
    private final MediaItemDragAdapterListener listener;

    /**
     * Receives the adapter's live list after every move, not a copy, so later moves keep changing
     * the list the receiver holds.
     */
    public interface MediaItemDragAdapterListener {
        void onNewSortedSelfies(ArrayList<MediaItem> selfies);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private View rowView;
        MyViewHolder(View view) {
            super(view);
            rowView = view;
            mTitle = view.findViewById(R.id.tv_selfie);
        }
    }


    /**
     * Copies mediaItems element by element into data; a null list throws from addAll.
     */
    public MediaItemDragAdapter(ArrayList<MediaItem> mediaItems, MediaItemDragAdapterListener listener, StartDragListener dragStartListener) {
        this.data.clear();
        this.data.addAll(mediaItems);

        this.mStartDragListener = dragStartListener;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_selfie, parent, false);
        StartupActivity.setFontForContainer((ViewGroup) itemView);
        StartupActivity.setAlphaToImages((ViewGroup) itemView);
        StartupActivity.setColorToImages((ViewGroup) itemView);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        holder.mTitle.setText(data.get(position).title);
        StartupActivity.setAlphaToImages((ViewGroup) holder.itemView);
        StartupActivity.setColorToImages((ViewGroup) holder.itemView);

        // Start a drag whenever the row is touched
        holder.rowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN requests the drag, so a drag begins as soon as the finger lands
                // rather than after a long press.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartDragListener.requestDrag(holder);
                }
                // Returning false leaves the touch unconsumed, so other handlers on the row still
                // receive it.
                return false;
            }
        });
    }


    @Override
    public int getItemCount() {
        return (data != null) ? data.size() - 1 : 0;
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        // Moves the item one slot at a time with adjacent swaps, so the items in between shift by
        // one. For example, moving from 1 to 3 swaps (1,2) and then (2,3), leaving the moved item
        // at 3 and the old items 2 and 3 at 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(this.data, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(this.data, i, i - 1);
            }
        }

        //update sequence positions of content items
        for (int i = 0; i < this.data.size(); i++) {
            MediaItem mItem = this.data.get(i);
            // Only content items get a sequence equal to their list index; other items keep their
            // old sequence, so content sequences skip the indexes where non-content items sit.
            if (mItem.isContent) {
                mItem.sequence = i;
            }
        }

        if (this.listener != null) {
            this.listener.onNewSortedSelfies(this.data);
        }

        // Notified after the list has already changed, so the RecyclerView shows the row moving
        // from its old slot to its new one.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {
        // Gray marks the row while it is held for dragging, and onRowClear paints it back to white
        // when the drag ends.
        myViewHolder.rowView.setBackgroundColor(Color.GRAY);
    }

    @Override
    public void onRowClear(MyViewHolder myViewHolder) {
        myViewHolder.rowView.setBackgroundColor(Color.WHITE);
    }
}
