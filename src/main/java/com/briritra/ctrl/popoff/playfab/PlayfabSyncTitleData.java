/*
 * Fetches the game's tuning values from PlayFab title data and copies the recognized ones into
 * local storage. The request blocks until PlayFab answers, and the result goes to process with a
 * callback. That callback stores the no-device URL in the player state and passes each numeric
 * entry to its matching setter on the game configuration preferences. Every key is optional, so
 * the server can override any subset of settings.
 */
package com.briritra.ctrl.popoff.playfab;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.briritra.ctrl.popoff.AndroidGameConfiguration;
import com.briritra.ctrl.popoff.GameConfigurationPref;
import com.briritra.ctrl.popoff.state.StateFactory;
import com.playfab.PlayFabClientAPI;
import com.playfab.PlayFabClientModels;
import com.playfab.PlayFabErrors;

import java.util.Map;

import ru.noties.debug.Debug;

/**
 * Synchronizes dynamic gameplay tuning data from Playfab.
 */

public class PlayfabSyncTitleData extends PlayfabOperation {

  /**
   * Receives one parsed number; each call site passes a setter on the preferences object as a
   * method reference.
   */
  interface Action {
    void apply(float value);
  }


  @Override
  void run(@NonNull Context context, @NonNull PlayfabState playfabState) {
    final PlayFabClientModels.GetTitleDataRequest request = new PlayFabClientModels.GetTitleDataRequest();
    // The call returns its result directly, so run waits for the network response before going on.
    final PlayFabErrors.PlayFabResult<PlayFabClientModels.GetTitleDataResult> result = PlayFabClientAPI.GetTitleData(request);
    process(result, r -> {
      final Map<String, String> data = r.Data;
      // A missing or empty data map changes nothing, so values stored earlier stay in effect.
      if (data != null && data.size() > 0) {
        Debug.i(data);

        final GameConfigurationPref pref = AndroidGameConfiguration.gameConfigurationPref();

        // Store the URL used when the user has no device.
        String dontHaveDeviceURL = data.get("dontHaveDeviceURL");
        // A null or empty URL is skipped, so any previously stored URL is kept.
        if (!TextUtils.isEmpty(dontHaveDeviceURL)) {
          StateFactory.create(context).dontHaveDeviceURL(dontHaveDeviceURL);
        }

        // For example, "bubbleSpeed_min" = "2.5" calls pref.bubbleSpeedMin(2.5f), while an absent
        // or unparsable entry leaves that preference unchanged.
        value(data, "bubbleSpeed_min",                    pref::bubbleSpeedMin);
        value(data, "bubbleSpeed_range",                  pref::bubbleSpeedRange);
        value(data, "bubbleInterval_min",                 pref::bubbleIntervalMin);
        value(data, "bubbleInterval_range",               pref::bubbleIntervalRange);
        value(data, "score_bubbleValue_base",             pref::bubbleValueBase);
        value(data, "score_bubbleValue_detachedMultiplier", pref::bubbleValueDetachedMultiplier);
        value(data, "score_timeBonus_maximum",       pref::timeBonusMax);
        // The key is looked up exactly as spelled here, so it has to match the title data key
        // character for character.
        value(data, "score_timeBonus_decrementAmmount", pref::timeBonusDecrementAmount);
        value(data, "score_timeBonus_decrementIntervalSec", pref::timeBonusDecrementInterval);
        value(data, "score_difficultyMultiplier_easy",    pref::scoreDifficultyMultiplierEasy);
        value(data, "score_difficultyMultiplier_medium",  pref::scoreDifficultyMultiplierMedium);
        value(data, "score_difficultyMultiplier_hard",    pref::scoreDifficultyMultiplierHard);

      }
    });
  }


  /**
   * Harvest the named value from the data set (if available) and pass it to the supplied action.
   */
  private static void value(
      @NonNull Map<String, String> data,
      @NonNull String key,
      @NonNull Action action) {
    final String s = data.get(key);
    if (!TextUtils.isEmpty(s)) {
      try {
        // Float.parseFloat also accepts strings such as "NaN" or "Infinity", and those are passed
        // on to the action.
        action.apply(Float.parseFloat(s));
      }
      catch (NumberFormatException e) {
        // Ignore non-float values.
      }
    }
  }

}
