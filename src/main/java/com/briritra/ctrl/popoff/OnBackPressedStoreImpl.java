/*
 * Keeps back-press listeners in the order they were registered and asks them one by one. The first
 * listener that returns true consumes the press, and the rest are not asked.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class OnBackPressedStoreImpl implements OnBackPressedListener, OnBackPressedStore {

    private final List<OnBackPressedListener> listeners = new ArrayList<>(3);

    @Override
    public boolean onBackPressed() {

        boolean result = false;

        for (OnBackPressedListener listener : listeners) {
            if (listener.onBackPressed()) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public void registerOnBackPressedListener(@NonNull OnBackPressedListener listener) {
        // Registering the same listener twice keeps both entries, and each unregister removes only
        // one of them.
        listeners.add(listener);
    }

    @Override
    public void unregisterOnBackPressedListener(@NonNull OnBackPressedListener listener) {
        listeners.remove(listener);
    }
}
