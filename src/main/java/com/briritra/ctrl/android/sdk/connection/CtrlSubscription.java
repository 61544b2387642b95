package com.briritra.ctrl.android.sdk.connection;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Returned when subscribing to updates; call unsubscribe() once the updates are no longer needed.
 */
@PrivateApi
public interface CtrlSubscription {

    /**
     * Unsubscribes from receiving the updates.
     */
    void unsubscribe();
}
