/*
 * Sets up the app's Room database over three tables (game history, local game history and online
 * games) and hands out one data-access object per table. createOpenHelper builds a RoomOpenHelper
 * whose delegate creates, drops and checks the schema, so the SQL in createAllTables and the
 * column lists in onValidateSchema must stay in step. createInvalidationTracker names the same
 * three tables so observers hear of writes to them. clearAllTables empties all three in one
 * transaction and then compacts the file. Each DAO accessor builds its object once, on first call,
 * under a lock on this database.
 */
package com.valrivio.joe.jambo.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.valrivio.joe.jambo.db.dao.GameHistoryDAO;
import com.valrivio.joe.jambo.db.dao.GameHistoryDAO_Impl;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO_Impl;
import com.valrivio.joe.jambo.db.dao.OnlineGameDAO;
import com.valrivio.joe.jambo.db.dao.OnlineGameDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class MyRoomDatabase_Impl extends MyRoomDatabase {
  /**
   * Stays null until gameHistoryDAO() first runs; volatile so the unlocked null check in the
   * accessor sees a fully built object written by another thread.
   */
  private volatile GameHistoryDAO _gameHistoryDAO;

  private volatile LocalGameHistoryDAO _localGameHistoryDAO;

  private volatile OnlineGameDAO _onlineGameDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is given schema version 13, and the first hash passed after it must equal the
    // identity_hash written into room_master_table below; RoomOpenHelper compares them when
    // opening an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each CREATE uses IF NOT EXISTS and a single-column primary key; the columns, types and
        // NOT NULL flags here must match the expected TableInfo built in onValidateSchema, or
        // opening will report a mismatch.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `game_history_table` (`player_id` TEXT NOT NULL, `my_player_id` TEXT, `location` TEXT, `balance` INTEGER NOT NULL, `avatar_id` TEXT, `display_name` TEXT, `losses_against_me` INTEGER NOT NULL, `wins_against_me` INTEGER NOT NULL, `kora_given_to_me` INTEGER NOT NULL, `double_kora_given_to_me` INTEGER NOT NULL, `kora_given_by_me` INTEGER NOT NULL, `double_kora_given_by_me` INTEGER NOT NULL, `games_against_me` INTEGER NOT NULL, PRIMARY KEY(`player_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `local_game_history_table` (`my_player_id` TEXT NOT NULL, `avatar_id` TEXT, `display_name` TEXT, `location` TEXT, `ongoing_cpu_game_data` TEXT, `balance` INTEGER NOT NULL, `losses_against_me` INTEGER NOT NULL, `kora_given_to_me` INTEGER NOT NULL, `double_kora_given_to_me` INTEGER NOT NULL, `kora_given_by_me` INTEGER NOT NULL, `double_kora_given_by_me` INTEGER NOT NULL, `games_against_me` INTEGER NOT NULL, `local_gains_buffer` INTEGER NOT NULL, PRIMARY KEY(`my_player_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `online_game_table` (`challenge_id` TEXT NOT NULL, `accept_replay` INTEGER NOT NULL, `player_id` TEXT, `challenge_string` TEXT, `hide_challenge` INTEGER NOT NULL, `read_chat_messages_nb` INTEGER NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`challenge_id`))");
        // Room's bookkeeping table holds the schema identity hash.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed primary key keeps exactly one row, overwriting the hash
        // instead of adding a second row when tables are recreated.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6979f86a5fa6eca0bf145411951839fa')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table is left, and createAllTables
        // rewrites its row.
        _db.execSQL("DROP TABLE IF EXISTS `game_history_table`");
        _db.execSQL("DROP TABLE IF EXISTS `local_game_history_table`");
        _db.execSQL("DROP TABLE IF EXISTS `online_game_table`");
        // mCallbacks is null when no callbacks were registered, so each hook loop checks before
        // iterating; the index loop calls them in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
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
        // mDatabase must be set before the invalidation tracker is initialised and before
        // callbacks run, so that both can work against the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before any migration runs, so migrations do not fire them
        // while changing tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected columns of game_history_table. TableInfo.Column takes name, SQL type, not-null
        // flag, position in the primary key (1 for the first key column, 0 for none) and default
        // value; for example player_id is TEXT, not null, key position 1, matching PRIMARY
        // KEY(`player_id`) above.
        final HashMap<String, TableInfo.Column> _columnsGameHistoryTable = new HashMap<String, TableInfo.Column>(13);
        _columnsGameHistoryTable.put("player_id", new TableInfo.Column("player_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("my_player_id", new TableInfo.Column("my_player_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("balance", new TableInfo.Column("balance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("avatar_id", new TableInfo.Column("avatar_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("losses_against_me", new TableInfo.Column("losses_against_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("wins_against_me", new TableInfo.Column("wins_against_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("kora_given_to_me", new TableInfo.Column("kora_given_to_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("double_kora_given_to_me", new TableInfo.Column("double_kora_given_to_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("kora_given_by_me", new TableInfo.Column("kora_given_by_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("double_kora_given_by_me", new TableInfo.Column("double_kora_given_by_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGameHistoryTable.put("games_against_me", new TableInfo.Column("games_against_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The table has no foreign keys or indices, so both sets are empty; adding either to the
        // table means adding it here too.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGameHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGameHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGameHistoryTable = new TableInfo("game_history_table", _columnsGameHistoryTable, _foreignKeysGameHistoryTable, _indicesGameHistoryTable);
        // TableInfo.read reads the schema actually in the file, and equals compares it with the
        // expected description. On mismatch the returned result holds both versions as text, and
        // the open fails instead of running with a wrong layout.
        final TableInfo _existingGameHistoryTable = TableInfo.read(_db, "game_history_table");
        if (! _infoGameHistoryTable.equals(_existingGameHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "game_history_table(com.valrivio.joe.jambo.db.entity.GameHistoryItem).\n"
                  + " Expected:\n" + _infoGameHistoryTable + "\n"
                  + " Found:\n" + _existingGameHistoryTable);
        }
        // Same check for local_game_history_table; its key is my_player_id, and it adds
        // ongoing_cpu_game_data and local_gains_buffer.
        final HashMap<String, TableInfo.Column> _columnsLocalGameHistoryTable = new HashMap<String, TableInfo.Column>(13);
        _columnsLocalGameHistoryTable.put("my_player_id", new TableInfo.Column("my_player_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("avatar_id", new TableInfo.Column("avatar_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("ongoing_cpu_game_data", new TableInfo.Column("ongoing_cpu_game_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("balance", new TableInfo.Column("balance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("losses_against_me", new TableInfo.Column("losses_against_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("kora_given_to_me", new TableInfo.Column("kora_given_to_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("double_kora_given_to_me", new TableInfo.Column("double_kora_given_to_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("kora_given_by_me", new TableInfo.Column("kora_given_by_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("double_kora_given_by_me", new TableInfo.Column("double_kora_given_by_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("games_against_me", new TableInfo.Column("games_against_me", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalGameHistoryTable.put("local_gains_buffer", new TableInfo.Column("local_gains_buffer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalGameHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalGameHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalGameHistoryTable = new TableInfo("local_game_history_table", _columnsLocalGameHistoryTable, _foreignKeysLocalGameHistoryTable, _indicesLocalGameHistoryTable);
        final TableInfo _existingLocalGameHistoryTable = TableInfo.read(_db, "local_game_history_table");
        if (! _infoLocalGameHistoryTable.equals(_existingLocalGameHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "local_game_history_table(com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem).\n"
                  + " Expected:\n" + _infoLocalGameHistoryTable + "\n"
                  + " Found:\n" + _existingLocalGameHistoryTable);
        }
        // Same check for online_game_table, keyed by challenge_id, with 7 expected columns.
        final HashMap<String, TableInfo.Column> _columnsOnlineGameTable = new HashMap<String, TableInfo.Column>(7);
        _columnsOnlineGameTable.put("challenge_id", new TableInfo.Column("challenge_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnlineGameTable.put("accept_replay", new TableInfo.Column("accept_replay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnlineGameTable.put("player_id", new TableInfo.Column("player_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnlineGameTable.put("challenge_string", new TableInfo.Column("challenge_string", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnlineGameTable.put("hide_challenge", new TableInfo.Column("hide_challenge", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnlineGameTable.put("read_chat_messages_nb", new TableInfo.Column("read_chat_messages_nb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOnlineGameTable.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOnlineGameTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOnlineGameTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOnlineGameTable = new TableInfo("online_game_table", _columnsOnlineGameTable, _foreignKeysOnlineGameTable, _indicesOnlineGameTable);
        final TableInfo _existingOnlineGameTable = TableInfo.read(_db, "online_game_table");
        if (! _infoOnlineGameTable.equals(_existingOnlineGameTable)) {
          return new RoomOpenHelper.ValidationResult(false, "online_game_table(com.valrivio.joe.jambo.db.entity.OnlineGameItem).\n"
                  + " Expected:\n" + _infoOnlineGameTable + "\n"
                  + " Found:\n" + _existingOnlineGameTable);
        }
        // Reached only when all three tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6979f86a5fa6eca0bf145411951839fa", "4cb6972a01c0668f082925bde9e550a5");
    // The helper is built with the context and file name from the Room configuration, and with the
    // callback above, which drives creation, migration, validation and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory decides which SQLite helper implementation is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist here, so both maps are empty; only the three listed tables
    // are watched, and writes to any other table would not notify observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "game_history_table","local_game_history_table","online_game_table");
  }

  @Override
  public void clearAllTables() {
    // The deletes and VACUUM block, so this refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or, if one
      // fails, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `game_history_table`");
      _db.execSQL("DELETE FROM `local_game_history_table`");
      _db.execSQL("DELETE FROM `online_game_table`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction sits in finally so the transaction is always closed, even when a delete
      // throws.
      super.endTransaction();
      // A full WAL checkpoint moves the logged changes into the main file before compaction; the
      // returned cursor is closed at once since only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so this is skipped when the caller still holds
      // an outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public GameHistoryDAO gameHistoryDAO() {
    if (_gameHistoryDAO != null) {
      return _gameHistoryDAO;
    } else {
      synchronized(this) {
        if(_gameHistoryDAO == null) {
          _gameHistoryDAO = new GameHistoryDAO_Impl(this);
        }
        return _gameHistoryDAO;
      }
    }
  }

  @Override
  public LocalGameHistoryDAO localGameHistoryDAO() {
    if (_localGameHistoryDAO != null) {
      return _localGameHistoryDAO;
    } else {
      synchronized(this) {
        if(_localGameHistoryDAO == null) {
          _localGameHistoryDAO = new LocalGameHistoryDAO_Impl(this);
        }
        return _localGameHistoryDAO;
      }
    }
  }

  @Override
  public OnlineGameDAO onlineGameDAO() {
    if (_onlineGameDAO != null) {
      return _onlineGameDAO;
    } else {
      synchronized(this) {
        if(_onlineGameDAO == null) {
          _onlineGameDAO = new OnlineGameDAO_Impl(this);
        }
        return _onlineGameDAO;
      }
    }
  }
}
