package com.zalvono.pssd.upload

import com.zalvono.pssd.R
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.upload.UploadQueueActivity
import devicestub.DeviceStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another app shares files into ShareExtensionActivity; they land in the device's drop folder. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoDeviceTest {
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

    private fun drop(name: String) = File(stub.rootFolder(), "Drop/$name")

    @Test
    fun sharedFilesAreUploadedIntoTheDropFolderAndTheQueueOpens() {
        // Agreement and pairing come first because the share target refuses a share until both
        // hold, as ShareRefusalTest checks.
        Uploads.agree()
        Device.pair(stub)

        val one = Uploads.share(Uploads.offered("note.txt", "one note".toByteArray()))
        Uploads.waitFor("note.txt on the device") { drop("note.txt").isFile }
        assertEquals("one note", drop("note.txt").readText())
        assertTrue(one.isFinishing)
        val queue = Screens.follow(one)!!
        assertEquals(UploadQueueActivity::class.java, queue.javaClass)
        Uploads.waitFor("the queue's end state") { queue.getString(R.string.completed) in Screens.lines() }
        assertTrue(Screens.lines().containsAll(listOf("note.txt", queue.getString(R.string.upload_queue))))
        queue.finish()

        val photo = ByteArray(70_000) { (it * 31).toByte() }
        val several = Uploads.share(Uploads.offered("a.bin", photo), Uploads.offered("note.txt", "second note".toByteArray()))
        // The second note.txt does not overwrite the first: it lands as "note (1).txt", and the
        // first file keeps "one note".
        Uploads.waitFor("both on the device") { drop("a.bin").isFile && drop("note (1).txt").isFile }
        assertTrue(photo.contentEquals(drop("a.bin").readBytes()))
        assertEquals("one note", drop("note.txt").readText())
        assertEquals("second note", drop("note (1).txt").readText())
        assertEquals(UploadQueueActivity::class.java, Screens.follow(several)!!.javaClass)
    }
}
