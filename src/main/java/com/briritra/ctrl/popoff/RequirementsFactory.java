/*
 * Declares a factory that builds a non-null CtrlRequirements from the given callbacks.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.requirements.CtrlRequirements;

public interface RequirementsFactory {

    @NonNull
    CtrlRequirements create(@NonNull final CtrlRequirements.Callbacks callbacks);
}
