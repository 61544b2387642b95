/*
 * Toggles the audio preference on click and shows a volume-on or volume-off icon to match it. The
 * icon is set from the preference at construction and then kept in step through the listener's
 * apply while the view is attached. A click plays a button sound and flips the enabled flag,
 * leaving the icon change to apply.
 */
package com.briritra.ctrl.popoff.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.AudioPref;
import com.briritra.ctrl.popoff.state.AudioPrefFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

import ru.noties.debug.Debug;
import ru.noties.maqueta.MaquetaListener;

public class VolumeButton extends ImageView implements MaquetaListener<AudioPref> {

    private AudioPref audioPref;

    public VolumeButton(final Context context) {
        super(context);
        init(context, null);
    }

    public VolumeButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings("ConstantConditions")
    private void init(final Context context, @Nullable final AttributeSet attrs) {

        final AudioFxStore audioFxStore;
        // In the layout editor no store is fetched; otherwise the hosting context must implement
        // AudioFxStore, or castOrThrow throws IllegalStateException.
        if (isInEditMode()) {
            audioFxStore = null;
        } else {
            audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
        }

        audioPref = AudioPrefFactory.create(context);

        // Make sure the state is displayed correctly on init
        //   audioPref will be added as a listener in onAttachedToWindow(),
        //   but we need the state setup now.
        applyState(!audioPref.enabled());

        setOnClickListener(v -> {
            audioFxStore.play(AudioFx.Type.BUTTON_HI);
            // The icon is not set here; it changes when apply receives the updated preference.
            audioPref.enabled(!audioPref.enabled());
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        audioPref.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before calling super, the reverse of onAttachedToWindow, which registers
        // after super.
        audioPref.unregister(this);

        super.onDetachedFromWindow();
    }

    /** Apply the correct drawable resource given the mute state */
    private void applyState(boolean mute) {
        Debug.i(mute);
        // Muted means the preference is disabled, so callers pass the negation of enabled().
        setImageResource(mute ? R.drawable.ic_volume_off_24dp : R.drawable.ic_volume_up_24dp);
    }

    @Override
    public void apply(@NonNull final AudioPref audioPref) {
        applyState(!audioPref.enabled());
    }
}
