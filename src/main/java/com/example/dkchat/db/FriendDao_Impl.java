/*
 * Reads and writes friends rows as FriendEntity through suspend methods and one Flow, running each
 * piece of SQL via CoroutinesRoom on the database's executors. Writes go through four statements
 * built once in the constructor: an insert-or-replace adapter, a delete-by-entity adapter and two
 * shared deletes. Each write runs inside its own transaction. Reads acquire a pooled
 * RoomSQLiteQuery, run it through DBUtil.query and turn the cursor into entities with readAll.
 * Because readAll looks columns up by name, the mapping does not depend on column order, and the
 * Flow re-runs its query whenever friends is invalidated.
 */
package com.example.dkchat.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Maps FriendEntity to the "friends" table, in the form Room generates for FriendDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FriendDao_Impl implements FriendDao {
  private final RoomDatabase __db;

  // Binds all ten columns. With INSERT OR REPLACE, an existing row with the same userID is
  // replaced, so inserting one friend twice leaves one row holding the newer values.
  private final EntityInsertionAdapter<FriendEntity> __insertionAdapterOfFriendEntity;

  private final EntityDeletionOrUpdateAdapter<FriendEntity> __deletionAdapterOfFriendEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFriendByUserID;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFriends;

  public FriendDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendEntity = new EntityInsertionAdapter<FriendEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `friends` (`userID`,`ownerUserID`,`remark`,`createTime`,`addSource`,`operatorUserID`,`ex`,`friendUserJson`,`nickname`,`lastUpdated`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FriendEntity entity) {
        // bindString takes a non-null value, matching the NOT NULL columns. Each string getter
        // must therefore return non-null, or the bind fails before the insert runs.
        statement.bindString(1, entity.getUserID());
        statement.bindString(2, entity.getOwnerUserID());
        statement.bindString(3, entity.getRemark());
        // createTime and lastUpdated bind as 64-bit longs, and addSource as an int widened to
        // long. readAll reads them back with getLong and getInt respectively.
        statement.bindLong(4, entity.getCreateTime());
        statement.bindLong(5, entity.getAddSource());
        statement.bindString(6, entity.getOperatorUserID());
        statement.bindString(7, entity.getEx());
        statement.bindString(8, entity.getFriendUserJson());
        statement.bindString(9, entity.getNickname());
        statement.bindLong(10, entity.getLastUpdated());
      }
    };
    // Deletes by primary key only, so the other fields of the passed entity are ignored. An entity
    // whose userID has no row deletes nothing and raises no error.
    this.__deletionAdapterOfFriendEntity = new EntityDeletionOrUpdateAdapter<FriendEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `friends` WHERE `userID` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FriendEntity entity) {
        statement.bindString(1, entity.getUserID());
      }
    };
    // Shared statements are compiled once and reused. acquire hands out the cached statement and
    // release returns it, so every acquire must be paired with a release in a finally block, as
    // the delete methods do.
    this.__preparedStmtOfDeleteFriendByUserID = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM friends WHERE userID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllFriends = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM friends";
        return _query;
      }
    };
  }

  @Override
  public Object insertFriend(final FriendEntity friend, final Continuation<? super Unit> $completion) {
    // The true argument marks this as a transaction call, so it runs on Room's transaction
    // dispatcher. The explicit begin and end wrap the insert so that a failure rolls it back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFriendEntity.insert(friend);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertFriends(final List<FriendEntity> friends,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is inserted in one transaction, so if any row fails, every row inserted
          // so far is rolled back. An empty list commits an empty transaction.
          __insertionAdapterOfFriendEntity.insert(friends);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteFriend(final FriendEntity friend, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the delete for this entity's userID, and the affected-row count it returns
          // is discarded.
          __deletionAdapterOfFriendEntity.handle(friend);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteFriendByUserID(final String userID,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The argument is bound before the transaction opens. The release in the outer finally
        // runs even when the delete throws, so the shared statement goes back to the pool in every
        // case.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFriendByUserID.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, userID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteFriendByUserID.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllFriends(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Removes every friends row but leaves conversations untouched, unlike clearAllTables on
        // the database.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFriends.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllFriends.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<FriendEntity>> getAllFriendsFlow() {
    // Rows are ordered by nickname ascending, which SQLite compares bytewise under its default
    // BINARY collation.
    final String _sql = "SELECT * FROM friends ORDER BY nickname ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means no transaction. The array names the tables whose invalidation re-runs call, so
    // every write in this class re-emits the whole sorted list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"friends"}, new Callable<List<FriendEntity>>() {
      @Override
      @NonNull
      public List<FriendEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readAll(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // The query is re-executed on each emission, so it cannot be released after one call. It
      // goes back to the pool only when this Callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllFriends(final Continuation<? super List<FriendEntity>> $completion) {
    final String _sql = "SELECT * FROM friends ORDER BY nickname ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets cancelling the calling coroutine abort a query that is still
    // running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FriendEntity>>() {
      @Override
      @NonNull
      public List<FriendEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readAll(_cursor);
        } finally {
          _cursor.close();
          // Released in finally because this one-shot query runs exactly once, unlike the Flow's.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getFriendByUserID(final String userID,
      final Continuation<? super FriendEntity> $completion) {
    final String _sql = "SELECT * FROM friends WHERE userID = ?";
    // One bind slot holds the userID. The query object returns to the pool in the finally block
    // after call finishes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, userID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FriendEntity>() {
      @Override
      public FriendEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<FriendEntity> _rows = readAll(_cursor);
          // userID is the primary key, so at most one row matches. An unknown userID gives an
          // empty list and therefore a null result, not an exception.
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Column indexes are resolved once by name before the loop. getColumnIndexOrThrow fails fast
  // when a column is missing, instead of reading from a wrong position.
  private static List<FriendEntity> readAll(final Cursor _cursor) {
    final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
    final int _cursorIndexOfOwnerUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUserID");
    final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
    final int _cursorIndexOfAddSource = CursorUtil.getColumnIndexOrThrow(_cursor, "addSource");
    final int _cursorIndexOfOperatorUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "operatorUserID");
    final int _cursorIndexOfEx = CursorUtil.getColumnIndexOrThrow(_cursor, "ex");
    final int _cursorIndexOfFriendUserJson = CursorUtil.getColumnIndexOrThrow(_cursor, "friendUserJson");
    final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
    final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
    // getCount presizes the list. A cursor with no rows yields an empty list, never null.
    final List<FriendEntity> _result = new ArrayList<FriendEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      // The argument order must follow FriendEntity's constructor. Reordering those parameters
      // without changing this call would silently swap same-typed fields, such as remark and
      // nickname.
      _result.add(new FriendEntity(
          _cursor.getString(_cursorIndexOfUserID),
          _cursor.getString(_cursorIndexOfOwnerUserID),
          _cursor.getString(_cursorIndexOfRemark),
          _cursor.getLong(_cursorIndexOfCreateTime),
          _cursor.getInt(_cursorIndexOfAddSource),
          _cursor.getString(_cursorIndexOfOperatorUserID),
          _cursor.getString(_cursorIndexOfEx),
          _cursor.getString(_cursorIndexOfFriendUserJson),
          _cursor.getString(_cursorIndexOfNickname),
          _cursor.getLong(_cursorIndexOfLastUpdated)));
    }
    return _result;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
