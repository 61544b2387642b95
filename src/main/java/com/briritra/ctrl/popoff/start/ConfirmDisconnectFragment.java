/*
 * Shows a two-button dialog asking whether to close the device connection and passes the user's
 * choice to the host activity. onAttach takes the callback and sound interfaces from the context,
 * and onCreateView inflates the layout. onViewCreated then wires both buttons and colours OK from
 * the difficulty stored in State. Each button plays the same low button sound before it reports to
 * the host.
 */
package com.briritra.ctrl.popoff.start;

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

/**
 * Confirmation dialog for closing the device connection. The host activity must implement both
 * Callbacks and AudioFxStore.
 */
public class ConfirmDisconnectFragment extends BaseFragment {

  public interface Callbacks {
    void onConfirmDisconnectConfirmed();

    void onConfirmDisconnectCancelled();
  }

  private Callbacks callbacks;
  private AudioFxStore audioFxStore;

  /**
   * Created through this factory with an empty argument Bundle, since the fragment needs no
   * parameters.
   */
  public static ConfirmDisconnectFragment newInstance() {
    Bundle bundle = new Bundle();
    ConfirmDisconnectFragment fragment = new ConfirmDisconnectFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);

    // Both fields are set here, before onViewCreated installs the click listeners that call them.
    callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    audioFxStore = CastUtils.castOrThrow(context, AudioFxStore.class);
  }

  @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_confirm_disconnect, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The OK button takes its tint and background from the difficulty saved in State.
    final Difficulty difficulty = StateFactory.create(getContext()).difficulty();

    // Cancel keeps the layout's default look; only OK is tinted by difficulty.
    view.findViewById(R.id.dialog_button_cancel).setOnClickListener(v -> {
      // The sound is started before the callback, so it still plays if the host reacts by removing
      // this fragment.
      audioFxStore.play(AudioFx.Type.BUTTON_LOW);
      callbacks.onConfirmDisconnectCancelled();
    });

    TextView ok = view.findViewById(R.id.dialog_button_ok);
    ok.setTextColor(GameResources.tintColor(getContext(), difficulty));
    ok.setBackgroundResource(GameResources.actionButtonBackground(difficulty));
    ok.setOnClickListener(v -> {
      audioFxStore.play(AudioFx.Type.BUTTON_LOW);
      callbacks.onConfirmDisconnectConfirmed();
    });
  }
}
