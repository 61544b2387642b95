package com.briritra.ctrl.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * The main thread the SDK reports on.
 */
@PrivateApi
public abstract class CtrlMainThread {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Always posts, even when called on the main thread, so the runnable never runs inline.
     */
    public static void dispatch(@NonNull Runnable runnable) {
        HANDLER.post(runnable);
    }

    /**
     * A new Handler on the main looper for each call, so each caller can remove its own callbacks.
     */
    @NonNull
    public static Handler newHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private CtrlMainThread() {
    }
}
