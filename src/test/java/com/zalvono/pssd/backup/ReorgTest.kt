/*
 * Runs the organize flow from start to finish. Two photos are backed up first. The expected
 * organized paths are computed from each backed-up file's modification time. Organizing is then
 * switched on from the settings screen while the stub is offline, so the first run fails. The test
 * checks that backup is paused during the run and restored after the error. It then checks that
 * going online and opening Home finishes the move with backup active and both photos still
 * counted.
 */
package com.zalvono.pssd.backup

import android.app.Notification
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.backup.BackupSettingActivity
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.util.reorgmedia.ReorgMediaStateRepository
import com.zalvono.syphotobackup.core.SyPhotoBackup
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Organizing the backup folder into year/month folders, from the settings' switch and the organize dialog. A run
 * the device can't take ends in error and is retried on the app's next foreground.
 */
class ReorgTest : BackupTestBase() {
    /**
     * Runs once before any test in the class, so the setting covers every activity and worker the
     * test starts.
     */
    companion object {
        /** The worker's waits (15-60 s between start attempts, 10 s between polls) run on the main looper's clock, which the test advances. */
        @BeforeClass
        @JvmStatic
        fun hostClock() {
            System.setProperty("kotlinx.coroutines.main.delay", "true")
        }
    }

    @Test
    fun failedOrganizeIsRetriedOnTheNextForegroundAndMovesPhotosIntoYearMonthFolders() {
        takePhoto("a.jpg", "photo a".toByteArray())
        takePhoto("b.jpg", "photo bb".toByteArray())
        turnBackupOn()
        waitForBackup(2)
        val folder = "Mobile Backup/robolectric/Photos"
        // Each path's month is zero-padded, so month 3 becomes folder 03. The list is sorted
        // before the final comparison.
        val organized = deviceFiles().map { path ->
            val time = Instant.ofEpochMilli(stub.rootFolder().resolve(path).lastModified()).atZone(ZoneId.systemDefault())
            "$folder/%04d/%02d/%s".format(time.year, time.monthValue, path.substringAfterLast('/'))
        }.sorted()

        val settings = Robolectric.buildActivity(BackupSettingActivity::class.java).setup()
        Screens.idle(1)
        Screens.click(app.getString(R.string.remote_backup_folder_title))
        toggle(app.getString(R.string.auto_organized_folder))
        Screens.click(app.getString(R.string.common_ok))
        Screens.click(app.getString(R.string.str_done))
        // The dialog asking about previous photos appears only after Done is pressed on the
        // switched-on setting.
        waitFor("the organize dialog") { app.getString(R.string.organize_previous_photos_alert_title) in Screens.lines() }
        // Going offline before confirming means the organize run cannot reach the device and ends
        // in error.
        stub.setOnline(false)
        Screens.click(app.getString(R.string.common_ok))

        val reorg = GlobalContext.get().get<ReorgMediaStateRepository>()
        // Backup activation is switched off for as long as organizing runs.
        waitFor("organizing, backup stopped") { reorg.isOrganizing() && !SyPhotoBackup.backupSettings.isBackupActivated }
        waitFor("the worker's notification") {
            // Each poll takes the next started service off the queue and checks the channel of the
            // notification it carries.
            shadowOf(app).nextStartedService?.getParcelableExtra<Notification>("KEY_NOTIFICATION")?.channelId == "reorg_media"
        }
        waitFor("the run failed") { reorg.isError() }
        // After the error, backup is active again even though nothing was organized.
        assertTrue(SyPhotoBackup.backupSettings.isBackupActivated)
        // Destroying the settings screen and idling leaves no activity running, so the next start
        // counts as a return to the foreground.
        settings.pause().stop().destroy()
        Screens.idle(1) // the app is in the background

        stub.setOnline(true)
        // Opening Home is the foreground event that retries the failed run.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("photos organized") { deviceFiles() == organized }
        waitFor("organizing over, backup on") { !reorg.isOrganizing() && !reorg.isError() && SyPhotoBackup.backupSettings.isBackupActivated }
        // The move keeps both photos counted as backed up.
        assertEquals(2, backedUp())
    }
}
