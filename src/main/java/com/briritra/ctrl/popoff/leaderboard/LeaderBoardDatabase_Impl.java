/*
 * Concrete Room database for the leaderboard. It builds the SQLite open helper, whose callback
 * creates or drops leader_board, checks the table found on disk against the expected schema, and
 * passes create and open events to the registered callbacks. Its invalidation tracker watches
 * leader_board, which lets DAO LiveData refresh after writes. create() lazily builds one DAO per
 * database instance.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class LeaderBoardDatabase_Impl extends LeaderBoardDatabase {
  /**
   * volatile makes the double-checked locking in create() publish a fully built DAO to other
   * threads.
   */
  private volatile LeaderBoardDao _leaderBoardDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // score and rank are stored as TEXT, so any SQL ordering on them would be lexical: "10"
        // sorts before "9".
        _db.execSQL("CREATE TABLE IF NOT EXISTS `leader_board` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playerId` TEXT, `playerDisplayName` TEXT, `score` TEXT, `rank` TEXT)");
        // room_master_table keeps the identity hash that Room compares on open to tell whether the
        // file matches this schema. The same string is passed to RoomOpenHelper below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ffec82d76caab21243e0644476c79a76\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `leader_board`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialised and before callbacks run, so both see
        // the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsLeaderBoard = new HashMap<String, TableInfo.Column>(5);
        _columnsLeaderBoard.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLeaderBoard.put("playerId", new TableInfo.Column("playerId", "TEXT", false, 0));
        _columnsLeaderBoard.put("playerDisplayName", new TableInfo.Column("playerDisplayName", "TEXT", false, 0));
        _columnsLeaderBoard.put("score", new TableInfo.Column("score", "TEXT", false, 0));
        _columnsLeaderBoard.put("rank", new TableInfo.Column("rank", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLeaderBoard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLeaderBoard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLeaderBoard = new TableInfo("leader_board", _columnsLeaderBoard, _foreignKeysLeaderBoard, _indicesLeaderBoard);
        final TableInfo _existingLeaderBoard = TableInfo.read(_db, "leader_board");
        // Compares column names, types, not-null flags and primary-key positions with what
        // TableInfo.read finds on disk. For example, a score column stored as INTEGER fails
        // equals, and opening the database throws with both schemas in the message.
        if (! _infoLeaderBoard.equals(_existingLeaderBoard)) {
          throw new IllegalStateException("Migration didn't properly handle leader_board(com.briritra.ctrl.popoff.leaderboard.LeaderBoardEntry).\n"
                  + " Expected:\n" + _infoLeaderBoard + "\n"
                  + " Found:\n" + _existingLeaderBoard);
        }
      }
    }, "ffec82d76caab21243e0644476c79a76");
    // The file name comes from the Room configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // leader_board is the only table whose changes notify observers.
    return new InvalidationTracker(this, "leader_board");
  }

  @Override
  public LeaderBoardDao create() {
    // The fast path reads without a lock. The second check inside synchronized stops two racing
    // threads from each building a DAO.
    if (_leaderBoardDao != null) {
      return _leaderBoardDao;
    } else {
      synchronized(this) {
        if(_leaderBoardDao == null) {
          _leaderBoardDao = new LeaderBoardDao_Impl(this);
        }
        return _leaderBoardDao;
      }
    }
  }
}
