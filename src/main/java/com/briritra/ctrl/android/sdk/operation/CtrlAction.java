package com.briritra.ctrl.android.sdk.operation;

import android.support.annotation.NonNull;

/**
 * This interface represents an action that will be executed when operation will be completed on
 * some device.
 *
 * @param <T> type of the operation for which this action is applicable
 */
public interface CtrlAction<T> {

    /**
     * This method will be invoked when operation on the device is completed successfully.
     *
     * @param result completed operation
     */
    void onSuccess(@NonNull T result);

    /**
     * This method will be invoked when operation on the device is completed with some error.
     *
     * @param error operation completion error
     */
    void onError(@NonNull CtrlOperationException error);

}
