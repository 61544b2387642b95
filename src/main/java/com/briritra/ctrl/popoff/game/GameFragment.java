/*
 * Hosts the libGDX game view in the fragment layout and keeps one game instance alive across view
 * recreation. The host supplies a LibgdxStore that holds the Libgdx instance. onViewCreated reuses
 * a stored instance, or builds a new PopOffGame from the seed, colors and stored difficulty if
 * this fragment never created one. If the arguments say a game was created but the store is empty,
 * it reports lost state to the host instead. Pause and resume are forwarded to the instance, and
 * the pause button asks the host to show its pause display.
 */
package com.briritra.ctrl.popoff.game;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.HandlerTimerFactory;
import com.briritra.ctrl.popoff.PopOffDelegate;
import com.briritra.ctrl.popoff.PopOffGame;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.SpinControllerProvider;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

public class GameFragment extends BaseFragment {

  public interface Callbacks {
    void onGameDisplayPause();

    void onGameStateLost();
  }

  private static final String ARG_SEED = "arg.Seed";
  private static final String ARG_COLORS = "arg.Colors";
  /**
   * The created flag is written into the arguments bundle, so it travels with the fragment's
   * arguments. It separates a first start from an instance that has gone missing.
   */
  private static final String ARG_CREATED = "arg.Created";

  private SpinControllerProvider spinControllerProvider;
  private LibgdxStore libgdxStore;
  private PopOffDelegate popOffDelegate;
  private Callbacks callbacks;
  private AudioFxStore audioFxStore;

  private Libgdx libgdx;

  public static GameFragment newInstance(long seed, @NonNull BubbleColor[] colors) {
    Bundle args = new Bundle();
    args.putLong(ARG_SEED, seed);

    // Colors are stored as enum ordinals and colors() maps them back through BubbleColor.values().
    // Reordering the enum would therefore change which colors a stored fragment rebuilds.
    int numColors = colors.length;
    int[] colorInts = new int[numColors];
    for (int i = 0; i < numColors; i++) {
      colorInts[i] = colors[i].ordinal();
    }
    args.putIntArray(ARG_COLORS, colorInts);

    GameFragment fragment = new GameFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    spinControllerProvider = CastUtils.castOrThrow(context, SpinControllerProvider.class);
    libgdxStore = CastUtils.castOrThrow(context, LibgdxStore.class);
    popOffDelegate = CastUtils.castOrThrow(context, PopOffDelegate.class);
    audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_game, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    libgdx = libgdxStore.provideLibgdx();
    // A null instance with the created flag already set means the game was built before but is no
    // longer in the store. The host is told, no new game is started, and the view is left without
    // a game attached.
    if (libgdx == null) {
      if (getCreated()) {
        callbacks.onGameStateLost();
        return;
      } else {
        PopOffGame game = new PopOffGame(seed(), colors(), difficulty(),
            spinControllerProvider.provide(), new HandlerTimerFactory(), popOffDelegate);
        libgdx = Libgdx.create(getContext(), getActivity().getWindow(), game);
        // The flag is set before the instance is stored. A later view creation that finds the
        // store empty will then report loss rather than rebuild.
        setCreated(true);
        libgdxStore.setLibgdx(libgdx);
      }
    }

    ViewGroup container = view.findViewById(R.id.game_container);
    // A reused libGDX view may still sit in the container of an earlier view. A View can only have
    // one parent, so it is detached before being added here.
    container.setLayerType(View.LAYER_TYPE_NONE, null);
    View libgdxView = libgdx.view();
    if (libgdxView.getParent() != null) {
      ((ViewGroup) libgdxView.getParent()).removeView(libgdxView);
    }
    container.addView(libgdxView);

    View pause = view.findViewById(R.id.game_pause);
    pause.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_HI);
      callbacks.onGameDisplayPause();
    });
  }

  @Override public void onPause() {
    super.onPause();
    // libgdx stays null when onViewCreated took the lost-state branch. isFinishing tells the
    // instance whether the activity is going away for good rather than pausing temporarily.
    if (libgdx != null) libgdx.pause(getActivity().isFinishing());
  }

  @Override public void onResume() {
    super.onResume();
    if (libgdx != null) libgdx.resume();
  }

  private long seed() {
    return getArguments().getLong(ARG_SEED, 0L);
  }

  @NonNull private BubbleColor[] colors() {
    int[] colorInts = getArguments().getIntArray(ARG_COLORS);
    int numColors = colorInts != null ? colorInts.length : 0;
    // An absent or empty color array throws instead of starting a game with no colors.
    if (numColors == 0) {
      throw new RuntimeException();
    }

    BubbleColor[] colorValues = BubbleColor.values();
    BubbleColor[] colors = new BubbleColor[numColors];
    for (int i = 0; i < numColors; i++) {
      // Each stored int indexes BubbleColor.values(). For example, the ordinal 2 maps back to the
      // third declared color.
      colors[i] = colorValues[colorInts[i]];
    }

    return colors;
  }

  @NonNull private Difficulty difficulty() {
    return StateFactory.create(getContext()).difficulty();
  }

  private void setCreated(boolean created) {
    getArguments().putBoolean(ARG_CREATED, created);
  }

  private boolean getCreated() {
    return getArguments().getBoolean(ARG_CREATED, false);
  }
}
