package com.briritra.ctrl.android.sdk.operation;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Decorator for the set of actions. This decorator will force all callback's execution to the
 * main thread.
 *
 * @param <T> generic type of the action
 */
@PrivateApi
public class CtrlMainThreadAction<T> implements CtrlAction<T> {

    @NonNull
    public static <T> CtrlMainThreadAction<T> create(@NonNull CtrlAction<T> action) {
        return new CtrlMainThreadAction<>(action);
    }

    private final CtrlAction<T> action;

    private CtrlMainThreadAction(@NonNull CtrlAction<T> action) {
        this.action = action;
    }

    @Override
    public void onSuccess(@NonNull final T result) {
        CtrlMainThread.dispatch(new Runnable() {

            @Override
            public void run() {
                action.onSuccess(result);
            }
        });
    }

    @Override
    public void onError(@NonNull final CtrlOperationException error) {
        CtrlMainThread.dispatch(new Runnable() {

            @Override
            public void run() {
                action.onError(error);
            }
        });
    }

}
