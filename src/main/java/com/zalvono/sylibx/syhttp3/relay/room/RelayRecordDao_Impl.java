/*
 * Stores RelayRecord objects in the relayRecord SQLite table through Room and reads them back. One
 * insertion adapter binds fourteen columns. Two shared delete statements remove rows, either by
 * key fields or all at once. getAll rebuilds each record from a cursor row. RoomConverters turns
 * arrays, the URL and the fingerprint list into single text columns and back again. Each write
 * runs inside a transaction opened and ended in the same method, and each shared statement is
 * acquired and released within one call.
 */
package com.zalvono.sylibx.syhttp3.relay.room;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zalvono.sylibx.syhttp3.relay.RelayRecord;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RelayRecordDao_Impl implements RelayRecordDao {
  // Database that every operation uses for its statements, transactions and queries.
  private final RoomDatabase __db;

  // Used both when binding and when reading, so a column is encoded and decoded by the same
  // converter. For example, fromStringList on write pairs with toStringList on read.
  private final RoomConverters __roomConverters = new RoomConverters();

  // Binds a RelayRecord into the INSERT OR REPLACE statement.
  private final EntityInsertionAdapter<RelayRecord> __insertionAdapterOfRelayRecord;

  // Reusable statement for deleting rows that match four key fields.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Reusable statement that empties the table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RelayRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that conflicts with an existing one replaces it instead of
    // failing the insert. The column order in the query fixes the bind indexes 1 to 14 used below,
    // so both must change together.
    this.__insertionAdapterOfRelayRecord = new EntityInsertionAdapter<RelayRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `relayRecord` (`isHttps`,`serviceIds`,`pingPongPaths`,`networkType`,`wifiSsid`,`serverId`,`serverId2`,`realURL`,`realPingPongPath`,`connectivity`,`useSmartDns`,`relayRegion`,`mControlHost`,`dSExpectedFingerPrints`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RelayRecord value) {
        // Booleans are stored as 1 or 0; getAll reads any non-zero value as true.
        stmt.bindLong(1, value.isHttps() ? 1 : 0);
        final String _tmp;
        // A null result from a converter is bound as SQL NULL, and getAll turns that back into a
        // null value.
        _tmp = __roomConverters.fromStringArray(value.getServiceIds());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __roomConverters.fromStringArray(value.getPingPongPaths());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        if (value.getNetworkType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getNetworkType());
        }
        if (value.getWifiSsid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWifiSsid());
        }
        if (value.getServerId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getServerId());
        }
        if (value.getServerId2() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getServerId2());
        }
        final String _tmp_2;
        _tmp_2 = __roomConverters.fromURL(value.getRealURL());
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        if (value.getRealPingPongPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getRealPingPongPath());
        }
        // Bound directly with no null check, unlike the text columns.
        stmt.bindLong(10, value.getConnectivity());
        stmt.bindLong(11, value.getUseSmartDns() ? 1 : 0);
        if (value.getRelayRegion() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRelayRegion());
        }
        if (value.getMControlHost() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMControlHost());
        }
        final String _tmp_3;
        // The expected fingerprint list goes into a single text column. The QuickConnect
        // certificate check reads it back through getAll, so it depends on this converter and
        // toStringList agreeing.
        _tmp_3 = __roomConverters.fromStringList(value.getDSExpectedFingerPrints());
        if (_tmp_3 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp_3);
        }
      }
    };
    // Deletes only rows that match all four values. In SQL, "= NULL" matches no row, so passing
    // null for serverId, networkType or wifiSsid deletes nothing.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM relayRecord WHERE serverId = ? AND isHttps = ? AND networkType = ? AND wifiSsid = ?";
        return _query;
      }
    };
    // Removes every row in the table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM relayRecord";
        return _query;
      }
    };
  }

  @Override
  public void insert(final RelayRecord relayRecord) {
    // Room check that rejects this blocking call while a suspending transaction is active.
    // setTransactionSuccessful is reached only if the insert did not throw, so endTransaction in
    // finally commits on success and rolls back otherwise.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRelayRecord.insert(relayRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String serverId, final boolean isHttps, final String networkType,
      final String wifiSsid) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before the transaction starts and is released in finally after
    // the transaction ends, so it can be reused even after a failed delete.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // Indexes follow the placeholder order in the query: serverId, isHttps, networkType, wifiSsid.
    int _argIndex = 1;
    if (serverId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, serverId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, isHttps ? 1 : 0);
    _argIndex = 3;
    if (networkType == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, networkType);
    }
    _argIndex = 4;
    if (wifiSsid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, wifiSsid);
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
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Has no parameters to bind; it only acquires the shared statement, runs it in a transaction
    // and releases it.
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
  public List<RelayRecord> getAll() {
    final String _sql = "SELECT * FROM relayRecord";
    // The query has zero bind arguments, so the acquired query object needs no binding before use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than position, so getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing from the table.
      final int _cursorIndexOfIsHttps = CursorUtil.getColumnIndexOrThrow(_cursor, "isHttps");
      final int _cursorIndexOfServiceIds = CursorUtil.getColumnIndexOrThrow(_cursor, "serviceIds");
      final int _cursorIndexOfPingPongPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "pingPongPaths");
      final int _cursorIndexOfNetworkType = CursorUtil.getColumnIndexOrThrow(_cursor, "networkType");
      final int _cursorIndexOfWifiSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "wifiSsid");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
      final int _cursorIndexOfServerId2 = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId2");
      final int _cursorIndexOfRealURL = CursorUtil.getColumnIndexOrThrow(_cursor, "realURL");
      final int _cursorIndexOfRealPingPongPath = CursorUtil.getColumnIndexOrThrow(_cursor, "realPingPongPath");
      final int _cursorIndexOfConnectivity = CursorUtil.getColumnIndexOrThrow(_cursor, "connectivity");
      final int _cursorIndexOfUseSmartDns = CursorUtil.getColumnIndexOrThrow(_cursor, "useSmartDns");
      final int _cursorIndexOfRelayRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "relayRegion");
      final int _cursorIndexOfMControlHost = CursorUtil.getColumnIndexOrThrow(_cursor, "mControlHost");
      final int _cursorIndexOfDSExpectedFingerPrints = CursorUtil.getColumnIndexOrThrow(_cursor, "dSExpectedFingerPrints");
      // Sized to the row count so the list does not grow while rows are added.
      final List<RelayRecord> _result = new ArrayList<RelayRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RelayRecord _item;
        final boolean _tmpIsHttps;
        // Any non-zero stored value becomes true, matching the 1/0 written by the insert.
        _tmpIsHttps = _cursor.getInt(_cursorIndexOfIsHttps) != 0;
        final String[] _tmpServiceIds;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfServiceIds)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfServiceIds);
        }
        // The converter receives null for a SQL NULL column and decides what array to return.
        _tmpServiceIds = __roomConverters.toStringArray(_tmp);
        final String[] _tmpPingPongPaths;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPingPongPaths)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPingPongPaths);
        }
        _tmpPingPongPaths = __roomConverters.toStringArray(_tmp_1);
        final String _tmpNetworkType;
        if (_cursor.isNull(_cursorIndexOfNetworkType)) {
          _tmpNetworkType = null;
        } else {
          _tmpNetworkType = _cursor.getString(_cursorIndexOfNetworkType);
        }
        final String _tmpWifiSsid;
        if (_cursor.isNull(_cursorIndexOfWifiSsid)) {
          _tmpWifiSsid = null;
        } else {
          _tmpWifiSsid = _cursor.getString(_cursorIndexOfWifiSsid);
        }
        final String _tmpServerId;
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _tmpServerId = null;
        } else {
          _tmpServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        // The constructor takes only six fields. The remaining columns are read afterwards and
        // applied with setters on this same object.
        _item = new RelayRecord(_tmpServerId,_tmpIsHttps,_tmpServiceIds,_tmpPingPongPaths,_tmpNetworkType,_tmpWifiSsid);
        final String _tmpServerId2;
        if (_cursor.isNull(_cursorIndexOfServerId2)) {
          _tmpServerId2 = null;
        } else {
          _tmpServerId2 = _cursor.getString(_cursorIndexOfServerId2);
        }
        _item.setServerId2(_tmpServerId2);
        final URL _tmpRealURL;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRealURL)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRealURL);
        }
        // The URL is rebuilt from its stored text by the converter; a NULL column passes null in.
        _tmpRealURL = __roomConverters.toURL(_tmp_2);
        _item.setRealURL(_tmpRealURL);
        final String _tmpRealPingPongPath;
        if (_cursor.isNull(_cursorIndexOfRealPingPongPath)) {
          _tmpRealPingPongPath = null;
        } else {
          _tmpRealPingPongPath = _cursor.getString(_cursorIndexOfRealPingPongPath);
        }
        _item.setRealPingPongPath(_tmpRealPingPongPath);
        final int _tmpConnectivity;
        _tmpConnectivity = _cursor.getInt(_cursorIndexOfConnectivity);
        _item.setConnectivity(_tmpConnectivity);
        final boolean _tmpUseSmartDns;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfUseSmartDns);
        // Same 1/0 decoding as isHttps.
        _tmpUseSmartDns = _tmp_3 != 0;
        _item.setUseSmartDns(_tmpUseSmartDns);
        final String _tmpRelayRegion;
        if (_cursor.isNull(_cursorIndexOfRelayRegion)) {
          _tmpRelayRegion = null;
        } else {
          _tmpRelayRegion = _cursor.getString(_cursorIndexOfRelayRegion);
        }
        _item.setRelayRegion(_tmpRelayRegion);
        final String _tmpMControlHost;
        if (_cursor.isNull(_cursorIndexOfMControlHost)) {
          _tmpMControlHost = null;
        } else {
          _tmpMControlHost = _cursor.getString(_cursorIndexOfMControlHost);
        }
        _item.setMControlHost(_tmpMControlHost);
        final List<String> _tmpDSExpectedFingerPrints;
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfDSExpectedFingerPrints)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfDSExpectedFingerPrints);
        }
        // Rebuilds the fingerprint list that the QuickConnect certificate check compares against.
        _tmpDSExpectedFingerPrints = __roomConverters.toStringList(_tmp_4);
        _item.setDSExpectedFingerPrints(_tmpDSExpectedFingerPrints);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query even when reading a row throws, so neither is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this DAO needs no converters from outside; RoomConverters is
  // created directly in a field.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
