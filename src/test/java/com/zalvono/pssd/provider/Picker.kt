package com.zalvono.pssd.provider

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.zalvono.pssd.BuildConfig
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.provider.BeeDriveDocumentsProvider
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.wizard.SplashActivity
import devicestub.DeviceStub
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric

/** Another app's side of the documents provider: the calls the system picker makes through a ContentResolver. */
object Picker {
    const val AUTHORITY = BuildConfig.DOCUMENTS_AUTHORITY
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private val resolver: ContentResolver get() = context.contentResolver

    // One key for the stand-ins of a test class: the host JVM reads its trust store once.
    private val keyStore: File = File.createTempFile("device", ".p12").apply { delete(); deleteOnExit() }

    /** The stand-in holding Docs/a.txt and Docs/b.png, and the provider created as the system creates it for a first caller. */
    fun start(dir: File): DeviceStub = Device.start(dir, keyStore).also { stub ->
        stub.rootFolder().resolve("Docs").mkdirs()
        stub.rootFolder().resolve("Docs/a.txt").writeText("alpha bytes")
        ImageIO.write(BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", stub.rootFolder().resolve("Docs/b.png"))
        Robolectric.buildContentProvider(BeeDriveDocumentsProvider::class.java).create()
    }

    /** The privacy agreement the app's way: the splash's agreement dialog, agreed. */
    fun agree() = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
        Screens.idle(1)
        Screens.click(it.getString(R.string.str_gdpr_tos_btn_agree))
    }

    fun query(uri: Uri): Cursor? = resolver.query(uri, null, null as Bundle?, null)
    fun rows(uri: Uri): List<Map<String, String?>> = query(uri)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
    }
    fun roots() = rows(DocumentsContract.buildRootsUri(AUTHORITY))
    fun children(id: String) = rows(DocumentsContract.buildChildDocumentsUri(AUTHORITY, id))
    fun doc(id: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, id)

    /** The files of Docs by name, reached as the picker reaches them: root, its document (the team folder), Docs. */
    fun docsFiles(): Map<String?, Map<String, String?>> {
        val team = rows(doc(roots().single()[DocumentsContract.Root.COLUMN_DOCUMENT_ID]!!)).single()
        val docs = children(team[DocumentsContract.Document.COLUMN_DOCUMENT_ID]!!).single()
        return children(docs[DocumentsContract.Document.COLUMN_DOCUMENT_ID]!!).associateBy { it[DocumentsContract.Document.COLUMN_DISPLAY_NAME] }
    }

    // A descriptor is closed through its stream: the host JVM doesn't open java.io to Robolectric's own close.
    fun read(id: String) = FileInputStream(resolver.openFileDescriptor(doc(id), "r")!!.fileDescriptor).use { it.readBytes().decodeToString() }
    fun thumbnail(id: String): BufferedImage = FileInputStream(resolver.openTypedAssetFileDescriptor(doc(id), "image/*",
        Bundle().apply { putParcelable(ContentResolver.EXTRA_SIZE, Point(96, 96)) }, null)!!.fileDescriptor).use { ImageIO.read(it) }
}
