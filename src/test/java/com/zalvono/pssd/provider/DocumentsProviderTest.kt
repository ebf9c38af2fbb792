package com.zalvono.pssd.provider

import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import com.zalvono.pssd.R
import com.zalvono.pssd.provider.Picker.children
import com.zalvono.pssd.provider.Picker.doc
import com.zalvono.pssd.provider.Picker.read
import com.zalvono.pssd.provider.Picker.roots
import com.zalvono.pssd.provider.Picker.rows
import com.zalvono.pssd.provider.Picker.thumbnail
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import devicestub.DeviceStub
import java.io.FileNotFoundException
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
import org.robolectric.RobolectricTestRunner

/** Another app browses and opens the device's files through the documents provider, as the system picker asks it. */
@RunWith(RobolectricTestRunner::class)
class DocumentsProviderTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub

    @Before
    fun start() {
        Screens.startProviders()
        stub = Picker.start(tmp.newFolder("device"))
        // The listings stay closed until both agreement and pairing have happened:
        // DocumentsProviderGateTest shows an error cursor or null before that.
        Picker.agree()
        Device.pair(stub)
    }

    @After
    fun stop() {
        stub.stop()
        Screens.stopProcess()
    }

    /** Roots, the team folder under the root document, a folder holding two files, opening one, a thumbnail. */
    @Test
    fun anotherAppBrowsesOpensAndSeesThumbnails() {
        val root = roots().single()
        assertEquals(Picker.context.getString(R.string.app_name), root[Root.COLUMN_TITLE])
        val team = rows(doc(root[Root.COLUMN_DOCUMENT_ID]!!)).single()
        assertEquals(listOf(stub.rootFolder().name, Document.MIME_TYPE_DIR, Document.FLAG_DIR_SUPPORTS_CREATE.toString()),
            listOf(team[Document.COLUMN_DISPLAY_NAME], team[Document.COLUMN_MIME_TYPE], team[Document.COLUMN_FLAGS]))
        assertEquals("Docs", children(team[Document.COLUMN_DOCUMENT_ID]!!).single()[Document.COLUMN_DISPLAY_NAME])

        val files = Picker.docsFiles()
        assertEquals(setOf("a.txt", "b.png"), files.keys)
        val a = files["a.txt"]!!
        val b = files["b.png"]!!
        // "11" is the length of "alpha bytes", and flags "0" mean the text file offers no
        // thumbnail, unlike b.png.
        assertEquals(listOf("text/plain", "11", "0"), listOf(a[Document.COLUMN_MIME_TYPE], a[Document.COLUMN_SIZE], a[Document.COLUMN_FLAGS]))
        assertEquals(listOf("image/png", Document.FLAG_SUPPORTS_THUMBNAIL.toString()), listOf(b[Document.COLUMN_MIME_TYPE], b[Document.COLUMN_FLAGS]))

        assertEquals("alpha bytes", read(a[Document.COLUMN_DOCUMENT_ID]!!))
        val thumb = thumbnail(b[Document.COLUMN_DOCUMENT_ID]!!)
        // b.png was written at 400x200, so a thumbnail made for the 96x96 request must be smaller
        // yet keep the 2:1 shape; 96x48 would pass.
        assertTrue("${thumb.width}x${thumb.height}", thumb.width in 1 until 400 && thumb.width == 2 * thumb.height)
    }

    /** Opening reuses a complete cache copy, downloads again over a partial one, and fails for a file gone from the device. */
    @Test
    fun openUsesTheCacheOnlyWhenCompleteAndFailsForMissingFiles() {
        val ids = Picker.docsFiles().mapValues { it.value[Document.COLUMN_DOCUMENT_ID]!! }
        assertEquals("alpha bytes", read(ids["a.txt"]!!))
        stub.rootFolder().resolve("Docs/a.txt").writeText("ALPHA BYTES")
        // The device copy changed, yet the old text comes back: the first open left a complete
        // copy in the cache, and it is reused.
        assertEquals("alpha bytes", read(ids["a.txt"]!!))
        // Shortening the cached copy makes it partial, so the next open downloads again and sees
        // the device's new text; single also requires exactly one cached a.txt.
        Picker.context.cacheDir.walk().single { it.name == "a.txt" }.writeText("alpha")
        assertEquals("ALPHA BYTES", read(ids["a.txt"]!!))

        // a.txt is text/plain without FLAG_SUPPORTS_THUMBNAIL, so asking it for an image fails.
        assertThrows(FileNotFoundException::class.java) { thumbnail(ids["a.txt"]!!) }
        stub.rootFolder().resolve("Docs/b.png").delete()
        assertThrows(FileNotFoundException::class.java) { read(ids["b.png"]!!) }
        // Once the file is gone, even a query on its own document answers null rather than a
        // cursor.
        assertNull(Picker.query(doc(ids["b.png"]!!)))
    }
}
