/*
 * Base class for one unit of PlayFab work that runs as a Runnable. The caller must attach a
 * context and PlayfabState first. run hands both to the subclass and then clears them, so each
 * attach covers one run. process unpacks a PlayFab result and logs errors, and it calls an Action
 * only on a non-null successful payload.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.playfab.PlayFabErrors;

import ru.noties.debug.Debug;

public abstract class PlayfabOperation implements Runnable {

    /**
     * One shared instance serves every type, and the unchecked cast is harmless because apply
     * ignores its argument.
     */
    private static final Action NO_OP = new Action<Object>() {
        @Override
        public void apply(@NonNull Object o) {

        }
    };

    @SuppressWarnings("unchecked")
    static <T> Action<T> actionNoOp() {
        return (Action<T>) NO_OP;
    }

    private Context context;
    private PlayfabState playfabState;

    /**
     * Running again without a new attach passes null for both arguments, since detach clears them
     * after every run.
     */
    final void attach(@NonNull Context context, @NonNull PlayfabState playfabState) {
        this.context = context;
        this.playfabState = playfabState;
    }

    /**
     * A null result, a result carrying an Error, or a null payload each skip the action. Only the
     * error case is logged.
     */
    protected <T> void process(@Nullable PlayFabErrors.PlayFabResult<T> result, @NonNull Action<T> action) {
        if (result != null) {
            final PlayFabErrors.PlayFabError error = result.Error;
            if (error != null) {
                Debug.e("httpCode: %s, httpStatus: %s, pfErrorCode: %s, errorMessage: %s, errorDetails: %s",
                        error.httpCode,
                        error.httpStatus,
                        error.pfErrorCode,
                        error.errorMessage,
                        error.errorDetails
                );
            } else {
                final T inner = result.Result;
                if (inner != null) {
                    action.apply(inner);
                }
            }
        }
    }

    @Override
    public final void run() {
        try {
            run(context, playfabState);
        } finally {
            // Detach happens in finally, so the references are cleared even when the subclass
            // throws.
            detach();
        }
    }

    private void detach() {
        context = null;
        playfabState = null;
    }

    abstract void run(@NonNull Context context, @NonNull PlayfabState playfabState);

    interface Action<T> {
        void apply(@NonNull T t);
    }
}
