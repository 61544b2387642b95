/*
 * Reports whether the device has a connected active network by asking the system
 * ConnectivityManager. The class is abstract and its constructor is private, so it is used only
 * through the static check.
 */
package com.briritra.ctrl.android.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(@NonNull Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as not
        // connected.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private NetworkUtils() {
    }
}
