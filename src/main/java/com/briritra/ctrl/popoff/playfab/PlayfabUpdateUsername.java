/*
 * Sends the player's locally stored name to PlayFab as their display name for the title. If the
 * request fails, the stored name is cleared.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

public class PlayfabUpdateUsername extends PlayfabOperation {

  @Override
  void run(@NonNull Context context, @NonNull PlayfabState playfabState) {
    final PlayFabClientModels.UpdateUserTitleDisplayNameRequest request = new PlayFabClientModels.UpdateUserTitleDisplayNameRequest();
    final State currentState = StateFactory.create(context);
    request.DisplayName = currentState.name();

    final PlayFabErrors.PlayFabResult<PlayFabClientModels.UpdateUserTitleDisplayNameResult> result =
        PlayFabClientAPI.UpdateUserTitleDisplayName(request);

    // A successful update needs no further work.
    if (result.Error != null) {
      // A no-op action is passed because the only follow-up here is clearing the name below.
      process(result, actionNoOp());
      // Erase the rejected name so a new one can be supplied.
      currentState.name(null);
    }
  }

}
