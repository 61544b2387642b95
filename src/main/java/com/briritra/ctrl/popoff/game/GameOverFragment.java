/*
 * Shows the game-over dialog. It reads the difficulty, round score and total score from State,
 * then tints the failure label, the icon and the try-again button with the difficulty's colour.
 * Three buttons call the host's Callbacks after playing a sound: quit uses the low tone, while
 * try-again and leaderboard use the high tone. The host context must implement Callbacks and
 * AudioFxStore, which onAttach resolves.
 */
package com.briritra.ctrl.popoff.game;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.GameResources;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

public class GameOverFragment extends BaseFragment {

  public interface Callbacks {
    void onGameOverTryAgain();

    void onGameOverQuit();

    void onGameOverShowLeaderBoard();
  }

  private Callbacks callbacks;
  private AudioFxStore audioFxStore;

  public static GameOverFragment newInstance() {
    Bundle bundle = new Bundle();
    GameOverFragment fragment = new GameOverFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    // The listeners in onViewCreated use both fields without null checks, relying on attach
    // running before view creation.
    callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_game_over, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // State is read once when the view is built. Unlike GameWinFragment, no listener is
    // registered, so the shown scores do not update afterwards.
    State state = StateFactory.create(getContext());

    Difficulty difficulty = state.difficulty();
    int tintColor = GameResources.tintColor(getContext(), difficulty);
    int tryAgainBackgroundResId = GameResources.actionButtonBackground(difficulty);

    TextView roundFailedLabel = view.findViewById(R.id.game_over_round_failed_label);
    ImageView roundFailedIcon = view.findViewById(R.id.game_over_round_failed_icon);
    TextView score = view.findViewById(R.id.game_over_score);
    TextView totalScore = view.findViewById(R.id.game_over_total_score);

    roundFailedLabel.setTextColor(tintColor);
    // SRC_IN paints the tint over the icon's opaque pixels and keeps its alpha shape.
    roundFailedIcon.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
    score.setText(String.valueOf(state.score()));
    totalScore.setText(String.valueOf(state.totalScore()));

    // In this dialog the cancel button means quitting the game, not just dismissing the dialog.
    View cancel = view.findViewById(R.id.dialog_button_cancel);
    cancel.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_LOW);
      callbacks.onGameOverQuit();
    });

    TextView tryAgain = view.findViewById(R.id.dialog_button_ok);
    tryAgain.setTextColor(tintColor);
    tryAgain.setBackgroundResource(tryAgainBackgroundResId);
    tryAgain.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_HI);
      callbacks.onGameOverTryAgain();
    });

    View leaderBoards = view.findViewById(R.id.game_over_leader_boards);
    leaderBoards.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_HI);
      callbacks.onGameOverShowLeaderBoard();
    });
  }
}
