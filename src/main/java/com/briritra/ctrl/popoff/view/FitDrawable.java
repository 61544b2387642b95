/*
 * Wraps another drawable and lays it out like a centre-crop. onBoundsChange resizes the inner
 * drawable so it covers these bounds, and draw clips the canvas to them so the overflow stays
 * hidden. Alpha, colour filter and opacity are passed straight through to the inner drawable.
 */
package com.briritra.ctrl.popoff.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Draws the wrapped drawable scaled to cover its bounds, centred, with the overflow clipped evenly
 * on both sides.
 */
public class FitDrawable extends Drawable {

    private final Drawable drawable;

    public FitDrawable(@NonNull Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();
        // A drawable with no intrinsic size, such as a plain colour, is stretched to the bounds,
        // which also avoids dividing by zero.
        if (width <= 0 || height <= 0) {
            drawable.setBounds(bounds);
            return;
        }
        // The larger scale makes the drawable cover the whole bounds.
        final float scale = Math.max((float) bounds.width() / width, (float) bounds.height() / height);
        // Example: a 100x50 drawable in 200x200 bounds gives scales 2 and 4, so the scale is 4 and
        // the new size is 400x200.
        final int newWidth = Math.round(width * scale);
        final int newHeight = Math.round(height * scale);
        // Continuing the example, left = 0 + (200 - 400) / 2 = -100 and top = 0, so 100 pixels
        // fall outside on each side.
        final int left = bounds.left + (bounds.width() - newWidth) / 2;
        final int top = bounds.top + (bounds.height() - newHeight) / 2;
        drawable.setBounds(left, top, left + newWidth, top + newHeight);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Restoring in finally keeps the clip from leaking into later drawing on the same canvas,
        // even if the inner draw throws.
        final int save = canvas.save();
        try {
            canvas.clipRect(getBounds());
            drawable.draw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
