package com.zalvono.pssd.upload

import android.Manifest
import android.content.Intent
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.upload.UploadQueueActivity
import devicestub.DeviceStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Home BeeDrop button dragged onto "File" sends the picked file to the device's drop folder and opens the queue. */
@RunWith(RobolectricTestRunner::class)
class BeeDropTest {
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

    @Test
    fun draggedOntoFileUploadsThePickedFileIntoTheDropFolder() {
        Uploads.agree()
        Device.pair(stub)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The one-time upload hint is a Popup, which asks for a frame after every frame until it is dismissed: the host's looper
        // would never idle. This user has seen it.
        GlobalContext.get().get<ConfigRepository>().saveBackupUploadHintShown(true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Uploads.waitFor("Home") { home.getString(R.string.pssd_health) in Screens.lines() }
        val size = (78 * home.resources.displayMetrics.density).toInt()
        Uploads.dragOnto(Uploads.iconButtons().single { it.size.width == size }, home.getString(R.string.upload_type_file))

        val bytes = ByteArray(5_000) { it.toByte() }
        val picker = Uploads.pick(home, Uploads.offered("photo.jpg", bytes))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("*/*", picker.type) // the File picker: no image/video filter as the Photo one has
        assertNull(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val drop = File(stub.rootFolder(), "Drop/photo.jpg")
        Uploads.waitFor("the file in Drop") { drop.length() == 5_000L }
        assertTrue(bytes.contentEquals(drop.readBytes()))
        val queue = Screens.follow(home)!!
        assertEquals(UploadQueueActivity::class.java, queue.javaClass)
        Uploads.waitFor("the queue's end state") { queue.getString(R.string.completed) in Screens.lines() }
    }
}
