/*
 * Keeps challenge records in the SQLite table online_game_table through Room and reads them back.
 * The constructor builds an insert adapter, an update adapter and five reusable statements, all
 * tied to the one RoomDatabase. Each write method binds the challenge id where needed and runs
 * inside a transaction that is only marked successful if execution returns without throwing. Reads
 * copy each cursor row column by column into an OnlineGameItem, turning stored 0/1 integers back
 * into booleans. getOnlineGame and getOnlineGames return LiveData that re-queries whenever
 * online_game_table is invalidated, while getRawItem queries once and returns the item directly.
 */
package com.valrivio.joe.jambo.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.valrivio.joe.jambo.db.entity.OnlineGameItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class OnlineGameDAO_Impl implements OnlineGameDAO {
  /**
   * Every adapter and shared statement below is created against this database, and each method
   * asserts the transaction state on it before touching the table.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so an insert that collides with a unique constraint on the table
   * deletes the old row and writes this one instead of failing.
   */
  private final EntityInsertionAdapter<OnlineGameItem> __insertionAdapterOfOnlineGameItem;

  /**
   * Updates are matched on challenge_id, and OR ABORT makes a constraint violation abort the
   * statement rather than replace anything.
   */
  private final EntityDeletionOrUpdateAdapter<OnlineGameItem> __updateAdapterOfOnlineGameItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfHideChallenge;

  private final SharedSQLiteStatement __preparedStmtOfRevealChallenges;

  private final SharedSQLiteStatement __preparedStmtOfCompleteChallenge;

  public OnlineGameDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOnlineGameItem = new EntityInsertionAdapter<OnlineGameItem>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder positions 1 to 7, and bind must fill them in
        // the same order.
        return "INSERT OR REPLACE INTO `online_game_table` (`challenge_id`,`accept_replay`,`player_id`,`challenge_string`,`hide_challenge`,`read_chat_messages_nb`,`completed`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OnlineGameItem value) {
        if (value.getChallengeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChallengeId());
        }
        // Booleans are stored as integers, so an item with acceptReplay true binds 1 and false
        // binds 0; the readers turn any non-zero value back into true.
        final int _tmp = value.isAcceptReplay() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getPlayerId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPlayerId());
        }
        if (value.getChallengeString() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChallengeString());
        }
        final int _tmp_1 = value.isChallengeHidden() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        // The read count is bound as a plain number with no null check, unlike the three string
        // columns.
        stmt.bindLong(6, value.getChatMessagesReadNb());
        final int _tmp_2 = value.isChallengeCompleted() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
      }
    };
    this.__updateAdapterOfOnlineGameItem = new EntityDeletionOrUpdateAdapter<OnlineGameItem>(__db) {
      @Override
      public String createQuery() {
        // The eighth placeholder is the WHERE key and takes the item's own challenge_id, so for an
        // item with id "abc" both position 1 and position 8 receive "abc" and the key is left
        // unchanged.
        return "UPDATE OR ABORT `online_game_table` SET `challenge_id` = ?,`accept_replay` = ?,`player_id` = ?,`challenge_string` = ?,`hide_challenge` = ?,`read_chat_messages_nb` = ?,`completed` = ? WHERE `challenge_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OnlineGameItem value) {
        if (value.getChallengeId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getChallengeId());
        }
        final int _tmp = value.isAcceptReplay() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        if (value.getPlayerId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getPlayerId());
        }
        if (value.getChallengeString() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChallengeString());
        }
        final int _tmp_1 = value.isChallengeHidden() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        stmt.bindLong(6, value.getChatMessagesReadNb());
        final int _tmp_2 = value.isChallengeCompleted() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        // Key for the WHERE clause
        if (value.getChallengeId() == null) {
          // A null id binds NULL into the WHERE clause, and since NULL = NULL is never true in
          // SQL, no row is updated.
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getChallengeId());
        }
      }
    };
    // A SharedSQLiteStatement compiles its SQL once and hands the same statement out through
    // acquire, so every caller must release it afterwards; this one removes every row whatever its
    // player.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM online_game_table";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from online_game_table WHERE challenge_id=?";
        return _query;
      }
    };
    // Sets the hidden flag on the single challenge whose id is bound at position 1.
    this.__preparedStmtOfHideChallenge = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE online_game_table set hide_challenge = 1 WHERE challenge_id = ?";
        return _query;
      }
    };
    // Has no WHERE clause, so it clears the hidden flag on every row for every player at once.
    this.__preparedStmtOfRevealChallenges = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE online_game_table set hide_challenge = 0";
        return _query;
      }
    };
    // Marks one challenge as completed; the flag is only ever set to 1 here and nothing in this
    // class sets it back except a full insert or update.
    this.__preparedStmtOfCompleteChallenge = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE online_game_table set completed = 1 WHERE challenge_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final OnlineGameItem item) {
    // Room's check that this blocking call is not being made while a suspending transaction is in
    // progress.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // setTransactionSuccessful is only reached if the insert does not throw; endTransaction in
    // finally then commits, or rolls back after an exception.
    try {
      __insertionAdapterOfOnlineGameItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateOnlineGame(final OnlineGameItem item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns how many rows changed, which is ignored here, so an item whose challenge_id
      // has no row leaves the table unchanged and inserts nothing.
      __updateAdapterOfOnlineGameItem.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in finally after it
    // ends, so it goes back for reuse even when execution throws.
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
  public void delete(final String challengeId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // A null id binds NULL, which matches no row, so the delete removes nothing.
    if (challengeId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, challengeId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void hideChallenge(final String challengeId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfHideChallenge.acquire();
    // As in delete, a null id matches no row and the call changes nothing.
    if (challengeId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, challengeId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfHideChallenge.release(_stmt);
    }
  }

  @Override
  public void revealChallenges() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRevealChallenges.acquire();
    __db.beginTransaction();
    try {
      // Clears the flag that hideChallenge sets, for every row in the table.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRevealChallenges.release(_stmt);
    }
  }

  @Override
  public void completeChallenge(final String challengeId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfCompleteChallenge.acquire();
    // A null id binds NULL and no challenge is marked completed.
    if (challengeId == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, challengeId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCompleteChallenge.release(_stmt);
    }
  }

  @Override
  public LiveData<OnlineGameItem> getOnlineGame(final String challengeId) {
    // The id is bound once here, when the LiveData is created, and stays bound for every later
    // refresh of the same query.
    final String _sql = "SELECT * from online_game_table WHERE challenge_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (challengeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, challengeId);
    }
    // The LiveData watches only online_game_table; any write to that table, including writes to
    // other challenges, makes it run call again while it is observed; false means the query is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"online_game_table"}, false, new Callable<OnlineGameItem>() {
      @Override
      public OnlineGameItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name because the query uses SELECT *; a missing
          // column throws instead of reading the wrong field.
          final int _cursorIndexOfChallengeId = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_id");
          final int _cursorIndexOfAcceptReplay = CursorUtil.getColumnIndexOrThrow(_cursor, "accept_replay");
          final int _cursorIndexOfPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "player_id");
          final int _cursorIndexOfChallengeString = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_string");
          final int _cursorIndexOfChallengeHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hide_challenge");
          final int _cursorIndexOfChatMessagesReadNb = CursorUtil.getColumnIndexOrThrow(_cursor, "read_chat_messages_nb");
          final int _cursorIndexOfChallengeCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          final OnlineGameItem _result;
          // Only the first row is used; if no row matches, the LiveData delivers null rather than
          // an empty item.
          if(_cursor.moveToFirst()) {
            _result = new OnlineGameItem();
            final String _tmpChallengeId;
            _tmpChallengeId = _cursor.getString(_cursorIndexOfChallengeId);
            _result.setChallengeId(_tmpChallengeId);
            final boolean _tmpIsAcceptReplay;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAcceptReplay);
            // Any non-zero stored value reads as true, so 1 gives true and 0 gives false.
            _tmpIsAcceptReplay = _tmp != 0;
            _result.setAcceptReplay(_tmpIsAcceptReplay);
            final String _tmpPlayerId;
            _tmpPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
            _result.setPlayerId(_tmpPlayerId);
            final String _tmpChallengeString;
            _tmpChallengeString = _cursor.getString(_cursorIndexOfChallengeString);
            _result.setChallengeString(_tmpChallengeString);
            final boolean _tmpIsChallengeHidden;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfChallengeHidden);
            _tmpIsChallengeHidden = _tmp_1 != 0;
            _result.setChallengeHidden(_tmpIsChallengeHidden);
            final int _tmpChatMessagesReadNb;
            _tmpChatMessagesReadNb = _cursor.getInt(_cursorIndexOfChatMessagesReadNb);
            _result.setChatMessagesReadNb(_tmpChatMessagesReadNb);
            final boolean _tmpIsChallengeCompleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfChallengeCompleted);
            _tmpIsChallengeCompleted = _tmp_2 != 0;
            _result.setChallengeCompleted(_tmpIsChallengeCompleted);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed after each run, but the bound statement is kept for the next
          // refresh.
          _cursor.close();
        }
      }

      // The query is reused on every refresh, so it is released only when the callable is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public OnlineGameItem getRawItem(final String challengeId) {
    final String _sql = "SELECT * from online_game_table WHERE challenge_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (challengeId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, challengeId);
    }
    // Binding happens before the check, and the query below runs right away on the calling thread
    // rather than through LiveData.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfChallengeId = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_id");
      final int _cursorIndexOfAcceptReplay = CursorUtil.getColumnIndexOrThrow(_cursor, "accept_replay");
      final int _cursorIndexOfPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "player_id");
      final int _cursorIndexOfChallengeString = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_string");
      final int _cursorIndexOfChallengeHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hide_challenge");
      final int _cursorIndexOfChatMessagesReadNb = CursorUtil.getColumnIndexOrThrow(_cursor, "read_chat_messages_nb");
      final int _cursorIndexOfChallengeCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
      final OnlineGameItem _result;
      // As in getOnlineGame, a missing row gives null and only the first matching row is read.
      if(_cursor.moveToFirst()) {
        _result = new OnlineGameItem();
        final String _tmpChallengeId;
        _tmpChallengeId = _cursor.getString(_cursorIndexOfChallengeId);
        _result.setChallengeId(_tmpChallengeId);
        final boolean _tmpIsAcceptReplay;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAcceptReplay);
        _tmpIsAcceptReplay = _tmp != 0;
        _result.setAcceptReplay(_tmpIsAcceptReplay);
        final String _tmpPlayerId;
        _tmpPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
        _result.setPlayerId(_tmpPlayerId);
        final String _tmpChallengeString;
        _tmpChallengeString = _cursor.getString(_cursorIndexOfChallengeString);
        _result.setChallengeString(_tmpChallengeString);
        final boolean _tmpIsChallengeHidden;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChallengeHidden);
        _tmpIsChallengeHidden = _tmp_1 != 0;
        _result.setChallengeHidden(_tmpIsChallengeHidden);
        final int _tmpChatMessagesReadNb;
        _tmpChatMessagesReadNb = _cursor.getInt(_cursorIndexOfChatMessagesReadNb);
        _result.setChatMessagesReadNb(_tmpChatMessagesReadNb);
        final boolean _tmpIsChallengeCompleted;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfChallengeCompleted);
        _tmpIsChallengeCompleted = _tmp_2 != 0;
        _result.setChallengeCompleted(_tmpIsChallengeCompleted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData readers, this query runs only once, so the statement is released as
      // soon as the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<OnlineGameItem>> getOnlineGames(final String playerId) {
    // Filters on player_id rather than the challenge id, so the result can hold any number of
    // rows; a null playerId binds NULL and matches none.
    final String _sql = "SELECT * from online_game_table WHERE player_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (playerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, playerId);
    }
    // Refreshes on any change to online_game_table, so hiding, revealing, completing or deleting a
    // challenge all cause the whole list to be rebuilt.
    return __db.getInvalidationTracker().createLiveData(new String[]{"online_game_table"}, false, new Callable<List<OnlineGameItem>>() {
      @Override
      public List<OnlineGameItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfChallengeId = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_id");
          final int _cursorIndexOfAcceptReplay = CursorUtil.getColumnIndexOrThrow(_cursor, "accept_replay");
          final int _cursorIndexOfPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "player_id");
          final int _cursorIndexOfChallengeString = CursorUtil.getColumnIndexOrThrow(_cursor, "challenge_string");
          final int _cursorIndexOfChallengeHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hide_challenge");
          final int _cursorIndexOfChatMessagesReadNb = CursorUtil.getColumnIndexOrThrow(_cursor, "read_chat_messages_nb");
          final int _cursorIndexOfChallengeCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "completed");
          // The list is sized to the row count up front; with no matching rows it stays empty and
          // is returned as an empty list, never null.
          final List<OnlineGameItem> _result = new ArrayList<OnlineGameItem>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row, including the
          // first, and stops once it returns false.
          while(_cursor.moveToNext()) {
            final OnlineGameItem _item;
            _item = new OnlineGameItem();
            final String _tmpChallengeId;
            _tmpChallengeId = _cursor.getString(_cursorIndexOfChallengeId);
            _item.setChallengeId(_tmpChallengeId);
            final boolean _tmpIsAcceptReplay;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAcceptReplay);
            _tmpIsAcceptReplay = _tmp != 0;
            _item.setAcceptReplay(_tmpIsAcceptReplay);
            final String _tmpPlayerId;
            _tmpPlayerId = _cursor.getString(_cursorIndexOfPlayerId);
            _item.setPlayerId(_tmpPlayerId);
            final String _tmpChallengeString;
            _tmpChallengeString = _cursor.getString(_cursorIndexOfChallengeString);
            _item.setChallengeString(_tmpChallengeString);
            final boolean _tmpIsChallengeHidden;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfChallengeHidden);
            _tmpIsChallengeHidden = _tmp_1 != 0;
            _item.setChallengeHidden(_tmpIsChallengeHidden);
            final int _tmpChatMessagesReadNb;
            _tmpChatMessagesReadNb = _cursor.getInt(_cursorIndexOfChatMessagesReadNb);
            _item.setChatMessagesReadNb(_tmpChatMessagesReadNb);
            final boolean _tmpIsChallengeCompleted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfChallengeCompleted);
            _tmpIsChallengeCompleted = _tmp_2 != 0;
            _item.setChallengeCompleted(_tmpIsChallengeCompleted);
            _result.add(_item);
          }
          // Items come back in cursor order; the SQL has no ORDER BY, so that order is whatever
          // SQLite returns.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is reused on every refresh, so it is released only when the callable is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
