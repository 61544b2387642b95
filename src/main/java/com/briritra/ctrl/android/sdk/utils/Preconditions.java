/*
 * Fails fast on a null value by throwing IllegalStateException with the caller's message and a
 * NullPointerException as its cause; non-null values pass silently.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class Preconditions {
    public static <T> void checkNonNull(@Nullable final T instance,
                                        @NonNull final String nullMessage) {
        if (instance == null) {
            throw new IllegalStateException(nullMessage, new NullPointerException());
        }
    }

    private Preconditions() {
    }
}
