package com.briritra.ctrl.android.sdk.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Exception class for checking and flashing device firmware.
 */
public class CtrlFirmwareException extends Exception {
    private final CtrlFirmwareError firmwareError;

    @PrivateApi
    CtrlFirmwareException(@NonNull CtrlFirmwareError firmwareError) {
        this(firmwareError, null);
    }

    @PrivateApi
    CtrlFirmwareException(@NonNull CtrlFirmwareError firmwareError, @Nullable Throwable cause) {
        this.firmwareError = firmwareError;
        // The super constructor used here leaves the cause unset, and initCause may run only once
        // per throwable, so a cause is attached here only when one is given.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * Returns error related to this firmware check or flash, {@link CtrlFirmwareError}.
     *
     * @return {@link CtrlFirmwareError} related to this firmware check or flash.
     */
    public CtrlFirmwareError firmwareError() {
        return firmwareError;
    }
}
