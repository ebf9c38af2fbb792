/*
 * Robolectric tests of the backup settings folder choosers, built on BackupTestBase's stub and
 * helpers. The remote test lays out folders on the stub device, browses the chooser, creates a
 * folder and checks the path reaches the backup session. The local test seeds MediaStore photos,
 * ticks folder rows and checks the engine's source set, including that a cancelled second pick
 * leaves that set alone. Each chooser result is handed back to the settings activity by hand
 * through receiveResult.
 */
package com.zalvono.pssd.backup

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalvono.pssd.R
import com.zalvono.pssd.files.FilesUi
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.backup.BackupSettingActivity
import com.zalvono.syphotobackup.core.SyPhotoBackup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The backup settings' remote folder chooser browses the device, makes a folder there and the settings back up into it. */
class RemoteBackupFolderTest : BackupTestBase() {
    @Test
    fun chooseANewFolderOnTheDeviceAsTheBackupFolder() {
        // A nested folder to browse into, plus a plain file the chooser must hide among the
        // folders.
        stub.rootFolder().resolve("Photos/2023").mkdirs()
        stub.rootFolder().resolve("notes.txt").writeText("not a folder")
        // setup drives the activity through create, start and resume before the steps begin.
        val settings = Robolectric.buildActivity(BackupSettingActivity::class.java).setup().get()
        Screens.idle(1)
        // Turns photo backup on before the destination rows are used.
        toggle(settings.getString(R.string.photo_backup))
        Screens.click(settings.getString(R.string.remote_backup_folder_title))
        Screens.click(settings.getString(R.string.destination_type_customize))
        // follow returns the activity that settings started; the !! fails the test if none was
        // started.
        val chooser = Screens.follow(settings)!!
        FilesUi.waitFor { FilesUi.shows("Photos") }
        // Asserted only after Photos appears, so the list has loaded and the missing file is
        // really filtered out.
        assertFalse(FilesUi.shows("notes.txt"))
        Screens.click("Photos")
        FilesUi.waitFor { FilesUi.shows("2023") }
        FilesUi.clickAddButton() // the top bar's "add folder"
        FilesUi.type("2024")
        FilesUi.clickLast(settings.getString(R.string.create_folder))
        // Waits for both the folder on the stub's disk and its row in the list, so the creation
        // reached the device and the screen.
        FilesUi.waitFor { stub.rootFolder().resolve("Photos/2024").isDirectory && FilesUi.shows("2024") }
        Screens.click(settings.getString(R.string.select))
        assertTrue(chooser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        // Passes the chooser's recorded result to settings, as Android would when the chooser
        // finishes.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        Screens.idle()
        // Settings shows the path with the BeeDrive: prefix and backslashes, while the session
        // below stores the same folder as "/Photos/2024".
        assertTrue(FilesUi.shows("BeeDrive:\\Photos\\2024"))
        Screens.click(settings.getString(R.string.str_done))
        // single() needs exactly one paired mobile and throws otherwise; the 0 is passed to
        // sessionDestination as given.
        waitFor("the session's destination") { stub.sessionDestination(stub.pairedMobiles().keys.single(), 0) == "/Photos/2024" }
    }
}

/** The backup settings' phone folder chooser lists MediaStore's folders; the ticked set becomes the engine's sources, a cancel keeps the set before it. */
class LocalBackupFolderTest : BackupTestBase() {
    @Test
    fun tickedFoldersBecomeTheEnginesSources() {
        // Three photos in three relative paths, so MediaStore reports several folders for the
        // chooser.
        takePhoto("a.jpg", "a".toByteArray())
        takePhoto("s.jpg", "s".toByteArray(), "Pictures/Screenshots/")
        takePhoto("d.jpg", "d".toByteArray(), "Download/")
        val settings = Robolectric.buildActivity(BackupSettingActivity::class.java).setup().get()
        Screens.idle(1)
        toggle(settings.getString(R.string.photo_backup))
        val chooser = openChooser(settings)
        // Exact rows in exact order; Pictures itself gets no row, only its Screenshots folder
        // does.
        assertEquals(listOf("DCIM", "Camera", "Download", "Screenshots"), rows(chooser).map { it.requireViewById<TextView>(R.id.title).text })
        tick(chooser, "Screenshots")
        (chooser.requireViewById<View>(R.id.bt_done).parent as View).performClick() // the toolbar's "Done"
        // Done must finish the chooser with RESULT_OK, like the remote chooser's select.
        assertTrue(chooser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).resultCode)
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(chooser).resultIntent)
        Screens.idle()
        // The summary names two folders while the engine set below holds three paths.
        assertTrue(FilesUi.shows("DCIM, Screenshots"))

        // A second round: the tick toggles Screenshots off, then back cancels, and whatever code
        // the chooser recorded is passed on, so settings must keep the earlier set.
        val again = openChooser(settings)
        tick(again, "Screenshots")
        again.onBackPressedDispatcher.onBackPressed()
        shadowOf(settings).receiveResult(again.intent, shadowOf(again).resultCode, shadowOf(again).resultIntent)
        Screens.idle()
        Screens.click(settings.getString(R.string.str_done))
        // Polls until Done has switched backup on before the folder set is read.
        waitFor("backup on") { SyPhotoBackup.backupSettings.isBackupActivated() }
        // Engine entries carry the "external_primary:" volume prefix and a trailing slash.
        assertEquals(setOf("DCIM/", "DCIM/Camera/", "Pictures/Screenshots/").map { "external_primary:$it" }.toSet(),
            SyPhotoBackup.backupSettings.getBackupFolderSetExternal())
    }

    /**
     * Opens the source folder row, chooses the custom option and waits until the chooser's list
     * has rows.
     */
    private fun openChooser(settings: Activity): ComponentActivity {
        Screens.click(settings.getString(R.string.backup_source_folder))
        Screens.click(settings.getString(R.string.pb_source_custom))
        return (Screens.follow(settings) as ComponentActivity).also { FilesUi.waitFor { rows(it).isNotEmpty() } }
    }

    /**
     * Only attached child views are returned, so rows scrolled off screen are not in this list.
     */
    private fun rows(chooser: Activity) = chooser.requireViewById<RecyclerView>(R.id.recycler_view).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /** Taps the check box of the row that shows [folder]. */
    private fun tick(chooser: Activity, folder: String) {
        // first throws when no row shows the folder, which fails the test.
        rows(chooser).first { it.requireViewById<TextView>(R.id.title).text == folder }.requireViewById<View>(R.id.check).performClick()
        // Idles so the click's effects settle before the next step.
        Screens.idle()
    }
}
