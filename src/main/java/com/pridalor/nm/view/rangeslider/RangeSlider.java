/*
 * Draws a horizontal track with a highlighted range between two indexes and turns touches into
 * index changes. Indexes and x coordinates convert through indexToX and xToIndex, both built on
 * the same inset track from trackStart and trackWidth, so drawing and touch agree. A gesture picks
 * one thumb on ACTION_DOWN, moves it on each event through moveThumb, then on ACTION_UP reports
 * the range only if that thumb ended on a different index, while ACTION_CANCEL puts it back.
 * clampIndexes runs after the constructor, setTickCount and setRangeIndex to keep 0 <= leftIndex
 * <= rightIndex <= tickCount.
 */
package com.pridalor.nm.view.rangeslider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pridalor.nm.R;
import com.pridalor.nm.model.Branding;

/**
 * A track of tickCount steps (indexes 0 to tickCount) with two thumbs marking a range. The user
 * drags the nearer thumb; the range never turns round (left <= right). The listener hears of a
 * new range when the finger is lifted, not when setRangeIndex moves the thumbs, so code that
 * follows the range (e.g. a video seek that sets it again) cannot loop.
 *
 * Disabled (android:enabled="false"), the slider only shows a range, e.g. a playhead.
 */
public class RangeSlider extends View {

    public interface OnRangeChangeListener {
        void onRangeChange(RangeSlider view, int leftIndex, int rightIndex);
    }

    /**
     * Which thumb the present gesture moves; THUMB_NONE outside a gesture, so stray move events
     * change nothing.
     */
    private static final int THUMB_NONE = 0, THUMB_LEFT = 1, THUMB_RIGHT = 2;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int tickCount;
    private int leftIndex;
    private int rightIndex;
    private float lineHeight;
    private float thumbWidth;
    private boolean showThumbs;

    private int draggedThumb = THUMB_NONE;
    /**
     * The dragged thumb's index at ACTION_DOWN, used to restore it on ACTION_CANCEL and to skip
     * the listener when a gesture ends where it began.
     */
    private int indexAtDown = -1;
    private OnRangeChangeListener rangeChangeListener;

    public RangeSlider(Context context) {
        this(context, null);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = getResources().getDisplayMetrics().density;
        int lineColor = 0xFFCCCCCC;
        // The brand colour unless the layout sets one.
        int rangeColor = Branding.appDefaultColor != 0 ? Branding.appDefaultColor : 0xFF1E88E5;
        int maskColor = 0x88000000;
        int thumbColor = rangeColor;
        tickCount = 5;
        leftIndex = 0;
        rightIndex = tickCount;
        lineHeight = 4 * density;
        thumbWidth = 12 * density;
        showThumbs = true;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSlider, defStyleAttr, 0);
            try {
                // At least one step, so indexToX never divides by zero.
                tickCount = Math.max(1, a.getInteger(R.styleable.RangeSlider_rs_tickCount, tickCount));
                leftIndex = a.getInteger(R.styleable.RangeSlider_rs_leftIndex, 0);
                // Read after tickCount, so the default right index is the end of the track the
                // layout asked for.
                rightIndex = a.getInteger(R.styleable.RangeSlider_rs_rightIndex, tickCount);
                lineColor = a.getColor(R.styleable.RangeSlider_rs_lineColor, lineColor);
                rangeColor = a.getColor(R.styleable.RangeSlider_rs_rangeColor, rangeColor);
                maskColor = a.getColor(R.styleable.RangeSlider_rs_maskColor, maskColor);
                thumbColor = a.getColor(R.styleable.RangeSlider_rs_thumbColor, thumbColor);
                lineHeight = a.getDimension(R.styleable.RangeSlider_rs_lineHeight, lineHeight);
                thumbWidth = a.getDimension(R.styleable.RangeSlider_rs_thumbWidth, thumbWidth);
                showThumbs = a.getBoolean(R.styleable.RangeSlider_rs_showThumbs, showThumbs);
            } finally {
                a.recycle();
            }
        }
        // Indexes from the layout may be out of range or crossed; this puts them back in order.
        clampIndexes();

        linePaint.setColor(lineColor);
        rangePaint.setColor(rangeColor);
        maskPaint.setColor(maskColor);
        thumbPaint.setColor(thumbColor);
    }

    public void setRangeChangeListener(OnRangeChangeListener listener) {
        this.rangeChangeListener = listener;
    }

    /**
     * count steps, so indexes run from 0 to count (e.g. one per millisecond of a video). A right
     * thumb at the old end stays at the end.
     */
    public void setTickCount(int count) {
        // With tickCount 100 and rightIndex 100, setTickCount(200) moves the right thumb to 200;
        // with rightIndex 50 it stays at 50, and setTickCount(30) would then clamp it to 30.
        boolean rightAtEnd = rightIndex >= tickCount;
        tickCount = Math.max(1, count);
        if (rightAtEnd) {
            rightIndex = tickCount;
        }
        clampIndexes();
        invalidate();
    }

    /**
     * Moves both thumbs without telling the listener; indexes are kept within 0..tickCount and a
     * left index past the right one stops at it.
     */
    public void setRangeIndex(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        clampIndexes();
        invalidate();
    }

    private void clampIndexes() {
        // Right is clamped first so left is capped by the final right value: setRangeIndex(8, 3)
        // with tickCount 5 gives right 3 and left 3, and (-2, 9) gives left 0 and right 5.
        rightIndex = Math.max(0, Math.min(rightIndex, tickCount));
        leftIndex = Math.max(0, Math.min(leftIndex, rightIndex));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for thumbs three times their width: with thumbWidth 24px and no padding the
        // wished height is 72px, and resolveSize lets the parent's measure spec override both
        // sizes.
        int desiredHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + Math.max(lineHeight, 3 * thumbWidth));
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    private float trackStart() {
        // Half a thumb in from the padding, so a thumb at index 0 or tickCount is drawn whole.
        return getPaddingLeft() + thumbWidth / 2f;
    }

    private float trackWidth() {
        // At least 1, so xToIndex never divides by zero before the view has a width.
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth);
    }

    private float indexToX(int index) {
        // With width 500px, no padding, thumbWidth 24px and tickCount 5, the track starts at 12
        // and is 476 wide, so index 2 sits at 12 + 476 * 2 / 5 = 202.4.
        return trackStart() + trackWidth() * index / (float) tickCount;
    }

    private int xToIndex(float x) {
        // Inverse of indexToX, clamped to the track and rounded to the nearest step: x 202 gives
        // 190 / 476 = 0.399, times 5 = 1.996, so index 2; touches past either end give 0 or
        // tickCount.
        float fraction = (x - trackStart()) / trackWidth();
        fraction = Math.max(0f, Math.min(1f, fraction));
        return Math.round(fraction * tickCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float centerY = (top + bottom) / 2f;
        float leftX = indexToX(leftIndex);
        float rightX = indexToX(rightIndex);

        // Track, and the chosen part of it.
        rect.set(trackStart(), centerY - lineHeight / 2f, trackStart() + trackWidth(), centerY + lineHeight / 2f);
        // The track runs between the thumb centres at index 0 and tickCount.
        canvas.drawRoundRect(rect, lineHeight / 2f, lineHeight / 2f, linePaint);
        rect.set(leftX, centerY - lineHeight / 2f, rightX, centerY + lineHeight / 2f);
        // The range is a plain rectangle between the two thumb centres, drawn over the track.
        canvas.drawRect(rect, rangePaint);

        // Outside the range is dimmed over the full height, e.g. over video frames drawn behind.
        if (Color.alpha(maskPaint.getColor()) > 0) {
            // Each dimmed part runs from a padding edge to a thumb centre and is drawn only if it
            // has positive width.
            if (leftX > getPaddingLeft()) {
                canvas.drawRect(getPaddingLeft(), top, leftX, bottom, maskPaint);
            }
            if (rightX < getWidth() - getPaddingRight()) {
                canvas.drawRect(rightX, top, getWidth() - getPaddingRight(), bottom, maskPaint);
            }
        }

        if (showThumbs) {
            // Each thumb spans the full content height, centred on its index.
            float radius = thumbWidth / 3f;
            rect.set(leftX - thumbWidth / 2f, top, leftX + thumbWidth / 2f, bottom);
            canvas.drawRoundRect(rect, radius, radius, thumbPaint);
            rect.set(rightX - thumbWidth / 2f, top, rightX + thumbWidth / 2f, bottom);
            canvas.drawRoundRect(rect, radius, radius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider returns false, leaving the event to its parent, so no thumb moves and
        // the listener never fires.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                // The nearer thumb centre wins; at equal distances from two different positions, a
                // touch exactly halfway, the right thumb is chosen.
                float toLeft = Math.abs(x - indexToX(leftIndex));
                float toRight = Math.abs(x - indexToX(rightIndex));
                // Thumbs on top of each other: the side of the touch decides which one moves.
                if (toLeft < toRight || (toLeft == toRight && x < indexToX(leftIndex))) {
                    draggedThumb = THUMB_LEFT;
                    indexAtDown = leftIndex;
                } else {
                    draggedThumb = THUMB_RIGHT;
                    indexAtDown = rightIndex;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps straight to the touch point, so a tap alone can move it.
                moveThumb(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP: {
                // The lift point counts as the last move.
                moveThumb(event.getX());
                int thumb = draggedThumb;
                draggedThumb = THUMB_NONE;
                int indexNow = thumb == THUMB_LEFT ? leftIndex : rightIndex;
                // Reported only when the dragged thumb's index differs from the one at
                // ACTION_DOWN; a drag that returns to its start reports nothing.
                if (thumb != THUMB_NONE && indexNow != indexAtDown && rangeChangeListener != null) {
                    rangeChangeListener.onRangeChange(this, leftIndex, rightIndex);
                }
                // Called on every lift, with or without a range change, so click listeners and
                // accessibility events see the tap.
                performClick();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb == THUMB_LEFT) {
                    leftIndex = indexAtDown;
                } else if (draggedThumb == THUMB_RIGHT) {
                    rightIndex = indexAtDown;
                }
                // Keeps the indexes in order if setRangeIndex or setTickCount ran during the drag.
                clampIndexes();
                draggedThumb = THUMB_NONE;
                invalidate();
                return true;
        }
        // Other actions, such as further pointers going down, go to View's own handling.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumb(float x) {
        int index = xToIndex(x);
        if (draggedThumb == THUMB_LEFT) {
            // The dragged thumb stops at the other one rather than passing it, so the thumbs can
            // meet but never swap.
            leftIndex = Math.min(index, rightIndex);
        } else if (draggedThumb == THUMB_RIGHT) {
            rightIndex = Math.max(index, leftIndex);
        } else {
            // With no thumb dragged, nothing changes and no redraw is requested.
            return;
        }
        invalidate();
    }
}
