/*
 * Implements the ConversationDao storage operations for the `conversations` table on top of Room.
 * Writes go through one insert adapter or one of three reusable prepared statements, and each
 * write runs in its own transaction via CoroutinesRoom.execute so callers can suspend instead of
 * blocking. Reads run a SELECT, look up every column index by name once, then turn each cursor row
 * into a ConversationEntity field by field. The helpers built in the constructor are shared by
 * every call, and every statement acquire is paired with a release in a finally block. The listing
 * query puts pinned conversations first and newest latest message next, and its Flow form re-runs
 * whenever the table changes.
 */
package com.example.dkchat.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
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
 * Unchecked and deprecation warnings are silenced for the whole class, so any new code added here
 * will not surface those warnings either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDao_Impl implements ConversationDao {
  // The single database handle that every transaction, query and prepared statement in this class
  // is tied to.
  private final RoomDatabase __db;

  // Turns a ConversationEntity into a row. Because the SQL uses INSERT OR REPLACE, a row that
  // collides on a primary or unique key is replaced instead of raising a constraint error.
  private final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity;

  // Reusable statement that empties the whole table. It is acquired and released around each use
  // so that one compiled statement can serve repeated calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllConversations;

  // Reusable single-row delete keyed by conversationID, with one placeholder bound per call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteConversation;

  // Reusable statement that changes only updateTime for one conversationID, with two placeholders
  // bound per call.
  private final SharedSQLiteStatement __preparedStmtOfUpdateConversationTime;

  // Each helper is given the database and the text of its SQL. No statement runs here; work
  // happens only when a DAO method is called.
  public ConversationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversationEntity = new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      protected String createQuery() {
        // Lists all 17 columns in a fixed order, and bind() must use the same positions. For
        // example, updateTime is the 17th name, so it is bound at index 17. Adding a column means
        // updating this list, the placeholder count and bind() together.
        return "INSERT OR REPLACE INTO `conversations` (`conversationID`,`conversationType`,`userID`,`groupID`,`showName`,`faceURL`,`latestMsg`,`latestMsgSendTime`,`unreadCount`,`draftText`,`isPinned`,`recvMsgOpt`,`groupAtType`,`isPrivateChat`,`burnDuration`,`ex`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, ConversationEntity value) {
        if (value.getConversationID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getConversationID());
        }
        stmt.bindLong(2, value.getConversationType());
        if (value.getUserID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserID());
        }
        if (value.getGroupID() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroupID());
        }
        if (value.getShowName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getShowName());
        }
        if (value.getFaceURL() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFaceURL());
        }
        if (value.getLatestMsg() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getLatestMsg());
        }
        stmt.bindLong(8, value.getLatestMsgSendTime());
        stmt.bindLong(9, value.getUnreadCount());
        if (value.getDraftText() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDraftText());
        }
        // SQLite has no boolean type, so isPinned is stored as 1 or 0. The readers below turn it
        // back into a boolean with != 0.
        final int _tmp = value.isPinned() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        stmt.bindLong(12, value.getRecvMsgOpt());
        stmt.bindLong(13, value.getGroupAtType());
        // isPrivateChat uses the same 1/0 encoding as isPinned.
        final int _tmp_1 = value.isPrivateChat() ? 1 : 0;
        stmt.bindLong(14, _tmp_1);
        stmt.bindLong(15, value.getBurnDuration());
        if (value.getEx() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getEx());
        }
        stmt.bindLong(17, value.getUpdateTime());
      }
    };
    this.__preparedStmtOfDeleteAllConversations = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so it removes every conversation row.
        final String _query = "DELETE FROM conversations";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // If the bound id is NULL, the comparison `conversationID = NULL` is never true in SQL, so
        // nothing is deleted.
        final String _query = "DELETE FROM conversations WHERE conversationID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateConversationTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only updateTime changes. The placeholder order is new time first, then id, and the
        // binding code has to follow that order.
        final String _query = "UPDATE conversations SET updateTime = ? WHERE conversationID = ?";
        return _query;
      }
    };
  }

  // Runs on Room's coroutine executor with the transaction flag set. The explicit begin,
  // mark-successful and end sequence means that if insert throws, endTransaction runs without the
  // success mark and the insert is rolled back.
  @Override
  public Object insertConversation(final ConversationEntity conversation,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Uses the adapter's INSERT OR REPLACE, so calling this again with an existing key
          // overwrites that row.
          __insertionAdapterOfConversationEntity.insert(conversation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction, so a failure on any element rolls back all of
  // them. An empty list inserts nothing and still commits.
  @Override
  public Object insertConversations(final List<ConversationEntity> conversations,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter binds and executes its single compiled statement once for each element of
          // the list.
          __insertionAdapterOfConversationEntity.insert(conversations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Clears the table in one transaction. Observers of the Flow query see one change after the
  // commit, not one per row.
  @Override
  public Object deleteAllConversations(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins, and the outer finally returns
        // it even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllConversations.acquire();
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
          // Release must happen exactly once per acquire. Skipping it would keep this shared
          // statement marked as in use.
          __preparedStmtOfDeleteAllConversations.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes at most the rows whose conversationID equals the argument. An id that does not exist
  // just deletes zero rows, and no error is reported.
  @Override
  public Object deleteConversation(final String conversationID,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversation.acquire();
        // Binding happens before the try block. Each call rebinds index 1, so a value left over
        // from an earlier call cannot leak into this one.
        int _argIndex = 1;
        if (conversationID == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationID);
        }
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
          __preparedStmtOfDeleteConversation.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets a conversation's updateTime without rewriting its other columns, which is lighter than a
  // full INSERT OR REPLACE.
  @Override
  public Object updateConversationTime(final String conversationID, final long updateTime,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateConversationTime.acquire();
        int _argIndex = 1;
        // Index 1 is the `updateTime = ?` placeholder and index 2 is the `conversationID = ?`
        // placeholder. Swapping them would silently match no rows.
        _stmt.bindLong(_argIndex, updateTime);
        _argIndex = 2;
        if (conversationID == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, conversationID);
        }
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so updating a missing conversation succeeds
            // with no change and gives no signal.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateConversationTime.release(_stmt);
        }
      }
    }, $completion);
  }

  // One-shot read of all conversations. It runs outside a transaction, and a cancellation signal
  // is passed so that cancelling the calling coroutine can abort the query.
  @Override
  public Object getAllConversations(
      final Continuation<? super List<ConversationEntity>> $completion) {
    // Rows sort by isPinned descending, then by latestMsgSendTime descending. For example, a
    // pinned row with time 100 comes before an unpinned row with time 900, which comes before an
    // unpinned row with time 50.
    final String _sql = "SELECT * FROM conversations ORDER BY isPinned DESC, latestMsgSendTime DESC";
    // The query has zero bind arguments, so the statement is acquired with a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before the loop. The mapping therefore
          // does not depend on the column order of `SELECT *`, and a missing column throws instead
          // of reading the wrong data.
          final int _cursorIndexOfConversationID = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationID");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
          final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
          final int _cursorIndexOfGroupID = CursorUtil.getColumnIndexOrThrow(_cursor, "groupID");
          final int _cursorIndexOfShowName = CursorUtil.getColumnIndexOrThrow(_cursor, "showName");
          final int _cursorIndexOfFaceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "faceURL");
          final int _cursorIndexOfLatestMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "latestMsg");
          final int _cursorIndexOfLatestMsgSendTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latestMsgSendTime");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
          final int _cursorIndexOfDraftText = CursorUtil.getColumnIndexOrThrow(_cursor, "draftText");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
          final int _cursorIndexOfRecvMsgOpt = CursorUtil.getColumnIndexOrThrow(_cursor, "recvMsgOpt");
          final int _cursorIndexOfGroupAtType = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAtType");
          final int _cursorIndexOfIsPrivateChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrivateChat");
          final int _cursorIndexOfBurnDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "burnDuration");
          final int _cursorIndexOfEx = CursorUtil.getColumnIndexOrThrow(_cursor, "ex");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          // The list is presized to the cursor's row count. An empty table gives an empty list,
          // never null.
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final String _tmpConversationID;
            // Nullable text columns are checked with isNull before getString so that SQL NULL
            // becomes Java null. Numeric columns are read directly with getInt or getLong.
            if (_cursor.isNull(_cursorIndexOfConversationID)) {
              _tmpConversationID = null;
            } else {
              _tmpConversationID = _cursor.getString(_cursorIndexOfConversationID);
            }
            final int _tmpConversationType;
            _tmpConversationType = _cursor.getInt(_cursorIndexOfConversationType);
            final String _tmpUserID;
            if (_cursor.isNull(_cursorIndexOfUserID)) {
              _tmpUserID = null;
            } else {
              _tmpUserID = _cursor.getString(_cursorIndexOfUserID);
            }
            final String _tmpGroupID;
            if (_cursor.isNull(_cursorIndexOfGroupID)) {
              _tmpGroupID = null;
            } else {
              _tmpGroupID = _cursor.getString(_cursorIndexOfGroupID);
            }
            final String _tmpShowName;
            if (_cursor.isNull(_cursorIndexOfShowName)) {
              _tmpShowName = null;
            } else {
              _tmpShowName = _cursor.getString(_cursorIndexOfShowName);
            }
            final String _tmpFaceURL;
            if (_cursor.isNull(_cursorIndexOfFaceURL)) {
              _tmpFaceURL = null;
            } else {
              _tmpFaceURL = _cursor.getString(_cursorIndexOfFaceURL);
            }
            final String _tmpLatestMsg;
            if (_cursor.isNull(_cursorIndexOfLatestMsg)) {
              _tmpLatestMsg = null;
            } else {
              _tmpLatestMsg = _cursor.getString(_cursorIndexOfLatestMsg);
            }
            final long _tmpLatestMsgSendTime;
            _tmpLatestMsgSendTime = _cursor.getLong(_cursorIndexOfLatestMsgSendTime);
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpDraftText;
            if (_cursor.isNull(_cursorIndexOfDraftText)) {
              _tmpDraftText = null;
            } else {
              _tmpDraftText = _cursor.getString(_cursorIndexOfDraftText);
            }
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            // Any nonzero stored value counts as true. For example, 1 and 2 both map to pinned,
            // and only 0 maps to not pinned.
            _tmpIsPinned = _tmp != 0;
            final int _tmpRecvMsgOpt;
            _tmpRecvMsgOpt = _cursor.getInt(_cursorIndexOfRecvMsgOpt);
            final int _tmpGroupAtType;
            _tmpGroupAtType = _cursor.getInt(_cursorIndexOfGroupAtType);
            final boolean _tmpIsPrivateChat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrivateChat);
            _tmpIsPrivateChat = _tmp_1 != 0;
            final int _tmpBurnDuration;
            _tmpBurnDuration = _cursor.getInt(_cursorIndexOfBurnDuration);
            final String _tmpEx;
            if (_cursor.isNull(_cursorIndexOfEx)) {
              _tmpEx = null;
            } else {
              _tmpEx = _cursor.getString(_cursorIndexOfEx);
            }
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            // The constructor arguments follow the entity's 17-field order. The order must match
            // that constructor exactly, because several neighbouring parameters share a type, such
            // as the strings userID, groupID and showName.
            _item = new ConversationEntity(_tmpConversationID,_tmpConversationType,_tmpUserID,_tmpGroupID,_tmpShowName,_tmpFaceURL,_tmpLatestMsg,_tmpLatestMsgSendTime,_tmpUnreadCount,_tmpDraftText,_tmpIsPinned,_tmpRecvMsgOpt,_tmpGroupAtType,_tmpIsPrivateChat,_tmpBurnDuration,_tmpEx,_tmpUpdateTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query statement is released in finally, so they
          // are returned whether mapping succeeds or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that is tied to the `conversations` table. Every commit that changes that table
  // re-runs the callable and emits a freshly built list with the same ordering as
  // getAllConversations.
  @Override
  public Flow<List<ConversationEntity>> getAllConversationsFlow() {
    final String _sql = "SELECT * FROM conversations ORDER BY isPinned DESC, latestMsgSendTime DESC";
    // The statement is acquired once, when the Flow is created, and is reused by every re-query
    // rather than being acquired on each emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room which invalidations should trigger a new emission. A write to any
    // other table does not re-run this query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"conversations"}, new Callable<List<ConversationEntity>>() {
      @Override
      public List<ConversationEntity> call() throws Exception {
        // Each emission opens a new cursor over the shared statement. The mapping below matches
        // the one-shot query field for field.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationID = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationID");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
          final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
          final int _cursorIndexOfGroupID = CursorUtil.getColumnIndexOrThrow(_cursor, "groupID");
          final int _cursorIndexOfShowName = CursorUtil.getColumnIndexOrThrow(_cursor, "showName");
          final int _cursorIndexOfFaceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "faceURL");
          final int _cursorIndexOfLatestMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "latestMsg");
          final int _cursorIndexOfLatestMsgSendTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latestMsgSendTime");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
          final int _cursorIndexOfDraftText = CursorUtil.getColumnIndexOrThrow(_cursor, "draftText");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
          final int _cursorIndexOfRecvMsgOpt = CursorUtil.getColumnIndexOrThrow(_cursor, "recvMsgOpt");
          final int _cursorIndexOfGroupAtType = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAtType");
          final int _cursorIndexOfIsPrivateChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrivateChat");
          final int _cursorIndexOfBurnDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "burnDuration");
          final int _cursorIndexOfEx = CursorUtil.getColumnIndexOrThrow(_cursor, "ex");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          // Re-created on every emission, so each collector receives a new list object each time
          // rather than a mutated one.
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final String _tmpConversationID;
            if (_cursor.isNull(_cursorIndexOfConversationID)) {
              _tmpConversationID = null;
            } else {
              _tmpConversationID = _cursor.getString(_cursorIndexOfConversationID);
            }
            final int _tmpConversationType;
            _tmpConversationType = _cursor.getInt(_cursorIndexOfConversationType);
            final String _tmpUserID;
            if (_cursor.isNull(_cursorIndexOfUserID)) {
              _tmpUserID = null;
            } else {
              _tmpUserID = _cursor.getString(_cursorIndexOfUserID);
            }
            final String _tmpGroupID;
            if (_cursor.isNull(_cursorIndexOfGroupID)) {
              _tmpGroupID = null;
            } else {
              _tmpGroupID = _cursor.getString(_cursorIndexOfGroupID);
            }
            final String _tmpShowName;
            if (_cursor.isNull(_cursorIndexOfShowName)) {
              _tmpShowName = null;
            } else {
              _tmpShowName = _cursor.getString(_cursorIndexOfShowName);
            }
            final String _tmpFaceURL;
            if (_cursor.isNull(_cursorIndexOfFaceURL)) {
              _tmpFaceURL = null;
            } else {
              _tmpFaceURL = _cursor.getString(_cursorIndexOfFaceURL);
            }
            final String _tmpLatestMsg;
            if (_cursor.isNull(_cursorIndexOfLatestMsg)) {
              _tmpLatestMsg = null;
            } else {
              _tmpLatestMsg = _cursor.getString(_cursorIndexOfLatestMsg);
            }
            final long _tmpLatestMsgSendTime;
            _tmpLatestMsgSendTime = _cursor.getLong(_cursorIndexOfLatestMsgSendTime);
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpDraftText;
            if (_cursor.isNull(_cursorIndexOfDraftText)) {
              _tmpDraftText = null;
            } else {
              _tmpDraftText = _cursor.getString(_cursorIndexOfDraftText);
            }
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            _tmpIsPinned = _tmp != 0;
            final int _tmpRecvMsgOpt;
            _tmpRecvMsgOpt = _cursor.getInt(_cursorIndexOfRecvMsgOpt);
            final int _tmpGroupAtType;
            _tmpGroupAtType = _cursor.getInt(_cursorIndexOfGroupAtType);
            final boolean _tmpIsPrivateChat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrivateChat);
            _tmpIsPrivateChat = _tmp_1 != 0;
            final int _tmpBurnDuration;
            _tmpBurnDuration = _cursor.getInt(_cursorIndexOfBurnDuration);
            final String _tmpEx;
            if (_cursor.isNull(_cursorIndexOfEx)) {
              _tmpEx = null;
            } else {
              _tmpEx = _cursor.getString(_cursorIndexOfEx);
            }
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            _item = new ConversationEntity(_tmpConversationID,_tmpConversationType,_tmpUserID,_tmpGroupID,_tmpShowName,_tmpFaceURL,_tmpLatestMsg,_tmpLatestMsgSendTime,_tmpUnreadCount,_tmpDraftText,_tmpIsPinned,_tmpRecvMsgOpt,_tmpGroupAtType,_tmpIsPrivateChat,_tmpBurnDuration,_tmpEx,_tmpUpdateTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement stays alive because the next table
          // change will query it again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up one conversation by id and returns null when no row matches.
  @Override
  public Object getConversationById(final String conversationID,
      final Continuation<? super ConversationEntity> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE conversationID = ?";
    // Acquired with room for one bind argument, which matches the single placeholder in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before the query is handed to the executor. A null id becomes
    // `conversationID = NULL`, which matches no row, so the result is null.
    if (conversationID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationID);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ConversationEntity>() {
      @Override
      public ConversationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConversationID = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationID");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
          final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "userID");
          final int _cursorIndexOfGroupID = CursorUtil.getColumnIndexOrThrow(_cursor, "groupID");
          final int _cursorIndexOfShowName = CursorUtil.getColumnIndexOrThrow(_cursor, "showName");
          final int _cursorIndexOfFaceURL = CursorUtil.getColumnIndexOrThrow(_cursor, "faceURL");
          final int _cursorIndexOfLatestMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "latestMsg");
          final int _cursorIndexOfLatestMsgSendTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latestMsgSendTime");
          final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadCount");
          final int _cursorIndexOfDraftText = CursorUtil.getColumnIndexOrThrow(_cursor, "draftText");
          final int _cursorIndexOfIsPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "isPinned");
          final int _cursorIndexOfRecvMsgOpt = CursorUtil.getColumnIndexOrThrow(_cursor, "recvMsgOpt");
          final int _cursorIndexOfGroupAtType = CursorUtil.getColumnIndexOrThrow(_cursor, "groupAtType");
          final int _cursorIndexOfIsPrivateChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isPrivateChat");
          final int _cursorIndexOfBurnDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "burnDuration");
          final int _cursorIndexOfEx = CursorUtil.getColumnIndexOrThrow(_cursor, "ex");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
          final ConversationEntity _result;
          // Only the first row is read. If several rows shared the id, the rest would be ignored,
          // and if there are none the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpConversationID;
            if (_cursor.isNull(_cursorIndexOfConversationID)) {
              _tmpConversationID = null;
            } else {
              _tmpConversationID = _cursor.getString(_cursorIndexOfConversationID);
            }
            final int _tmpConversationType;
            _tmpConversationType = _cursor.getInt(_cursorIndexOfConversationType);
            final String _tmpUserID;
            if (_cursor.isNull(_cursorIndexOfUserID)) {
              _tmpUserID = null;
            } else {
              _tmpUserID = _cursor.getString(_cursorIndexOfUserID);
            }
            final String _tmpGroupID;
            if (_cursor.isNull(_cursorIndexOfGroupID)) {
              _tmpGroupID = null;
            } else {
              _tmpGroupID = _cursor.getString(_cursorIndexOfGroupID);
            }
            final String _tmpShowName;
            if (_cursor.isNull(_cursorIndexOfShowName)) {
              _tmpShowName = null;
            } else {
              _tmpShowName = _cursor.getString(_cursorIndexOfShowName);
            }
            final String _tmpFaceURL;
            if (_cursor.isNull(_cursorIndexOfFaceURL)) {
              _tmpFaceURL = null;
            } else {
              _tmpFaceURL = _cursor.getString(_cursorIndexOfFaceURL);
            }
            final String _tmpLatestMsg;
            if (_cursor.isNull(_cursorIndexOfLatestMsg)) {
              _tmpLatestMsg = null;
            } else {
              _tmpLatestMsg = _cursor.getString(_cursorIndexOfLatestMsg);
            }
            final long _tmpLatestMsgSendTime;
            _tmpLatestMsgSendTime = _cursor.getLong(_cursorIndexOfLatestMsgSendTime);
            final int _tmpUnreadCount;
            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
            final String _tmpDraftText;
            if (_cursor.isNull(_cursorIndexOfDraftText)) {
              _tmpDraftText = null;
            } else {
              _tmpDraftText = _cursor.getString(_cursorIndexOfDraftText);
            }
            final boolean _tmpIsPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsPinned);
            _tmpIsPinned = _tmp != 0;
            final int _tmpRecvMsgOpt;
            _tmpRecvMsgOpt = _cursor.getInt(_cursorIndexOfRecvMsgOpt);
            final int _tmpGroupAtType;
            _tmpGroupAtType = _cursor.getInt(_cursorIndexOfGroupAtType);
            final boolean _tmpIsPrivateChat;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrivateChat);
            _tmpIsPrivateChat = _tmp_1 != 0;
            final int _tmpBurnDuration;
            _tmpBurnDuration = _cursor.getInt(_cursorIndexOfBurnDuration);
            final String _tmpEx;
            if (_cursor.isNull(_cursorIndexOfEx)) {
              _tmpEx = null;
            } else {
              _tmpEx = _cursor.getString(_cursorIndexOfEx);
            }
            final long _tmpUpdateTime;
            _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            _result = new ConversationEntity(_tmpConversationID,_tmpConversationType,_tmpUserID,_tmpGroupID,_tmpShowName,_tmpFaceURL,_tmpLatestMsg,_tmpLatestMsgSendTime,_tmpUnreadCount,_tmpDraftText,_tmpIsPinned,_tmpRecvMsgOpt,_tmpGroupAtType,_tmpIsPrivateChat,_tmpBurnDuration,_tmpEx,_tmpUpdateTime);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing in finally returns the pooled statement whether a row was found, none was
          // found, or mapping threw.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports the type converters this DAO depends on. The list is empty because every column maps
  // to a String, int, long or boolean directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
