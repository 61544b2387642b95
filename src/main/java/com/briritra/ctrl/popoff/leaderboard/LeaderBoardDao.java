/*
 * Room interface for the leader_board table: getAll returns an observable list of all rows,
 * insertAll adds a batch, and deleteAll empties the table.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.support.annotation.NonNull;

import java.util.List;

@Dao
public interface LeaderBoardDao {

    @Query("SELECT * FROM leader_board;")
    LiveData<List<LeaderBoardEntry>> getAll();

    @Insert
    void insertAll(@NonNull List<LeaderBoardEntry> items);

    @Query("DELETE FROM leader_board;")
    void deleteAll();

}
