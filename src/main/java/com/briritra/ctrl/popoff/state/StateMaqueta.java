/*
 * Declares ten package-private fields whose names and types match the values State persists, with
 * no methods.
 */
package com.briritra.ctrl.popoff.state;

import com.briritra.ctrl.popoff.Difficulty;

@SuppressWarnings("unused")
class StateMaqueta {

    Difficulty difficulty;

    int score;

    int totalScore;

    int leaderBoardPosition;

    int bestScoreEasy;
    int bestScoreMedium;
    int bestScoreHard;

    String name;

    boolean inGame;

    String dontHaveDeviceURL;

}
