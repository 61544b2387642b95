/*
 * Maps one JSON object describing a level seed and its win, lose and quit counters and win ratio.
 * Gson fills it by the lowercase keys in the SerializedName annotations. There are no setters, so
 * values come only from deserialization.
 */
package com.briritra.ctrl.popoff.playfab;

import com.google.gson.annotations.SerializedName;

class LevelSeedApi {

    @SerializedName("levelseed")
    private String levelSeed;

    @SerializedName("losecount")
    private int loseCount;

    @SerializedName("quitcount")
    private int quitCount;

    @SerializedName("wincount")
    private int winCount;

    /**
     * The ratio is read as delivered and is not computed here from the three counts.
     */
    @SerializedName("winratio")
    private float winRatio;

    public String levelSeed() {
        return levelSeed;
    }

    public int loseCount() {
        return loseCount;
    }

    public int quitCount() {
        return quitCount;
    }

    public int winCount() {
        return winCount;
    }

    public float winRatio() {
        return winRatio;
    }

    @Override
    public String toString() {
        return "LevelSeedApi{" +
                "levelSeed='" + levelSeed + '\'' +
                ", loseCount=" + loseCount +
                ", quitCount=" + quitCount +
                ", winCount=" + winCount +
                ", winRatio=" + winRatio +
                '}';
    }
}
