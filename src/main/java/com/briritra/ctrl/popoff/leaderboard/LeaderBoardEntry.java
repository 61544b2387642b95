/*
 * Room entity for one row of the leader_board table. Room reads and writes each column through the
 * matching getter and setter, so every persisted field needs both. Score and rank are stored as
 * text columns rather than numbers.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * One row of the leader_board table: a player's place on the board, as the server reported it.
 */
@Entity(tableName = "leader_board")
public class LeaderBoardEntry {

    /**
     * Room generates the id on insert when it is 0, so new entries should leave it unset.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    private String playerId;
    private String playerDisplayName;
    /**
     * Because this is text, a query that orders by score puts "10" before "9".
     */
    private String score;
    private String rank;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerDisplayName() {
        return playerDisplayName;
    }

    public void setPlayerDisplayName(String playerDisplayName) {
        this.playerDisplayName = playerDisplayName;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    @Override
    public String toString() {
        // Lists every column, including the generated id, so log lines can be matched to stored
        // rows.
        return "LeaderBoardEntry{" +
                "id=" + id +
                ", playerId='" + playerId + '\'' +
                ", playerDisplayName='" + playerDisplayName + '\'' +
                ", score='" + score + '\'' +
                ", rank='" + rank + '\'' +
                '}';
    }
}
