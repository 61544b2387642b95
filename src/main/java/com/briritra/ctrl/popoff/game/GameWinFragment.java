/*
 * Shows the round-won dialog with a score breakdown from its arguments and a live total from
 * State. newInstance copies four numbers from Score into the arguments bundle. onViewCreated reads
 * them back and compares the passed total with the stored best for the current difficulty to
 * decide on the new-high-score label. It also registers a State listener so the total view follows
 * later changes. Each button plays a sound, then calls the host for quit, next round or
 * leaderboard.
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
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

public class GameWinFragment extends BaseFragment {

  public interface Callbacks {
    void onGameWinQuit();

    void onGameWinNext();

    void onGameWinShowLeaderBoard();
  }

  /**
   * ARG_SCORE holds score.totalScore(), not score.score(). The round score is kept under
   * ARG_ROUND_SCORE.
   */
  private static final String ARG_SCORE = "arg.Score";
  private static final String ARG_ROUND_SCORE = "arg.RoundScore";
  private static final String ARG_DIFFICULTY_BONUS = "arg.DifficultyBonus";
  private static final String ARG_TIME_BONUS = "arg.TimeBonus";

  private Callbacks callbacks;
  private AudioFxStore audioFxStore;

  public static GameWinFragment newInstance(@NonNull Score score) {
    Bundle bundle = new Bundle();
    bundle.putInt(ARG_SCORE, score.totalScore());
    bundle.putInt(ARG_ROUND_SCORE, score.score());
    bundle.putInt(ARG_DIFFICULTY_BONUS, score.difficultyBonus());
    bundle.putInt(ARG_TIME_BONUS, score.timeBonus());
    GameWinFragment fragment = new GameWinFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_game_win, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    State state = StateFactory.create(getContext());
    int totalScore = state.totalScore();

    Difficulty difficulty = state.difficulty();
    int tintColor = GameResources.tintColor(getContext(), difficulty);

    int bestScore = 0;
    // Only the three listed difficulties have a stored best score, and any other value throws.
    switch (difficulty) {
      case EASY:
        bestScore = state.bestScoreEasy();
        break;
      case MEDIUM:
        bestScore = state.bestScoreMedium();
        break;
      case HARD:
        bestScore = state.bestScoreHard();
        break;
      default:
        throw new RuntimeException();
    }

    // This is the total captured when the fragment was created. For example, a passed 1200 against
    // a stored best of 1000 shows the new-high-score label, while equal values leave it hidden.
    int score = getArguments().getInt(ARG_SCORE, 0);

    if (score > bestScore) {
      TextView newHighScore = view.findViewById(R.id.game_win_new_high_score);
      newHighScore.setVisibility(View.VISIBLE);
      newHighScore.setTextColor(tintColor);
    }

    TextView scoreView = view.findViewById(R.id.game_win_score);
    TextView roundScore = view.findViewById(R.id.game_win_round_score);
    TextView difficultyBonus = view.findViewById(R.id.game_win_difficulty_bonus);
    TextView timeBonus = view.findViewById(R.id.game_win_time_bonus);
    TextView totalView = view.findViewById(R.id.game_win_total);

    View cancel = view.findViewById(R.id.dialog_button_cancel);
    ImageView ok = view.findViewById(R.id.dialog_button_ok);
    ok.setBackgroundResource(GameResources.actionButtonBackground(difficulty));
    ok.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));

    // scoreView shows the argument total fixed at creation. totalView starts from State's current
    // total and is then kept current by the listener below.
    scoreView.setText(String.valueOf(score));
    roundScore.setText(get(ARG_ROUND_SCORE));
    difficultyBonus.setText(get(ARG_DIFFICULTY_BONUS));
    timeBonus.setText(get(ARG_TIME_BONUS));
    totalView.setText(String.valueOf(totalScore));

    // On each notification, totalView is rewritten from the state passed to the listener, so the
    // shown total can change after the dialog appears.
    state.register(s -> totalView.setText(String.valueOf(s.totalScore())));

    cancel.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_LOW);
      callbacks.onGameWinQuit();
    });

    ok.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_HI);
      callbacks.onGameWinNext();
    });

    View leaderBoards = view.findViewById(R.id.game_win_leader_boards);
    leaderBoards.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_HI);
      callbacks.onGameWinShowLeaderBoard();
    });
  }

  /**
   * A missing key reads as 0, so an absent bonus is shown as "0".
   */
  private String get(@NonNull String key) {
    return String.valueOf(getArguments().getInt(key, 0));
  }
}
