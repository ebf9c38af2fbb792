package com.zalvono.pssd.start

import com.zalvono.pssd.old.pair.QRCodeScannerViewModel
import com.zalvono.pssd.old.pair.QRCodeScannerViewModel.PairStatus
import devicestub.DeviceStub
import java.io.File
import org.junit.Assert.assertEquals
import org.koin.core.context.GlobalContext

/** The device stand-in for a test, trusted the way the host trusts a certificate, and pairing with it. */
object Device {
    fun start(dir: File, keyStore: File? = null): DeviceStub = DeviceStub.start(dir, 0, keyStore).also {
        System.setProperty("javax.net.ssl.trustStore", it.trustStore().path)
        System.setProperty("javax.net.ssl.trustStorePassword", it.trustStorePassword())
        System.setProperty("javax.net.ssl.trustStoreType", it.trustStoreType())
    }

    /** Pairs the started app with [stub] through the scanner's view model, as a scan of its pairing link does. */
    fun pair(stub: DeviceStub) {
        val scanner = GlobalContext.get().get<QRCodeScannerViewModel>()
        scanner.pairBeeDrive(stub.pairingLink())
        val deadline = System.currentTimeMillis() + 20_000
        while (scanner.uiStatusLiveData.value == null && System.currentTimeMillis() < deadline) Screens.idle().also { Thread.sleep(20) }
        assertEquals(PairStatus.Success, scanner.uiStatusLiveData.value)
    }
}
