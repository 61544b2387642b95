/*
 * Reports whether the device's platform API level, read once when the class loads, is at or above
 * a given level.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.os.Build;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class BuildUtils {
    private static final int CURRENT_VERSION = Build.VERSION.SDK_INT;

    public static boolean canIUse(int version) {
        return CURRENT_VERSION >= version;
    }

    private BuildUtils() {
    }
}
