/*
 * Audio stand-in, not app code (test scope): a shadow of android.media.SoundPool, registered in
 * src/test/resources/robolectric.properties. Robolectric's SoundPool never reports a load as
 * complete; here, as the platform's decoder does, each raw resource is decoded (the JDK's WAV
 * reader) and its load reported on the main looper, successful only if it decodes. Playbacks are
 * recorded by Robolectric's ShadowSoundPool; played() looks through every pool made so far.
 */
package com.briritra.ctrl.host.audio;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;

@Implements(SoundPool.class)
public class AudioSoundPool extends ShadowSoundPool {

    private static final List<AudioSoundPool> POOLS = new CopyOnWriteArrayList<>();

    /**
     * Whether any pool has played the raw resource.
     */
    public static boolean played(int resId) {
        for (AudioSoundPool pool : POOLS) {
            if (pool.wasResourcePlayed(resId)) {
                return true;
            }
        }
        return false;
    }

    public static void clear() {
        for (AudioSoundPool pool : POOLS) {
            pool.clearPlayed();
        }
    }

    @Override
    @Implementation
    protected int load(Context context, int resId, int priority) {
        if (!POOLS.contains(this)) {
            POOLS.add(this);
        }
        final int sampleId = super.load(context, resId, priority);
        final boolean decoded = decodes(context, resId);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, decoded));
        return sampleId;
    }

    private static boolean decodes(Context context, int resId) {
        try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(resId))) {
            return AudioSystem.getAudioInputStream(in).getFrameLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
