/*
 * Binds a tag to a CtrlLog and forwards each call with the matching Level. Plain-message overloads
 * pass EMPTY so no formatting is attempted, and the Throwable overload logs at ERROR level through
 * logThrowable.
 */
package com.briritra.ctrl.android.sdk;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
class CtrlLogImpl extends CtrlLog {
    /**
     * Tag used on every android.util.Log call from this logger; it is the class's simple name when
     * created through getLogger(Class).
     */
    private final String tag;

    CtrlLogImpl(@NonNull String tag) {
        this.tag = tag;
    }

    @Override
    public void error(@NonNull Throwable throwable) {
        logThrowable(tag, throwable);
    }

    @Override
    public void error(@NonNull String message) {
        log(Level.ERROR, tag, message, EMPTY);
    }

    @Override
    public void error(@NonNull String message, Object... args) {
        log(Level.ERROR, tag, message, args);
    }

    @Override
    public void warning(@NonNull String message) {
        log(Level.WARNING, tag, message, EMPTY);
    }

    @Override
    public void warning(@NonNull String message, Object... args) {
        log(Level.WARNING, tag, message, args);
    }

    @Override
    public void info(@NonNull String message) {
        log(Level.INFO, tag, message, EMPTY);
    }

    @Override
    public void info(@NonNull String message, Object... args) {
        log(Level.INFO, tag, message, args);
    }
}
