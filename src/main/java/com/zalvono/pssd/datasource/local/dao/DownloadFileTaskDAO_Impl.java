/*
 * Stores download tasks in the download_file_tasks table, keyed by task_id and group_id, with each
 * task's details turned into one text column by DownloadFileTaskConverter. Writes go through
 * write, which runs an adapter call inside one transaction on Room's coroutine path. Reads go
 * through query, which binds the arguments, rebuilds each row through the converter, and returns
 * either one entity or a list. getCount is the only call that runs synchronously on the caller's
 * thread; every other call takes a Continuation.
 */
package com.zalvono.pssd.datasource.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalvono.pssd.model.DownloadFileTaskEntity;
import com.zalvono.pssd.util.DownloadFileTaskConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadFileTaskDAO_Impl implements DownloadFileTaskDAO {
  private final RoomDatabase __db;

  // With OR REPLACE, inserting an entity that conflicts with an existing row replaces that row
  // instead of failing.
  private final EntityInsertionAdapter<DownloadFileTaskEntity> __insertionAdapterOfDownloadFileTaskEntity;

  // Deletion matches on task_id alone, so the group and info fields of the passed entity are
  // ignored.
  private final EntityDeletionOrUpdateAdapter<DownloadFileTaskEntity> __deletionAdapterOfDownloadFileTaskEntity;

  // bindEntity fills parameters 1 to 3, and the same getTaskID value fills the WHERE parameter 4,
  // so an update can never change a task's id. OR ABORT makes a conflict throw, and write then
  // rolls back the whole batch.
  private final EntityDeletionOrUpdateAdapter<DownloadFileTaskEntity> __updateAdapterOfDownloadFileTaskEntity;

  // One reusable statement clears the whole table; deleteAll pairs each acquire with a release, so
  // later calls can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final DownloadFileTaskConverter downloadFileTaskConverter = new DownloadFileTaskConverter();

  public DownloadFileTaskDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDownloadFileTaskEntity = new EntityInsertionAdapter<DownloadFileTaskEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `download_file_tasks` (`task_id`,`group_id`,`download_file_info`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadFileTaskEntity value) {
        bindEntity(stmt, value);
      }
    };
    this.__deletionAdapterOfDownloadFileTaskEntity = new EntityDeletionOrUpdateAdapter<DownloadFileTaskEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `download_file_tasks` WHERE `task_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadFileTaskEntity value) {
        stmt.bindString(1, value.getTaskID());
      }
    };
    this.__updateAdapterOfDownloadFileTaskEntity = new EntityDeletionOrUpdateAdapter<DownloadFileTaskEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `download_file_tasks` SET `task_id` = ?,`group_id` = ?,`download_file_info` = ? WHERE `task_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DownloadFileTaskEntity value) {
        bindEntity(stmt, value);
        stmt.bindString(4, value.getTaskID());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM download_file_tasks";
      }
    };
  }

  // Shared by insert and update, so both bind the three columns in the same order. A null result
  // from the converter is stored as SQL NULL, and query turns it back into null.
  private void bindEntity(SupportSQLiteStatement stmt, DownloadFileTaskEntity value) {
    stmt.bindString(1, value.getTaskID());
    stmt.bindString(2, value.getGroupID());
    final String _tmp = downloadFileTaskConverter.downloadFileTaskToString(value.getDownloadFileTask());
    if (_tmp == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, _tmp);
    }
  }

  // If action throws, setTransactionSuccessful is skipped and endTransaction rolls back, so a
  // batch is stored in full or not at all. The true flag marks the call as a transactional write
  // for Room. The return value is the suspend result that the Kotlin caller awaits.
  private Object write(final Runnable action, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          action.run();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final DownloadFileTaskEntity[] entity, final Continuation<? super Unit> continuation) {
    return write(() -> __insertionAdapterOfDownloadFileTaskEntity.insert(entity), continuation);
  }

  @Override
  public Object update(final DownloadFileTaskEntity[] entity, final Continuation<? super Unit> continuation) {
    return write(() -> __updateAdapterOfDownloadFileTaskEntity.handleMultiple(entity), continuation);
  }

  @Override
  public Object delete(final DownloadFileTaskEntity[] entity, final Continuation<? super Unit> continuation) {
    // handleMultiple runs the DELETE once per entity inside the one transaction. For example,
    // three entities give three executions; an id that matches no row changes nothing.
    return write(() -> __deletionAdapterOfDownloadFileTaskEntity.handleMultiple(entity), continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return write(() -> {
      final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
      try {
        _stmt.executeUpdateDelete();
      } finally {
        __preparedStmtOfDeleteAll.release(_stmt);
      }
    }, continuation);
  }

  @Override
  public int getCount() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM download_file_tasks", 0);
    // This call blocks, so it must not run inside a suspending transaction, which this assertion
    // checks.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // An empty cursor yields 0 rather than an exception.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Tasks come back in the order they were queued (rowid): the top task is the oldest one.
  @Override
  public Object getTopTask(final Continuation<? super DownloadFileTaskEntity> continuation) {
    // With single set, an empty table gives null.
    return query("SELECT * FROM download_file_tasks ORDER BY rowid LIMIT 1", true, continuation);
  }

  @Override
  public Object getTopTasks(final int count, final Continuation<? super List<DownloadFileTaskEntity>> continuation) {
    // count is passed as a Long, so query binds it with bindLong; for example, getTopTasks(5)
    // binds 5L to parameter 1.
    return query("SELECT * FROM download_file_tasks ORDER BY rowid LIMIT ?", false, continuation, (long) count);
  }

  @Override
  public Object getTasks(final Continuation<? super List<DownloadFileTaskEntity>> continuation) {
    return query("SELECT * FROM download_file_tasks ORDER BY rowid", false, continuation);
  }

  @Override
  public Object getTask(final String taskID, final Continuation<? super DownloadFileTaskEntity> continuation) {
    // Returns null when no task has this id.
    return query("SELECT * FROM download_file_tasks WHERE task_id = ?", true, continuation, taskID);
  }

  @Override
  public Object getTasks(final String groupID, final Continuation<? super List<DownloadFileTaskEntity>> continuation) {
    // An unknown group gives an empty list, not null.
    return query("SELECT * FROM download_file_tasks WHERE group_id = ? ORDER BY rowid", false, continuation, groupID);
  }

  /** Runs a select; with [single] the first row or null, else the list of rows. */
  private Object query(final String sql, final boolean single, final Continuation continuation,
      final Object... args) {
    // Each argument is bound by its runtime type: a Long goes through bindLong and anything else
    // is cast to String. Parameters are numbered from 1, and the placeholder count in sql must
    // match args.length.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    for (int i = 0; i < args.length; i++) {
      if (args[i] instanceof Long) {
        _statement.bindLong(i + 1, (Long) args[i]);
      } else {
        _statement.bindString(i + 1, (String) args[i]);
      }
    }
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTaskID = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
          final int _cursorIndexOfGroupID = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
          final int _cursorIndexOfDownloadFileTask = CursorUtil.getColumnIndexOrThrow(_cursor, "download_file_info");
          // Rows are always collected into a list. A single result is just its first element, so a
          // single query still reads every matching row.
          final List<DownloadFileTaskEntity> _result = new ArrayList<DownloadFileTaskEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // A NULL info column reaches the converter as null, which mirrors how bindEntity
            // stores a null conversion.
            final String _tmp = _cursor.isNull(_cursorIndexOfDownloadFileTask) ? null : _cursor.getString(_cursorIndexOfDownloadFileTask);
            _result.add(new DownloadFileTaskEntity(_cursor.getString(_cursorIndexOfTaskID),
                _cursor.getString(_cursorIndexOfGroupID), downloadFileTaskConverter.stringToDownloadFileTask(_tmp)));
          }
          if (single) {
            return _result.isEmpty() ? null : _result.get(0);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is acquired outside the Callable but released here, once the cursor has
          // been read.
          _statement.release();
        }
      }
    }, continuation);
  }

  // No type converters are declared, because the task field is converted by hand in bindEntity and
  // query.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
