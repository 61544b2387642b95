/*
 * Lists the Ctrl colors, each paired with a fixed text label, and maps a label back to its
 * constant by scanning all constants for an exact match.
 */
package com.briritra.ctrl.android.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * The different {@link CtrlColor}s a Ctrl can be.
 */
@SuppressWarnings("WeakerAccess")
public enum CtrlColor {
    /**
     * Blue Ctrl.
     */
    BLACK_BLUE("Black/Blue"),

    /**
     * Red Ctrl.
     */
    BLACK_RED("Black/Red"),

    /**
     * Orange Ctrl.
     */
    BLACK_ORANGE("Black/Orange"),

    /**
     * Green Ctrl.
     */
    BLACK_GREEN("Black/Green"),

    /**
     * Pink Ctrl.
     */
    BLACK_PINK("Black/Pink"),

    /**
     * Purple Ctrl.
     */
    BLACK_PURPLE("Black/Purple");

    /**
     * The label that forValue compares against, for example Black/Pink for BLACK_PINK.
     */
    private final String value;

    @PrivateApi
    CtrlColor(@NonNull String value) {
        this.value = value;
    }

    @PrivateApi
    public String value() {
        return value;
    }

    @PrivateApi
    @Nullable
    public static CtrlColor forValue(@Nullable String value) {
        CtrlColor color = null;
        // Null or empty input skips the scan and yields null. Otherwise the match is exact and
        // case-sensitive, so Black/Red gives BLACK_RED but black/red gives null.
        if (!TextUtils.isEmpty(value)) {
            for (CtrlColor c : CtrlColor.values()) {
                if (c.value.equals(value)) {
                    color = c;
                    break;
                }
            }
        }
        return color;
    }
}
