/*
 * Contract for a holder that can hand back a Libgdx instance, which may be absent, and accept a
 * new one.
 */
package com.briritra.ctrl.popoff.game;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface LibgdxStore {

    @Nullable Libgdx provideLibgdx();
    void setLibgdx(@NonNull Libgdx libgdx);
}
