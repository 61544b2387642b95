/*
 * A package-private holder of two identifier strings, keyId and fabId.
 */
package com.briritra.ctrl.popoff.playfab;

class PlayfabMaqueta {

    String keyId;
    String fabId;
}
