/*
 * Casts an object to a requested type after a runtime check, failing fast with an
 * IllegalStateException that names both classes.
 */
package com.briritra.ctrl.popoff.utils;

import android.support.annotation.NonNull;

public abstract class CastUtils {

    public static <T> T castOrThrow(
            @NonNull final Object who,
            @NonNull final Class<T> type) {

        // isAssignableFrom also accepts subclasses and interface implementers, not just the exact
        // class.
        if (!type.isAssignableFrom(who.getClass())) {
            throw new IllegalStateException(String.format("Object %s must be instanceof %s", who.getClass().getName(), type.getName()));
        }

        //noinspection unchecked
        return (T) who;
    }

    private CastUtils() {}
}
