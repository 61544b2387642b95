/*
 * Public face of the sound-effect player; create returns the SoundPool-backed implementation, and
 * play stays silent until preload has loaded the samples, while pause, resume and dispose follow
 * the host's lifecycle.
 */
package com.briritra.ctrl.popoff.audio;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class AudioFx implements AudioFxStore {

    @NonNull
    public static AudioFx create(@NonNull Context context) {
        return new AudioFxImpl(context);
    }

    public enum Type {
        BUBBLE_POP,
        BUTTON_HI,
        BUTTON_LOW,
        DEVICE_CONNECTED,
        GAME_LOSE,
        GAME_WIN,
    }

    /**
     * Loads the samples in the background; play produces no sound before this has finished.
     */
    public abstract void preload();

    @Override
    public abstract void play(@NonNull Type type);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();
}
