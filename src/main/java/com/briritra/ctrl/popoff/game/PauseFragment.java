/*
 * Pause dialog shown over the game. On attach it takes three collaborators from the host context:
 * callbacks for resume and quit, a back-press registry and a sound player. When the view is
 * created, the OK button is tinted for the difficulty stored in state and both buttons are wired
 * to play a sound and report to the host. Back presses are captured only while the view exists,
 * and they resume the game.
 */
package com.briritra.ctrl.popoff.game;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.GameResources;
import com.briritra.ctrl.popoff.OnBackPressedListener;
import com.briritra.ctrl.popoff.OnBackPressedStore;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

public class PauseFragment extends BaseFragment implements OnBackPressedListener {

    private Callbacks callbacks;
    private OnBackPressedStore onBackPressedStore;
    private AudioFxStore audioFxStore;

    public interface Callbacks {
        void onPauseDialogResume();
        void onPauseDialogQuit();
    }

    /**
     * The argument bundle is empty but still set, so getArguments returns a bundle.
     */
    public static PauseFragment newInstance() {
        final Bundle bundle = new Bundle();
        final PauseFragment fragment = new PauseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement all three interfaces. They are looked up once per attach
        // and then used by the click handlers and by back handling.
        callbacks = CastUtils.castOrThrow(context, Callbacks.class);
        onBackPressedStore = CastUtils.castOrThrow(context, OnBackPressedStore.class);
        audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pause, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Difficulty is read from stored state each time the view is created, so the OK button's
        // colours follow the current difficulty. The cancel button is left untinted.
        final Difficulty difficulty = StateFactory.create(getContext()).difficulty();
        final int tintColor = GameResources.tintColor(getContext(), difficulty);
        final int actionBg = GameResources.actionButtonBackground(difficulty);

        // The cancel button quits the game. Its sound is started before the host callback runs.
        view.findViewById(R.id.dialog_button_cancel).setOnClickListener((v) -> {
            audioFxStore.play(AudioFx.Type.BUTTON_LOW);
            callbacks.onPauseDialogQuit();
        });

        final TextView ok = view.findViewById(R.id.dialog_button_ok);
        ok.setTextColor(tintColor);
        ok.setBackgroundResource(actionBg);
        ok.setOnClickListener((v) -> {
            audioFxStore.play(AudioFx.Type.BUTTON_HI);
            callbacks.onPauseDialogResume();
        });

        // Paired with the unregister call in onDestroyView, so this listener is registered only
        // while the dialog view exists.
        onBackPressedStore.registerOnBackPressedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onBackPressedStore.unregisterOnBackPressedListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // Back acts like the OK button but plays no sound. It returns true to report the press as
        // handled.
        callbacks.onPauseDialogResume();
        return true;
    }

}
