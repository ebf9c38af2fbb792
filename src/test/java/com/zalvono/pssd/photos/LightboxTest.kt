package com.zalvono.pssd.photos

import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.zalvono.pssd.R
import com.zalvono.pssd.photos.Timeline.cells
import com.zalvono.pssd.photos.Timeline.home
import com.zalvono.pssd.photos.Timeline.jpeg
import com.zalvono.pssd.photos.Timeline.nodes
import com.zalvono.pssd.photos.Timeline.settle
import com.zalvono.pssd.photos.Timeline.waitFor
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import devicestub.DeviceStub
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: a photo tapped in the timeline opens in the lightbox; swiping moves on; the bottom bar acts on the shown photo. */
@RunWith(RobolectricTestRunner::class)
class LightboxTest {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
    }

    @After
    fun stopDevice() = stub.stop()

    /** The bottom bar's three 64dp buttons, left to right: share, info, download (their icons carry no text). */
    private fun bottomBar() = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null &&
        it.boundsInRoot.width.toInt() == 64 }.sortedBy { it.boundsInRoot.left }

    @Test
    fun tappedPhotoOpensSwipeMovesOnAndInfoShowsTheShownPhoto() {
        val backup = "Mobile Backup/Phone/Photos"
        jpeg(stub, "$backup/IMG_1.jpg", Color.RED, "2022-03-05T10:00")
        jpeg(stub, "$backup/IMG_2.jpg", Color.GREEN, "2022-03-05T11:00")
        val home = home(stub, backup)
        Screens.click(home.getString(R.string.tab_photos))
        waitFor("the backup page") { cells().size == 2 }
        cells().first().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        assertTrue(Screens.lines().contains("[Back]"))
        bottomBar()[1].config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the info of the opened photo") { Screens.lines().contains("[BeeDrive:\\$backup\\IMG_2.jpg]".replace('/', '\\')) }
        assertTrue(Screens.lines().contains("IMG_2.jpg"))

        home.onBackPressedDispatcher.onBackPressed()
        settle()
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(2000f, 0f)
        settle()
        bottomBar()[1].config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the info of the next photo") { Screens.lines().contains("IMG_1.jpg") }
        assertFalse(Screens.lines().contains("IMG_2.jpg"))
    }
}
