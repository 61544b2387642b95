/*
 * Stores the custom login key and the PlayFab ID in a named private SharedPreferences file. A
 * missing value reads as an empty string rather than null. The setters return this so calls can be
 * chained. clear removes both keys together.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class PlayfabState {

    public static PlayfabState create(@NonNull Context context, @NonNull String name) {
        return new PlayfabState(context, name);
    }

    private final SharedPreferences preferences;

    private PlayfabState(@NonNull Context context, @NonNull String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String keyId() {
        // The empty default is what login checks with TextUtils.isEmpty to decide whether to
        // create an account.
        return preferences.getString("keyId", "");
    }

    public PlayfabState keyId(String value) {
        // apply saves asynchronously, so a read right after sees the new value before it is on
        // disk.
        preferences.edit()
                .putString("keyId", value)
                .apply();
        return this;
    }

    public String fabId() {
        return preferences.getString("fabId", "");
    }

    public PlayfabState fabId(String value) {
        preferences.edit()
                .putString("fabId", value)
                .apply();
        return this;
    }

    public void clear() {
        preferences.edit()
                .remove("keyId")
                .remove("fabId")
                .apply();
    }
}
