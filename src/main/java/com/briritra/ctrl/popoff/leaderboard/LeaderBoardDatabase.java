/*
 * Room database at schema version 1 with the single LeaderBoardEntry table; create() hands out its
 * DAO.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = LeaderBoardEntry.class, version = 1)
public abstract class LeaderBoardDatabase extends RoomDatabase {

    public abstract LeaderBoardDao create();

}
