/*
 * Runs a callable and returns its result, or the given default when it throws any Exception;
 * Errors still propagate, and a null result is returned as is.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.concurrent.Callable;

@PrivateApi
public abstract class ObjectUtils {
    public static <T> T tryWith(@NonNull Callable<T> callable, T defValue) {
        T result;
        try {
            result = callable.call();
        } catch (Exception ignore) {
            result = defValue;
        }
        return result;
    }

    private ObjectUtils() {
    }
}
