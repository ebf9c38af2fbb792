/*
 * Exposes a remote drive's folders and files to the Android storage access framework as a
 * DocumentsProvider. Listings and file metadata come from PSSDRepository through blocking
 * coroutine calls, each preceded by setConnection, and are written into MatrixCursor rows. Every
 * file row built by addRowWithFileInfoItem also stores a DocumentInfo in docInfoMap, which
 * openDocument and openDocumentThumbnail later read to locate cache files. Querying the root
 * document clears that map and resets the compatibility result, so the next child listing checks
 * the server again. Failures reach callers as FileNotFoundException, while GDPR and compatibility
 * problems come back as empty cursors carrying an error extra.
 */
package com.zalvono.pssd.datasource.provider

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Point
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.extension.hasFile
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.util.CacheFileManager
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.FileUtils
import com.zalvono.pssd.util.thumbnail.ThumbnailUtil
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.inject
import timber.log.Timber

class BeeDriveDocumentsProvider : DocumentsProvider() {
    companion object {
        private const val TAG = "BeeDriveDocumentsProvid"
        /**
         * FileModel.modifiedTime is multiplied by this to give the milliseconds the last-modified
         * column expects.
         */
        private const val MILLIS_PER_SECOND = 1000L
    }

    private val pssdRepository: PSSDRepository by inject()
    private val configRepository: ConfigRepository by inject()
    private val fileHelperRepository: FileHelperRepository by inject()
    private val compatibilityChecker: CompatibilityChecker by inject()
    private val cacheFileManager: CacheFileManager by inject()

    /**
     * The single root reported by queryRoots.
     */
    private val ROOT_ID = "0"
    private val DEFAULT_ROOT_PROJECTION = arrayOf(
        Root.COLUMN_ROOT_ID,
        Root.COLUMN_FLAGS,
        Root.COLUMN_ICON,
        Root.COLUMN_TITLE,
        Root.COLUMN_SUMMARY,
        Root.COLUMN_DOCUMENT_ID
    )
    private val DEFAULT_DOCUMENT_PROJECTION = arrayOf(
        Document.COLUMN_DOCUMENT_ID,
        Document.COLUMN_MIME_TYPE,
        Document.COLUMN_ICON,
        Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_LAST_MODIFIED,
        Document.COLUMN_FLAGS,
        Document.COLUMN_SIZE
    )

    private val mCursorMap = HashMap<String, Cursor>()
    /**
     * Starts unchecked, is filled once by queryChildDocuments, and is set back to NotCheckedYet
     * whenever the root document is queried, which forces a new server check.
     */
    private var checkedCompatibilityResult: CompatibilityChecker.CompatibilityResult = CompatibilityChecker.CompatibilityResult.NotCheckedYet
    /**
     * Keyed by fileId and filled only for files, never folders; openDocument falls back to a
     * network lookup when an entry is missing, but openDocumentThumbnail does not.
     */
    private val docInfoMap = ConcurrentHashMap<String, DocumentInfo>()

    /**
     * Document id of the root folder; queryDocument compares against it to choose between listing
     * top-level folders and describing a single file.
     */
    private val rootDocumentId = BeeDriveUtil.getDeviceName("device1")

    /**
     * No setup is needed here because the repositories are injected lazily by Koin on first use.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun queryRoots(projection: Array<out String>?): Cursor {
        val result = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)

        mCursorMap.clear()

        result.newRow().apply {
            add(Root.COLUMN_ROOT_ID, ROOT_ID)
            add(Root.COLUMN_ICON, R.mipmap.ic_launcher)
            add(Root.COLUMN_TITLE, context!!.getString(R.string.app_name))
            add(Root.COLUMN_DOCUMENT_ID, rootDocumentId)

            // A value of 0 advertises no root capabilities such as create or search.
            val flag = 0
            add(Root.COLUMN_FLAGS, flag)
        }
        return result
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val isRootDocument = documentId == rootDocumentId

        // Clearing here means thumbnails work only for files listed after the most recent root
        // query.
        if (isRootDocument) { // check compatibility with Desktop app once required
            checkedCompatibilityResult = CompatibilityChecker.CompatibilityResult.NotCheckedYet
            docInfoMap.clear()
        }

        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)

        try {
            runBlocking {
                setConnection()

                // For the root, one row is added per top-level folder instead of a single row for
                // the root itself; any non-success result leaves the cursor empty.
                if (isRootDocument) {
                    when (val rootFolder = pssdRepository.getRootFolderList()) {
                        is NetworkResult.Success -> {
                            val list = rootFolder.data.items
                            list.forEach {
                                result.newRow().apply {
                                    add(Document.COLUMN_DISPLAY_NAME, it.name)
                                    add(Document.COLUMN_DOCUMENT_ID, it.fileId)
                                    add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
                                    add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE)
                                }
                            }
                        }

                        else -> {}
                    }
                } else {
                    // A failed lookup throws FileNotFoundException, which the first catch below
                    // rethrows unchanged.
                    when (val fileInfo = pssdRepository.getFileInfo(fileID = documentId)) {
                        is NetworkResult.Success -> {
                            addRowWithFileInfoItem(result, fileInfo.data)
                        }

                        else -> {
                            throw FileNotFoundException()
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            //pass Exception up for file not exist
            throw e
        } catch (e: Exception) {
            // Any other error is logged and turned into FileNotFoundException, so callers see only
            // that exception type.
            Timber.tag(TAG).i("queryDocument:$e")
            throw FileNotFoundException()
        }

        return result
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // The GDPR check runs before any network access; when context is null it is skipped.
        context?.let { context ->
            if (!GDPRHelper.getAgreementInfo(context).isAgreed()) {
                return getNeedGDPRAgreedErrorCursor(context, projection)
            }
        }

        // Desktop compatibility check
        if (checkedCompatibilityResult == CompatibilityChecker.CompatibilityResult.NotCheckedYet) {
            // Runs on the calling thread, and its result is cached so later listings skip the
            // server check until the root is queried again.
            checkedCompatibilityResult = runBlocking {
                compatibilityChecker.checkServerInfo()
            }
        }

        // Only ServerUpdateRequired and ClientUpdateRequired yield an error cursor; every other
        // result falls through to the normal listing.
        context?.let { context ->
            getNeedUpdateErrorCursor(checkedCompatibilityResult, context, projection)?.let { return it }
        }

        val result = MatrixCursor(projection ?: DEFAULT_DOCUMENT_PROJECTION)

        try {
            runBlocking {
                setConnection()

                // Every emission of the flow is collected into the same cursor, so rows from
                // several Success results are appended together; non-success emissions are
                // ignored, and a failed listing gives an empty cursor rather than an error.
                pssdRepository.getFileListFlow(path = parentDocumentId)
                    .collect { fileList ->
                        when (fileList) {
                            is NetworkResult.Success -> {
                                val list = fileList.data.items
                                if (list.isNotEmpty()) {
                                    list.forEach {
                                        addRowWithFileInfoItem(result, it)
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
            }
        } catch (e: FileNotFoundException) {
            //pass Exception up for file not exist
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).i("queryChildDocuments:$e")
            throw FileNotFoundException()
        }

        return result
    }

    /**
     * Add a row for the given file or folder; files are also remembered in docInfoMap.
     *
     * @param result MatrixCursor
     * @param fileInfoItem FileModel
     */
    private fun addRowWithFileInfoItem(result: MatrixCursor, fileInfoItem: FileModel) {
        // Folder rows carry the folder icon and flags 0, with no size or thumbnail support, and
        // are not stored in docInfoMap.
        if (fileInfoItem.isDir) {
            result.newRow().apply {
                add(Document.COLUMN_DISPLAY_NAME, fileInfoItem.name)
                add(Document.COLUMN_DOCUMENT_ID, fileInfoItem.fileId)
                add(Document.COLUMN_ICON, fileHelperRepository.folderResourceId)
                add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR)
                addLastModified(this, fileInfoItem)
                val flag = 0
                add(Document.COLUMN_FLAGS, flag)
            }
        } else {
            // Save mapping of fileId to DocumentInfo
            DocumentInfo(fileInfoItem).also {
                // The entry is stored before the row is built, so a later openDocument for this id
                // can skip the metadata request.
                docInfoMap[it.fileId] = it
            }

            result.newRow().apply {
                add(Document.COLUMN_DISPLAY_NAME, fileInfoItem.name)
                add(Document.COLUMN_DOCUMENT_ID, fileInfoItem.fileId)
                add(Document.COLUMN_MIME_TYPE, fileHelperRepository.getMimeTypeByFileName(fileInfoItem.name))
                add(Document.COLUMN_SIZE, fileInfoItem.size)
                addLastModified(this, fileInfoItem)
                // Thumbnail support depends only on the file name; openDocumentThumbnail repeats
                // the same check before fetching.
                val hasThumbnail = fileHelperRepository.isShowThumbnail(fileInfoItem.name)
                val flag = if (!hasThumbnail) {
                    0
                } else {
                    Document.FLAG_SUPPORTS_THUMBNAIL
                }
                add(Document.COLUMN_FLAGS, flag)
            }
        }
    }

    private fun addLastModified(row: MatrixCursor.RowBuilder, fileInfoItem: FileModel) {
        // Zero or negative times leave the column unset; for example, a modifiedTime of 1500
        // seconds is stored as 1500000 milliseconds.
        if (fileInfoItem.modifiedTime <= 0) return
        row.add(Document.COLUMN_LAST_MODIFIED, fileInfoItem.modifiedTime * MILLIS_PER_SECOND)
    }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?
    ): ParcelFileDescriptor {
        // Converts mode strings such as "r" or "rw" into open flags; an unknown mode throws before
        // the try block runs.
        val accessMode = ParcelFileDescriptor.parseMode(mode)

        val cacheFile = try {
            runBlocking {
                setConnection()

                // The cached DocumentInfo is preferred; otherwise getFileInfo is called, and when
                // neither succeeds the result is FileNotFoundException.
                val documentInfo = docInfoMap[documentId] ?: when (val fileInfo = pssdRepository.getFileInfo(fileID = documentId)) {
                    is NetworkResult.Success -> DocumentInfo(fileInfo.data)
                    else -> null
                } ?: throw FileNotFoundException()

                // The cache path is looked up from fileId, versionId and name, so the versionId
                // from the listing or lookup decides which cached copy is used.
                val cacheFile = cacheFileManager.documentProvider.getCacheFile(
                    documentInfo.fileId,
                    documentInfo.versionId,
                    documentInfo.name
                )
                // An existing, complete copy is reused without downloading again.
                if (isCacheComplete(cacheFile, documentInfo.size)) {
                    cacheFile
                } else {
                    val response = pssdRepository.doFileDownload(fileId = documentId)
                    if (!response.hasFile()) {
                        throw FileNotFoundException()
                    }
                    // Deleting the file after a failed save matters because isCacheComplete
                    // accepts any existing file when the expected size is 0 or less.
                    if (!FileUtils.saveFileWithTryCatch(response.body(), cacheFile.absolutePath)) {
                        cacheFile.delete()
                        throw FileNotFoundException()
                    }
                    cacheFile
                }
            }
        } catch (e: FileNotFoundException) {
            //pass Exception up for file not exist
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).i("openDocument:$e")
            throw FileNotFoundException()
        }
        return ParcelFileDescriptor.open(cacheFile, accessMode)
    }

    /**
     * For example, an expected size of 2048 with a 1024-byte file returns false and triggers a new
     * download, while an expected size of 0 accepts any existing file.
     */
    private fun isCacheComplete(file: File, expectedSize: Long): Boolean =
        file.exists() && (expectedSize <= 0L || file.length() == expectedSize)

    /**
     * Every blocking query and openDocument call this first, so a missing config makes them report
     * not found; openDocumentThumbnail does not call it.
     */
    private suspend fun setConnection() {
        if (!configRepository.haveConfig()) throw FileNotFoundException()
        pssdRepository.setConfig(configRepository)
    }

    override fun openDocumentThumbnail(
        documentId: String,
        sizeHint: Point,
        signal: CancellationSignal?
    ): AssetFileDescriptor {
        // Only documents already listed since the last root query have an entry, because there is
        // no network fallback here.
        val documentInfo = docInfoMap[documentId]
        if (documentInfo == null || !fileHelperRepository.isShowThumbnail(documentInfo.name)) {
            throw FileNotFoundException()
        }

        // The hint is rounded to a supported size, which is also part of the cache key, so
        // different hints that round to the same size share one file.
        val sizeValue = ThumbnailUtil.getNearestThumbSize(sizeHint)
        val cacheFile = cacheFileManager.documentProvider.getThumbCacheFile(
            documentInfo.fileId,
            documentInfo.versionId,
            sizeValue,
            true
        )
        // An existing thumbnail file is reused without any size or completeness check.
        if (!cacheFile.exists()) {
            try {
                runBlocking {
                    pssdRepository.getImageThumbnail(documentId, sizeValue)
                        .collect {
                            // A null stream means the server returned no thumbnail; otherwise the
                            // stream is closed by use once it has been saved.
                            if (it == null) {
                                throw FileNotFoundException()
                            } else {
                                it.use {
                                    if (!FileUtils.saveFile(it, cacheFile.absolutePath)) {
                                        throw FileNotFoundException()
                                    }
                                }
                            }
                        }
                }
            } catch (e: FileNotFoundException) {
                //pass Exception up for file not exist
                throw e
            } catch (e: Exception) {
                Timber.tag(TAG).i("openDocumentThumbnail:$e")
                throw FileNotFoundException()
            }
        }
        // An offset of 0 with UNKNOWN_LENGTH lets the reader consume the whole cached file.
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY),
            0L, AssetFileDescriptor.UNKNOWN_LENGTH
        )
    }

    private fun getNeedUpdateErrorCursor(
        checkResult: CompatibilityChecker.CompatibilityResult,
        context: Context,
        projection: Array<out String>?,
    ): MatrixCursor? {
        return when (checkResult) {
            CompatibilityChecker.CompatibilityResult.ServerUpdateRequired,
            CompatibilityChecker.CompatibilityResult.ClientUpdateRequired -> {
                generateErrorMessageCursor(
                    context.getString(R.string.error_desktop_app_compatibility_issue),
                    projection,
                )
            }
            else -> null
        }
    }

    private fun getNeedGDPRAgreedErrorCursor(
        context: Context,
        projection: Array<out String?>?,
    ): MatrixCursor {
        val appName = context.getString(R.string.app_name)
        val resource = context.getString(R.string.ext_err_agree_gdpr_first)
        // The localized message contains an [APP_NAME] placeholder, which is replaced with the
        // app's display name.
        val msg = resource.replace("[APP_NAME]", appName)
        return generateErrorMessageCursor(msg, projection)
    }

    private fun generateErrorMessageCursor(message: String, projection: Array<out String?>?): MatrixCursor {
        // The cursor has no rows, and the message travels in its extras under EXTRA_ERROR, which
        // document pickers show to the user; a null projection falls back to the root columns.
        return object : MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION) {
            override fun getExtras(): Bundle {
                return Bundle().apply {
                    putString(DocumentsContract.EXTRA_ERROR, message)
                }
            }
        }
    }

    /**
     * Holds the four FileModel fields that openDocument needs to find or fill a cache file without
     * another metadata request.
     */
    class DocumentInfo(
        item: FileModel,
    ) {
        val fileId = item.fileId
        val versionId = item.versionId
        val name = item.name
        val size = item.size
    }
}
