/*
 * Runs the photo backup engine against Robolectric's fake MediaStore. Its upload manager records
 * each file name instead of sending it and returns whatever result the current answer lambda
 * gives. Each run activates backup, forces the service to start, marks the pending unique work's
 * constraints as met so the synchronous WorkManager executes it, then idles the main looper. The
 * tests then check the recorded names and the engine's own database: uploaded-record counts,
 * stored paths, and each item's state and reason. setUp rebuilds the settings before
 * SyPhotoBackup.init, which receives them along with the callback handler and upload manager.
 */
package com.zalvono.syphotobackup

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalvono.pssd.lib.backup.BeeBackupSettings
import com.zalvono.syphotobackup.core.BackupCallbackHandler
import com.zalvono.syphotobackup.core.BackupResult
import com.zalvono.syphotobackup.core.BackupUploadManager
import com.zalvono.syphotobackup.core.NotificationConfig
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.PBTaskManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.ServiceStatus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.FakeMediaProvider

/**
 * The plain Application replaces the app's own, so only what setUp initialises is running.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhotoBackupEngineTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val uploaded = mutableListOf<String>()
    /**
     * Decides each upload's result. Tests swap it between runs, and doPhotoBackup reads it at call
     * time.
     */
    private var answer: (BackupQueueTable) -> BackupResult = { BackupResult.SUCCESS }

    private inner class TestUploadManager : BackupUploadManager() {
        override fun doPhotoBackup(backupTaskTable: BackupQueueTable): PhotoBackupResult {
            // The name is recorded before answering, so a failed upload still appears in uploaded.
            uploaded += backupTaskTable.fileName
            return PhotoBackupResult(answer(backupTaskTable), null, 0)
        }
    }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // SynchronousExecutor runs work on the calling thread, so runBackup's constraint release
        // executes the worker before that call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val settings = BeeBackupSettings(context.getSharedPreferences("synoBackupSettingsPefs", Context.MODE_PRIVATE))
        settings.setUploadWifiOnly(false)
        // Robolectric's fake MediaStore keeps one table and answers the video collection with the photos too.
        settings.setUploadPhotoOnly(true)
        val notificationConfig = object : NotificationConfig(android.R.string.ok, android.R.drawable.ic_menu_upload) {
            override fun getOnNewSourceFoundIntent() = Intent("pb_action_enter_view")
        }
        SyPhotoBackup.init(
            SyPhotoBackup.Config.Builder(context, notificationConfig)
                .callbackHandler(BackupCallbackHandler())
                .uploadManager(TestUploadManager())
                .backupSettings(settings)
                .foregroundBackupThreshold(0)
                .build()
        )
    }

    private fun insertPhoto(name: String): Uri = context.contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, name)
            put(MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaColumns.RELATIVE_PATH, "DCIM/Camera/")
            put(MediaColumns.VOLUME_NAME, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
    )!!

    private fun runBackup() {
        uploaded.clear()
        SyPhotoBackup.backupSettings.setBackupActivated(true)
        PBServiceManager.forceStartService()
        // single throws unless exactly one unfinished work exists under this unique name, so a run
        // with no work queued, or with several, fails here.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("syphotobackup").get().single { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the item's state and reason as a pair, or null when the engine stored no row for
     * that uri.
     */
    private fun recordState(uri: Uri) = SyPhotoBackup.backupDbManager.readableDatabase
        .rawQuery("SELECT state, reason FROM item WHERE uri = ?", arrayOf(uri.toString()))
        .use { if (it.moveToFirst()) it.getInt(0) to it.getString(1) else null }

    @Test
    fun backsUpEachPhotoOnce() {
        insertPhoto("a.jpg")
        insertPhoto("b.jpg")

        runBackup()
        // The list assertion also fixes the order, with a.jpg expected before b.jpg.
        assertEquals(listOf("a.jpg", "b.jpg"), uploaded)
        assertEquals(2, SyPhotoBackup.backupDbManager.queryCountOfAllUploadedRecord())
        assertEquals(
            listOf("external_primary:DCIM/Camera/", "external_primary:DCIM/Camera/"),
            SyPhotoBackup.backupDbManager.listAllUploadedFilePath().map { it.path }
        )
        assertEquals(0, PBTaskManager.getRemainTasksLiveData().value)
        assertEquals(ServiceStatus.WAITING, PBServiceManager.getStatus())

        // A second run over the same photos uploads nothing, because their uploaded records keep
        // each photo to a single backup.
        runBackup()
        assertEquals(emptyList<String>(), uploaded)
    }

    @Test
    fun newPhotosOnlySkipsOlderOnes() {
        val old = insertPhoto("old.jpg")
        // DATE_ADDED is in seconds, so this moves old.jpg one hour back, before the fake backup
        // record inserted next.
        context.contentResolver.update(old, ContentValues().apply { put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 - 3600) }, null, null)
        SyPhotoBackup.backupDbManager.insertCurrentFakeBackupRecord(MediaStoreSource.EXTERNAL_IMAGE, "external_primary:DCIM/Camera/")
        insertPhoto("new.jpg")

        runBackup()
        assertEquals(listOf("new.jpg"), uploaded)
        // old.jpg is skipped without leaving any item row, rather than being recorded as failed.
        assertEquals(null, recordState(old))
    }

    @Test
    fun failedUploadIsRecordedAndRetried() {
        val a = insertPhoto("a.jpg")
        insertPhoto("b.jpg")
        answer = { if (it.fileName == "a.jpg") BackupResult.UNKNOWN else BackupResult.SUCCESS }

        runBackup()
        assertEquals(listOf("a.jpg", "b.jpg"), uploaded)
        // The failed a.jpg keeps a row with the failure's state and the result's name in its
        // reason, while b.jpg alone counts as uploaded.
        assertEquals(3 to "UNKNOWN 0", recordState(a))
        assertEquals(1, SyPhotoBackup.backupDbManager.queryCountOfAllUploadedRecord())

        answer = { BackupResult.SUCCESS }
        runBackup()
        // Only a.jpg is sent again because b.jpg's uploaded record keeps it out, and the uploaded
        // count grows to 2.
        assertEquals(listOf("a.jpg"), uploaded)
        assertEquals(2, SyPhotoBackup.backupDbManager.queryCountOfAllUploadedRecord())
    }
}
