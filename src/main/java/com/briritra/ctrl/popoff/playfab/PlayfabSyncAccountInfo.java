/*
 * Fetches the PlayFab account info and stores the returned PlayFab ID in PlayfabState. It then
 * reconciles the player's name with the local State. When the server has no username, the local
 * name is sent as the title display name. When the server has one, it replaces the local name.
 * Both requests block on the pool thread that runs the operation, and their errors are only logged
 * through process.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

import ru.noties.debug.Debug;
import ru.noties.nullsafe.NullSafe;

public class PlayfabSyncAccountInfo extends PlayfabOperation {

    @Override
    void run(@NonNull final Context context, @NonNull final PlayfabState playfabState) {

        Debug.i();

        final PlayFabClientModels.GetAccountInfoRequest request = new PlayFabClientModels.GetAccountInfoRequest();
        // This blocking call is acceptable because enqueue runs operations on the shared thread
        // pool.
        final PlayFabErrors.PlayFabResult<PlayFabClientModels.GetAccountInfoResult> result = PlayFabClientAPI.GetAccountInfo(request);

        process(result, new Action<PlayFabClientModels.GetAccountInfoResult>() {
            @Override
            public void apply(@NonNull PlayFabClientModels.GetAccountInfoResult result) {

                // The NullSafe chain yields null at any missing step, so a result without
                // AccountInfo leaves both username and fabId null.
                final NullSafe<PlayFabClientModels.UserAccountInfo> accountInfo = NullSafe.create(result)
                        .map(input -> input.AccountInfo);

                final String username = accountInfo.map(input -> input.Username).get();

                final String fabId = accountInfo.map(input -> input.PlayFabId).get();

                // The ID is stored only when present, so a missing value keeps the previously
                // saved one for userId().
                if (fabId != null) {
                    playfabState.fabId(fabId);
                }

                final State state = StateFactory.create(context);

                if (TextUtils.isEmpty(username)) {
                    // if username is null or empty - we pass current local name as DisplayName

                    final String name = state.name();
                    // When both names are empty, nothing is sent or changed.
                    if (!TextUtils.isEmpty(name)) {

                        final PlayFabClientModels.UpdateUserTitleDisplayNameRequest request = new PlayFabClientModels.UpdateUserTitleDisplayNameRequest();
                        request.DisplayName = name;

                        // The update response is checked only for logging. Its payload is
                        // discarded through actionNoOp.
                        process(
                                PlayFabClientAPI.UpdateUserTitleDisplayName(request),
                                actionNoOp()
                        );
                    }

                } else {
                    // update local username (name)
                    state.name(username);
                }
            }
        });
    }
}
