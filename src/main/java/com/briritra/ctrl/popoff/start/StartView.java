/*
 * A vertical layout with start, device and leaderboard buttons plus a tooltip. Each click plays a
 * button sound and forwards the request through ObjectUtils.with together with the callbacks
 * field, which may still be unset. The device button's meaning depends on hasDevice: it asks to
 * disconnect when a device is connected and to open the device screen otherwise. setHasDevice
 * keeps the start button's enabled state, the device icon and the tooltip in step with that flag.
 */
package com.briritra.ctrl.popoff.start;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.utils.CastUtils;
import com.briritra.ctrl.popoff.utils.ObjectUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StartView extends LinearLayout {

    public interface Callbacks {

        void onStartRequested();

        void onDeviceRequested();

        void onLeaderBoardsRequested();

        void disconnectDevice();
    }

    // Stays false until setHasDevice is called, so the device button first requests the device
    // screen.
    private boolean hasDevice;

    private TextView tooltip;
    private ImageView deviceButton;
    private View startButton;

    private Callbacks callbacks;

    public StartView(Context context) {
        super(context);
        init(context, null);
    }

    public StartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, @Nullable AttributeSet attrs) {

        setOrientation(LinearLayout.VERTICAL);

        inflate(context, R.layout.view_start, this);

        // Outside layout-editor preview, the host context must implement AudioFxStore.
        final AudioFxStore store = isInEditMode() ? null : CastUtils.castOrThrow(context, AudioFxStore.class);

        tooltip = findViewById(R.id.start_tooltip);
        deviceButton = findViewById(R.id.view_start_device);
        startButton = findViewById(R.id.view_start_start_button);

        final View leaderboards = findViewById(R.id.view_start_leader_boards);

        startButton.setOnClickListener(v -> {

            store.play(AudioFx.Type.BUTTON_HI);

            ObjectUtils.with(callbacks, Callbacks::onStartRequested);
        });

        // Unlike the other two buttons, this one plays its sound inside the ObjectUtils.with
        // block.
        deviceButton.setOnClickListener(v -> ObjectUtils.with(callbacks, callbacks -> {

            store.play(AudioFx.Type.BUTTON_HI);

            if (hasDevice) {
                callbacks.disconnectDevice();
            } else {
                callbacks.onDeviceRequested();
            }
        }));

        leaderboards.setOnClickListener(v -> {

            store.play(AudioFx.Type.BUTTON_HI);

            ObjectUtils.with(callbacks, Callbacks::onLeaderBoardsRequested);
        });
    }

    public void setHasDevice(boolean hasDevice) {

        this.hasDevice = hasDevice;

        // Start is enabled only while a device is connected.
        startButton.setEnabled(hasDevice);

        // icons and tooltip

        final int icon;
        if (hasDevice) {
            icon = R.drawable.ic_disconnect_device;
        } else {
            icon = R.drawable.ic_add_device;
        }

        deviceButton.setImageResource(icon);

        final CharSequence tooltipText;
        // With no device, the tooltip prompts the user to connect one; with a device, it is
        // cleared.
        if (!hasDevice) {
            tooltipText = getResources().getString(R.string.start_connect_your_device);
        } else {
            tooltipText = null;
        }

        setTooltip(tooltipText);
    }

    public void setTooltip(@Nullable CharSequence text) {
        tooltip.setText(text);
        // Null or empty text makes the tooltip INVISIBLE, which keeps its layout space, unlike
        // GONE.
        final int visibility = text != null && text.length() != 0 ? VISIBLE : INVISIBLE;
        tooltip.setVisibility(visibility);
    }

    public void setCallbacks(@NonNull Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
