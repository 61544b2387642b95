/*
 * Shows a quit confirmation dialog styled for the current difficulty. Cancel goes to the
 * activity's back handling, and OK plays a low button sound and then reports the confirmation to
 * the host. The host context must implement both Callbacks and AudioFxStore. onAttach resolves
 * them, and attach always runs before the view is built.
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
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;

public class ConfirmQuitFragment extends BaseFragment {

  public interface Callbacks {
    void onQuitGameConfirmed();
  }

  private Callbacks callbacks;
  private AudioFxStore audioFxStore;

  public static ConfirmQuitFragment newInstance() {
    Bundle bundle = new Bundle();
    ConfirmQuitFragment fragment = new ConfirmQuitFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    // Both lookups cast the host context. The click listeners set up in onViewCreated use these
    // fields without null checks and rely on them being assigned here.
    callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_confirm_quit, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Difficulty comes from persisted State rather than from the arguments, so the dialog follows
    // the current setting each time its view is built.
    final Difficulty difficulty = StateFactory.create(getContext()).difficulty();
    final int tintColor = GameResources.tintColor(getContext(), difficulty);
    final int actionBg = GameResources.actionButtonBackground(difficulty);

    View cancel = view.findViewById(R.id.dialog_button_cancel);
    // Cancel sends no callback of its own and defers to the activity's back handling, so dismissal
    // follows whatever back behaviour the host defines.
    cancel.setOnClickListener(v -> getActivity().onBackPressed());

    TextView ok = view.findViewById(R.id.dialog_button_ok);
    ok.setTextColor(tintColor);
    ok.setBackgroundResource(actionBg);
    ok.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_LOW);
      callbacks.onQuitGameConfirmed();
    });
  }
}
