package com.pridalor.nm.listeners;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Asked by an adapter to start dragging a row (the owner calls ItemTouchHelper.startDrag).
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
