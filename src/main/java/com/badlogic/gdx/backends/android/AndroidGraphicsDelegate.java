package com.badlogic.gdx.backends.android;

import android.support.annotation.NonNull;

/**
 * Gives access from outside the package to a few internals of
 * {@link AndroidGraphics}.
 */
@SuppressWarnings("WeakerAccess")
public abstract class AndroidGraphicsDelegate {
    /**
     * The constructor is private and the class abstract, so it is never instantiated; only the
     * static methods are used.
     */
    private AndroidGraphicsDelegate() {
        // utility
    }

    /**
     * @param value the new value of {@code AndroidGraphics.enforceContinuousRendering}.
     */
    public static void enforceContinuousRendering(boolean value) {
        // The flag is static, so this affects every AndroidGraphics instance at once.
        AndroidGraphics.enforceContinuousRendering = value;
    }

    /**
     * @return true if enforce continuous rendering is active.
     */
    public static boolean enforceContinuousRendering() {
        return AndroidGraphics.enforceContinuousRendering;
    }

    /**
     * @param graphics to pause.
     */
    public static void pause(@NonNull AndroidGraphics graphics) {
        graphics.pause();
    }

    /**
     * Forwards to the given instance, like pause.
     */
    public static void resume(@NonNull AndroidGraphics graphics) {
        graphics.resume();
    }

    /**
     * @param graphics Android Graphics to destroy.
     */
    public static void destroy(@NonNull AndroidGraphics graphics) {
        graphics.destroy();
    }
}
