/*
 * Supplies a non-null SpinController whose listeners receive spin events.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

public interface SpinControllerProvider {

    @NonNull SpinController provide();

}
