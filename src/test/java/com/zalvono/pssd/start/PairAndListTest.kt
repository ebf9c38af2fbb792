package com.zalvono.pssd.start

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.model.LoadParam
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.old.pair.QRCodeResultObj
import com.zalvono.pssd.repository.FilesRepository
import devicestub.DeviceStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

/** Pairs with the device stand-in through the app's pairing code, then lists a folder through FilesRepository. */
@RunWith(RobolectricTestRunner::class)
class PairAndListTest {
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
    fun pairThenListTheFilesPutOnTheDevice() = runBlocking {
        val koin = GlobalContext.get()
        val repository = koin.get<PSSDRepository>()
        // The pairing link is parsed as a scanned QR code would be and must reach the repository
        // before genParing, which pairs using it.
        val qr = QRCodeResultObj.parse(stub.pairingLink())
        repository.setQRCodeResultObj(qr)
        val paired = repository.genParing().first()
        assertTrue("$paired", paired is NetworkResult.Success)
        // The token from pairing goes two ways: saved with the connection config, which haveConfig
        // then checks, and set on the repository for the calls below.
        val accessToken = (paired as NetworkResult.Success).data.accessToken
        koin.get<ConfigRepository>().saveConnectionConfig(qr, accessToken)
        repository.setAccessToken(accessToken)
        assertTrue(koin.get<ConfigRepository>().haveConfig())

        stub.rootFolder().resolve("Docs").mkdirs()
        stub.rootFolder().resolve("Docs/a.txt").writeText("alpha")
        stub.rootFolder().resolve("Docs/b.txt").writeText("beta!")
        val files = koin.get<FilesRepository>()
        // Listing starts from the root folder's id and finds Docs among its items by name; single
        // fails if Docs is missing or appears twice.
        val root = (files.getRootFolderList() as NetworkResult.Success).data.firstRootFolderFileID!!
        val docs = (files.getFileList(root, LoadParam(), SortingRule.default) as NetworkResult.Success).data.items.single { it.name == "Docs" }
        val listed = (files.getFileList(docs.fileId, LoadParam(), SortingRule.default) as NetworkResult.Success).data.items
        // SortingRule.default must give a.txt before b.txt, each with the 5 bytes written above.
        assertEquals(listOf("a.txt" to 5L, "b.txt" to 5L), listed.map { it.name to it.size })
    }
}
