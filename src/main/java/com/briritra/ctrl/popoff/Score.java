/*
 * Holds a score breakdown as five ints that are set once in the constructor and only read
 * afterwards through accessors, so an instance never changes after it is built.
 */
package com.briritra.ctrl.popoff;

public class Score {

    private final int totalScore;
    private final int score;
    private final int difficultyBonus;
    private final int timeBonus;
    private final int gameDuration;

    /**
     * Stores each argument exactly as given with no checks, so totalScore is not recomputed from
     * score and the bonuses; any relation between them is up to the caller.
     */
    public Score(final int totalScore, final int score, final int difficultyBonus, final int timeBonus, final int gameDuration) {
        this.totalScore = totalScore;
        this.score = score;
        this.difficultyBonus = difficultyBonus;
        this.timeBonus = timeBonus;
        this.gameDuration = gameDuration;
    }

    public int totalScore() {
        return totalScore;
    }

    public int score() {
        return score;
    }

    public int difficultyBonus() {
        return difficultyBonus;
    }

    public int timeBonus() {
        return timeBonus;
    }

    public int gameDuration() {
        return gameDuration;
    }

    /**
     * Prints all five fields in declaration order.
     */
    @Override
    public String toString() {
        return "Score{" +
                "totalScore=" + totalScore +
                ", score=" + score +
                ", difficultyBonus=" + difficultyBonus +
                ", timeBonus=" + timeBonus +
                ", gameDuration=" + gameDuration +
                '}';
    }
}
