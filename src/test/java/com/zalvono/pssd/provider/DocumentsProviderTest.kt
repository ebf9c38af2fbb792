package com.zalvono.pssd.provider

import android.content.ContentResolver
import android.database.Cursor
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import androidx.test.core.app.ApplicationProvider
import com.zalvono.pssd.BuildConfig
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.provider.BeeDriveDocumentsProvider
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.wizard.SplashActivity
import devicestub.DeviceStub
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.FileNotFoundException
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J28: another app browses and opens the device's files through the documents provider, as the system picker asks it. */
@RunWith(RobolectricTestRunner::class)
class DocumentsProviderTest {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub
    private val authority = BuildConfig.DOCUMENTS_AUTHORITY
    private val resolver: ContentResolver get() = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
        stub.rootFolder().resolve("Docs").mkdirs()
        stub.rootFolder().resolve("Docs/a.txt").writeText("alpha bytes")
        ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", stub.rootFolder().resolve("Docs/b.png"))
        // As the system does when another app first calls the authority: the manifest's provider is created.
        Robolectric.buildContentProvider(BeeDriveDocumentsProvider::class.java).create()
    }

    @After
    fun stopDevice() = stub.stop()

    private fun agree() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
        Screens.idle(1)
        Screens.click(it.getString(R.string.str_gdpr_tos_btn_agree))
    }

    private fun query(uri: Uri): Cursor? = resolver.query(uri, null, null as Bundle?, null)
    private fun rows(uri: Uri): List<Map<String, Any?>> = query(uri)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
    }
    private fun children(id: String) = rows(DocumentsContract.buildChildDocumentsUri(authority, id))
    private fun doc(id: String) = DocumentsContract.buildDocumentUri(authority, id)
    // The descriptor is closed through its stream: the host JVM doesn't open java.io to Robolectric's own close.
    private fun read(id: String) = FileInputStream(resolver.openFileDescriptor(doc(id), "r")!!.fileDescriptor).use { it.readBytes().decodeToString() }
    private fun thumbnail(id: String) = FileInputStream(resolver.openTypedAssetFileDescriptor(doc(id), "image/*",
        Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(96, 96)) }, null)!!.fileDescriptor).use { ImageIO.read(it) }

    /** Roots, the team folder under the root document, a folder holding two files, opening one, a thumbnail. */
    @Test
    fun anotherAppBrowsesOpensAndSeesThumbnails() {
        agree()
        Device.pair(stub)

        val root = rows(DocumentsContract.buildRootsUri(authority)).single()
        assertEquals(ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.app_name), root[Root.COLUMN_TITLE])
        val team = rows(DocumentsContract.buildDocumentUri(authority, root[Root.COLUMN_DOCUMENT_ID] as String)).single()
        assertEquals(stub.rootFolder().name, team[Document.COLUMN_DISPLAY_NAME])
        assertEquals(Document.MIME_TYPE_DIR, team[Document.COLUMN_MIME_TYPE])

        val docs = children(team[Document.COLUMN_DOCUMENT_ID] as String).single()
        assertEquals("Docs", docs[Document.COLUMN_DISPLAY_NAME])
        val files = children(docs[Document.COLUMN_DOCUMENT_ID] as String).associateBy { it[Document.COLUMN_DISPLAY_NAME] }
        assertEquals(setOf("a.txt", "b.png"), files.keys)
        val a = files["a.txt"]!!
        val b = files["b.png"]!!
        assertEquals(listOf("text/plain", "11", "0"), listOf(a[Document.COLUMN_MIME_TYPE], a[Document.COLUMN_SIZE], a[Document.COLUMN_FLAGS]))
        assertEquals("image/png", b[Document.COLUMN_MIME_TYPE])
        assertEquals(Document.FLAG_SUPPORTS_THUMBNAIL.toString(), b[Document.COLUMN_FLAGS])

        assertEquals("alpha bytes", read(a[Document.COLUMN_DOCUMENT_ID] as String))
        val thumb = thumbnail(b[Document.COLUMN_DOCUMENT_ID] as String)
        assertTrue("${thumb.width}x${thumb.height}", thumb.width in 1 until 400 && thumb.width == 2 * thumb.height)
    }
}
