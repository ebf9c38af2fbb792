/*
 * Runs the Files tab of Home from start to finish against a DeviceStub. Before each test, its root
 * folder is seeded with Docs/a.txt, b.txt and a 100-byte z.bin. The scenarios cover browsing and
 * sorting, opening and sharing, downloading with notifications, file info, creating folders and
 * uploading. FilesTestBase starts the app's providers and the device before each test and stops
 * both afterwards. The UI is driven through Screens and FilesUi, which poll until the expected
 * text shows. Files are changed on the device behind the app's back to reach its error paths.
 */
package com.zalvono.pssd.files

import android.app.Activity
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.BeeDriveDatabase
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.SortingDirection
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.model.SortingType
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.files.CheckToDownloadFileCache
import com.zalvono.pssd.ui.files.DownloadCacheResult
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.upload.Uploads
import com.zalvono.pssd.util.DateUtil
import devicestub.DeviceStub
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Files tab of Home against the device stand-in, creating folders and uploading files included; one class per job, as each needs a fresh process. */
@RunWith(RobolectricTestRunner::class)
abstract class FilesTestBase {
    @Before fun startProcess() = Screens.startProviders()
    @After fun stopProcess() = Screens.stopProcess()
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    protected lateinit var stub: DeviceStub
    protected lateinit var root: File

    @Before fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
        root = stub.rootFolder()
        root.resolve("Docs").mkdirs()
        root.resolve("Docs/a.txt").writeText("alpha")
        root.resolve("b.txt").writeText("beta!")
        // z.bin holds bytes 0 to 99, so at 100 B it is larger than the 5-byte text files, and
        // ordering by size gives a fixed result.
        root.resolve("z.bin").writeBytes(ByteArray(100) { it.toByte() })
    }

    @After fun stopDevice() = stub.stop()

    /**
     * These are the candidate names used to filter the screen's lines. names() keeps the order on
     * screen, not this order.
     */
    protected val all = listOf("b.txt", "Docs", "z.bin", "a.txt")
    /**
     * Drains the queue of started activities until it is empty. A later call therefore sees only
     * activities started after this one.
     */
    protected fun startedActivities(home: Activity) = generateSequence { shadowOf(home.application).nextStartedActivity }.toList()
}

class FilesBrowseTest : FilesTestBase() {
    @Test
    fun browseFoldersSortKeptAndNextPage() {
        val home = FilesUi.openFilesTab(stub)
        // The default name order is expected to put the Docs folder between b.txt and z.bin.
        FilesUi.waitFor { FilesUi.names(all) == listOf("b.txt", "Docs", "z.bin") }

        Screens.click("Docs")
        // Inside Docs only a.txt is listed, and the folder's name still shows as the title.
        FilesUi.waitFor { FilesUi.names(all - "Docs") == listOf("a.txt") }
        assertTrue(FilesUi.shows("Docs"))
        (home as HomeActivity).onBackPressedDispatcher.onBackPressed()
        // Back returns to the root listing.
        FilesUi.waitFor { FilesUi.names(all) == listOf("b.txt", "Docs", "z.bin") }

        Screens.click(home.getString(R.string.sort_by_name))
        Screens.click(home.getString(R.string.sort_by_size))
        Screens.click(home.getString(R.string.sorting_order_descending))
        Screens.click(home.getString(R.string.done))
        // Size descending puts z.bin (100 B) before b.txt (5 B), with the folder last.
        FilesUi.waitFor { FilesUi.names(all) == listOf("z.bin", "b.txt", "Docs") }
        // Kept: stored, and a new Home shows it in the sort header.
        assertEquals(SortingRule.generate(SortingType.Size, SortingDirection.DESC), runBlocking { GlobalContext.get().get<ConfigRepository>().sortingRule.first() })
        // A fresh Home must read the stored rule back and show it in the sort header.
        FilesUi.reopenHome()
        assertTrue(FilesUi.shows(home.getString(R.string.sort_by_size)))

        // A folder of 1001 entries comes in pages of 1000: the last one shows after scrolling to the bottom.
        val many = root.resolve("Many").apply { mkdirs() }
        (0..1000).forEach { many.resolve("f%04d.txt".format(it)).writeText("$it") }
        // The sort is switched back to name ascending so that f1000 is the final entry.
        Screens.click(home.getString(R.string.sort_by_size))
        Screens.click(home.getString(R.string.sort_by_name))
        Screens.click(home.getString(R.string.sorting_order_ascending))
        Screens.click(home.getString(R.string.done))
        // Waits until the root listing refreshes to include the new folder.
        FilesUi.waitFor { "Many" in FilesUi.names(all + "Many") }
        Screens.click("Many")
        FilesUi.waitFor { FilesUi.shows("f0000.txt") }
        FilesUi.scrollToBottom()
        // The first scroll reaches the end of the first page of 1000 entries, f0000 through f0999.
        FilesUi.waitFor { FilesUi.shows("f0999.txt") }
        FilesUi.scrollToBottom()
        // The second scroll at the bottom loads the next page, which holds only f1000.
        FilesUi.waitFor { FilesUi.shows("f1000.txt") }
    }
}

class FilesOpenShareTest : FilesTestBase() {
    @Test
    fun openInAViewerAndShareOut() {
        val home = FilesUi.openFilesTab(stub)
        // Registers a viewer for content URIs, so the ACTION_VIEW intent has something to resolve
        // to.
        FilesUi.installApp(home, "viewer", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("content") })
        FilesUi.waitFor { FilesUi.shows("b.txt") }
        Screens.click("b.txt")
        var view: Intent? = null
        // Polls because opening the file first downloads it into the cache.
        FilesUi.waitFor { view = startedActivities(home).firstOrNull { it.action == Intent.ACTION_VIEW }; view != null }
        assertEquals("com.zalvono.beedrive.fileProvider", view!!.data!!.authority)
        val cached = File(home.cacheDir, "download_cache").walk().single { it.isFile }
        // The URI path after "download_cache/" must equal the cached file's path relative to that
        // folder.
        assertEquals(view!!.data!!.path!!.substringAfter("download_cache/"), cached.relativeTo(File(home.cacheDir, "download_cache")).path)
        assertEquals("b.txt" to "beta!", cached.name to cached.readText())

        // Opens the row's more menu, which holds Share.
        FilesUi.clickIconBeside("z.bin")
        Screens.click(home.getString(R.string.share))
        var send: Intent? = null
        FilesUi.waitFor { send = startedActivities(home).firstOrNull { it.action == Intent.ACTION_CHOOSER }; send != null }
        // The chooser wraps the real SEND intent as its EXTRA_INTENT.
        val sent = send!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        val uri = sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.zalvono.beedrive.fileProvider", uri.authority)
        assertEquals("z.bin", uri.lastPathSegment)

        // A file gone from the device since the list was loaded: the app says so.
        root.resolve("z.bin").delete()
        FilesUi.clickIconBeside("z.bin")
        Screens.click(home.getString(R.string.share))
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.error_file_not_found)) }
    }

    /** A file-info answer that is back before the check waits for it still ends the check with that failure. */
    @Test
    fun fileInfoAnsweredAtOnceStillEndsTheCacheCheck() {
        val koin = GlobalContext.get()
        val files = koin.get<FilesRepository>()
        // Delegates everything to the app's repository except getFileInfo, which fails at once
        // with HTTP 500.
        val failing = object : FilesRepository by files {
            override suspend fun getFileInfo(fileID: String): NetworkResult<FileModel> = NetworkResult.Failure.HttpError(500, "down")
        }
        val result = runBlocking {
            // The timeout makes a check that never ends fail the test instead of hanging it.
            withTimeout(30_000) {
                // With the Unconfined dispatcher, the failing answer arrives before the check
                // starts waiting. The trailing call runs the check in the runBlocking scope.
                CheckToDownloadFileCache(BeeFile.Empty.copy(fileID = "1", name = "b.txt"), this, koin.get(), failing, koin.get(), {}, Dispatchers.Unconfined)()
            }
        }
        // The result must be the file-info failure, not a different failure or a success.
        assertTrue(result is DownloadCacheResult.Failed.GetFileInfoFailed)
    }
}

class FilesDownloadTest : FilesTestBase() {
    @Test
    fun downloadToPhoneWithNotifications() {
        val home = FilesUi.openFilesTab(stub)
        FilesUi.waitFor { FilesUi.shows("b.txt") }
        FilesUi.clickIconBeside("b.txt")
        Screens.click(home.getString(R.string.download))
        // The snackbar moves from "downloading" to "successful" for one item.
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.snackbar_downloading_items, 1)) }
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.snackbar_download_successful, 1)) }
        // The file lands in the phone's Downloads collection with the device's content.
        assertEquals(listOf("b.txt" to "beta!"), downloads(home))
        val db = GlobalContext.get().get<BeeDriveDatabase>()
        val group = runBlocking { db.downloadResultDAO().getDownloadGroupResults() }.single()
        // The stored group shows 1 task, 1 success and 0 failures.
        assertEquals(listOf(1, 1, 0), listOf(group.groupCount, group.successfulCount, group.failedCount))
        // Finished tasks are removed from the queue.
        assertEquals(0, runBlocking { db.downloadFileTaskDAO().getTasks() }.size)
        val done = notification(home, R.string.download_successful)
        assertEquals("b.txt", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Its action opens the system's Downloads.
        FilesUi.installApp(home, "downloads", IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS))
        // Picks the action by its title and sends its pending intent, as tapping it would.
        done.actions.single { it.title == home.getString(R.string.notification_action_button_open_file_manager) }.actionIntent.send()
        Screens.idle()
        // Finds the activity that the pending intent started.
        val opened = Screens.follow(home)!!
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(opened.application).nextStartedActivity.action)
        // The activity forwards to the system Downloads and finishes itself.
        assertTrue(opened.isFinishing)

        // A file removed from the device fails with a Retry action; once it is back, Retry downloads it.
        val z = root.resolve("z.bin").readBytes()
        root.resolve("z.bin").delete()
        FilesUi.clickIconBeside("z.bin")
        Screens.click(home.getString(R.string.download))
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.snackbar_download_failed_for_one_item)) }
        root.resolve("z.bin").writeBytes(z)
        // The Retry action is taken from the failure notification and sent after the file is back.
        notification(home, R.string.download_failed).actions.single { it.title == home.getString(R.string.retry) }.actionIntent.send()
        // The rows are sorted by display name, so b.txt comes before z.bin.
        FilesUi.waitFor { downloads(home).map { it.first } == listOf("b.txt", "z.bin") }
    }

    /**
     * Finds the notification by its title. single() fails if none or more than one has that title.
     */
    private fun notification(home: Activity, title: Int) = shadowOf(home.getSystemService(NotificationManager::class.java)).allNotifications
        .single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == home.getString(title) }

    /**
     * Queries the rows sorted by display name and pairs each name with the text read from its
     * stored file path.
     */
    private fun downloads(home: Activity) = home.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA), null, null, MediaStore.MediaColumns.DISPLAY_NAME)!!.use {
        generateSequence { if (it.moveToNext()) it.getString(0) to File(it.getString(1)).readText() else null }.toList()
    }
}

class FilesInfoTest : FilesTestBase() {
    @Test
    fun fileInfoShowsTheDevicesNameSizeDatesAndPath() {
        val home = FilesUi.openFilesTab(stub)
        // The modification time is set before Docs is opened, so the listing loads it.
        root.resolve("Docs/a.txt").setLastModified(1_700_000_000_000)
        Screens.click("Docs")
        FilesUi.waitFor { FilesUi.shows("a.txt") }
        // The first tap opens the row's menu. The second tap uses the last row showing a.txt,
        // which is the menu sheet's, and presses its info button.
        FilesUi.clickIconBeside("a.txt")
        FilesUi.clickIconBeside("a.txt", last = true)
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.photo_info_location)) }
        // Strips the brackets that surround button labels in the screen's lines.
        val lines = Screens.lines().map { it.removeSurrounding("[", "]") }
        val modified = DateUtil.getDateTimeString(home, Date(1_700_000_000_000))
        // "alpha" is 5 bytes, shown as "5 B", and the path is shown with backslashes. The failure
        // message names the missing text.
        for (shown in listOf("a.txt", home.getString(R.string.photo_info_mtime), modified, "5 B", "BeeDrive:\\Docs\\a.txt")) assertTrue(shown, shown in lines)
    }
}

class FilesCreateFolderTest : FilesTestBase() {
    @Test
    fun createFolderAppearsOnTheDeviceAndInTheList() {
        val home = FilesUi.openFilesTab(stub)
        FilesUi.waitFor { FilesUi.shows("Docs") }
        FilesUi.clickAddButton()
        Screens.click(home.getString(R.string.create_folder))
        // The typed name contains a colon.
        FilesUi.type("New:one")
        FilesUi.clickLast(home.getString(R.string.create_folder))
        // The folder is created on the device with the colon removed, as "Newone".
        FilesUi.waitFor { root.resolve("Newone").isDirectory }
        FilesUi.waitFor { FilesUi.shows("Newone") }
        (home as HomeActivity).onBackPressedDispatcher.onBackPressed()
        // After going back, the new folder is still listed.
        FilesUi.waitFor { FilesUi.shows("Newone") }

        // A name the device already has: the app's error.
        FilesUi.clickAddButton()
        Screens.click(home.getString(R.string.create_folder))
        // Docs already exists on the device, so creating it again must fail.
        FilesUi.type("Docs")
        FilesUi.clickLast(home.getString(R.string.create_folder))
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.error_failed_to_create_folder)) }
    }
}

class FilesUploadTest : FilesTestBase() {
    @Test
    fun pickedFilesLandInTheOpenFolderRenamedOnAClash() {
        val home = FilesUi.openFilesTab(stub)
        FilesUi.waitFor { FilesUi.shows("Docs") }
        Screens.click("Docs")
        FilesUi.waitFor { FilesUi.shows("a.txt") }
        FilesUi.clickAddButton()
        Screens.click(home.getString(R.string.upload_sheet_upload_files))
        // The 300,000 bytes follow a repeating pattern that is not uniform, so misplaced data
        // would fail the contentEquals check.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        // Answers the file picker with two documents and returns the picker intent the app sent.
        val picker = Uploads.pick(home, Uploads.offered("a.txt", "new a".toByteArray()), Uploads.offered("c.bin", bytes))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        FilesUi.waitFor { FilesUi.shows(home.getString(R.string.snackbar_uploading_items, 2)) }
        // The clashing name gets " (1)" before its extension, and the existing a.txt is left
        // untouched.
        FilesUi.waitFor { root.resolve("Docs/c.bin").length() == 300_000L && root.resolve("Docs/a (1).txt").isFile }
        assertEquals("alpha", root.resolve("Docs/a.txt").readText())
        assertEquals("new a", root.resolve("Docs/a (1).txt").readText())
        assertTrue(bytes.contentEquals(root.resolve("Docs/c.bin").readBytes()))
        // The list refreshes to show both uploaded names.
        FilesUi.waitFor { FilesUi.shows("c.bin") && FilesUi.shows("a (1).txt") }
    }
}
