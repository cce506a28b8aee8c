/*
 * Stores and reads per-player game history rows in the SQLite table local_game_history_table
 * through Room. Each row holds profile text, a saved CPU-game string, a balance, several counters
 * and a buffer value. Writes go through one insertion adapter and five reusable statements built
 * in the constructor; each write method binds its arguments, runs inside its own transaction and
 * then returns the statement. Reads map columns to LocalGameHistoryItem fields by column name,
 * either once on the calling thread or as LiveData that re-queries whenever the table changes. The
 * local_gains_buffer column is written from and read into mShallBeSynced.
 */
package com.valrivio.joe.jambo.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;

import java.util.concurrent.Callable;

/**
 * Implements LocalGameHistoryDAO on a RoomDatabase, and each instance holds its own set of
 * prepared statements.
 */
public final class LocalGameHistoryDAO_Impl implements LocalGameHistoryDAO {
  /**
   * Database that every write method below begins and ends its transaction on.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole items with INSERT OR REPLACE, so an item whose key clashes with an existing row
   * replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<LocalGameHistoryItem> __insertionAdapterOfLocalGameHistoryItem;

  /**
   * A SharedSQLiteStatement hands out the same compiled statement while no other caller holds it,
   * which is why every use pairs acquire with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Deletes only one player id's rows, unlike the unconditional delete above.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll_1;

  /**
   * Adds deltas to the balance and counter columns but overwrites local_gains_buffer.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdate;

  private final SharedSQLiteStatement __preparedStmtOfStoreOngoingCpuGameData;

  private final SharedSQLiteStatement __preparedStmtOfResetShallBeSynced;

  /**
   * Only creates the adapter and statement holders here; each one supplies its SQL text through
   * createQuery.
   */
  public LocalGameHistoryDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalGameHistoryItem = new EntityInsertionAdapter<LocalGameHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // The thirteen placeholders follow this column order, and bind below must use the same
        // indexes; changing either side alone shifts values into the wrong columns.
        return "INSERT OR REPLACE INTO `local_game_history_table` (`my_player_id`,`avatar_id`,`display_name`,`location`,`ongoing_cpu_game_data`,`balance`,`losses_against_me`,`kora_given_to_me`,`double_kora_given_to_me`,`kora_given_by_me`,`double_kora_given_by_me`,`games_against_me`,`local_gains_buffer`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocalGameHistoryItem value) {
        // Nullable string fields bind SQL NULL instead of passing null to bindString.
        if (value.mMyPlayerId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mMyPlayerId);
        }
        if (value.mAvatarResName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mAvatarResName);
        }
        if (value.mDisplayName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mDisplayName);
        }
        if (value.mLocation == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.mLocation);
        }
        if (value.mOngoingCpuGameData == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mOngoingCpuGameData);
        }
        // Numeric fields are primitives and are bound directly, with no null branch.
        stmt.bindLong(6, value.mBalance);
        stmt.bindLong(7, value.mLossesAgainstMe);
        stmt.bindLong(8, value.mKoraGivenToMe);
        stmt.bindLong(9, value.mDoubleKoraGivenToMe);
        stmt.bindLong(10, value.mKoraGivenByMe);
        stmt.bindLong(11, value.mDoubleKoraGivenByMe);
        stmt.bindLong(12, value.mGamesAgainstMe);
        // mShallBeSynced fills local_gains_buffer, the thirteenth placeholder.
        stmt.bindLong(13, value.mShallBeSynced);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_game_history_table";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_game_history_table WHERE my_player_id =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 7 are increments, so a negative argument lowers the stored value; for
        // example a balance of 100 with gain -20 becomes 80. Placeholder 8 replaces
        // local_gains_buffer outright, and placeholder 9 selects the row.
        final String _query = "UPDATE local_game_history_table SET balance= balance + ?, losses_against_me = losses_against_me+?, kora_given_to_me=kora_given_to_me+?, double_kora_given_to_me=double_kora_given_to_me+?, kora_given_by_me=kora_given_by_me+?, double_kora_given_by_me=double_kora_given_by_me+?, games_against_me=games_against_me + ?, local_gains_buffer = ? WHERE  my_player_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfStoreOngoingCpuGameData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE local_game_history_table SET ongoing_cpu_game_data =? WHERE my_player_id =?";
        return _query;
      }
    };
    this.__preparedStmtOfResetShallBeSynced = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears the buffer to 0 for one player and leaves every other column untouched.
        final String _query = "UPDATE local_game_history_table SET local_gains_buffer = 0 WHERE my_player_id =?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LocalGameHistoryItem item) {
    // Room's check that this blocking call is not made while a suspending transaction is open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A conflicting existing row is replaced, as set by the adapter's INSERT OR REPLACE.
      __insertionAdapterOfLocalGameHistoryItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      // If setTransactionSuccessful has not run, ending the transaction rolls the insert back, so
      // an exception from the adapter leaves the table unchanged.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins and released in finally after it
    // ends, so it is returned even when the delete throws.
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
  public void deleteAll(String myPlayerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll_1.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and because my_player_id = NULL is never true in SQL, nothing is
    // deleted in that case.
    if (myPlayerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, myPlayerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll_1.release(_stmt);
    }
  }

  /**
   * Arguments do not reach placeholders in declaration order: meKora and meUnderKora go to
   * kora_given_to_me and double_kora_given_to_me, while myKora and myUnderKora go to
   * kora_given_by_me and double_kora_given_by_me. If no row has myPlayerId, nothing changes and no
   * row is created.
   */
  @Override
  public void update(final String myPlayerId, final long gain, final int lossQty,
      final int myKora, final int myUnderKora, final int meKora, final int meUnderKora,
      final int gameQty, final int localGainsBuffer) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
    int _argIndex = 1;
    // The int arguments are widened to long by bindLong; only gain is declared long.
    _stmt.bindLong(_argIndex, gain);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, lossQty);
    _argIndex = 3;
    // Index 3 is kora_given_to_me, filled from meKora as the SQL column order dictates.
    _stmt.bindLong(_argIndex, meKora);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, meUnderKora);
    _argIndex = 5;
    // Index 5 is kora_given_by_me, filled from myKora.
    _stmt.bindLong(_argIndex, myKora);
    _argIndex = 6;
    _stmt.bindLong(_argIndex, myUnderKora);
    _argIndex = 7;
    _stmt.bindLong(_argIndex, gameQty);
    _argIndex = 8;
    // Placeholder 8 overwrites the buffer column, so passing 0 here clears it just as
    // resetShallBeSynced does.
    _stmt.bindLong(_argIndex, localGainsBuffer);
    _argIndex = 9;
    // A null id binds NULL, which matches no row, so the update then changes nothing.
    if (myPlayerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, myPlayerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdate.release(_stmt);
    }
  }

  /**
   * Replaces one player's saved CPU-game text; a null ongoingCpuGameData stores SQL NULL in that
   * column.
   */
  @Override
  public void storeOngoingCpuGameData(String myPlayerId, String ongoingCpuGameData) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfStoreOngoingCpuGameData.acquire();
    int _argIndex = 1;
    // Placeholder 1 takes the new value and placeholder 2 the WHERE id, the reverse of the
    // parameter order.
    if (ongoingCpuGameData == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, ongoingCpuGameData);
    }
    _argIndex = 2;
    if (myPlayerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, myPlayerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfStoreOngoingCpuGameData.release(_stmt);
    }
  }

  @Override
  public void resetShallBeSynced(String myPlayerId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetShallBeSynced.acquire();
    int _argIndex = 1;
    if (myPlayerId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, myPlayerId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetShallBeSynced.release(_stmt);
    }
  }

  /**
   * Runs the query on the calling thread and returns the first matching row, or null when none
   * matches.
   */
  @Override
  public LocalGameHistoryItem getRawItem(String myPlayerId) {
    final String _sql = "SELECT * from local_game_history_table WHERE my_player_id=?";
    // Takes a pooled query object sized for one argument; the finally block releases it once the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (myPlayerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, myPlayerId);
    }
    __db.assertNotSuspendingTransaction();
    // The false argument asks for no copy of the result set, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name because the query selects with *, and getColumnIndexOrThrow
      // throws if a mapped column is missing.
      final int _cursorIndexOfMMyPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "my_player_id");
      final int _cursorIndexOfMAvatarResName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
      final int _cursorIndexOfMDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfMLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfMOngoingCpuGameData = CursorUtil.getColumnIndexOrThrow(_cursor, "ongoing_cpu_game_data");
      final int _cursorIndexOfMBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "balance");
      final int _cursorIndexOfMLossesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "losses_against_me");
      final int _cursorIndexOfMKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_to_me");
      final int _cursorIndexOfMDoubleKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_to_me");
      final int _cursorIndexOfMKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_by_me");
      final int _cursorIndexOfMDoubleKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_by_me");
      final int _cursorIndexOfMGamesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "games_against_me");
      final int _cursorIndexOfMShallBeSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "local_gains_buffer");
      final LocalGameHistoryItem _result;
      // Only the first row is read, and any further matching rows are ignored.
      if(_cursor.moveToFirst()) {
        _result = new LocalGameHistoryItem();
        _result.mMyPlayerId = _cursor.getString(_cursorIndexOfMMyPlayerId);
        _result.mAvatarResName = _cursor.getString(_cursorIndexOfMAvatarResName);
        _result.mDisplayName = _cursor.getString(_cursorIndexOfMDisplayName);
        _result.mLocation = _cursor.getString(_cursorIndexOfMLocation);
        _result.mOngoingCpuGameData = _cursor.getString(_cursorIndexOfMOngoingCpuGameData);
        // Balance is read as a long, while the counters and the buffer are read as ints to match
        // the field types.
        _result.mBalance = _cursor.getLong(_cursorIndexOfMBalance);
        _result.mLossesAgainstMe = _cursor.getInt(_cursorIndexOfMLossesAgainstMe);
        _result.mKoraGivenToMe = _cursor.getInt(_cursorIndexOfMKoraGivenToMe);
        _result.mDoubleKoraGivenToMe = _cursor.getInt(_cursorIndexOfMDoubleKoraGivenToMe);
        _result.mKoraGivenByMe = _cursor.getInt(_cursorIndexOfMKoraGivenByMe);
        _result.mDoubleKoraGivenByMe = _cursor.getInt(_cursorIndexOfMDoubleKoraGivenByMe);
        _result.mGamesAgainstMe = _cursor.getInt(_cursorIndexOfMGamesAgainstMe);
        _result.mShallBeSynced = _cursor.getInt(_cursorIndexOfMShallBeSynced);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns LiveData whose value the callable recomputes each time local_game_history_table
   * changes while it is observed; the value is null when no row matches.
   */
  @Override
  public LiveData<LocalGameHistoryItem> getLocalGameHistoryItem(String myPlayerId) {
    final String _sql = "SELECT * from local_game_history_table WHERE my_player_id =?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (myPlayerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, myPlayerId);
    }
    // The table-name array tells the invalidation tracker which writes trigger a re-query, and
    // false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"local_game_history_table"}, false, new Callable<LocalGameHistoryItem>() {
      @Override
      public LocalGameHistoryItem call() throws Exception {
        // The same bound statement is reused on every re-query, so only the cursor is closed here
        // and the statement stays held.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfMMyPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "my_player_id");
          final int _cursorIndexOfMAvatarResName = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
          final int _cursorIndexOfMDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfMLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfMOngoingCpuGameData = CursorUtil.getColumnIndexOrThrow(_cursor, "ongoing_cpu_game_data");
          final int _cursorIndexOfMBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "balance");
          final int _cursorIndexOfMLossesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "losses_against_me");
          final int _cursorIndexOfMKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_to_me");
          final int _cursorIndexOfMDoubleKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_to_me");
          final int _cursorIndexOfMKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_by_me");
          final int _cursorIndexOfMDoubleKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_by_me");
          final int _cursorIndexOfMGamesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "games_against_me");
          final int _cursorIndexOfMShallBeSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "local_gains_buffer");
          final LocalGameHistoryItem _result;
          if(_cursor.moveToFirst()) {
            _result = new LocalGameHistoryItem();
            _result.mMyPlayerId = _cursor.getString(_cursorIndexOfMMyPlayerId);
            _result.mAvatarResName = _cursor.getString(_cursorIndexOfMAvatarResName);
            _result.mDisplayName = _cursor.getString(_cursorIndexOfMDisplayName);
            _result.mLocation = _cursor.getString(_cursorIndexOfMLocation);
            _result.mOngoingCpuGameData = _cursor.getString(_cursorIndexOfMOngoingCpuGameData);
            _result.mBalance = _cursor.getLong(_cursorIndexOfMBalance);
            _result.mLossesAgainstMe = _cursor.getInt(_cursorIndexOfMLossesAgainstMe);
            _result.mKoraGivenToMe = _cursor.getInt(_cursorIndexOfMKoraGivenToMe);
            _result.mDoubleKoraGivenToMe = _cursor.getInt(_cursorIndexOfMDoubleKoraGivenToMe);
            _result.mKoraGivenByMe = _cursor.getInt(_cursorIndexOfMKoraGivenByMe);
            _result.mDoubleKoraGivenByMe = _cursor.getInt(_cursorIndexOfMDoubleKoraGivenByMe);
            _result.mGamesAgainstMe = _cursor.getInt(_cursorIndexOfMGamesAgainstMe);
            _result.mShallBeSynced = _cursor.getInt(_cursorIndexOfMShallBeSynced);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when the callable is finalized, because the LiveData may
        // run it many times until then.
        _statement.release();
      }
    });
  }
}
