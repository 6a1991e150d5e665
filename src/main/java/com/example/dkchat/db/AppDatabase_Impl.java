/*
 * Backs AppDatabase with a SQLite schema of two tables and hands out one shared instance of each
 * DAO. The conversations table is keyed by conversationID and the friends table by userID.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and validates the
 * version 2 schema, and the open helper factory from the configuration builds the actual helper.
 * onOpen stores the database and starts the invalidation tracker, which watches both tables so
 * that observers of either are re-queried after writes. clearAllTables empties both tables in one
 * transaction, then checkpoints and vacuums the file.
 */
package com.example.dkchat.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of AppDatabase (schema version 2): the "conversations" and "friends" tables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Created lazily by conversationDao. It is volatile so that the unsynchronized first read in
  // that method sees an instance fully published by another thread.
  private volatile ConversationDao _conversationDao;

  // Created lazily by friendDao, with the same volatile publication rule as _conversationDao.
  private volatile FriendDao _friendDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper compares version 2 and the two hash strings passed below against the stored
    // database on open. The first hash is also the value createAllTables writes into
    // room_master_table, so both literals must change together with any schema change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The nullable columns here (userID, groupID, showName, faceURL, latestMsg, draftText, ex)
        // are exactly those marked notNull false in onValidateSchema. Adding or changing a column
        // means editing both places, or validation fails on the next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`conversationID` TEXT NOT NULL, `conversationType` INTEGER NOT NULL, `userID` TEXT, `groupID` TEXT, `showName` TEXT, `faceURL` TEXT, `latestMsg` TEXT, `latestMsgSendTime` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `draftText` TEXT, `isPinned` INTEGER NOT NULL, `recvMsgOpt` INTEGER NOT NULL, `groupAtType` INTEGER NOT NULL, `isPrivateChat` INTEGER NOT NULL, `burnDuration` INTEGER NOT NULL, `ex` TEXT, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`conversationID`))");
        // Every friends column is NOT NULL, which matches notNull true for all ten columns in
        // onValidateSchema and the unconditional bindString calls in FriendDao_Impl.
        db.execSQL("CREATE TABLE IF NOT EXISTS `friends` (`userID` TEXT NOT NULL, `ownerUserID` TEXT NOT NULL, `remark` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `addSource` INTEGER NOT NULL, `operatorUserID` TEXT NOT NULL, `ex` TEXT NOT NULL, `friendUserJson` TEXT NOT NULL, `nickname` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`userID`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table holds the identity hash. INSERT OR REPLACE keeps a single
        // row even if this runs against a table that already has one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d2c4a1f0b3e8c9d5a6f1e2b3c4d5e6f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Both tables are dropped, and then each registered callback is told that the migration
        // was destructive, so it can react to the lost data.
        db.execSQL("DROP TABLE IF EXISTS `conversations`");
        db.execSQL("DROP TABLE IF EXISTS `friends`");
        // mCallbacks may be null when no callbacks were registered, which is why this and the
        // other lifecycle methods guard before looping.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set up before the user callbacks run. A
        // callback that queries through the database or registers an observer therefore finds both
        // ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes any FTS sync triggers before migration steps touch the tables. This schema
        // declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Expected layout of conversations, with 17 columns. A Column's fourth argument is its
        // position in the primary key, so conversationID with 1 is the sole key column and every
        // other column has 0.
        final HashMap<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(17);
        _columnsConversations.put("conversationID", new TableInfo.Column("conversationID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("conversationType", new TableInfo.Column("conversationType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("userID", new TableInfo.Column("userID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("groupID", new TableInfo.Column("groupID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("showName", new TableInfo.Column("showName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("faceURL", new TableInfo.Column("faceURL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("latestMsg", new TableInfo.Column("latestMsg", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("latestMsgSendTime", new TableInfo.Column("latestMsgSendTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("unreadCount", new TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("draftText", new TableInfo.Column("draftText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("isPinned", new TableInfo.Column("isPinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("recvMsgOpt", new TableInfo.Column("recvMsgOpt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("groupAtType", new TableInfo.Column("groupAtType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("isPrivateChat", new TableInfo.Column("isPrivateChat", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("burnDuration", new TableInfo.Column("burnDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("ex", new TableInfo.Column("ex", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConversations = new TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
        // TableInfo.read inspects the live table. Equality covers columns, foreign keys and
        // indices, so an extra index or a changed nullability also counts as a mismatch.
        final TableInfo _existingConversations = TableInfo.read(db, "conversations");
        if (!_infoConversations.equals(_existingConversations)) {
          // The first mismatching table ends validation with an expected-versus-found message.
          // Friends is only checked once conversations matches.
          return new RoomOpenHelper.ValidationResult(false, "conversations(com.example.dkchat.db.ConversationEntity).\n"
                  + " Expected:\n" + _infoConversations + "\n"
                  + " Found:\n" + _existingConversations);
        }
        // Friends expects 10 columns, all notNull, keyed by userID alone.
        final HashMap<String, TableInfo.Column> _columnsFriends = new HashMap<String, TableInfo.Column>(10);
        _columnsFriends.put("userID", new TableInfo.Column("userID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("ownerUserID", new TableInfo.Column("ownerUserID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("remark", new TableInfo.Column("remark", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("addSource", new TableInfo.Column("addSource", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("operatorUserID", new TableInfo.Column("operatorUserID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("ex", new TableInfo.Column("ex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("friendUserJson", new TableInfo.Column("friendUserJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFriends.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFriends = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFriends = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFriends = new TableInfo("friends", _columnsFriends, _foreignKeysFriends, _indicesFriends);
        final TableInfo _existingFriends = TableInfo.read(db, "friends");
        if (!_infoFriends.equals(_existingFriends)) {
          return new RoomOpenHelper.ValidationResult(false, "friends(com.example.dkchat.db.FriendEntity).\n"
                  + " Expected:\n" + _infoFriends + "\n"
                  + " Found:\n" + _existingFriends);
        }
        // Both tables matched, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7d2c4a1f0b3e8c9d5a6f1e2b3c4d5e6f", "0f3d6b2a9c8e7f1a2b3c4d5e6f7a8b9c");
    // The database file name and the callback come from the Room configuration. The factory chosen
    // there builds the helper that owns the SQLite connection.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker observes just the two named
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "conversations","friends");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM below are
    // blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs commit together or not at all. If the second throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back the first.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `conversations`");
      _db.execSQL("DELETE FROM `friends`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction even on failure. The full WAL checkpoint writes committed pages
      // back into the main file before VACUUM shrinks it, and the cursor is closed at once because
      // its rows are never read.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction. It is skipped when a caller holds an outer
      // transaction that is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO to the converter classes it needs, so Room can check that they were supplied.
    // FriendDao_Impl reports an empty list.
    _typeConvertersMap.put(ConversationDao.class, ConversationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FriendDao.class, FriendDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // This class contributes no auto-migrations, so the returned list is empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public ConversationDao conversationDao() {
    // Double-checked locking. The fast path avoids the monitor once the DAO exists, and the second
    // null check inside the lock stops two racing threads from each building an instance.
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDao_Impl(this);
        }
        return _conversationDao;
      }
    }
  }

  @Override
  public FriendDao friendDao() {
    // Same double-checked pattern as conversationDao. Both getters lock on this, so they only
    // contend with each other while a DAO is first being created.
    if (_friendDao != null) {
      return _friendDao;
    } else {
      synchronized(this) {
        if(_friendDao == null) {
          _friendDao = new FriendDao_Impl(this);
        }
        return _friendDao;
      }
    }
  }
}
