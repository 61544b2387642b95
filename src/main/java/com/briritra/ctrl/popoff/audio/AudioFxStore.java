/*
 * Narrow interface for requesting a short sound effect by type.
 */
package com.briritra.ctrl.popoff.audio;

import android.support.annotation.NonNull;

public interface AudioFxStore {
    void play(@NonNull AudioFx.Type type);
}
