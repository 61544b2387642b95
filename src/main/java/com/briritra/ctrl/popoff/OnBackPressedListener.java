/*
 * Back-press hook; returning true consumes the press.
 */
package com.briritra.ctrl.popoff;

public interface OnBackPressedListener {

    boolean onBackPressed();
}
