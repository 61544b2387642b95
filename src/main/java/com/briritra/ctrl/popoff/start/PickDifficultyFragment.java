/*
 * A screen of three difficulty buttons. Each tap plays a button sound and reports the matching
 * Difficulty to the host through Callbacks. The app-bar home button hands off to the activity's
 * back handling. The host context supplies both Callbacks and AudioFxStore in onAttach, and those
 * fields are read again on every click.
 */
package com.briritra.ctrl.popoff.start;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.utils.CastUtils;

public class PickDifficultyFragment extends BaseFragment {

    public interface Callbacks {

        void onDifficultyPicked(@NonNull Difficulty difficulty);
    }

    private Callbacks callbacks;

    /**
     * Taken from the host context in onAttach and used for the click sound.
     */
    private AudioFxStore audioFxStore;

    @NonNull
    public static PickDifficultyFragment newInstance() {

        final Bundle args = new Bundle();

        final PickDifficultyFragment fragment = new PickDifficultyFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host context must implement both Callbacks and AudioFxStore.
        callbacks = CastUtils.castOrThrow(context, Callbacks.class);

        audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_difficulty, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The home button behaves exactly like the system back action.
        view.findViewById(R.id.app_bar_home).setOnClickListener(v -> getActivity().onBackPressed());

        // Each button id is bound to its Difficulty value here.
        click(view, R.id.pick_difficulty_easy, Difficulty.EASY);
        click(view, R.id.pick_difficulty_medium, Difficulty.MEDIUM);
        click(view, R.id.pick_difficulty_hard, Difficulty.HARD);
    }

    /**
     * Attaches a listener to the view with the given id inside the inflated layout. The local
     * class keeps the difficulty in its own field but reads callbacks and audioFxStore from the
     * fragment at click time, so it uses whatever the latest onAttach set.
     */
    private void click(@NonNull final View view, @IdRes final int id, @NonNull final Difficulty difficulty) {

        final class Click implements View.OnClickListener {

            private final Difficulty difficulty;

            Click(@NonNull Difficulty difficulty) {
                this.difficulty = difficulty;
            }

            @Override
            public void onClick(final View v) {

                audioFxStore.play(AudioFx.Type.BUTTON_HI);

                callbacks.onDifficultyPicked(difficulty);
            }
        }

        view.findViewById(id).setOnClickListener(new Click(difficulty));
    }
}
