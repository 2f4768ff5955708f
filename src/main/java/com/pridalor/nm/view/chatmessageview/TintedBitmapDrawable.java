/*
 * A BitmapDrawable that draws its bitmap through a LightingColorFilter built from a tint colour.
 * The filter is built lazily in draw and rebuilt after setTint clears it.
 */
package com.pridalor.nm.view.chatmessageview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

public final class TintedBitmapDrawable extends BitmapDrawable {
    private int tint;
    private int alpha;

    public TintedBitmapDrawable(Resources resources, Bitmap bitmap, int tint) {

        super(resources, bitmap);
        this.tint = tint;
        // The alpha is the tint's top byte. For example, a tint of 0x80FF0000 gives alpha 128,
        // applied to the paint at draw time.
        this.alpha = Color.alpha(tint);
    }

    public TintedBitmapDrawable(Resources resources, int drawableRes, int tint) {

        super(resources, BitmapFactory.decodeResource(resources, drawableRes));
        this.tint = tint;
        this.alpha = Color.alpha(tint);
    }

    @Override
    public void setTint(final int tint) {

        this.tint = tint;
        this.alpha = Color.alpha(tint);
        // Clearing the filter is what tells draw to rebuild it with the new tint.
        getPaint().setColorFilter(null);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {

        Paint paint = getPaint();
        if(paint.getColorFilter() == null) {
            // The filter multiplies each RGB channel by the tint's channel divided by 255 and adds
            // 0. White pixels become the tint colour and black stays black. The filter ignores the
            // tint's alpha, so it is set on the paint separately.
            paint.setColorFilter(new LightingColorFilter(tint, 0x000000));
            paint.setAlpha(alpha);
        }
        super.draw(canvas);
    }
}
