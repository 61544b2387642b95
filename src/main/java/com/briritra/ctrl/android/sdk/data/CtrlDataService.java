/*
 * Entry point for data updates: observe puts the connection, a fresh parser and the listener into
 * a CtrlDataServiceImpl and returns that as a CtrlDisposable.
 */
package com.briritra.ctrl.android.sdk.data;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.CtrlDisposable;
import com.briritra.ctrl.android.sdk.connection.CtrlConnection;

public abstract class CtrlDataService {

    @NonNull
    public static CtrlDisposable observe(@NonNull CtrlConnection connection, @NonNull OnDataUpdatedListener listener) {

        return new CtrlDataServiceImpl(connection, CtrlDataParser.create(), listener);
    }

    CtrlDataService() {

    }

    public interface OnDataUpdatedListener {

        void onCtrlDataUpdated(@NonNull CtrlData data);
    }
}
