/*
 * Runs PlayFab requests and operation batches on a shared cached thread pool and posts their
 * callbacks through a handler from CtrlMainThread. login signs in with a custom ID kept in
 * PlayfabState and saves a newly generated ID only after a successful sign-in. enqueue attaches
 * the context and state to each operation, then runs them all at once. Execution counts finishes
 * and posts the completion callback exactly once, after the last one ends.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.CtrlMainThread;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;
import com.playfab.PlayFabSettings;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import ru.noties.debug.Debug;

public class PlayfabImpl extends Playfab {

    private static final ExecutorService SERVICE = Executors.newCachedThreadPool();
    private static final Handler HANDLER = CtrlMainThread.newHandler();

    static {
        // Set once when the class loads, so it is in place before any request made through this
        // class.
        PlayFabSettings.TitleId = "YOUR_PLAYFAB_TITLE_ID";
    }

    private final Context context;
    private final PlayfabState state;

    PlayfabImpl(@NonNull Context context) {
        this.context = context;
        // Both identifiers persist in the private SharedPreferences file "pfs.bin" and outlive
        // this instance.
        this.state = PlayfabState.create(context, "pfs.bin");
    }

    @Override
    public void login(@NonNull final Runnable success, @NonNull final Runnable error) {

        boolean createAccount = false;

        String keyId = state.keyId();

        // An empty stored key means no account is linked yet. A fresh UUID is generated and the
        // request asks the server to create the account.
        if (TextUtils.isEmpty(keyId)) {
            keyId = UUID.randomUUID().toString();
            createAccount = true;
        }

        final PlayFabClientModels.LoginWithCustomIDRequest request = new PlayFabClientModels.LoginWithCustomIDRequest();
        request.CreateAccount = createAccount;
        request.CustomId = keyId;


        final boolean isNewAccount = createAccount;
        final String customId = keyId;

        execute(
                PlayFabClientAPI.LoginWithCustomIDAsync(request),
                new Runnable() {
                    @Override
                    public void run() {

                        // The new key is saved only on success. A failed first login saves
                        // nothing, so the next attempt generates a different UUID.
                        if (isNewAccount) {
                            state.keyId(customId);
                        }

                        HANDLER.post(success);
                    }
                },
                error
        );
    }

    @Override
    public void enqueue(@NonNull List<? extends PlayfabOperation> operations, @NonNull Runnable complete) {

        for (PlayfabOperation operation : operations) {
            // Each operation must be attached before it runs, because run passes the attached
            // context and state and then clears them.
            operation.attach(context, state);
        }

        new Execution(operations).execute(complete);
    }

    @Nullable
    @Override
    public String userId() {
        return state.fabId();
    }

    private static class Execution {

        /**
         * The counter starts at the number of runnables. With an empty list nothing is submitted
         * and complete is never posted.
         */
        private final List<? extends Runnable> runnables;
        private final AtomicInteger count;

        Execution(@NonNull List<? extends Runnable> runnables) {
            this.runnables = runnables;
            this.count = new AtomicInteger(runnables.size());
        }

        void execute(@NonNull final Runnable complete) {
            for (final Runnable runnable : runnables) {
                SERVICE.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Catching Throwable lets a failing operation still count as done, so one
                        // failure cannot block the completion callback.
                        try {
                            runnable.run();
                        } catch (Throwable t) {
                            Debug.e(t);
                        } finally {
                            markAsDone(complete);
                        }
                    }
                });
            }
        }

        private void markAsDone(@NonNull Runnable complete) {
            // Whichever runnable finishes last brings the count to zero and posts complete. For
            // example, with 3 runnables the count goes 3 to 2 to 1 to 0, and only the final
            // decrement posts.
            if (count.decrementAndGet() == 0) {
                HANDLER.post(complete);
            }
        }
    }


    private <R> void execute(
            @NonNull final FutureTask<PlayFabErrors.PlayFabResult<R>> task,
            @NonNull final Runnable success,
            @NonNull final Runnable error) {

        SERVICE.submit(new Runnable() {
            @Override
            public void run() {

                try {

                    // The task runs synchronously on this pool thread, so get returns its result
                    // without further waiting.
                    task.run();

                    final PlayFabErrors.PlayFabResult<R> result = task.get();

                    // A result carrying an Error posts the error callback, and a thrown exception
                    // does the same through the catch below.
                    if (result.Error != null) {
                        HANDLER.post(error);
                    } else {
                        HANDLER.post(success);
                    }

                } catch (Throwable t) {
                    Debug.e(t);
                    HANDLER.post(error);
                }
            }
        });
    }
}
