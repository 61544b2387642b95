/*
 * Shows a splash screen whose background matches the stored difficulty, logs in to PlayFab and
 * syncs, and then tells the host through Callbacks.onSplashFinished once the sync has ended and at
 * least MIN_DURATION has passed since it began. Control runs from onStart to syncPlayFab, then to
 * login, then to sync or the error handler, and finally to onPlayFabSynced, which either posts a
 * delayed finish or calls it at once. The started, isSyncFinished and isStopped fields carry
 * progress across stop and start, so a finish that was skipped while stopped is delivered on the
 * next onStart.
 */
package com.briritra.ctrl.popoff.splash;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briritra.ctrl.popoff.BaseFragment;
import com.briritra.ctrl.popoff.CoreBackground;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.playfab.Playfab;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.briritra.ctrl.popoff.utils.CastUtils;
import com.briritra.ctrl.popoff.view.FitDrawable;

import ru.noties.debug.Debug;

public class SplashFragment extends BaseFragment {

    public interface Callbacks {

        void onSplashFinished();
    }

    @NonNull
    public static SplashFragment newInstance() {

        final Bundle args = new Bundle();

        final SplashFragment fragment = new SplashFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Minimum time in milliseconds the splash stays up, measured from the moment the sync started.
     */
    private static final long MIN_DURATION = 1500L;

    /**
     * Holds the delayed finish so that onStop can cancel it.
     */
    private final Handler handler = new Handler();

    private Callbacks callbacks;

    private boolean isStopped;
    /**
     * elapsedRealtime in milliseconds when the sync began; 0 means no sync has been started yet by
     * this instance.
     */
    private long started;
    /**
     * Set when the sync completes or the login fails, so a later onStart can deliver the finish
     * again.
     */
    private boolean isSyncFinished;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement Callbacks.
        callbacks = CastUtils.castOrThrow(context, Callbacks.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Difficulty difficulty = StateFactory.create(getContext()).difficulty();
        view.findViewById(R.id.container).setBackground(new FitDrawable(getContext().getDrawable(CoreBackground.of(difficulty))));
    }

    @Override
    public void onStart() {
        super.onStart();

        isStopped = false;

        // The first start begins the sync. A later start after a finished sync re-runs the finish
        // check. While the sync is still running nothing is done here, because its completion
        // calls onPlayFabSynced itself.
        if (started == 0L) {
            syncPlayFab();
        } else if (isSyncFinished) {
            onPlayFabSynced();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        isStopped = true;

        // Drops a pending delayed finish so the host is not called while stopped; the next onStart
        // posts it again because isSyncFinished is already true.
        handler.removeCallbacksAndMessages(null);
    }

    private void syncPlayFab() {

        started = SystemClock.elapsedRealtime();

        final Playfab playfab = Playfab.instance(getContext());
        playfab.login(this::onPlayfabLoginSuccess, this::onPlayfabLoginError);
    }

    private void onPlayfabLoginSuccess() {

        Debug.i();

        Playfab.sync(getContext(), this::onPlayFabSynced);
    }

    private void onPlayfabLoginError() {

        Debug.e();
        // A failed login still ends the splash, handled the same as a completed sync.
        onPlayFabSynced();
    }

    private void onPlayFabSynced() {

        isSyncFinished = true;

        // While stopped nothing is delivered; onStart calls this method again later.
        if (!isStopped) {
            final long duration = SystemClock.elapsedRealtime() - started;
            // For example, a sync done 400 ms after start posts the finish with a 1100 ms delay,
            // while one done at 2000 ms finishes at once.
            if (duration < MIN_DURATION) {
                handler.postDelayed(() -> callbacks.onSplashFinished(), MIN_DURATION - duration);
            } else {
                callbacks.onSplashFinished();
            }
        }
    }
}
