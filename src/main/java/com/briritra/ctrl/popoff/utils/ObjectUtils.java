/*
 * Runs a callback on a value only when the value is non-null, handing it over as a non-null
 * argument.
 */
package com.briritra.ctrl.popoff.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class ObjectUtils {

    public interface Apply<T> {
        void apply(@NonNull T it);
    }

    public static <T> void with(@Nullable final T who, @NonNull final Apply<T> apply) {
        // A null value skips the callback entirely.
        if (who != null) {
            apply.apply(who);
        }
    }

    private ObjectUtils() {}
}
