/*
 * Wraps a failed GATT operation with a CtrlOperationError code and an optional printf-style
 * message; every constructor funnels into the three-argument one, which builds the message once.
 */
package com.briritra.ctrl.android.sdk.operation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.Locale;

public class CtrlOperationException extends Exception {

    /**
     * Shared empty argument array, so the shorter constructors pass no parameters and their
     * message stays unformatted.
     */
    private static final Object[] EMPTY = {};

    private final CtrlOperationError operationError;

    @PrivateApi
    public CtrlOperationException(@NonNull CtrlOperationError operationError) {
        this(operationError, null, EMPTY);
    }

    @PrivateApi
    public CtrlOperationException(@NonNull CtrlOperationError operationError,
                                  @Nullable String message) {
        this(operationError, message, EMPTY);
    }

    @PrivateApi
    public CtrlOperationException(@NonNull CtrlOperationError operationError,
                                  @Nullable String message, Object... params) {
        super(createMessage(message, params));
        this.operationError = operationError;
    }

    public CtrlOperationError operationError() {
        return operationError;
    }

    @PrivateApi
    private static String createMessage(@Nullable String message, @Nullable Object[] params) {
        String result = null;
        if (message != null && message.length() != 0) {
            if (params == null || params.length == 0) {
                result = message;
            } else {
                result = String.format(Locale.US, message, params);
            }
        }
        return result;
    }
}
