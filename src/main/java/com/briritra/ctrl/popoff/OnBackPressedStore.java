/*
 * Registration point for back-press listeners that MainActivity asks before its own back handling.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

public interface OnBackPressedStore {

    void registerOnBackPressedListener(@NonNull final OnBackPressedListener listener);

    void unregisterOnBackPressedListener(@NonNull final OnBackPressedListener listener);
}
