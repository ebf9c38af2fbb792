/*
 * Tests the Photos tab's timeline. PhotosTimelineTest starts its own device stub and providers. It
 * puts three photos in the backup folder and one outside it, and checks the backup page's days and
 * Glide thumbnails, the All images page's Days, Months and Years grouping, and selection mode.
 * PhotosScrollbarTest takes stub and backup from PhotosTestBase and drags the scrollbar thumb with
 * raw touch events. Both read the screen through Screens and the Timeline helpers.
 */
package com.zalvono.pssd.photos

import com.zalvono.pssd.photos.Timeline.cells
import com.zalvono.pssd.photos.Timeline.jpeg
import com.zalvono.pssd.photos.Timeline.nodes
import com.zalvono.pssd.photos.Timeline.home
import com.zalvono.pssd.photos.Timeline.settle
import com.zalvono.pssd.photos.Timeline.waitFor

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
import devicestub.DeviceStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/** The Photos tab's timeline of the device's photos. */
@RunWith(RobolectricTestRunner::class)
class PhotosTimelineTest {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub
    /**
     * Photos under this folder appear on the backup page; anything else, like the Other folder
     * below, shows only under All images.
     */
    private val backup = "Mobile Backup/Phone/Photos"

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
    }

    @After
    fun stopDevice() = stub.stop()

    @Test
    fun photosTabListsBackupAndAllPhotosByDayMonthYearWithThumbnailsAndSelects() {
        // Three backup photos fall on two days, March 5 (two photos) and January 20 (one photo),
        // and one photo outside the folder falls in July 2021.
        jpeg(stub, "$backup/IMG_1.jpg", Color.RED, "2022-03-05T10:00")
        jpeg(stub, "$backup/IMG_2.jpg", Color.GREEN, "2022-03-05T11:00")
        jpeg(stub, "$backup/IMG_3.jpg", Color.BLUE, "2022-01-20T11:00")
        jpeg(stub, "Other/IMG_4.jpg", Color.YELLOW, "2021-07-10T09:00")
        val home = home(stub, backup)
        Screens.click(home.getString(R.string.tab_photos))
        // The timeline loads after the tab opens, so the wait is for its oldest backup day.
        waitFor("the backup page's days") { Screens.lines().contains("JAN 20, 2022") }
        val backupPage = Screens.lines()
        assertTrue(backupPage.containsAll(listOf("MAR 5, 2022", "JAN 20, 2022", "[Photo backup]", "[All images]")))
        assertFalse(backupPage.contains("JUL 10, 2021"))
        // Only the three backup-folder photos get cells on this page.
        assertEquals(3, cells().size)
        val thumbnails = GlobalContext.get().get<PathRepository>().getGlideCacheDirectoryFile()
        // Glide's disk cache keeps a "journal" file next to its entries, so only other files
        // count, and three or more means each cell's thumbnail was written.
        waitFor("thumbnails in Glide's disk cache") { thumbnails.walk().count { it.isFile && it.name != "journal" } >= 3 }

        Screens.click(home.getString(R.string.all_images))
        waitFor("the all page's days") { Screens.lines().contains("JUL 10, 2021") }
        // Months view shows month headers only, so the day header "JAN 20, 2022" must be gone.
        Screens.click("Months")
        settle()
        assertTrue(Screens.lines().containsAll(listOf("JAN 2022", "JUL 2021")))
        assertFalse(Screens.lines().contains("JAN 20, 2022"))
        Screens.click("Years")
        settle()
        assertTrue(Screens.lines().containsAll(listOf("2022", "2021")))
        Screens.click("Days")
        settle()

        // A long click on the first cell enters selection mode with that one item selected, which
        // the singular title confirms.
        cells().first().config[SemanticsActions.OnLongClick].action!!.invoke()
        settle()
        assertTrue(Screens.lines().contains("[${home.getString(R.string.selection_title_selected_item)}]"))
        Screens.click(home.getString(R.string.album_select_all))
        settle()
        // After select all, the title must use the plural form with a count of 2.
        assertTrue(Screens.lines().contains("[${home.getString(R.string.selection_title_selected_items, 2)}]"))
        // Back leaves selection mode, not the app.
        home.onBackPressedDispatcher.onBackPressed()
        settle()
        // Back only left selection mode; the activity must still be running.
        assertFalse(home.isFinishing)
        assertFalse(Screens.lines().contains("[${home.getString(R.string.selection_title_selected_items, 2)}]"))
    }
}

/** Dragging the timeline's scrollbar thumb moves the list, labelled with the month passed. */
class PhotosScrollbarTest : PhotosTestBase() {
    @Test
    fun draggingTheThumbMovesTheListToTheOldestDay() {
        (1..10).forEach { jpeg(stub, "$backup/IMG_$it.jpg", Color.RED, "2022-03-%02dT10:00".format(it)) }
        val home = home(stub, backup)
        Screens.click(home.getString(R.string.tab_photos))
        waitFor("the newest day") { "MAR 10, 2022" in Screens.lines() }
        // The thumb (no text, no semantics) sits at the list's top right; a finger drags it down past the track's end.
        val list = nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.boundsInRoot
        // All events of one gesture share this down time, which MotionEvent uses to link a move or
        // up event to its down event.
        val down = SystemClock.uptimeMillis()
        // Each touch lands 20 px left of the list's right edge, goes through the window's decor
        // view like a real finger, and then lets the UI idle.
        fun touch(action: Int, y: Float) = home.window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, list.right - 20, y, 0)).also { Screens.idle() }
        touch(MotionEvent.ACTION_DOWN, list.top + 20)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, list.top + 20 + it * list.height / 10) }
        // While the thumb is held, its label shows the month being passed.
        assertTrue("MAR 2022" in Screens.lines())
        // Lifting the finger at the bottom ends the drag, and settle lets the list finish moving
        // before the checks.
        touch(MotionEvent.ACTION_UP, list.bottom)
        settle()
        // The list must now show the oldest day, and the newest day must have scrolled out of
        // view.
        assertTrue("MAR 1, 2022" in Screens.lines())
        assertFalse("MAR 10, 2022" in Screens.lines())
    }
}
