/*
 * Maps each difficulty to its tint color and to its action-button background. The color is
 * resolved to an ARGB int through the context, while the drawable is returned as a resource id for
 * the caller to load. Any value outside the three cases throws IllegalStateException.
 */
package com.briritra.ctrl.popoff;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public abstract class GameResources {
    @ColorInt
    public static int tintColor(@NonNull Context context, @NonNull Difficulty difficulty) {
        int res;
        switch (difficulty) {
            case EASY:
                res = R.color.difficulty_easy;
                break;
            case MEDIUM:
                res = R.color.difficulty_medium;
                break;
            case HARD:
                res = R.color.difficulty_hard;
                break;
            default:
                throw new IllegalStateException();
        }
        // ContextCompat.getColor resolves the color through the context's theme on newer platform
        // versions and without a theme on older ones.
        return ContextCompat.getColor(context, res);
    }

    @DrawableRes
    public static int actionButtonBackground(@NonNull Difficulty difficulty) {
        int res;
        switch (difficulty) {
            case EASY:
                res = R.drawable.bg_game_over_try_again_easy;
                break;
            case MEDIUM:
                res = R.drawable.bg_game_over_try_again_medium;
                break;
            case HARD:
                res = R.drawable.bg_game_over_try_again_hard;
                break;
            default:
                throw new IllegalStateException();
        }
        return res;
    }
}
