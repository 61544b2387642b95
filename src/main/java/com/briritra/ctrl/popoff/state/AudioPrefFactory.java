/*
 * Builds AudioPref objects backed by one fixed preferences file name; the private constructor
 * prevents instantiation.
 */
package com.briritra.ctrl.popoff.state;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class AudioPrefFactory {

    public static AudioPref create(@NonNull Context context) {

        return AudioPref.create(context, "adp.mp3");
    }

    private AudioPrefFactory() {

    }
}
