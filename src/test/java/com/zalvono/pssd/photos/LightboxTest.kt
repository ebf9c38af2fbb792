package com.zalvono.pssd.photos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zalvono.pssd.R
import com.zalvono.pssd.photos.Timeline.cells
import com.zalvono.pssd.photos.Timeline.clip
import com.zalvono.pssd.photos.Timeline.home
import com.zalvono.pssd.photos.Timeline.jpeg
import com.zalvono.pssd.photos.Timeline.nodes
import com.zalvono.pssd.photos.Timeline.settle
import com.zalvono.pssd.photos.Timeline.waitFor
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.home.HomeActivity
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** The lightbox opened from the timeline. */
abstract class LightboxTestBase : PhotosTestBase() {
    /** The bottom bar's three 64dp buttons, left to right: share, info, download (their icons carry no text). */
    protected fun bottomBar() = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null &&
        it.boundsInRoot.width.toInt() == 64 }.sortedBy { it.boundsInRoot.left }

    /** The top bar's icon button right of Back (merged format, live photo). */
    protected fun topIcon() = nodes().last { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.boundsInRoot.top < 56 }

    /** Settings, Photos display: "Original", which shows a merged pair or a live photo as one photo. */
    protected fun displayOriginals(home: HomeActivity) {
        Screens.click(home.getString(R.string.tab_settings))
        Screens.click(home.getString(R.string.photos_display))
        Screens.click(home.getString(R.string.photos_display_original))
        home.onBackPressedDispatcher.onBackPressed()
        settle()
    }
}

/** A photo tapped in the timeline opens in the lightbox; swiping moves on; the bottom bar acts on the shown photo. */
class LightboxTest : LightboxTestBase() {
    @Test
    fun tappedPhotoOpensSwipeMovesOnAndInfoShowsTheShownPhoto() {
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

/** Leaving the lightbox brings the timeline to the last photo shown. */
class LightboxLeaveTest : LightboxTestBase() {
    @Test
    fun leavingScrollsTheTimelineToTheLastPhotoShown() {
        (1..10).forEach { jpeg(stub, "$backup/IMG_$it.jpg", Color.RED, "2022-03-%02dT10:00".format(it)) }
        val home = home(stub, backup)
        Screens.click(home.getString(R.string.tab_photos))
        waitFor("the newest day") { "MAR 10, 2022" in Screens.lines() }
        cells().first().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!.invoke(1e6f, 0f)
        settle()
        Screens.click(home.getString(R.string.action_back_to))
        settle()
        assertTrue("MAR 1, 2022" in Screens.lines())
        assertFalse("MAR 10, 2022" in Screens.lines())
    }
}

/** "Original" display merges a JPG+HEIC pair into one photo: its lightbox page tells so; share and download ask which file. */
class LightboxMergedTest : LightboxTestBase() {
    @Test
    fun mergedPhotoShowsItsBubbleAndDialogAndSharesOrDownloadsTheFileChosen() {
        jpeg(stub, "$backup/IMG_1.jpg", Color.RED, "2022-03-05T10:00")
        jpeg(stub, "$backup/IMG_5.JPG", Color.GREEN, "2022-03-05T11:00")
        jpeg(stub, "$backup/IMG_5.HEIC", Color.BLUE, "2022-03-05T11:00") // JPEG bytes, which the stand-in can thumbnail
        val home = home(stub, backup)
        shadowOf(home.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        displayOriginals(home)
        Screens.click(home.getString(R.string.tab_photos))
        waitFor("the pair as one photo") { cells().size == 2 }
        cells().first().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        val bubble = home.getString(R.string.merged_format_bubble_message)
        assertTrue(bubble in Screens.lines())
        // The bubble's window takes every touch while shown: one outside it dismisses the bubble.
        WindowManagerGlobal.getInstance().windowViews.single { it.javaClass.simpleName == "PopupLayout" }
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        settle()
        assertFalse(bubble in Screens.lines())
        topIcon().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        assertTrue(home.getString(R.string.merged_format_dialog_description) in Screens.lines())
        Screens.click(home.getString(R.string.common_ok))

        bottomBar()[0].config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        assertTrue("[Close sheet]" in Screens.lines())
        Screens.click(home.getString(R.string.share_compatible_format))
        var send: Intent? = null
        waitFor("the share") { send = generateSequence { shadowOf(home.application).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }; send != null }
        val shared = send!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("IMG_5.JPG", shared.lastPathSegment)

        bottomBar()[2].config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        Screens.click(home.getString(R.string.save_original_format))
        waitFor("the original in Downloads") { downloads(home) == listOf("IMG_5.HEIC") }
    }

    private fun downloads(home: Activity) = home.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
}

/** "Original" display pairs a photo and its MOV into a live photo: its icon, live once the MOV is cached, plays the MOV. */
class LightboxLivePhotoTest : LightboxTestBase() {
    @Test
    fun livePhotoIconPlaysTheCachedMovFromItsStart() {
        jpeg(stub, "$backup/IMG_7.JPG", Color.GREEN, "2022-03-05T11:00")
        val sound = clip(stub, "$backup/IMG_7.MOV", 3, "2022-03-05T11:00").size - 44 // less the WAV header
        val heard = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard.addAndGet(data.size) }
        val home = home(stub, backup)
        displayOriginals(home)
        Screens.click(home.getString(R.string.tab_photos))
        waitFor("the pair as one photo") { cells().size == 1 }
        cells().single().config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        waitFor("the icon, once the MOV is cached") { !topIcon().config.contains(SemanticsProperties.Disabled) }
        // The paused player hands the whole clip to Robolectric's audio output, which takes it at once: a tap plays it to
        // its end at once, and the next tap rewinds and hands it over again.
        repeat(2) {
            topIcon().config[SemanticsActions.OnClick].action!!.invoke()
            settle()
        }
        assertEquals(2 * sound, heard.get())
    }
}

/** A video is fetched into the download cache, then played from there. */
class LightboxVideoTest : LightboxTestBase() {
    @Test
    fun videoIsCachedThenPlayed() {
        val clip = clip(stub, "$backup/clip.mp4", 20, "2022-03-05T11:00")
        val home = home(stub, backup)
        Screens.click(home.getString(R.string.tab_photos))
        waitFor("the video") { cells().size == 1 }
        cells().single().config[SemanticsActions.OnClick].action!!.invoke()
        // The controller shows once the player has been ready, with the clip's length.
        waitFor("the player's controller") { "[00:20]" in Screens.lines() }
        val cached = File(home.cacheDir, "download_cache").walk().single { it.isFile }
        assertEquals("clip.mp4", cached.name)
        assertArrayEquals(clip, cached.readBytes())
    }
}
