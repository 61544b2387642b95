/*
 * Returns the application context reachable from any context; it lives for the whole process
 * rather than for a single activity or service.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class ContextUtils {
    @NonNull
    public static Context applicationContext(@NonNull Context context) {
        return context.getApplicationContext();
    }

    private ContextUtils() {
    }
}
