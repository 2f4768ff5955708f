package com.pridalor.nm.helper;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cards of a horizontal row: half a gap on each side of every card and a
 * full gap before the first and after the last, so all gaps are the same width.
 */
public class MarginItemDecoration extends RecyclerView.ItemDecoration {
    private static final float MARGIN_DP = 8f;

    private final int margin;

    public MarginItemDecoration(Context context) {
        margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_DP,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        int half = margin / 2;

        outRect.left = position == 0 ? margin : half;
        outRect.right = (position != RecyclerView.NO_POSITION && position == count - 1) ? margin : half;
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
