/*
 * Connects ItemTouchHelper to a row-reordering contract: drags only start from outside, rows move
 * only up or down, and swiping is off. While a row is dragged over another, each step reports its
 * from and to adapter positions to the contract. The dragged row is reported when it is selected
 * and again when it is released, but only when it is the adapter's MyViewHolder type; other
 * holders still move.
 */
package com.pridalor.nm.listeners;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalor.nm.view.adapter.MediaItemDragAdapter;

/**
 * ItemTouchHelper callback for reordering rows by vertical drag. Drags are started by the owner
 * (StartDragListener), not by long press, and rows cannot be swiped away. Moves, the dragged row
 * and its release are reported to the contract (the adapter).
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Swipe flags are 0, so rows never move sideways, even in a grid, and onSwiped is never
        // reached.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move took place, so it keeps dragging from the
        // new position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // On release the helper passes ACTION_STATE_IDLE, often with a null holder; this check
        // skips that case, and the release is reported from clearView instead.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof MediaItemDragAdapter.MyViewHolder) {
            mAdapter.onRowSelected((MediaItemDragAdapter.MyViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super resets the view's drag styling first, then the contract is told which row was
        // dropped.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof MediaItemDragAdapter.MyViewHolder) {
            mAdapter.onRowClear((MediaItemDragAdapter.MyViewHolder) viewHolder);
        }
    }

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(MediaItemDragAdapter.MyViewHolder myViewHolder);

        void onRowClear(MediaItemDragAdapter.MyViewHolder myViewHolder);
    }
}
