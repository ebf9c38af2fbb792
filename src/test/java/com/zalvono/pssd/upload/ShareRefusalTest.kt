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

/** A share's refusals: sharing before pairing, before the agreement, and while the device is unreachable. */
@RunWith(RobolectricTestRunner::class)
class ShareRefusalTest {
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
    fun sharingIsRefusedUntilPairedAndAgreedAndShowsAConnectionError() {
        val file = Uploads.offered("note.txt", "note".toByteArray())
        // Neither Uploads.agree nor Device.pair has run yet, so the pairing refusal is the
        // expected one, and its OK button finishes the share activity.
        val unpaired = Uploads.share(file)
        Uploads.waitFor("the pairing refusal") { unpaired.getString(R.string.err_require_main_app_paired_title) in Screens.lines() }
        assertTrue(unpaired.getString(R.string.err_require_main_app_paired_desc) in Screens.lines())
        Screens.click(unpaired.getString(R.string.common_ok))
        assertTrue(unpaired.isFinishing)

        Device.pair(stub)
        val unagreed = Uploads.share(file)
        Uploads.waitFor("the agreement refusal") { unagreed.getString(R.string.err_require_main_app_determin_gdpr_title) in Screens.lines() }
        Screens.click(unagreed.getString(R.string.common_ok))

        Uploads.agree()
        stub.setOnline(false)
        val offline = Uploads.share(file)
        Uploads.waitFor("the connection error") { offline.getString(R.string.connection_error_title) in Screens.lines() }
        assertTrue(offline.getString(R.string.connection_error_description) in Screens.lines())
        assertFalse(drop("note.txt").exists())
        assertEquals(null, Screens.follow(offline))
    }
}
