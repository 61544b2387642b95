/*
 * The start screen, which holds either the name-entry view or the main StartView in a single
 * container. If no name is stored when the view is created, it shows IdentityInputView and tells
 * the host identity input has begun. After a valid name is entered, it stores the name, hides the
 * keyboard, switches to the main screen and queues a username update for PlayFab. showMainScreen
 * ends identity input for the host, starts the background animation and replaces the container's
 * content with a StartView wired back to this fragment. StartView's requests pass straight through
 * to the host Callbacks, and setHasDevice pushes device status down once a StartView exists.
 */
package com.briritra.ctrl.popoff.start;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.playfab.Playfab;
import com.briritra.ctrl.popoff.playfab.PlayfabUpdateUsername;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;
import com.briritra.ctrl.popoff.utils.KeyboardUtils;
import com.briritra.ctrl.popoff.view.CoreBackgroundView;

import java.util.Collections;

public class StartFragment extends BaseFragment implements StartView.Callbacks {

    public interface Callbacks {

        void startIdentityInput(boolean start);

        void startGame();

        boolean hasDeviceConnection();

        void disconnectDevice();

        void openDeviceScreen();

        void openLeaderBoards();
    }

    /**
     * Stays null until showMainScreen runs, which is why setHasDevice checks it.
     */
    private StartView startView;
    private CoreBackgroundView coreBackgroundView;
    private Callbacks callbacks;
    /**
     * Holds whichever of the two screens is current.
     */
    private ViewGroup container;

    @NonNull
    public static StartFragment newInstance() {

        final Bundle args = new Bundle();

        final StartFragment fragment = new StartFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        container = view.findViewById(R.id.start_container);
        coreBackgroundView = view.findViewById(R.id.core_background_view);

        final State state = StateFactory.create(getContext());
        // A null or empty stored name means the user has not chosen one yet, so the identity input
        // is shown first.
        if (TextUtils.isEmpty(state.name())) {

            // add identity input screen

            callbacks.startIdentityInput(true);

            final IdentityInputView identityInput = new IdentityInputView(getContext());
            identityInput.setInputListener(input -> {
                // Once stored, a later onViewCreated sees a non-empty name and goes straight to
                // the main screen.
                state.name(input);

                KeyboardUtils.hideKeyboard(identityInput);

                showMainScreen();

                // save username to play fab

                final Playfab playfab = Playfab.instance(getContext());
                // Queues a single username update task; its completion callback does nothing.
                playfab.enqueue(Collections.singletonList(new PlayfabUpdateUsername()), () -> {});
            });

            container.addView(identityInput, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The keyboard opens for the name field right away.
            KeyboardUtils.showKeyboard(identityInput);

        } else {
            showMainScreen();
        }
    }

    private void showMainScreen() {

        callbacks.startIdentityInput(false);

        coreBackgroundView.runAnimation(true);

        // Clears the identity view or an earlier StartView, so only one screen is in the container
        // at a time.
        container.removeAllViews();

        startView = new StartView(getContext());
        startView.setCallbacks(this);

        // The starting device state comes from the host before the view is added.
        startView.setHasDevice(callbacks.hasDeviceConnection());

        container.addView(startView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onStartRequested() {
        callbacks.startGame();
    }

    @Override
    public void onDeviceRequested() {
        callbacks.openDeviceScreen();
    }

    @Override
    public void onLeaderBoardsRequested() {
        callbacks.openLeaderBoards();
    }

    @Override
    public void disconnectDevice() {
        callbacks.disconnectDevice();
    }

    /**
     * Calls before the main screen exists are ignored; showMainScreen then reads the state from
     * hasDeviceConnection instead.
     */
    public void setHasDevice(boolean hasDevice) {
        if (startView != null) {
            startView.setHasDevice(hasDevice);
        }
    }
}
