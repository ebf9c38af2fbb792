package com.zalvono.pssd.backup

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.provider.MediaStore
import android.view.WindowManager
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.backup.BackupSettingActivity
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.util.DateUtil
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.util.ServiceStatus
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaStore

private const val FOLDER = "Mobile Backup/robolectric/Photos"

/** A photo taken while the app was away is backed up when the app comes back to the foreground; Home's backup card follows. */
class ForegroundBackupTest : BackupTestBase() {
    @Test
    fun photoTakenWhileAwayIsBackedUpWhenTheAppComesBack() {
        takePhoto("a.jpg", "photo a".toByteArray())
        turnBackupOn()
        waitForBackup(1)
        Screens.idle(1) // its last screen stopped a moment ago: the app is in the background
        takePhoto("b.jpg", "photo bb".toByteArray())
        // c.jpg is on the device already: it counts as backed up, and its cache copy is not left behind.
        stub.rootFolder().resolve("$FOLDER/DCIM/Camera/c.jpg").writeText("photo c")
        takePhoto("c.jpg", "photo c".toByteArray())
        Thread.sleep(1000)
        assertEquals(1, backedUp())

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor("b uploaded, c counted") { backedUp() == 3 && "$FOLDER/DCIM/Camera/b.jpg" in deviceFiles() }
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.filter { it.endsWith(".jpg") })
        val card = listOf(app.getString(R.string.photo_backup_state_ready), app.getString(R.string.last_backup) + ": " + DateUtil.getDayDateTimeString(Date()))
        waitFor("Home's card: ready, backed up today") { Screens.lines().map { it.removeSurrounding("[", "]") }.containsAll(card) }
    }
}

/** Speed-up, opened from the status page while the engine uploads: screen kept on, items left, a low battery's hint; closes when done. */
class SpeedUpTest : BackupTestBase() {
    @Test
    fun speedUpKeepsTheScreenOnUntilTheBackupIsDone() {
        listOf("a", "b", "c").forEach { takePhoto("$it.jpg", "photo $it".toByteArray()) }
        stub.holdUploads(true)
        turnBackupOn()
        waitFor("uploading") { PBServiceManager.getStatus() == ServiceStatus.UPLOADING }
        val status = Robolectric.buildActivity(BackupSettingActivity::class.java).setup().get()
        Screens.idle(1)
        Screens.click(app.getString(R.string.speed_up_photo_backup))
        Screens.idle(1)
        Screens.click(app.getString(R.string.speed_up_now))
        val speedUp = Screens.follow(status)!!
        assertTrue(status.isFinishing)

        val keptOn = { speedUp.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        waitFor("screen kept on, 3 left") { keptOn() && app.getString(R.string.num_of_items_left, 3) in Screens.lines() }
        assertTrue(Screens.lines().toString(), app.getString(R.string.speed_up_do_not_leave) in Screens.lines())
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100))
        waitFor("charge hint, screen may sleep") { !keptOn() && app.getString(R.string.speed_up_please_charge) in Screens.lines() }

        stub.holdUploads(false)
        waitFor("closed when done") { speedUp.isFinishing }
        assertEquals(3, backedUp())
    }
}

/**
 * Free up space on API 35, from the status page and from the settings page: the system's delete confirmation for
 * the backed-up photos, then their backup records cleared. One test: a second one in this JVM could not pair again.
 */
@Config(shadows = [SystemDeleteRequest::class])
class FreeUpSpaceTest : BackupTestBase() {
    @Test
    fun freeUpDeletesTheBackedUpPhotosOnceTheUserConfirms() {
        val backedUpPhotos = listOf(takePhoto("a.jpg", "photo a".toByteArray()), takePhoto("b.jpg", "photo bb".toByteArray()))
        stub.holdUploads(true)
        turnBackupOn()
        waitFor("uploading") { PBServiceManager.getStatus() == ServiceStatus.UPLOADING }
        val status = Robolectric.buildActivity(BackupSettingActivity::class.java).setup() // opens on the status page
        stub.holdUploads(false)
        waitFor("both backed up") { backedUp() == 2 && "[${app.getString(R.string.backup_uploaded_items, 2)}]" in Screens.lines() }
        takePhoto("s.jpg", "screenshot".toByteArray(), "Pictures/Screenshots/") // not in the backed-up folders
        freeUpAndConfirm(status.get(), backedUpPhotos)
        status.pause().stop().destroy()

        // A photo taken since is backed up when the app comes back, then freed up from the settings page.
        Screens.idle(1)
        val later = takePhoto("c.jpg", "photo c".toByteArray())
        val settings = Robolectric.buildActivity(BackupSettingActivity::class.java).setup().get()
        waitForBackup(1)
        freeUpAndConfirm(settings, listOf(later))
    }

    /** Taps "Free up space", finds the system asked to delete exactly [backedUpPhotos], and confirms as the user: only the screenshot stays. */
    private fun freeUpAndConfirm(activity: Activity, backedUpPhotos: List<Uri>) {
        SystemDeleteRequest.asked.clear()
        Screens.click(app.getString(R.string.free_up_space))
        waitFor("the system's confirmation") { shadowOf(activity).lastIntentSenderRequest != null }
        assertEquals(backedUpPhotos, SystemDeleteRequest.asked)

        // The user confirms: the system deletes them and answers OK.
        SystemDeleteRequest.asked.forEach { app.contentResolver.delete(it, null, null) }
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
        waitFor("records cleared") { backedUp() == 0 }
        val left = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!
            .use { c -> generateSequence { c.takeIf { it.moveToNext() }?.getString(0) }.toList() }
        assertEquals(listOf("s.jpg"), left)
    }
}

/** The system's part of MediaStore.createDeleteRequest, which Robolectric's media provider lacks: its confirmation screen's PendingIntent. */
@Implements(MediaStore::class)
class SystemDeleteRequest : ShadowMediaStore() {
    companion object {
        /** The items the app asked to delete. */
        val asked = mutableListOf<Uri>()

        @JvmStatic
        @Implementation
        fun createDeleteRequest(resolver: ContentResolver, uris: Collection<Uri>): PendingIntent {
            asked += uris
            return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
