/*
 * Stores and reads per-group download results in the download_group_results table through Room on
 * Android's SQLite. Insert, delete and update each run one prepared adapter over a whole array
 * inside a single transaction, on a coroutine via CoroutinesRoom.execute. The two reads bind their
 * query first, then walk a cursor and rebuild DownloadGroupResultEntity objects column by column.
 * The failed-file list is stored as a string, so one shared BeeFileListConverter encodes it in the
 * adapters and decodes it in the readers.
 */
package com.zalvono.pssd.datasource.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalvono.pssd.model.BeeFile;
import com.zalvono.pssd.model.DownloadGroupResultEntity;
import com.zalvono.pssd.util.BeeFileListConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadGroupResultDAO_Impl implements DownloadGroupResultDAO {
  // Database that every adapter and query runs against; its beginTransaction/endTransaction pair
  // wraps each write below.
  private final RoomDatabase __db;

  // Because of OR REPLACE, an inserted row that collides with an existing row on a unique or
  // primary key replaces that row instead of failing.
  private final EntityInsertionAdapter<DownloadGroupResultEntity> __insertionAdapterOfDownloadGroupResultEntity;

  // Matches rows by group_id alone; the other fields of the passed entity play no part in a
  // delete.
  private final EntityDeletionOrUpdateAdapter<DownloadGroupResultEntity> __deletionAdapterOfDownloadGroupResultEntity;

  // Rewrites all six columns of the row whose group_id equals the entity's own group_id.
  private final EntityDeletionOrUpdateAdapter<DownloadGroupResultEntity> __updateAdapterOfDownloadGroupResultEntity;

  // One converter instance serves both directions: list to string when binding, string to list
  // when reading rows.
  private final BeeFileListConverter beeFileListConverter = new BeeFileListConverter();

  public DownloadGroupResultDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadGroupResultEntity = new EntityInsertionAdapter<DownloadGroupResultEntity>(__db) {
      @Override
      public String createQuery() {
        // The six placeholders are filled by index 1 to 6 in bind, in exactly this column order.
        return "INSERT OR REPLACE INTO `download_group_results` (`group_id`,`group_count`,`successful_count`,`failed_count`,`failed_bee_file_list`,`canceled_count`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadGroupResultEntity value) {
        // bindString is not given a null value, so a missing id is bound as SQL NULL instead.
        if (value.getGroupID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupID());
        }
        // The int counts are widened to long by bindLong; no range check is made here.
        stmt.bindLong(2, value.getGroupCount());
        stmt.bindLong(3, value.getSuccessfulCount());
        stmt.bindLong(4, value.getFailedCount());
        // The converter's string form of the list goes in column 5; if it yields null, the column
        // is stored as NULL.
        final String _tmp = beeFileListConverter.beeFileListToString(value.getFailedBeeFileList());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        stmt.bindLong(6, value.getCanceledCount());
      }
    };
    this.__deletionAdapterOfDownloadGroupResultEntity = new EntityDeletionOrUpdateAdapter<DownloadGroupResultEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_group_results` WHERE `group_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadGroupResultEntity value) {
        if (value.getGroupID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupID());
        }
      }
    };
    this.__updateAdapterOfDownloadGroupResultEntity = new EntityDeletionOrUpdateAdapter<DownloadGroupResultEntity>(__db) {
      @Override
      public String createQuery() {
        // Seven placeholders: 1 to 6 are the new values, 7 is the key in the WHERE clause.
        return "UPDATE OR ABORT `download_group_results` SET `group_id` = ?,`group_count` = ?,`successful_count` = ?,`failed_count` = ?,`failed_bee_file_list` = ?,`canceled_count` = ? WHERE `group_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadGroupResultEntity value) {
        if (value.getGroupID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupID());
        }
        stmt.bindLong(2, value.getGroupCount());
        stmt.bindLong(3, value.getSuccessfulCount());
        stmt.bindLong(4, value.getFailedCount());
        final String _tmp = beeFileListConverter.beeFileListToString(value.getFailedBeeFileList());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        stmt.bindLong(6, value.getCanceledCount());
        // The key comes from the same entity, so group_id is written with the value it is matched
        // on. An entity whose id has no row updates nothing and raises no error.
        if (value.getGroupID() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getGroupID());
        }
      }
    };
  }

  // Inserts the whole array in one transaction. If any element throws, setTransactionSuccessful is
  // skipped and endTransaction rolls back every row of that call. An empty array commits with
  // nothing written. The true argument tells CoroutinesRoom the work runs as a transaction.
  @Override
  public Object insert(final DownloadGroupResultEntity[] result,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadGroupResultEntity.insert(result);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and failure alike; the transaction commits only if
          // setTransactionSuccessful was reached first.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object delete(final DownloadGroupResultEntity[] result,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Deletes each entity by its group_id within the one transaction; ids with no matching
          // row are passed over silently.
          __deletionAdapterOfDownloadGroupResultEntity.handleMultiple(result);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final DownloadGroupResultEntity[] result,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A constraint violation raised by OR ABORT on one entity throws out of this call, so
          // the whole batch is rolled back.
          __updateAdapterOfDownloadGroupResultEntity.handleMultiple(result);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getDownloadGroupResult(final String groupID,
      final Continuation<? super DownloadGroupResultEntity> continuation) {
    // Binding happens here on the caller's thread, before the query is handed to CoroutinesRoom.
    final String _sql = "SELECT * FROM download_group_results WHERE group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (groupID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, groupID);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadGroupResultEntity>() {
      @Override
      public DownloadGroupResultEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read; a missing column
          // throws at this point.
          final int _cursorIndexOfGroupID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "group_count");
          final int _cursorIndexOfSuccessfulCount = CursorUtil.getColumnIndexOrThrow(_cursor, "successful_count");
          final int _cursorIndexOfFailedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_count");
          final int _cursorIndexOfFailedBeeFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_bee_file_list");
          final int _cursorIndexOfCanceledCount = CursorUtil.getColumnIndexOrThrow(_cursor, "canceled_count");
          final DownloadGroupResultEntity _result;
          // An empty result gives null rather than an exception. If several rows share the id,
          // only the first is returned.
          if(_cursor.moveToFirst()) {
            final String _tmpGroupID;
            if (_cursor.isNull(_cursorIndexOfGroupID)) {
              _tmpGroupID = null;
            } else {
              _tmpGroupID = _cursor.getString(_cursorIndexOfGroupID);
            }
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final int _tmpSuccessfulCount;
            _tmpSuccessfulCount = _cursor.getInt(_cursorIndexOfSuccessfulCount);
            final int _tmpFailedCount;
            _tmpFailedCount = _cursor.getInt(_cursorIndexOfFailedCount);
            final String _tmpFailedBeeFileList;
            if (_cursor.isNull(_cursorIndexOfFailedBeeFileList)) {
              _tmpFailedBeeFileList = null;
            } else {
              _tmpFailedBeeFileList = _cursor.getString(_cursorIndexOfFailedBeeFileList);
            }
            final List<BeeFile> _tmpFailedBeeFileList_1;
            // The converter also receives null when the column was NULL; what list, if any, comes
            // back then is up to it.
            _tmpFailedBeeFileList_1 = beeFileListConverter.stringToBeeFileList(_tmpFailedBeeFileList);
            final int _tmpCanceledCount;
            _tmpCanceledCount = _cursor.getInt(_cursorIndexOfCanceledCount);
            _result = new DownloadGroupResultEntity(_tmpGroupID,_tmpGroupCount,_tmpSuccessfulCount,_tmpFailedCount,_tmpFailedBeeFileList_1,_tmpCanceledCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the statement in finally frees both even when mapping
          // throws. After release the statement goes back to Room's pool and must not be used
          // again.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns every row as an entity, in the order SQLite yields them, since the query has no ORDER
  // BY. An empty table gives an empty list, not null.
  @Override
  public Object getDownloadGroupResults(
      final Continuation<? super List<DownloadGroupResultEntity>> continuation) {
    // No arguments, so the statement is acquired with zero bind slots.
    final String _sql = "SELECT * FROM download_group_results";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DownloadGroupResultEntity>>() {
      @Override
      public List<DownloadGroupResultEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGroupID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfGroupCount = CursorUtil.getColumnIndexOrThrow(_cursor, "group_count");
          final int _cursorIndexOfSuccessfulCount = CursorUtil.getColumnIndexOrThrow(_cursor, "successful_count");
          final int _cursorIndexOfFailedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_count");
          final int _cursorIndexOfFailedBeeFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "failed_bee_file_list");
          final int _cursorIndexOfCanceledCount = CursorUtil.getColumnIndexOrThrow(_cursor, "canceled_count");
          // Sized from the cursor's row count, so adding the rows never has to grow the list.
          final List<DownloadGroupResultEntity> _result = new ArrayList<DownloadGroupResultEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so this loop visits each row exactly once and
          // none when the table is empty.
          while (_cursor.moveToNext()) {
            final DownloadGroupResultEntity _item;
            final String _tmpGroupID;
            if (_cursor.isNull(_cursorIndexOfGroupID)) {
              _tmpGroupID = null;
            } else {
              _tmpGroupID = _cursor.getString(_cursorIndexOfGroupID);
            }
            final int _tmpGroupCount;
            _tmpGroupCount = _cursor.getInt(_cursorIndexOfGroupCount);
            final int _tmpSuccessfulCount;
            _tmpSuccessfulCount = _cursor.getInt(_cursorIndexOfSuccessfulCount);
            final int _tmpFailedCount;
            _tmpFailedCount = _cursor.getInt(_cursorIndexOfFailedCount);
            final String _tmpFailedBeeFileList;
            if (_cursor.isNull(_cursorIndexOfFailedBeeFileList)) {
              _tmpFailedBeeFileList = null;
            } else {
              _tmpFailedBeeFileList = _cursor.getString(_cursorIndexOfFailedBeeFileList);
            }
            final List<BeeFile> _tmpFailedBeeFileList_1;
            _tmpFailedBeeFileList_1 = beeFileListConverter.stringToBeeFileList(_tmpFailedBeeFileList);
            final int _tmpCanceledCount;
            _tmpCanceledCount = _cursor.getInt(_cursorIndexOfCanceledCount);
            _item = new DownloadGroupResultEntity(_tmpGroupID,_tmpGroupCount,_tmpSuccessfulCount,_tmpFailedCount,_tmpFailedBeeFileList_1,_tmpCanceledCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Same cleanup order as the single-row read: cursor first, then the pooled statement.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Lists no type converter classes for this DAO; the BeeFileListConverter above is built directly
  // as a field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
