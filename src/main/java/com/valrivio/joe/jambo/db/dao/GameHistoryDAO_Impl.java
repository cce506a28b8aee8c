/*
 * Implements the GameHistoryDAO operations on game_history_table for a given RoomDatabase. Inserts
 * go through a reusable INSERT OR REPLACE adapter and deletes through a shared DELETE statement,
 * both built once in the constructor. Reads bind their arguments into a pooled RoomSQLiteQuery and
 * copy each cursor row into a new GameHistoryItem. Writes run inside a transaction that is marked
 * successful only after the statement executes. getOpponents and getRawAllOpponents query at once
 * on the calling thread, while getAllOpponents defers the query into a LiveData that reruns it
 * whenever the invalidation tracker reports a change to the table.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valrivio.joe.jambo.db.entity.GameHistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GameHistoryDAO_Impl implements GameHistoryDAO {
  // Database that every statement, transaction and invalidation-tracker call in this class goes
  // through; the two reusable statements below are bound to this same instance.
  private final RoomDatabase __db;

  // Reusable insert statement for one GameHistoryItem; because of the OR REPLACE clause, inserting
  // a row whose key already exists overwrites that row instead of failing.
  private final EntityInsertionAdapter<GameHistoryItem> __insertionAdapterOfGameHistoryItem;

  // Compiled once and reused by deleteAll; each use must acquire it and later release it so the
  // shared statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the insert adapter and the delete statement up front, so later calls only bind values
  // and execute.
  public GameHistoryDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGameHistoryItem = new EntityInsertionAdapter<GameHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indexes 1 to 13 used in bind; adding or reordering
        // a column means changing both places together.
        return "INSERT OR REPLACE INTO `game_history_table` (`player_id`,`my_player_id`,`location`,`balance`,`avatar_id`,`display_name`,`losses_against_me`,`wins_against_me`,`kora_given_to_me`,`double_kora_given_to_me`,`kora_given_by_me`,`double_kora_given_by_me`,`games_against_me`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GameHistoryItem value) {
        if (value.mPlayerId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mPlayerId);
        }
        if (value.mMyPlayerId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mMyPlayerId);
        }
        if (value.mLocation == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.mLocation);
        }
        // Index 4 is the balance column, the fourth name in the column list above.
        stmt.bindLong(4, value.mBalance);
        if (value.mAvatarId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.mAvatarId);
        }
        if (value.mDisplayName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.mDisplayName);
        }
        // Indexes 7 to 13 take the seven counters in the same order as losses_against_me through
        // games_against_me in the column list.
        stmt.bindLong(7, value.mLossesAgainstMe);
        stmt.bindLong(8, value.mWinsAgainstMe);
        stmt.bindLong(9, value.mKoraGivenToMe);
        stmt.bindLong(10, value.mDoubleKoraGivenToMe);
        stmt.bindLong(11, value.mKoraGivenByMe);
        stmt.bindLong(12, value.mDoubleKoraGivenByMe);
        stmt.bindLong(13, value.mGamesAgainstMe);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM game_history_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final GameHistoryItem item) {
    // Room check that this blocking call is not made from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGameHistoryItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction opens and released in the finally block
    // after it closes, so it goes back to the shared slot even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Removes every row of the table, whatever its my_player_id; the row count this returns is
      // not used.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<GameHistoryItem>> getAllOpponents(String myPlayerId) {
    final String _sql = "SELECT * from game_history_table WHERE my_player_id =? ORDER BY games_against_me DESC";
    // One argument slot, for my_player_id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as SQL NULL; since my_player_id = NULL is never true in SQL, that query
    // returns an empty list.
    if (myPlayerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, myPlayerId);
    }
    // Watches game_history_table, so any write to it, including insert and deleteAll above, makes
    // the LiveData run the Callable again; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"game_history_table"}, false, new Callable<List<GameHistoryItem>>() {
      @Override
      public List<GameHistoryItem> call() throws Exception {
        // The same bound statement is reused on every rerun, which is why it is not released after
        // the query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name on each run, and the lookup throws if a column is
          // missing from the result.
          final int _cursorIndexOfPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "player_id");
          final int _cursorIndexOfMyPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "my_player_id");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "balance");
          final int _cursorIndexOfAvatarId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfLossesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "losses_against_me");
          final int _cursorIndexOfWinsAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "wins_against_me");
          final int _cursorIndexOfKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_to_me");
          final int _cursorIndexOfDoubleKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_to_me");
          final int _cursorIndexOfKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_by_me");
          final int _cursorIndexOfDoubleKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_by_me");
          final int _cursorIndexOfGamesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "games_against_me");
          // The list is sized from the cursor's row count so it does not have to grow while rows
          // are added.
          final List<GameHistoryItem> _result = new ArrayList<GameHistoryItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GameHistoryItem _item;
            _item = new GameHistoryItem();
            _item.mPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
            _item.mMyPlayerId = _cursor.getString(_cursorIndexOfMyPlayerId);
            _item.mLocation = _cursor.getString(_cursorIndexOfLocation);
            // Balance is read as a long and every counter below as an int, matching the bindLong
            // calls in the insert adapter.
            _item.mBalance = _cursor.getLong(_cursorIndexOfBalance);
            _item.mAvatarId = _cursor.getString(_cursorIndexOfAvatarId);
            _item.mDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            _item.mLossesAgainstMe = _cursor.getInt(_cursorIndexOfLossesAgainstMe);
            _item.mWinsAgainstMe = _cursor.getInt(_cursorIndexOfWinsAgainstMe);
            _item.mKoraGivenToMe = _cursor.getInt(_cursorIndexOfKoraGivenToMe);
            _item.mDoubleKoraGivenToMe = _cursor.getInt(_cursorIndexOfDoubleKoraGivenToMe);
            _item.mKoraGivenByMe = _cursor.getInt(_cursorIndexOfKoraGivenByMe);
            _item.mDoubleKoraGivenByMe = _cursor.getInt(_cursorIndexOfDoubleKoraGivenByMe);
            _item.mGamesAgainstMe = _cursor.getInt(_cursorIndexOfGamesAgainstMe);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement has to outlive this run.
          _cursor.close();
        }
      }

      // The pooled statement is released only when this Callable is finalized, because the
      // LiveData may keep rerunning it until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<GameHistoryItem> getOpponents(String[] playerIds, String myPlayerId) {
    // Builds SQL with one placeholder per id. For example, three ids give "... WHERE my_player_id
    // =? AND player_id IN (?,?,?)" with four arguments: myPlayerId at index 1 and the ids at 2, 3
    // and 4.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM game_history_table WHERE my_player_id =");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND player_id IN (");
    // A null playerIds array throws NullPointerException here, before any query runs.
    final int _inputSize = playerIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (myPlayerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, myPlayerId);
    }
    // Starts at 2 because index 1 already holds myPlayerId; each id then takes the next index in
    // array order.
    _argIndex = 2;
    for (String _item : playerIds) {
      // A null id is bound as NULL, and since NULL never equals player_id under IN, it matches no
      // row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // This query runs at once and blocks the calling thread, unlike getAllOpponents.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "player_id");
      final int _cursorIndexOfMyPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "my_player_id");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "balance");
      final int _cursorIndexOfAvatarId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfLossesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "losses_against_me");
      final int _cursorIndexOfWinsAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "wins_against_me");
      final int _cursorIndexOfKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_to_me");
      final int _cursorIndexOfDoubleKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_to_me");
      final int _cursorIndexOfKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_by_me");
      final int _cursorIndexOfDoubleKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_by_me");
      final int _cursorIndexOfGamesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "games_against_me");
      final List<GameHistoryItem> _result = new ArrayList<GameHistoryItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GameHistoryItem _item_1;
        _item_1 = new GameHistoryItem();
        _item_1.mPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
        _item_1.mMyPlayerId = _cursor.getString(_cursorIndexOfMyPlayerId);
        _item_1.mLocation = _cursor.getString(_cursorIndexOfLocation);
        _item_1.mBalance = _cursor.getLong(_cursorIndexOfBalance);
        _item_1.mAvatarId = _cursor.getString(_cursorIndexOfAvatarId);
        _item_1.mDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item_1.mLossesAgainstMe = _cursor.getInt(_cursorIndexOfLossesAgainstMe);
        _item_1.mWinsAgainstMe = _cursor.getInt(_cursorIndexOfWinsAgainstMe);
        _item_1.mKoraGivenToMe = _cursor.getInt(_cursorIndexOfKoraGivenToMe);
        _item_1.mDoubleKoraGivenToMe = _cursor.getInt(_cursorIndexOfDoubleKoraGivenToMe);
        _item_1.mKoraGivenByMe = _cursor.getInt(_cursorIndexOfKoraGivenByMe);
        _item_1.mDoubleKoraGivenByMe = _cursor.getInt(_cursorIndexOfDoubleKoraGivenByMe);
        _item_1.mGamesAgainstMe = _cursor.getInt(_cursorIndexOfGamesAgainstMe);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is released only after the cursor is closed, and in the finally block, so it
      // goes back to the pool even if reading a row throws.
      _statement.release();
    }
  }

  @Override
  public List<GameHistoryItem> getRawAllOpponents(String myPlayerId) {
    // Same SQL and ordering as getAllOpponents, but run once and returned as a plain list with no
    // change tracking.
    final String _sql = "SELECT * from game_history_table WHERE my_player_id =? ORDER BY games_against_me DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (myPlayerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, myPlayerId);
    }
    __db.assertNotSuspendingTransaction();
    // Blocks the calling thread until the rows are read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "player_id");
      final int _cursorIndexOfMyPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "my_player_id");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "balance");
      final int _cursorIndexOfAvatarId = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar_id");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfLossesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "losses_against_me");
      final int _cursorIndexOfWinsAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "wins_against_me");
      final int _cursorIndexOfKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_to_me");
      final int _cursorIndexOfDoubleKoraGivenToMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_to_me");
      final int _cursorIndexOfKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "kora_given_by_me");
      final int _cursorIndexOfDoubleKoraGivenByMe = CursorUtil.getColumnIndexOrThrow(_cursor, "double_kora_given_by_me");
      final int _cursorIndexOfGamesAgainstMe = CursorUtil.getColumnIndexOrThrow(_cursor, "games_against_me");
      final List<GameHistoryItem> _result = new ArrayList<GameHistoryItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GameHistoryItem _item;
        _item = new GameHistoryItem();
        _item.mPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
        _item.mMyPlayerId = _cursor.getString(_cursorIndexOfMyPlayerId);
        _item.mLocation = _cursor.getString(_cursorIndexOfLocation);
        _item.mBalance = _cursor.getLong(_cursorIndexOfBalance);
        _item.mAvatarId = _cursor.getString(_cursorIndexOfAvatarId);
        _item.mDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.mLossesAgainstMe = _cursor.getInt(_cursorIndexOfLossesAgainstMe);
        _item.mWinsAgainstMe = _cursor.getInt(_cursorIndexOfWinsAgainstMe);
        _item.mKoraGivenToMe = _cursor.getInt(_cursorIndexOfKoraGivenToMe);
        _item.mDoubleKoraGivenToMe = _cursor.getInt(_cursorIndexOfDoubleKoraGivenToMe);
        _item.mKoraGivenByMe = _cursor.getInt(_cursorIndexOfKoraGivenByMe);
        _item.mDoubleKoraGivenByMe = _cursor.getInt(_cursorIndexOfDoubleKoraGivenByMe);
        _item.mGamesAgainstMe = _cursor.getInt(_cursorIndexOfGamesAgainstMe);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor closes, as in getOpponents, so the pooled query is returned even
      // when reading a row fails.
      _statement.release();
    }
  }
}
