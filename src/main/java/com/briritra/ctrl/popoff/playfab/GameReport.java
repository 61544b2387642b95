/*
 * Holds one finished game's seed string, result, score and difficulty, plus two flags that record
 * whether the report has been synced to each of two destinations. Code outside this package can
 * read the game data but cannot read or change the flags, because their accessors are
 * package-private. The four-argument constructor sets the game data and leaves both flags false.
 * The no-argument constructor leaves every field null or false.
 */
package com.briritra.ctrl.popoff.playfab;

import android.support.annotation.NonNull;

import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.game.GameResult;

public class GameReport {

    private String rawSeed;
    private GameResult gameResult;
    private Score score;
    private Difficulty difficulty;

    /**
     * Both flags start false and change only through the package-private setters below. Nothing in
     * this class sets them on its own.
     */
    private boolean badGamesSync;
    private boolean playFabSync;

    @SuppressWarnings("unused")
    GameReport() {

    }

    public GameReport(@NonNull String rawSeed, @NonNull GameResult gameResult, @NonNull Score score, @NonNull Difficulty difficulty) {
        this.rawSeed = rawSeed;
        this.gameResult = gameResult;
        this.score = score;
        this.difficulty = difficulty;
    }

    public String rawSeed() {
        return rawSeed;
    }

    public GameResult gameResult() {
        return gameResult;
    }

    public Score score() {
        return score;
    }

    public Difficulty difficulty() {
        return difficulty;
    }

    boolean badGamesSync() {
        return badGamesSync;
    }

    void setBadGamesSync(boolean badGamesSync) {
        this.badGamesSync = badGamesSync;
    }

    boolean playFabSync() {
        return playFabSync;
    }

    void setPlayFabSync(boolean playFabSync) {
        this.playFabSync = playFabSync;
    }

    @Override
    public String toString() {
        // The output includes both sync flags, so a logged report shows its sync status next to
        // its game data.
        return "GameReport{" +
                "rawSeed='" + rawSeed + '\'' +
                ", gameResult=" + gameResult +
                ", score=" + score +
                ", difficulty=" + difficulty +
                ", badGamesSync=" + badGamesSync +
                ", playFabSync=" + playFabSync +
                '}';
    }
}
