// The engine's SQLite database: one row per media item (queued, done, skipped or failed) and the "new photos only" baselines.
package com.zalvono.syphotobackup.core

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.item.MediaStoreSource

class BackupDbManager(context: Context) : SQLiteOpenHelper(context, "syphotobackup.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE item (uri TEXT PRIMARY KEY, source INTEGER NOT NULL, path TEXT NOT NULL, name TEXT NOT NULL, " +
                "added INTEGER NOT NULL, mtime INTEGER NOT NULL, state INTEGER NOT NULL, reason TEXT, " +
                "attempts INTEGER NOT NULL DEFAULT 0, updated INTEGER, photo_deleted INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE baseline (source INTEGER NOT NULL, path TEXT NOT NULL, added INTEGER NOT NULL, PRIMARY KEY (source, path))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    private fun count(sql: String) = readableDatabase.rawQuery(sql, null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun queryCountOfAllUploadedRecord() = count("SELECT COUNT(*) FROM item WHERE state = $DONE AND photo_deleted = 0")

    fun listAllUploadedFilePath(): List<BackupRecordItem> =
        readableDatabase.rawQuery("SELECT uri, path FROM item WHERE state = $DONE AND photo_deleted = 0 ORDER BY updated", null).use {
            buildList { while (it.moveToNext()) add(BackupRecordItem(Uri.parse(it.getString(0)), it.getString(1))) }
        }

    fun markPhotoDeleted(mediaStoreUri: Uri, deleted: Boolean) {
        writableDatabase.update("item", ContentValues().apply { put("photo_deleted", deleted) }, "uri = ?", arrayOf(mediaStoreUri.toString()))
    }

    fun clearBackupRecord(folderPath: String) = writableDatabase.run {
        delete("item", "path = ?", arrayOf(folderPath))
        delete("baseline", "path = ?", arrayOf(folderPath))
    }

    /** From now on only media added to this folder and source at or after this second are backed up. */
    fun insertCurrentFakeBackupRecord(source: MediaStoreSource, folderPath: String) {
        val values = ContentValues().apply {
            put("source", source.ordinal)
            put("path", folderPath)
            put("added", System.currentTimeMillis() / 1000)
        }
        writableDatabase.insertWithOnConflict("baseline", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The baselines by source and folder. */
    internal fun baselines(): Map<Pair<MediaStoreSource, String>, Long> =
        readableDatabase.rawQuery("SELECT source, path, added FROM baseline", null).use {
            buildMap { while (it.moveToNext()) put(MediaStoreSource.values()[it.getInt(0)] to it.getString(1), it.getLong(2)) }
        }

    /** Queues these items unless already done or skipped (failed ones are queued again) and drops queued items not among them. */
    internal fun enqueue(items: List<BackupQueueTable>) = writableDatabase.run {
        beginTransaction()
        try {
            for (item in items) {
                val values = ContentValues().apply {
                    put("uri", item.uri.toString())
                    put("source", item.source.ordinal)
                    put("path", item.path)
                    put("name", item.fileName)
                    put("added", item.addedTime)
                    put("mtime", item.modifiedTime)
                    put("state", QUEUED)
                }
                if (insertWithOnConflict("item", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                    update("item", values, "uri = ? AND state = $FAILED", arrayOf(item.uri.toString()))
                }
            }
            val wanted = items.mapTo(HashSet()) { it.uri.toString() }
            val stale = rawQuery("SELECT uri FROM item WHERE state = $QUEUED", null).use {
                buildList { while (it.moveToNext()) it.getString(0).let { uri -> if (uri !in wanted) add(uri) } }
            }
            stale.forEach { delete("item", "uri = ?", arrayOf(it)) }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    internal fun countQueued() = count("SELECT COUNT(*) FROM item WHERE state = $QUEUED")

    internal fun nextQueued(): BackupQueueTable? =
        readableDatabase.rawQuery("SELECT uri, source, path, name, added, mtime FROM item WHERE state = $QUEUED ORDER BY attempts, added LIMIT 1", null).use {
            if (!it.moveToFirst()) null
            else BackupQueueTable(Uri.parse(it.getString(0)), MediaStoreSource.values()[it.getInt(1)], it.getString(2), it.getString(3), it.getLong(4), it.getLong(5))
        }

    internal fun setResult(item: BackupQueueTable, state: Int, reason: String?) = writableDatabase.execSQL(
        "UPDATE item SET state = ?, reason = ?, updated = ?, attempts = attempts + 1 WHERE uri = ?",
        arrayOf(state, reason, System.currentTimeMillis(), item.uri.toString())
    )

    internal companion object {
        const val QUEUED = 0
        const val DONE = 1
        const val SKIPPED = 2
        const val FAILED = 3
    }
}
