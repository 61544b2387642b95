/*
 * Public face of the background music player; each Type selects which layers of the music are
 * heard, preload loads them, and pause, resume and dispose follow the host's lifecycle.
 */
package com.briritra.ctrl.popoff.audio;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class Soundtrack {

    public enum Type {
        DEVICE_SELECT,
        DIFFICULTY_SELECT,
        LEADER_BOARD,
        LEVEL,
        LEVEL_LOSE,
        IDENTITY_INPUT,
        LEVEL_PAUSE,
        LEVEL_CONFIRM_QUIT,
        START,
        LEVEL_WIN,
    }

    @NonNull
    public static Soundtrack create(@NonNull Context context) {
        return new SoundtrackImpl(context);
    }

    /**
     * Package-private, so only classes in this package can extend it.
     */
    Soundtrack() {}

    public abstract void preload();

    public abstract void play(@NonNull Type type);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();

}
