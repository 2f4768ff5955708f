/*
 * Builds a chat bubble from two children it creates itself: an arrow ImageView and an inner
 * RelativeLayout that carries the rounded box background and receives every child added from XML
 * or code. init reads the sizes and colours, builds the box drawable and the arrow bitmap, adds
 * both children and places them with RelativeLayout rules keyed by generated ids. Both children
 * copy this layout's drawable state, so pressing the bubble recolours box and arrow together
 * through onIsPressed. setBackgroundColor(int, int) swaps the colour pair at run time, while the
 * arrow's shape and side are fixed once init has run.
 */
package com.pridalor.nm.view.chatmessageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridalor.nm.R;

/**
 * A chat bubble: a rounded box holding the views placed inside this layout, with a small arrow on
 * one side pointing at the sender. Box and arrow share one colour, and take the pressed colour
 * while the bubble is pressed (once it is clickable, e.g. after setOnClickListener).
 *
 * Layout attributes (app:): cmv_arrowPosition left|right|top|bottom, cmv_arrowGravity
 * start|center|end (where along that side), cmv_arrowMargin, cmv_arrowSize, cmv_showArrow,
 * cmv_cornerRadius, cmv_contentPadding, cmv_backgroundColor, cmv_backgroundColorPressed.
 */
public class ChatMessageView extends RelativeLayout {

    /**
     * Values read from cmv_arrowPosition and cmv_arrowGravity are compared with these; any other
     * value falls to the default branches, which treat it as a left arrow or as start gravity.
     */
    private static final int ARROW_LEFT = 0, ARROW_RIGHT = 1, ARROW_TOP = 2, ARROW_BOTTOM = 3;
    private static final int GRAVITY_START = 0, GRAVITY_CENTER = 1, GRAVITY_END = 2;

    private int arrowPosition = ARROW_LEFT;
    private int arrowGravity = GRAVITY_START;
    /**
     * In pixels after init; dimensions from the layout are converted by TypedArray.getDimension.
     */
    private float arrowMargin;
    private float arrowSize;
    private boolean showArrow = true;
    private float cornerRadius;
    private int contentPadding;
    /**
     * Normal and pressed colours shared by the box drawable and the arrow tint; attributes or
     * setBackgroundColor replace them.
     */
    private int bubbleColor = 0xFFE0E0E0;
    private int bubbleColorPressed = 0xFFBDBDBD;

    private ImageView arrowView;
    private RelativeLayout contentView;
    private TintedBitmapDrawable arrowDrawable;
    private ChatMessageStateDrawable contentDrawable;
    /**
     * Reused on each draw of the box, so drawing allocates no new paint or rectangle.
     */
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubbleRect = new RectF();

    public ChatMessageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ChatMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Each default is 8dp turned into pixels, so with a density of 2 the margin, arrow size,
        // corner radius and padding all start at 16px before any attribute overrides them.
        float density = getResources().getDisplayMetrics().density;
        arrowMargin = 8 * density;
        arrowSize = 8 * density;
        cornerRadius = 8 * density;
        contentPadding = (int) (8 * density);

        if (attrs != null) {
            // obtainStyledAttributes falls back to defStyleAttr for values the layout does not
            // set; the finally block recycles the TypedArray even if a read throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatMessageView, defStyleAttr, 0);
            try {
                arrowPosition = a.getInt(R.styleable.ChatMessageView_cmv_arrowPosition, arrowPosition);
                arrowGravity = a.getInt(R.styleable.ChatMessageView_cmv_arrowGravity, arrowGravity);
                arrowMargin = a.getDimension(R.styleable.ChatMessageView_cmv_arrowMargin, arrowMargin);
                arrowSize = a.getDimension(R.styleable.ChatMessageView_cmv_arrowSize, arrowSize);
                showArrow = a.getBoolean(R.styleable.ChatMessageView_cmv_showArrow, showArrow);
                cornerRadius = a.getDimension(R.styleable.ChatMessageView_cmv_cornerRadius, cornerRadius);
                contentPadding = a.getDimensionPixelSize(R.styleable.ChatMessageView_cmv_contentPadding, contentPadding);
                bubbleColor = a.getColor(R.styleable.ChatMessageView_cmv_backgroundColor, bubbleColor);
                bubbleColorPressed = a.getColor(R.styleable.ChatMessageView_cmv_backgroundColorPressed, bubbleColorPressed);
            } finally {
                a.recycle();
            }
        }

        bubblePaint.setStyle(Paint.Style.FILL);

        // The box: a state drawable, so the pressed colour follows the view's pressed state.
        contentDrawable = new ChatMessageStateDrawable(bubbleColor) {
            // Box and arrow get the same colour here, so they never show different states during a
            // press.
            @Override
            protected void onIsPressed(boolean pressed) {
                int color = pressed ? bubbleColorPressed : bubbleColor;
                setColor(color);
                setArrowColor(color);
            }

            @Override
            public void draw(Canvas canvas) {
                // The colour is read on each draw, so a setColor from onIsPressed or
                // setBackgroundColor shows on the next redraw.
                bubblePaint.setColor(getColor());
                // The bounds are those of contentView, which uses this drawable as its background,
                // so the rounded box fills the whole content area including its padding.
                bubbleRect.set(getBounds());
                canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, bubblePaint);
            }
        };

        contentView = new RelativeLayout(context);
        // Generated ids let arrangeArrow refer to each child in RelativeLayout rules.
        contentView.setId(View.generateViewId());
        contentView.setBackground(contentDrawable);
        contentView.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
        // The box copies this layout's pressed state, so a press anywhere on the bubble reaches
        // contentDrawable.
        contentView.setDuplicateParentStateEnabled(true);

        arrowView = new ImageView(context);
        arrowView.setId(View.generateViewId());
        arrowView.setDuplicateParentStateEnabled(true);
        // The arrow is drawn once in white and tinted with bubbleColor; later colour changes only
        // change the tint, not the bitmap.
        arrowDrawable = new TintedBitmapDrawable(getResources(), createArrowBitmap(), bubbleColor);
        arrowView.setImageDrawable(arrowDrawable);
        arrowView.setVisibility(showArrow ? VISIBLE : GONE);

        // super.addView is called directly so these two children stay in this layout instead of
        // being sent into contentView by the addView override.
        super.addView(arrowView, -1, generateDefaultLayoutParams());
        super.addView(contentView, -1, generateDefaultLayoutParams());
        // Must run after both children exist, because each rule names the other child's id.
        arrangeArrow();
    }

    /**
     * Views added to this layout, from XML or in code, go inside the bubble.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // contentView is null only before init has created it; then, and for the two own children,
        // the child is added to this layout itself.
        if (contentView == null || child == contentView || child == arrowView) {
            super.addView(child, index, params);
        } else {
            // index and params are passed on unchanged, so a child's RelativeLayout rules apply
            // among the views inside the box.
            contentView.addView(child, index, params);
        }
    }

    /**
     * Colours of the bubble and of its arrow, normally and while pressed.
     */
    public void setBackgroundColor(int color, int pressedColor) {
        // Stored so that later press changes pick up the new pair in onIsPressed.
        bubbleColor = color;
        bubbleColorPressed = pressedColor;
        // Applies the colour for the present press state at once, so a change during a press keeps
        // showing the pressed colour until release.
        int current = isPressed() ? pressedColor : color;
        contentDrawable.setColor(current);
        setArrowColor(current);
    }

    private void setArrowColor(int color) {
        arrowDrawable.setTint(color);
    }

    /**
     * A white triangle pointing out of the bubble, tinted by TintedBitmapDrawable.
     */
    private Bitmap createArrowBitmap() {
        // With arrowSize 16px, depth is 16 and base round(24) = 24, so a left or right arrow is a
        // 16 by 24 bitmap with its tip at (0, 12), and a top or bottom arrow is 24 by 16. The max
        // calls keep the bitmap at least 1 by 2 pixels when arrowSize rounds to zero.
        boolean vertical = arrowPosition == ARROW_TOP || arrowPosition == ARROW_BOTTOM;
        int depth = Math.max(1, Math.round(arrowSize));
        int base = Math.max(2, Math.round(arrowSize * 1.5f));
        int width = vertical ? base : depth;
        int height = vertical ? depth : base;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        // Each path is a triangle whose flat side lies on the bitmap edge next to the box and
        // whose tip touches the opposite edge; the default case draws the left arrow.
        switch (arrowPosition) {
            case ARROW_RIGHT:
                path.moveTo(0, 0);
                path.lineTo(width, height / 2f);
                path.lineTo(0, height);
                break;
            case ARROW_TOP:
                path.moveTo(0, height);
                path.lineTo(width / 2f, 0);
                path.lineTo(width, height);
                break;
            case ARROW_BOTTOM:
                path.moveTo(0, 0);
                path.lineTo(width / 2f, height);
                path.lineTo(width, 0);
                break;
            default:
                path.moveTo(width, 0);
                path.lineTo(0, height / 2f);
                path.lineTo(width, height);
                break;
        }
        path.close();
        canvas.drawPath(path, paint);
        return bitmap;
    }

    /**
     * Arrow and box side by side (or one above the other), the arrow placed along the box's side
     * by arrowGravity, arrowMargin from the box's corner.
     */
    private void arrangeArrow() {
        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Rounded once for the integer layout margins.
        int margin = Math.round(arrowMargin);
        boolean vertical = arrowPosition == ARROW_TOP || arrowPosition == ARROW_BOTTOM;

        // Left and top arrows come first with the box placed after them; right and bottom arrows
        // follow the box, which is pinned to this layout's left or top edge.
        switch (arrowPosition) {
            case ARROW_RIGHT:
                contentParams.addRule(ALIGN_PARENT_LEFT);
                arrowParams.addRule(RIGHT_OF, contentView.getId());
                break;
            case ARROW_TOP:
                arrowParams.addRule(ALIGN_PARENT_TOP);
                contentParams.addRule(BELOW, arrowView.getId());
                break;
            case ARROW_BOTTOM:
                contentParams.addRule(ALIGN_PARENT_TOP);
                arrowParams.addRule(BELOW, contentView.getId());
                break;
            default:
                arrowParams.addRule(ALIGN_PARENT_LEFT);
                contentParams.addRule(RIGHT_OF, arrowView.getId());
                break;
        }

        // Top and bottom arrows are placed horizontally, left and right ones vertically. With
        // start gravity and a 16px margin, a left arrow's top edge lies 16px below the box's top
        // edge; end gravity measures the margin from the far edge, and center centres the arrow in
        // this layout and ignores the margin.
        if (vertical) {
            if (arrowGravity == GRAVITY_CENTER) {
                arrowParams.addRule(CENTER_HORIZONTAL);
            } else if (arrowGravity == GRAVITY_END) {
                arrowParams.addRule(ALIGN_RIGHT, contentView.getId());
                arrowParams.rightMargin = margin;
            } else {
                arrowParams.addRule(ALIGN_LEFT, contentView.getId());
                arrowParams.leftMargin = margin;
            }
        } else {
            if (arrowGravity == GRAVITY_CENTER) {
                arrowParams.addRule(CENTER_VERTICAL);
            } else if (arrowGravity == GRAVITY_END) {
                arrowParams.addRule(ALIGN_BOTTOM, contentView.getId());
                arrowParams.bottomMargin = margin;
            } else {
                arrowParams.addRule(ALIGN_TOP, contentView.getId());
                arrowParams.topMargin = margin;
            }
        }

        // These params replace the default ones given by the addView calls in init.
        arrowView.setLayoutParams(arrowParams);
        contentView.setLayoutParams(contentParams);
    }
}
