package com.zalvono.pssd.provider

import android.provider.DocumentsContract
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import devicestub.DeviceStub
import java.io.FileNotFoundException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The documents provider in a fresh process (the stored connection outlives a test method): what other apps get before agreement and pairing. */
@RunWith(RobolectricTestRunner::class)
class DocumentsProviderGateTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub

    @Before
    fun start() {
        Screens.startProviders()
        stub = Picker.start(tmp.newFolder("device"))
    }

    @After
    fun stop() {
        stub.stop()
        Screens.stopProcess()
    }

    /** Before the agreement, before pairing and with a device of another major version, listings answer as the code says. */
    @Test
    fun agreementPairingAndVersionGateTheListings() {
        val children = DocumentsContract.buildChildDocumentsUri(Picker.AUTHORITY, "any")
        Picker.query(children)!!.use {
            assertEquals(0, it.count)
            assertEquals("Open PSSD and agree to the privacy statement first.", it.extras.getString(DocumentsContract.EXTRA_ERROR))
        }

        Picker.agree()
        assertEquals(1, Picker.roots().size)
        assertNull(Picker.query(children))
        assertThrows(FileNotFoundException::class.java) { Picker.read("any") }

        stub.setMobileCompatibility("4", "0")
        Device.pair(stub)
        Picker.query(children)!!.use {
            assertEquals(0, it.count)
            assertEquals(Picker.context.getString(R.string.error_desktop_app_compatibility_issue), it.extras.getString(DocumentsContract.EXTRA_ERROR))
        }
    }
}
