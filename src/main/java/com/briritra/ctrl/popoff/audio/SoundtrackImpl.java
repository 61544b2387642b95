/*
 * Plays background music as layered loops that all run at once, switching between screens by
 * changing which layers are audible. preload loads every SoundResource on a worker thread; when
 * the last load completes, each sample starts looping at zero volume and the current Type's Mix is
 * applied. play only records the Type and sets volumes, so a Type chosen while loading, paused or
 * muted takes effect later. The audio preference drives muting through apply, and the streams
 * array is locked whenever ids are swapped or volumes set.
 */
package com.briritra.ctrl.popoff.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.state.AudioPref;
import com.briritra.ctrl.popoff.state.AudioPrefFactory;

import java.util.EnumMap;
import java.util.Map;

import ru.noties.debug.Debug;
import ru.noties.maqueta.MaquetaListener;

class SoundtrackImpl extends Soundtrack implements MaquetaListener<AudioPref> {

    private static final SoundResource[] RESOURCES = SoundResource.values();
    /**
     * Every Type value gets an entry below, so the lookup in applyVolume never yields null.
     */
    private static final Map<Type, Mix> TYPE_MIX_MAP = new EnumMap<>(Type.class);

    static {
        TYPE_MIX_MAP.put(Type.DEVICE_SELECT, Mix.of(SoundResource.CHORD_PLUCK, SoundResource.PAD, SoundResource.KICK_SLOW));
        TYPE_MIX_MAP.put(Type.DIFFICULTY_SELECT, Mix.of(SoundResource.CHORD_PLUCK, SoundResource.KICK_SLOW, SoundResource.PAD, SoundResource.SNARE_SLOW, SoundResource.HAT));
        TYPE_MIX_MAP.put(Type.LEADER_BOARD, Mix.of(SoundResource.PAD, SoundResource.KICK_SLOW, SoundResource.SNARE_SLOW));
        TYPE_MIX_MAP.put(Type.LEVEL, Mix.of(SoundResource.BASS, SoundResource.CHORD_PLUCK, SoundResource.HAT, SoundResource.KICK, SoundResource.PAD, SoundResource.PIANO, SoundResource.SNARE));
        TYPE_MIX_MAP.put(Type.LEVEL_LOSE, Mix.of(SoundResource.PAD, SoundResource.KICK_SLOW, SoundResource.SNARE_SLOW));
        TYPE_MIX_MAP.put(Type.IDENTITY_INPUT, Mix.of(SoundResource.PAD));
        TYPE_MIX_MAP.put(Type.LEVEL_PAUSE, Mix.of(SoundResource.CHORD_PLUCK, SoundResource.PAD));
        TYPE_MIX_MAP.put(Type.LEVEL_CONFIRM_QUIT, Mix.of(SoundResource.CHORD_PLUCK, SoundResource.PAD));
        TYPE_MIX_MAP.put(Type.START, Mix.of(SoundResource.CHORD_PLUCK, SoundResource.KICK_SLOW, SoundResource.PAD, SoundResource.SNARE_SLOW));
        TYPE_MIX_MAP.put(Type.LEVEL_WIN, Mix.of(SoundResource.CHORD_PLUCK, SoundResource.PAD, SoundResource.KICK_SLOW, SoundResource.SNARE_SLOW, SoundResource.HAT));
    }

    /**
     * No bits set, so every layer is silenced.
     */
    private static final Mix MIX_MUTE = Mix.of();

    private final Context context;
    private final SoundPool soundPool;
    /**
     * Holds per-resource ids keyed by ordinal: sample ids while loading, stream ids after the last
     * load completes; 0 marks a resource that did not load or start.
     */
    private final SparseIntArray streams = new SparseIntArray(TYPE_MIX_MAP.size());

    private AudioPref audioPref;

    private boolean loading;
    private boolean muted = true;
    private boolean paused;
    /**
     * Last requested type, null until the first play; null selects MIX_MUTE.
     */
    private Type type;

    SoundtrackImpl(@NonNull Context context) {
        this.context = context;
        this.soundPool = createSoundPool();
        this.audioPref = AudioPrefFactory.create(context);
        this.muted = !audioPref.enabled();

        this.audioPref.register(this);
    }

    @NonNull
    private SoundPool createSoundPool() {
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        return new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(RESOURCES.length)
                .build();
    }

    @Override
    public void preload() {
        // Loading starts only while no sample or stream ids are stored.
        synchronized (streams) {
            if (streams.size() == 0) {
                initializeStreams();
            }
        }
    }

    @Override
    public void play(@NonNull Type type) {
        // Recorded before the checks, so the completion callback or an unmute applies it later.
        this.type = type;
        if (!muted && !paused) {
            // The lock keeps applyVolume from reading streams while the completion callback swaps
            // ids.
            synchronized (streams) {
                if (!loading) {
                    applyVolume();
                }
            }
        }
    }

    @Override
    public void resume() {
        paused = false;
        if (!muted) {
            soundPool.autoResume();
        }
    }

    @Override
    public void pause() {
        paused = true;
        if (!muted) {
            soundPool.autoPause();
        }
    }

    @Override
    public void dispose() {
        soundPool.release();
    }

    private void initializeStreams() {
        loading = true;
        new Thread(() -> {
            // The listener is installed before any load starts, so no completion is missed.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                // Counts completions whatever their status, so loading clears once all nine have
                // reported.
                private int remaining = RESOURCES.length;

                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (--remaining == 0) {
                        synchronized (streams) {
                            loading = false;
                            // all tracks loop silently; the active mix only changes their volume.
                            // Each sample id is swapped for its stream id, which setVolume takes.
                            for (SoundResource resource : RESOURCES) {
                                streams.put(resource.ordinal(), play(streams.get(resource.ordinal())));
                            }
                            // Applies whichever type play recorded during loading.
                            applyVolume();
                        }
                    }
                }
            });
            for (SoundResource resource : RESOURCES) {
                // These are sample ids; the completion callback later replaces them with stream
                // ids.
                streams.put(resource.ordinal(), load(resource.resId));
            }
        }).start();
    }

    private int load(int track) {
        int sample = 0;
        try {
            sample = soundPool.load(context, track, 1);
        } catch (Throwable t) {
            Debug.e(t);
        }
        return sample;
    }

    private int play(int sample) {
        try {
            // Loop -1 repeats forever, starting at zero volume on both channels with priority 100;
            // sample 0 yields stream 0.
            return sample == 0 ? 0 : soundPool.play(sample, 0f, 0f, 100, -1, 1f);
        } catch (Throwable t) {
            Debug.e(t);
        }
        return 0;
    }

    private void applyVolume() {
        // Muted or no type yet gives the empty mix, so all volumes become 0.
        final Mix mix = muted || type == null ? MIX_MUTE : TYPE_MIX_MAP.get(type);
        for (SoundResource resource : RESOURCES) {
            // Layers are either fully on (1) or off (0).
            final float volume = mix.hasSoundResource(resource) ? 1 : 0;
            final int stream = streams.get(resource.ordinal());
            // Stream 0 means the resource never started, so it is skipped.
            if (stream != 0) {
                soundPool.setVolume(stream, volume, volume);
            }
        }
    }

    @Override
    public void apply(@NonNull AudioPref audioPref) {
        if (muted != !audioPref.enabled()) {
            muted = !muted;
            if (!paused) {
                if (muted) {
                    // Volumes are left as they are; autoPause halts every stream.
                    soundPool.autoPause();
                } else {
                    // Volumes are refreshed first, since play only recorded the type while muted.
                    applyVolume();
                    soundPool.autoResume();
                }
            }
        }
    }

    // bit set of SoundResource ordinals
    private static class Mix {
        @NonNull
        static Mix of(SoundResource... resources) {
            // For example, Mix.of(CHORD_PLUCK, PAD) sets bits 1 and 5, giving flag 34.
            int flag = 0;
            for (SoundResource resource : resources) {
                flag |= 1 << resource.ordinal();
            }
            return new Mix(flag);
        }

        private final int flag;
        private Mix(int flag) {
            this.flag = flag;
        }

        boolean hasSoundResource(@NonNull SoundResource resource) {
            // With flag 34, PAD (ordinal 5) gives (34 >> 5) & 1 = 1, true; HAT (ordinal 2) gives
            // (34 >> 2) & 1 = 0, false.
            return ((flag >> resource.ordinal()) & 1) == 1;
        }
    }

    /**
     * Ordinals index both streams and Mix bits; nine constants fit easily within an int.
     */
    private enum SoundResource {
        BASS(R.raw.bass),
        CHORD_PLUCK(R.raw.chord_pluck),
        HAT(R.raw.hat),
        KICK(R.raw.kick),
        KICK_SLOW(R.raw.kick_slow),
        PAD(R.raw.pad),
        PIANO(R.raw.piano),
        SNARE(R.raw.snare),
        SNARE_SLOW(R.raw.snare_slow),
        ;

        final int resId;
        SoundResource(int resId) {
            this.resId = resId;
        }
    }

}
