/*
 * Implements one DAO for any table that has the nine photo columns; each subclass fixes the table
 * name, which is spliced into every SQL string. Writes run through write, which wraps an action in
 * one transaction on Room's coroutine path; execute builds a statement for deletes by id, by
 * folder and path, or of the whole table. Reads go through query, which turns each cursor row into
 * an entity with the subclass's create and returns an array typed by newArray. Every public call
 * takes a Continuation.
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

import com.zalvono.pssd.model.PhotoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room-style implementation shared by the two photo list tables (all_photo_list and
 * backup_photo_list), which have the same columns; subclasses name the table and build the entity.
 */
@SuppressWarnings({"unchecked", "deprecation"})
abstract class PhotoDAO_Impl<T extends PhotoEntity> {
  // This column order fixes parameter numbers 1 to 9 in bindEntity, and the update puts its WHERE
  // key at 10. Reordering either list breaks the mapping.
  private static final String COLUMNS = "`folder_id`,`path`,`fetch_time`,`file_id`,`modified_time`,`name`,`file_type`,`version_id`,`parent_id`";

  private final RoomDatabase __db;

  // The name is concatenated into the SQL, quoted in backticks, because SQLite cannot bind
  // identifiers as parameters. It is set only through subclass constructors.
  private final String table;

  private final EntityInsertionAdapter<T> __insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<T> __deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<T> __updateAdapter;

  PhotoDAO_Impl(RoomDatabase __db, String table) {
    this.__db = __db;
    this.table = table;
    // OR REPLACE means a row that conflicts with an existing one replaces it instead of raising an
    // error.
    this.__insertionAdapter = new EntityInsertionAdapter<T>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `" + table + "` (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, T value) {
        bindEntity(stmt, value);
      }
    };
    this.__deletionAdapter = new EntityDeletionOrUpdateAdapter<T>(__db) {
      @Override
      public String createQuery() {
        // The delete matches on file_id alone, so the other fields of the passed entity are
        // ignored.
        return "DELETE FROM `" + table + "` WHERE `file_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, T value) {
        stmt.bindString(1, value.getFileID());
      }
    };
    this.__updateAdapter = new EntityDeletionOrUpdateAdapter<T>(__db) {
      @Override
      public String createQuery() {
        // Parameter 4 and parameter 10 both take getFileID, so an update finds a row by its
        // current file_id and can never change it.
        return "UPDATE OR ABORT `" + table + "` SET `folder_id` = ?,`path` = ?,`fetch_time` = ?,`file_id` = ?,`modified_time` = ?,`name` = ?,`file_type` = ?,`version_id` = ?,`parent_id` = ? WHERE `file_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, T value) {
        bindEntity(stmt, value);
        stmt.bindString(10, value.getFileID());
      }
    };
  }

  // query calls this once per cursor row, with the arguments in table column order.
  abstract T create(String folderID, String path, long fetchTime, String fileID, long modifiedTime,
      String name, String fileType, String versionID, String parentID);

  // A generic T[] cannot be created under erasure, so the subclass supplies it. query passes size
  // 0, and toArray then allocates an array of the right size and element type.
  abstract T[] newArray(int size);

  // Shared by insert and update, so both bind the same nine values in COLUMNS order; the fetch and
  // modified times go in as longs.
  private static void bindEntity(SupportSQLiteStatement stmt, PhotoEntity value) {
    stmt.bindString(1, value.getFolderID());
    stmt.bindString(2, value.getPath());
    stmt.bindLong(3, value.getFetchTime());
    stmt.bindString(4, value.getFileID());
    stmt.bindLong(5, value.getModifiedTime());
    stmt.bindString(6, value.getName());
    stmt.bindString(7, value.getFileType());
    stmt.bindString(8, value.getVersionID());
    stmt.bindString(9, value.getParentID());
  }

  public Object insert(final T[] entity, final Continuation<? super Unit> continuation) {
    return write(() -> __insertionAdapter.insert(entity), continuation);
  }

  public Object update(final T[] entity, final Continuation<? super Unit> continuation) {
    return write(() -> __updateAdapter.handleMultiple(entity), continuation);
  }

  public Object delete(final T[] entity, final Continuation<? super Unit> continuation) {
    // handleMultiple runs the DELETE once per entity inside the one transaction, so the batch is
    // removed in full or not at all.
    return write(() -> __deletionAdapter.handleMultiple(entity), continuation);
  }

  public Object delete(final String fileID, final Continuation<? super Unit> continuation) {
    // Deletes by id without needing an entity; the id is bound as parameter 1.
    return execute("DELETE FROM `" + table + "` WHERE file_id = ?", continuation, fileID);
  }

  public Object delete(final String folderID, final String path,
      final Continuation<? super Unit> continuation) {
    // Removes every row for one folder and path pair. For example, delete("f1", "p") binds "f1" as
    // parameter 1 and "p" as parameter 2.
    return execute("DELETE FROM `" + table + "` WHERE folder_id = ? AND path = ?", continuation, folderID, path);
  }

  public Object deleteAll(final Continuation<? super Unit> continuation) {
    // No arguments are passed, so execute binds nothing.
    return execute("DELETE FROM `" + table + "`", continuation);
  }

  public Object get(final String fileID, final Continuation<? super T[]> continuation) {
    // Always returns an array: it is empty when the id is absent, never null.
    return query("SELECT * FROM `" + table + "` WHERE file_id = ?", continuation, fileID);
  }

  public Object get(final String folderID, final String path,
      final Continuation<? super T[]> continuation) {
    // Rows for the folder come back newest first by modified_time.
    return query("SELECT * FROM `" + table + "` WHERE folder_id = ? AND path = ? ORDER BY modified_time DESC", continuation, folderID, path);
  }

  public Object getAll(final Continuation<? super T[]> continuation) {
    // There is no ORDER BY, so the row order is whatever SQLite returns.
    return query("SELECT * FROM `" + table + "`", continuation);
  }

  // If action throws, setTransactionSuccessful is skipped and endTransaction rolls the work back.
  // The true flag marks the call as a transactional write for Room.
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

  private Object execute(final String sql, final Continuation<? super Unit> continuation,
      final String... args) {
    // A new statement is built on each call from the given sql, so nothing is shared between
    // calls. Acquire and release still pair up inside the transaction.
    final SharedSQLiteStatement statement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return sql;
      }
    };
    return write(() -> {
      final SupportSQLiteStatement _stmt = statement.acquire();
      try {
        // Every argument is a string, bound from parameter 1 in order; the placeholder count in
        // sql must equal args.length.
        for (int i = 0; i < args.length; i++) {
          _stmt.bindString(i + 1, args[i]);
        }
        _stmt.executeUpdateDelete();
      } finally {
        statement.release(_stmt);
      }
    }, continuation);
  }

  private Object query(final String sql, final Continuation<? super T[]> continuation,
      final String... args) {
    // Every argument is bound as a string from parameter 1, so sql must hold exactly args.length
    // placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
    for (int i = 0; i < args.length; i++) {
      _statement.bindString(i + 1, args[i]);
    }
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<T[]>() {
      @Override
      public T[] call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, so the column order of SELECT * does not matter;
          // a missing column throws.
          final int _cursorIndexOfFolderID = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfFetchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fetch_time");
          final int _cursorIndexOfFileID = CursorUtil.getColumnIndexOrThrow(_cursor, "file_id");
          final int _cursorIndexOfModifiedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_time");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "file_type");
          final int _cursorIndexOfVersionID = CursorUtil.getColumnIndexOrThrow(_cursor, "version_id");
          final int _cursorIndexOfParentID = CursorUtil.getColumnIndexOrThrow(_cursor, "parent_id");
          final List<T> _result = new ArrayList<T>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(create(_cursor.getString(_cursorIndexOfFolderID), _cursor.getString(_cursorIndexOfPath),
                _cursor.getLong(_cursorIndexOfFetchTime), _cursor.getString(_cursorIndexOfFileID),
                _cursor.getLong(_cursorIndexOfModifiedTime), _cursor.getString(_cursorIndexOfName),
                _cursor.getString(_cursorIndexOfFileType), _cursor.getString(_cursorIndexOfVersionID),
                _cursor.getString(_cursorIndexOfParentID)));
          }
          // Passing newArray(0) lets toArray allocate a new array of the list's size with the
          // subclass's element type.
          return _result.toArray(newArray(0));
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
