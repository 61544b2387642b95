/*
 * Maps each difficulty to its background drawable resource: a square for easy, a triangle for
 * medium and a hexagon for hard. Any value outside these three cases throws IllegalStateException.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

public abstract class CoreBackground {
    @DrawableRes
    public static int of(@NonNull Difficulty difficulty) {
        int res;
        switch (difficulty) {
            case EASY:
                res = R.drawable.bg_square;
                break;
            case MEDIUM:
                res = R.drawable.bg_triangle;
                break;
            case HARD:
                res = R.drawable.bg_hexagon;
                break;
            default:
                throw new IllegalStateException();
        }
        return res;
    }

    private CoreBackground() {
    }
}
