package com.briritra.ctrl.android.sdk.operation;

import android.support.annotation.NonNull;

/**
 * Does nothing action.
 *
 * @param <T> generic type of the action implementation
 */
public class CtrlActionNoOp<T> implements CtrlAction<T> {

    private static final CtrlActionNoOp INSTANCE = new CtrlActionNoOp();

    public static <T> CtrlActionNoOp<T> instance() {
        //noinspection unchecked
        return INSTANCE;
    }

    @Override
    public void onSuccess(@NonNull T result) {
    }

    @Override
    public void onError(@NonNull CtrlOperationException error) {
    }

}
