/*
 * Implements the leaderboard DAO on a RoomDatabase. insertAll and deleteAll each run inside their
 * own transaction, and the DELETE is compiled once and reused through acquire and release. getAll
 * returns LiveData that re-runs the whole query when the invalidation tracker reports a change to
 * leader_board, so writes made through this DAO reach observers with no extra calls.
 */
package com.briritra.ctrl.popoff.leaderboard;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class LeaderBoardDao_Impl implements LeaderBoardDao {
  private final RoomDatabase __db;

  /**
   * Holds the prepared INSERT and binds the fields of each entity to it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLeaderBoardEntry;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LeaderBoardDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLeaderBoardEntry = new EntityInsertionAdapter<LeaderBoardEntry>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns a new id. For example,
        // a fresh entry with id 0 gets the next free id, while an entry with id 5 is inserted as
        // 5, and if 5 already exists, OR ABORT fails the statement.
        return "INSERT OR ABORT INTO `leader_board`(`id`,`playerId`,`playerDisplayName`,`score`,`rank`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LeaderBoardEntry value) {
        // The primitive id is always bound. Each of the four text fields is bound as SQL NULL when
        // its getter returns null.
        stmt.bindLong(1, value.getId());
        if (value.getPlayerId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPlayerId());
        }
        if (value.getPlayerDisplayName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPlayerDisplayName());
        }
        if (value.getScore() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getScore());
        }
        if (value.getRank() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getRank());
        }
      }
    };
    // A shared statement is compiled once and handed out by acquire until release returns it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM leader_board;";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(List<LeaderBoardEntry> items) {
    // The whole list goes in one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the rows already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLeaderBoardEntry.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is taken before the transaction and released in finally, so it goes back for
    // reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<LeaderBoardEntry>> getAll() {
    final String _sql = "SELECT * FROM leader_board;";
    // Acquires a pooled query with zero bind arguments. It lives as long as this LiveData and goes
    // back to the pool in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<LeaderBoardEntry>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<LeaderBoardEntry> compute() {
        // The observer is created and registered only on the first compute. Registration is weak,
        // so this field is what keeps the observer alive for as long as the LiveData lives.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("leader_board") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Marks the value stale, which makes compute run again and post a fresh list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query, and a missing column throws
          // before any row is read.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfPlayerId = _cursor.getColumnIndexOrThrow("playerId");
          final int _cursorIndexOfPlayerDisplayName = _cursor.getColumnIndexOrThrow("playerDisplayName");
          final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("score");
          final int _cursorIndexOfRank = _cursor.getColumnIndexOrThrow("rank");
          // Sized to the cursor's row count so the list does not grow while it is filled.
          final List<LeaderBoardEntry> _result = new ArrayList<LeaderBoardEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LeaderBoardEntry _item;
            _item = new LeaderBoardEntry();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpPlayerId;
            _tmpPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
            _item.setPlayerId(_tmpPlayerId);
            final String _tmpPlayerDisplayName;
            _tmpPlayerDisplayName = _cursor.getString(_cursorIndexOfPlayerDisplayName);
            _item.setPlayerDisplayName(_tmpPlayerDisplayName);
            final String _tmpScore;
            _tmpScore = _cursor.getString(_cursorIndexOfScore);
            _item.setScore(_tmpScore);
            final String _tmpRank;
            _tmpRank = _cursor.getString(_cursorIndexOfRank);
            _item.setRank(_tmpRank);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if reading a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
