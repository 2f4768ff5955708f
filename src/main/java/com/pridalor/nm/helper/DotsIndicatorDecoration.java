/*
 * Draws page dots under a horizontal list that uses a LinearLayoutManager. getItemOffsets adds the
 * bottom strip to every item. onDrawOver runs after the items are drawn: it derives the page size
 * from the completely visible items, then the page count and the current page, then paints one
 * oval per page. Nothing is drawn when there is no adapter, when there are fewer than two items,
 * when the list cannot scroll either way, or when everything fits on one page.
 */
package com.pridalor.nm.helper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Page dots under a horizontal RecyclerView: one dot per screenful of items (as many items as fit
 * whole on screen make one page), the current page's dot in the selected colour. A strip of
 * spacing pixels is kept free under the items and the dots are centred in it, one dot width
 * apart; they are drawn only while the row is wider than the screen.
 */
public class DotsIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Dot size in pixels, at least 1, so a zero or negative width still gives a visible dot and a
     * non-zero step between dots.
     */
    private final int dotWidth;
    private final int dotHeight;
    /**
     * Height in pixels of the free strip under the items, never negative; the dots are centred
     * vertically in it.
     */
    private final int spacing;
    /**
     * Reused for every dot, so drawing a frame allocates nothing.
     */
    private final RectF dotRect = new RectF();
    /**
     * Two fill paints chosen per dot: the active paint for the current page and the inactive paint
     * for all others. Both are anti-aliased so the ovals have smooth edges.
     */
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sizes in pixels.
     */
    public DotsIndicatorDecoration(int dotWidth, int dotHeight, int spacing, int colorInactive, int colorActive) {
        // Clamped to at least 1 so that step and totalWidth stay positive.
        this.dotWidth = Math.max(1, dotWidth);
        this.dotHeight = Math.max(1, dotHeight);
        this.spacing = Math.max(0, spacing);

        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(colorInactive);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(colorActive);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item gets the same bottom offset, so the RecyclerView is laid out spacing pixels
        // taller than its items and the dots have room below them.
        outRect.bottom = spacing;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);

        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // The visible-position lookups below need a LinearLayoutManager; with any other layout
        // manager nothing is drawn.
        if (adapter == null || !(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int itemCount = adapter.getItemCount();
        // Dots only make sense while the row is wider than the screen; once it can scroll in
        // neither direction, everything is already on screen.
        boolean scrollable = parent.canScrollHorizontally(1) || parent.canScrollHorizontally(-1);
        if (itemCount <= 1 || !scrollable) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // Three positions drive the page maths: the first partly visible item, and the first and
        // last completely visible items.
        int first = layoutManager.findFirstVisibleItemPosition();
        int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastComplete = layoutManager.findLastCompletelyVisibleItemPosition();
        // NO_POSITION here means no child is laid out yet, for example on the first frame.
        if (first == RecyclerView.NO_POSITION) {
            return;
        }

        // Example: items 2 to 4 fully visible gives perPage 3. With no fully visible item, for
        // instance when a single card is wider than the screen, one item counts as a page.
        int perPage = (firstComplete != RecyclerView.NO_POSITION && lastComplete >= firstComplete)
                ? lastComplete - firstComplete + 1 : 1;
        // Ceiling division. For example, 10 items with perPage 3 gives (10 + 2) / 3 = 4 pages, the
        // last holding one item.
        int pages = (itemCount + perPage - 1) / perPage;
        if (pages <= 1) {
            return;
        }

        int active;
        // At the right end the last dot is active even when the last page is not full of items,
        // which the division below might miss.
        if (!parent.canScrollHorizontally(1)) {
            active = pages - 1;
        } else {
            int start = firstComplete != RecyclerView.NO_POSITION ? firstComplete : first;
            // Rounds up, so a page that is partly scrolled past counts as the next page. For
            // example, firstComplete 2 with perPage 3 gives (2 + 2) / 3 = 1, the second dot,
            // capped at the last page.
            active = Math.min(pages - 1, (start + perPage - 1) / perPage);
        }

        int step = 2 * dotWidth;
        // Dots are dotWidth apart, so step is twice the dot width. Example: 4 pages with dotWidth
        // 10 gives a total of 70, and on a 1080-pixel list left is 505.
        int totalWidth = pages * dotWidth + (pages - 1) * dotWidth;
        float left = (parent.getWidth() - totalWidth) / 2f;
        // Centres the dots in the bottom strip. Example: height 300, spacing 40 and dotHeight 10
        // give top 275, so the dot spans 275 to 285 around the strip's middle at 280.
        float top = parent.getHeight() - spacing / 2f - dotHeight / 2f;

        for (int i = 0; i < pages; i++) {
            dotRect.set(left + i * step, top, left + i * step + dotWidth, top + dotHeight);
            canvas.drawOval(dotRect, i == active ? activePaint : inactivePaint);
        }
    }
}
