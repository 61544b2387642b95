/*
 * Audio stand-in, not app code (test scope): a shadow of android.media.SoundPool, registered in
 * src/test/resources/robolectric.properties. Robolectric's SoundPool never reports a load as
 * complete; here, as the platform's decoder does, each raw resource is decoded (the JDK's WAV
 * reader) and its load reported on the main looper, successful only if it decodes. Playbacks are
 * recorded by Robolectric's ShadowSoundPool; played() looks through every pool made so far. Each
 * play gets its own stream id, and volume() tells the volume last set on a resource's stream.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;

@Implements(SoundPool.class)
public class AudioSoundPool extends ShadowSoundPool {

    private static final List<AudioSoundPool> POOLS = new CopyOnWriteArrayList<>();
    private static final Map<Integer, Float> VOLUMES = new ConcurrentHashMap<>();

    private final Map<Integer, Integer> sampleResources = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> streamResources = new ConcurrentHashMap<>();
    private int lastStreamId = 1000; // stream ids, unlike sample ids, as on the platform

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

    /**
     * The left volume last set on a stream of the raw resource, 0 if none was set.
     */
    public static float volume(int resId) {
        return VOLUMES.getOrDefault(resId, 0f);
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
        sampleResources.put(sampleId, resId);
        final boolean decoded = decodes(context, resId);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, decoded));
        return sampleId;
    }

    @Override
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
        final int streamId = ++lastStreamId;
        streamResources.put(streamId, sampleResources.getOrDefault(soundID, 0));
        _setVolume(streamId, leftVolume, rightVolume);
        return streamId;
    }

    @Implementation
    protected void _setVolume(int streamID, float leftVolume, float rightVolume) {
        final Integer resId = streamResources.get(streamID);
        if (resId != null) {
            VOLUMES.put(resId, leftVolume);
        }
    }

    private static boolean decodes(Context context, int resId) {
        try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(resId))) {
            return AudioSystem.getAudioInputStream(in).getFrameLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
