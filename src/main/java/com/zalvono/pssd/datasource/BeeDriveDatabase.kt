/*
 * Declares the Room database behind the local cache, with one accessor for each of its four DAOs,
 * and the migration from schema version 1 to 2. When the migration is supplied to Room, it runs
 * only when a version-1 database is opened at version 2, and it adds the two photo-list tables
 * that AllPhotoDAO and BackupPhotoDAO work on. The DAO implementations are generated by Room from
 * these abstract accessors.
 */
package com.zalvono.pssd.datasource

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zalvono.pssd.datasource.local.dao.AllPhotoDAO
import com.zalvono.pssd.datasource.local.dao.BackupPhotoDAO
import com.zalvono.pssd.datasource.local.dao.DownloadFileTaskDAO
import com.zalvono.pssd.datasource.local.dao.DownloadGroupResultDAO

abstract class BeeDriveDatabase : RoomDatabase() {
    abstract fun allPhotoListDAO(): AllPhotoDAO
    abstract fun backupPhotoListDAO(): BackupPhotoDAO
    abstract fun downloadFileTaskDAO(): DownloadFileTaskDAO
    abstract fun downloadResultDAO(): DownloadGroupResultDAO

    companion object {
        val MIGRATION_1_TO_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS leaves an existing table untouched. After a migration, Room checks
                // that column names, types, nullability and the primary key match the entity, so
                // these must change together with AllPhotoEntity.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS all_photo_list " +
                            "(file_id TEXT NOT NULL PRIMARY KEY," +
                            "folder_id TEXT NOT NULL," +
                            "path TEXT NOT NULL," +
                            "fetch_time INTEGER NOT NULL DEFAULT 0," +
                            "modified_time INTEGER NOT NULL," +
                            "name TEXT NOT NULL," +
                            "file_type TEXT NOT NULL," +
                            "version_id TEXT NOT NULL," +
                            "parent_id TEXT NOT NULL)"
                )
                // Uses the same column layout as all_photo_list, because both entity types are
                // built from the same fields. Only fetch_time has a default, so rows inserted
                // without it get 0.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS backup_photo_list " +
                            "(file_id TEXT NOT NULL PRIMARY KEY," +
                            "folder_id TEXT NOT NULL," +
                            "path TEXT NOT NULL," +
                            "fetch_time INTEGER NOT NULL DEFAULT 0," +
                            "modified_time INTEGER NOT NULL," +
                            "name TEXT NOT NULL," +
                            "file_type TEXT NOT NULL," +
                            "version_id TEXT NOT NULL," +
                            "parent_id TEXT NOT NULL)"
                )
            }
        }
    }
}
