/*
 * Plays short sound effects from one SoundPool, loading each sample once and firing it on demand.
 * preload loads every AudioFxResource on a worker thread, and play stays silent until the
 * load-complete callback has counted all of them. play is also silent while the audio preference
 * mutes it or while paused. apply reacts to preference changes, and pause and resume wrap
 * SoundPool's autoPause and autoResume. Sample ids live in samples, keyed by resource ordinal,
 * with 0 meaning none.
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

import java.util.Random;

import ru.noties.debug.Debug;
import ru.noties.maqueta.MaquetaListener;

class AudioFxImpl extends AudioFx implements MaquetaListener<AudioPref> {

    /**
     * Count of the BUBBLE_POP variants; they must stay the first five AudioFxResource constants,
     * since playSound indexes RESOURCES directly.
     */
    private static final int BUBBLE_POP_SOUNDS = 5;

    /**
     * Eight constants; this sizes both the pool's stream limit and samples.
     */
    private static final AudioFxResource[] RESOURCES = AudioFxResource.values();

    private final Context context;
    private final SoundPool soundPool;
    private final AudioPref audioPref;
    private final SparseIntArray samples = new SparseIntArray(RESOURCES.length);
    private final Random random = new Random();

    private boolean loading;
    private boolean muted;
    private boolean paused;

    AudioFxImpl(@NonNull Context context) {
        this.context = context;
        this.soundPool = createSoundPool();

        this.audioPref = AudioPrefFactory.create(context);
        // The starting mute state comes from the preference, and registering makes later changes
        // arrive through apply.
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
        loading = true;
        new Thread(() -> {
            // The listener is installed before any load starts, so no completion is missed.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                // Counts completions whatever their status, so loading clears once all eight have
                // reported.
                int remaining = RESOURCES.length;
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    if (--remaining == 0) {
                        loading = false;
                    }
                }
            });
            for (AudioFxResource resource : RESOURCES) {
                samples.put(resource.ordinal(), load(resource));
            }
        }).start();
    }

    @Override
    public void play(@NonNull Type type) {
        // While loading, samples may be partly filled, so nothing plays until every load has
        // completed.
        if (!muted && !paused && !loading) {
            playSound(type);
        }
    }

    @Override
    public void pause() {
        paused = true;
        // Skipped while muted, because play starts nothing then and apply already auto-pauses on
        // muting.
        if (!muted) {
            soundPool.autoPause();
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
    public void dispose() {
        soundPool.release();
    }

    @Override
    public void apply(@NonNull AudioPref audioPref) {
        // True only when the preference differs from the current state, so repeated notifications
        // change nothing.
        if (muted != !audioPref.enabled()) {
            muted = !muted;
            // While paused only the flag flips; resume decides later whether the pool restarts.
            if (!paused) {
                if (muted) {
                    soundPool.autoPause();
                } else {
                    soundPool.autoResume();
                }
            }
        }
    }

    private void playSound(@NonNull Type type) {
        switch (type) {
            case BUBBLE_POP:
                // random.nextInt(5) yields 0 to 4; for example 3 selects RESOURCES[3],
                // BUBBLE_POP_4.
                play(RESOURCES[random.nextInt(BUBBLE_POP_SOUNDS)]);
                break;
            case BUTTON_HI:
                play(AudioFxResource.BUTTON_HI);
                break;
            case BUTTON_LOW:
                play(AudioFxResource.BUTTON_LOW);
                break;
            case DEVICE_CONNECTED:
                play(AudioFxResource.DEVICE_CONNECTED);
                break;
        }
    }

    private int load(@NonNull AudioFxResource audioFxResource) {
        int sample = 0;
        try {
            // Priority 99; if load throws, 0 is returned and play later skips this resource.
            sample = soundPool.load(context, audioFxResource.resId, 99);
        } catch (Throwable t) {
            Debug.e(t);
        }
        return sample;
    }

    private void play(@NonNull AudioFxResource audioFxResource) {
        final int sample = samples.get(audioFxResource.ordinal());
        // 0 means the load failed or no id is stored, since SparseIntArray.get returns 0 for a
        // missing key.
        if (sample != 0) {
            // Same volume on both channels, no loop (0) and normal rate (1.f).
            soundPool.play(sample, audioFxResource.volume, audioFxResource.volume, 99, 0, 1.f);
        }
    }

    /**
     * Each constant pairs a playback volume from 0 to 1 with a raw resource; the pop variants play
     * at 0.3.
     */
    private enum AudioFxResource {
        BUBBLE_POP_1(.3f, R.raw.pop1),
        BUBBLE_POP_2(.3f, R.raw.pop2),
        BUBBLE_POP_3(.3f, R.raw.pop3),
        BUBBLE_POP_4(.3f, R.raw.pop4),
        BUBBLE_POP_5(.3f, R.raw.pop5),
        BUTTON_HI(1.f, R.raw.button_hi),
        BUTTON_LOW(.8f, R.raw.button_low),
        DEVICE_CONNECTED(1.f, R.raw.feedback1),
        ;

        final float volume;
        final int resId;

        AudioFxResource(float volume, int resId) {
            this.volume = volume;
            this.resId = resId;
        }
    }
}
