/*
 * Implements the app's Room database over four tables: download tasks, per-group download results,
 * and two photo lists with identical columns. createOpenHelper wires a RoomOpenHelper delegate
 * that creates, drops and validates those tables at schema version 2, and it passes lifecycle
 * events on to registered callbacks. The invalidation tracker watches the same four tables, so
 * observers learn of writes. clearAllTables empties all of them in one transaction, and each DAO
 * accessor lazily builds a single DAO instance bound to this database. Table names, the CREATE
 * statements, the validation metadata and the tracker's table list must all agree, or opening
 * fails schema validation.
 */
package com.zalvono.pssd.datasource;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.zalvono.pssd.datasource.local.dao.AllPhotoDAO;
import com.zalvono.pssd.datasource.local.dao.AllPhotoDAO_Impl;
import com.zalvono.pssd.datasource.local.dao.BackupPhotoDAO;
import com.zalvono.pssd.datasource.local.dao.BackupPhotoDAO_Impl;
import com.zalvono.pssd.datasource.local.dao.DownloadFileTaskDAO;
import com.zalvono.pssd.datasource.local.dao.DownloadFileTaskDAO_Impl;
import com.zalvono.pssd.datasource.local.dao.DownloadGroupResultDAO;
import com.zalvono.pssd.datasource.local.dao.DownloadGroupResultDAO_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class BeeDriveDatabase_Impl extends BeeDriveDatabase {
  /**
   * Volatile so that the unlocked first null check in downloadFileTaskDAO sees a fully built DAO
   * once another thread has published it; the other three DAO fields follow the same rule.
   */
  private volatile DownloadFileTaskDAO _downloadFileTaskDAO;

  private volatile DownloadGroupResultDAO _downloadGroupResultDAO;

  private volatile AllPhotoDAO _allPhotoDAO;

  private volatile BackupPhotoDAO _backupPhotoDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) sets the schema version. The two strings passed after the delegate are the
    // identity hash and a legacy hash, and the hash stored in room_master_table must equal one of
    // them or Room throws on open. Both must change together with any schema edit.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // task_id is the primary key, and download_file_info is the only nullable column in the
        // whole schema; onValidateSchema encodes exactly these flags and fails if the two drift
        // apart.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_file_tasks` (`task_id` TEXT NOT NULL, `group_id` TEXT NOT NULL, `download_file_info` TEXT, PRIMARY KEY(`task_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `download_group_results` (`group_id` TEXT NOT NULL, `group_count` INTEGER NOT NULL, `successful_count` INTEGER NOT NULL, `failed_count` INTEGER NOT NULL, `failed_bee_file_list` TEXT NOT NULL, `canceled_count` INTEGER NOT NULL, PRIMARY KEY(`group_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `all_photo_list` (`folder_id` TEXT NOT NULL, `path` TEXT NOT NULL, `fetch_time` INTEGER NOT NULL, `file_id` TEXT NOT NULL, `modified_time` INTEGER NOT NULL, `name` TEXT NOT NULL, `file_type` TEXT NOT NULL, `version_id` TEXT NOT NULL, `parent_id` TEXT NOT NULL, PRIMARY KEY(`file_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `backup_photo_list` (`folder_id` TEXT NOT NULL, `path` TEXT NOT NULL, `fetch_time` INTEGER NOT NULL, `file_id` TEXT NOT NULL, `modified_time` INTEGER NOT NULL, `name` TEXT NOT NULL, `file_type` TEXT NOT NULL, `version_id` TEXT NOT NULL, `parent_id` TEXT NOT NULL, PRIMARY KEY(`file_id`))");
        // room_master_table keeps one row under a fixed id, holding the same string as the
        // identity hash passed to RoomOpenHelper; INSERT OR REPLACE keeps it to a single row when
        // tables are recreated.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '89479ff81bb3a032e95fcd51cfb482c4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the four entity tables and leaves room_master_table in place; its row is
        // rewritten by createAllTables when the tables are recreated.
        _db.execSQL("DROP TABLE IF EXISTS `download_file_tasks`");
        _db.execSQL("DROP TABLE IF EXISTS `download_group_results`");
        _db.execSQL("DROP TABLE IF EXISTS `all_photo_list`");
        _db.execSQL("DROP TABLE IF EXISTS `backup_photo_list`");
        // Callbacks hear of the destructive migration only after the drops have run; the null
        // check skips notification when there is no callback list.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker is initialized before the user onOpen
        // callbacks run, so those callbacks see a database that is already usable and tracked.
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
        // Clears full-text-search sync triggers before migrations run, so a migration does not
        // trip over them.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected schema for each table is built as a column map and compared with what
        // TableInfo.read finds in the file. Each Column takes a name, an affinity, a not-null
        // flag, a primary-key position (0 when not in the key), a default value and an origin.
        // Here task_id is (TEXT, not null, position 1) and download_file_info is (TEXT, nullable,
        // 0), matching the CREATE statement above.
        final HashMap<String, TableInfo.Column> _columnsDownloadFileTasks = new HashMap<String, TableInfo.Column>(3);
        _columnsDownloadFileTasks.put("task_id", new TableInfo.Column("task_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadFileTasks.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadFileTasks.put("download_file_info", new TableInfo.Column("download_file_info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadFileTasks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadFileTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadFileTasks = new TableInfo("download_file_tasks", _columnsDownloadFileTasks, _foreignKeysDownloadFileTasks, _indicesDownloadFileTasks);
        final TableInfo _existingDownloadFileTasks = TableInfo.read(_db, "download_file_tasks");
        // Returning at the first mismatch means only that table is reported; the message carries
        // both the expected and the found description, which Room puts in the exception it throws.
        if (!_infoDownloadFileTasks.equals(_existingDownloadFileTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "download_file_tasks(com.zalvono.pssd.model.DownloadFileTaskEntity).\n"
                  + " Expected:\n" + _infoDownloadFileTasks + "\n"
                  + " Found:\n" + _existingDownloadFileTasks);
        }
        // Six columns keyed on group_id; every column, including the TEXT failed_bee_file_list, is
        // not null, mirroring the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsDownloadGroupResults = new HashMap<String, TableInfo.Column>(6);
        _columnsDownloadGroupResults.put("group_id", new TableInfo.Column("group_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadGroupResults.put("group_count", new TableInfo.Column("group_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadGroupResults.put("successful_count", new TableInfo.Column("successful_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadGroupResults.put("failed_count", new TableInfo.Column("failed_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadGroupResults.put("failed_bee_file_list", new TableInfo.Column("failed_bee_file_list", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadGroupResults.put("canceled_count", new TableInfo.Column("canceled_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadGroupResults = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDownloadGroupResults = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDownloadGroupResults = new TableInfo("download_group_results", _columnsDownloadGroupResults, _foreignKeysDownloadGroupResults, _indicesDownloadGroupResults);
        final TableInfo _existingDownloadGroupResults = TableInfo.read(_db, "download_group_results");
        if (!_infoDownloadGroupResults.equals(_existingDownloadGroupResults)) {
          return new RoomOpenHelper.ValidationResult(false, "download_group_results(com.zalvono.pssd.model.DownloadGroupResultEntity).\n"
                  + " Expected:\n" + _infoDownloadGroupResults + "\n"
                  + " Found:\n" + _existingDownloadGroupResults);
        }
        // all_photo_list and backup_photo_list are checked with separate but identical nine-column
        // maps keyed on file_id, so a column change to one table must be made in both its CREATE
        // statement and its own block here.
        final HashMap<String, TableInfo.Column> _columnsAllPhotoList = new HashMap<String, TableInfo.Column>(9);
        _columnsAllPhotoList.put("folder_id", new TableInfo.Column("folder_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("fetch_time", new TableInfo.Column("fetch_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("file_id", new TableInfo.Column("file_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("modified_time", new TableInfo.Column("modified_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("file_type", new TableInfo.Column("file_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("version_id", new TableInfo.Column("version_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAllPhotoList.put("parent_id", new TableInfo.Column("parent_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAllPhotoList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAllPhotoList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAllPhotoList = new TableInfo("all_photo_list", _columnsAllPhotoList, _foreignKeysAllPhotoList, _indicesAllPhotoList);
        final TableInfo _existingAllPhotoList = TableInfo.read(_db, "all_photo_list");
        if (!_infoAllPhotoList.equals(_existingAllPhotoList)) {
          return new RoomOpenHelper.ValidationResult(false, "all_photo_list(com.zalvono.pssd.model.AllPhotoEntity).\n"
                  + " Expected:\n" + _infoAllPhotoList + "\n"
                  + " Found:\n" + _existingAllPhotoList);
        }
        final HashMap<String, TableInfo.Column> _columnsBackupPhotoList = new HashMap<String, TableInfo.Column>(9);
        _columnsBackupPhotoList.put("folder_id", new TableInfo.Column("folder_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("fetch_time", new TableInfo.Column("fetch_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("file_id", new TableInfo.Column("file_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("modified_time", new TableInfo.Column("modified_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("file_type", new TableInfo.Column("file_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("version_id", new TableInfo.Column("version_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackupPhotoList.put("parent_id", new TableInfo.Column("parent_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackupPhotoList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBackupPhotoList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBackupPhotoList = new TableInfo("backup_photo_list", _columnsBackupPhotoList, _foreignKeysBackupPhotoList, _indicesBackupPhotoList);
        final TableInfo _existingBackupPhotoList = TableInfo.read(_db, "backup_photo_list");
        if (!_infoBackupPhotoList.equals(_existingBackupPhotoList)) {
          return new RoomOpenHelper.ValidationResult(false, "backup_photo_list(com.zalvono.pssd.model.BackupPhotoEntity).\n"
                  + " Expected:\n" + _infoBackupPhotoList + "\n"
                  + " Found:\n" + _existingBackupPhotoList);
        }
        // Reached only when all four tables match; any other tables in the file are not examined.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "89479ff81bb3a032e95fcd51cfb482c4", "85bffe51c23479d3b85b13a433ed9141");
    // The database file name and the open callback come from Room's configuration, and the factory
    // in that configuration decides which SQLite open helper actually opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and the tracker observes
    // only the four listed tables directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "download_file_tasks","download_group_results","all_photo_list","backup_photo_list");
  }

  @Override
  public void clearAllTables() {
    // Checked first because the deletes, the checkpoint and VACUUM are all blocking disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes share one transaction, so either all tables are emptied or, if a
      // statement throws, endTransaction rolls every delete back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `download_file_tasks`");
      _db.execSQL("DELETE FROM `download_group_results`");
      _db.execSQL("DELETE FROM `all_photo_list`");
      _db.execSQL("DELETE FROM `backup_photo_list`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failed transaction; the checkpoint copies write-ahead-log pages into the
      // main file, and the returned cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot run VACUUM inside a transaction, so it is skipped while an outer transaction
      // is still open, for example when clearAllTables is called from within runInTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converter classes its implementation needs, which Room
    // uses to check that the builder supplied them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DownloadFileTaskDAO.class, DownloadFileTaskDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(DownloadGroupResultDAO.class, DownloadGroupResultDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(AllPhotoDAO.class, AllPhotoDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(BackupPhotoDAO.class, BackupPhotoDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // There are no auto-migration specs and no auto-migrations, so an upgrade from an older
    // version relies on migrations given to the builder or on destructive fallback.
    return Arrays.asList();
  }

  @Override
  public DownloadFileTaskDAO downloadFileTaskDAO() {
    // Double-checked locking: the fast path returns an existing DAO without locking, and the null
    // check repeats inside the lock so two racing threads still create only one instance. All four
    // accessors lock on this database object.
    if (_downloadFileTaskDAO != null) {
      return _downloadFileTaskDAO;
    } else {
      synchronized(this) {
        if(_downloadFileTaskDAO == null) {
          _downloadFileTaskDAO = new DownloadFileTaskDAO_Impl(this);
        }
        return _downloadFileTaskDAO;
      }
    }
  }

  @Override
  public DownloadGroupResultDAO downloadResultDAO() {
    // Same lazy single-instance pattern as downloadFileTaskDAO, guarding _downloadGroupResultDAO.
    if (_downloadGroupResultDAO != null) {
      return _downloadGroupResultDAO;
    } else {
      synchronized(this) {
        if(_downloadGroupResultDAO == null) {
          _downloadGroupResultDAO = new DownloadGroupResultDAO_Impl(this);
        }
        return _downloadGroupResultDAO;
      }
    }
  }

  @Override
  public AllPhotoDAO allPhotoListDAO() {
    // Same pattern, guarding _allPhotoDAO.
    if (_allPhotoDAO != null) {
      return _allPhotoDAO;
    } else {
      synchronized(this) {
        if(_allPhotoDAO == null) {
          _allPhotoDAO = new AllPhotoDAO_Impl(this);
        }
        return _allPhotoDAO;
      }
    }
  }

  @Override
  public BackupPhotoDAO backupPhotoListDAO() {
    // Same pattern, guarding _backupPhotoDAO.
    if (_backupPhotoDAO != null) {
      return _backupPhotoDAO;
    } else {
      synchronized(this) {
        if(_backupPhotoDAO == null) {
          _backupPhotoDAO = new BackupPhotoDAO_Impl(this);
        }
        return _backupPhotoDAO;
      }
    }
  }
}
