/*
 * Entry point for PlayFab work. It hands out one shared PlayfabImpl and runs sync as two chained
 * batches of operations. Each batch is passed to enqueue with a completion Runnable, and the
 * second batch is created and enqueued only from the first batch's completion callback. login and
 * userId are exposed for account identity.
 */
package com.briritra.ctrl.popoff.playfab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.noties.debug.Debug;

public abstract class Playfab {

    /**
     * A do-nothing Runnable for callers that must pass a completion callback but need no
     * follow-up.
     */
    public static final Runnable NO_OP = new Runnable() {
        @Override
        public void run() {

        }
    };

    @SuppressLint("StaticFieldLeak")
    private static PlayfabImpl IMPL;

    @NonNull
    public static Playfab instance(@NonNull Context context) {
        // The singleton is created lazily from the application context, so it does not hold onto
        // the calling component. Later calls ignore the context they are given.
        PlayfabImpl impl = IMPL;
        if (impl == null) {
            impl = new PlayfabImpl(context.getApplicationContext());
            IMPL = impl;
        }
        return impl;
    }

    public static void sync(@NonNull Context context, @NonNull Runnable complete) {
        sync(context, null, complete);
    }

    /**
     * Sends game reports first, then retrieves all updates from the server.
     * Operations of each step are executed in parallel.
     */
    public static void sync(@NonNull Context context, @Nullable GameReport gameReport, @NonNull Runnable complete) {

        Debug.i(gameReport);

        // The report step always runs as its own single-operation batch, even when gameReport is
        // null.
        Playfab.instance(context.getApplicationContext())
                .enqueue(Collections.<PlayfabOperation>singletonList(new PlayfabSyncGameReports(gameReport)), new Runnable() {
                    @Override
                    public void run() {

                        // These six operations are built only after the report batch completes, so
                        // they run after it. Inside this batch they may run in any order.
                        final List<PlayfabOperation> operations = Arrays.asList(
                                new PlayfabSyncAccountInfo(),
                                new PlayfabSyncLeaderBoard(),
                                new PlayfabSyncPlayerRank(),
                                new PlayfabSyncPlayerStatistics(),
                                new PlayfabSyncTitleData(),
                                new PlayfabSyncLevelSeeds()
                        );

                        // The instance already exists at this point, so this context is not used
                        // to build anything new.
                        Playfab.instance(context)
                                .enqueue(operations, complete);
                    }
                });
    }

    public abstract void login(@NonNull Runnable success, @NonNull Runnable error);

    public abstract void enqueue(@NonNull List<? extends PlayfabOperation> operations, @NonNull Runnable complete);

    @Nullable
    public abstract String userId();
}
