/*
 * Declares one package-private boolean field, enabled, and no methods.
 */
package com.briritra.ctrl.popoff.state;

@SuppressWarnings("unused")
class AudioMaqueta {

    boolean enabled;
}
