/*
 * Provides tagged loggers over android.util.Log, filtered by one static threshold that every
 * logger shares. getLogger builds a new CtrlLogImpl on each call. Its methods route to log or
 * logThrowable, which check isLoggable before formatting or writing anything.
 */
package com.briritra.ctrl.android.sdk;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.Locale;

@SuppressWarnings("unused")
public abstract class CtrlLog {
    /**
     * Defaults to NONE, so nothing is logged until setLevel raises it.
     */
    private static Level sLevel = Level.NONE;

    static final Object[] EMPTY = new Object[0];

    /**
     * Declaration order matters: ordinals 0 to 3 rise in verbosity, and isLoggable compares them.
     */
    public enum Level {
        NONE, ERROR, WARNING, INFO
    }

    /**
     * Sets the {@link Level} priority to use.
     *
     * @param level The {@link Level} priority to use.
     */
    public static void setLevel(@NonNull Level level) {
        sLevel = level;
    }

    @PrivateApi
    @NonNull
    public static CtrlLog getLogger(@NonNull Class<?> type) {
        return getLogger(type.getSimpleName());
    }

    @PrivateApi
    @NonNull
    public static CtrlLog getLogger(@NonNull String tag) {
        return new CtrlLogImpl(tag);
    }

    @PrivateApi
    CtrlLog() {
    }

    @PrivateApi
    public boolean isLoggable(@NonNull Level level) {
        // NONE is never loggable; any other level passes when its ordinal is at most the
        // threshold's. With WARNING (2) set, ERROR (1) and WARNING pass but INFO (3) does not.
        return Level.NONE != level && level.ordinal() <= sLevel.ordinal();
    }

    @PrivateApi
    public abstract void error(@NonNull String message);

    @PrivateApi
    public abstract void error(@NonNull Throwable throwable);

    @PrivateApi
    public abstract void error(@NonNull String message, Object... args);

    @PrivateApi
    public abstract void warning(@NonNull String message);

    @PrivateApi
    public abstract void warning(@NonNull String message, Object... args);

    @PrivateApi
    public abstract void info(@NonNull String message);

    @PrivateApi
    public abstract void info(@NonNull String message, Object... args);

    @PrivateApi
    @SuppressLint("LogTagMismatch")
    void logThrowable(@NonNull String tag, @NonNull Throwable throwable) {
        if (isLoggable(Level.ERROR)) {
            // Passes no message text, only the throwable.
            Log.e(tag, null, throwable);
        }
    }

    @PrivateApi
    @SuppressLint("LogTagMismatch")
    void log(@NonNull Level level, @NonNull String tag, @NonNull String message,
             @Nullable Object[] args) {
        if (isLoggable(level)) {
            final String msg = message(message, args);
            switch (level) {
                case ERROR:
                    Log.e(tag, msg);
                    break;
                case WARNING:
                    Log.w(tag, msg);
                    break;
                case INFO:
                    Log.i(tag, msg);
                    break;
                // NONE never gets here because isLoggable rejects it, so this only catches a Level
                // that has no case above.
                default:
                    throw new IllegalStateException("Unexpected Level: " + level);
            }
        }
    }

    @PrivateApi
    private static String message(@NonNull String message, @Nullable Object[] args) {
        // Formats only when arguments exist, so a message with a literal % and no arguments is
        // logged unchanged instead of going through String.format. Locale.US keeps number
        // formatting the same whatever the device locale.
        if (args != null && args.length != 0) {
            message = String.format(Locale.US, message, args);
        }
        return message;
    }
}
