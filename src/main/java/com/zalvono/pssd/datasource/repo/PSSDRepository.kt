/*
 * Acts as the app's single gateway to the paired drive: it holds the connection state (alias,
 * dsId, access token and cached root folder id) and turns each remote operation into a call on a
 * BeeDriveService resolved through Koin for the current address. Uploads first copy
 * content-provider data into a cache file, build multipart parts for the original plus up to three
 * generated thumbnails, and hand them to call objects through safeApiCall or unsafeApiCall.
 * Connection state must be loaded through setConfig or setQRCodeResultObj before any request,
 * because every service lookup and request reads those fields. Path-based requests rely on
 * checkRootFolderId having replaced the "default" root id with the server's first root folder.
 * Many read operations return cold Flows on Dispatchers.IO, while the rest are suspend functions
 * returning NetworkResult.
 */
package com.zalvono.pssd.datasource.repo

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.google.gson.Gson
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.isErrorCodeDueToUnpaired
import com.zalvono.pssd.datasource.remote.connect.BeeDriveCertificateVerifier
import com.zalvono.pssd.datasource.remote.create_session.CreateSessionData
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData
import com.zalvono.pssd.datasource.remote.exceptions.RemoteFileExistsException
import com.zalvono.pssd.datasource.remote.get_pairing.GetPairingData
import com.zalvono.pssd.datasource.remote.get_reorg_status.GetReorgStatusData
import com.zalvono.pssd.datasource.remote.get_server_info.ServerInfoData
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData
import com.zalvono.pssd.datasource.remote.reorg_media.ReorgMediaData
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import com.zalvono.pssd.datasource.remote.update_session.UpdateSessionData
import com.zalvono.pssd.di.BeeDriveServiceType
import com.zalvono.pssd.exception.DeviceStorageUnavailableException
import com.zalvono.pssd.exception.OpenInputStreamNullException
import com.zalvono.pssd.extension.BitmapCompressionType
import com.zalvono.pssd.extension.compress
import com.zalvono.pssd.extension.length
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.model.PhotoListModel
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.model.ThumbnailsInfo
import com.zalvono.pssd.model.UploadFileWay
import com.zalvono.pssd.old.pair.QRCodeResultObj
import com.zalvono.pssd.util.BeeDriveServicePool
import com.zalvono.pssd.util.CacheFileManager
import com.zalvono.pssd.util.Utils
import com.zalvono.pssd.util.thumbnail.ThumbnailGenerator
import com.zalvono.pssd.util.thumbnail.ThumbnailUtil
import com.zalvono.pssd.util.videoconverter.ConvertFile
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.util.IOUtils
import com.zalvono.sylibx.applog.syhttp3.SyLogUtil
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import com.zalvono.sylibx.syhttp3.requestBody.SyRequestBody
import com.zalvono.syphotobackup.util.PBUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import retrofit2.Response

/**
 * Koin-aware repository; the injected context, cache manager and config repository are resolved
 * lazily on first use.
 */
class PSSDRepository : BaseRepository(), KoinComponent {

    internal val context: Context by inject()
    private val cacheFileManager: CacheFileManager by inject()
    private val configRepository: ConfigRepository by inject()

    /**
     * Stays "default" until setAlias runs, and address is built from it, so requests made before
     * configuration target that placeholder host.
     */
    private var alias: String = "default" // the server address entered by the user (QuickConnect alias)

    /**
     * Sent with almost every request, together with accessToken, to identify the paired drive.
     */
    internal var dsId: String = "default"

    private val protocol = "https://"

    internal var accessToken: String = "default"

    /**
     * The value "default" is the marker checkRootFolderId tests for an unresolved id; path-based
     * requests prepend this id, as in "id:<root>/<path>".
     */
    var rootFolderFileId: String = "default"

    /**
     * lateinit: set only by setQRCodeResultObj, and genParing reads its token, so pairing before a
     * QR result is stored throws UninitializedPropertyAccessException.
     */
    private lateinit var qrCodeResultObj: QRCodeResultObj

    /**
     * A path saved in config wins; otherwise the device-derived path is returned without being
     * saved.
     */
    fun getDefaultRemoteBackupPath(): String {
        if (isDefaultRemoteBackupPathCacheExist() == true) {
            return configRepository.defaultRemoteBackupPath
        }
        return getDefaultRemoteBackupPathByDevice()
    }

    fun setDefaultRemoteBackupPath(path: String) {
        configRepository.defaultRemoteBackupPath = path
    }

    /**
     * Any non-empty stored value counts as a cached path.
     */
    fun isDefaultRemoteBackupPathCacheExist(): Boolean {
        return configRepository.defaultRemoteBackupPath != ""
    }

    private fun getDefaultRemoteBackupPathByDevice(): String {
        return "Mobile Backup/" + Utils.getDeviceName(context) + "/Photos"
    }

    /**
     * Probes the server once per candidate, so each loop pass is a network round trip. For a
     * device named "Phone" where "Mobile Backup/Phone" exists but "Mobile Backup/Phone (1)" does
     * not, the result is "Mobile Backup/Phone (1)/Photos".
     */
    suspend fun generateDefaultRemoteBackupPath(): String {
        val deviceName = Utils.getDeviceName(context)
        var deviceFolderName = "Mobile Backup/$deviceName"

        var count = 1
        while (isDeviceNameExists(deviceFolderName)) {
            deviceFolderName = "Mobile Backup/$deviceName ($count)"
            count += 1
        }

        return "$deviceFolderName/Photos"
    }

    /**
     * Any non-Success result, a network failure included, is read as "does not exist", which ends
     * the suffix loop above. The root id is resolved first so the path is anchored at a real root
     * folder.
     */
    private suspend fun isDeviceNameExists(path: String): Boolean {
        checkRootFolderId()

        val remotePath = "$rootFolderFileId/$path"
        return getFileInfo(fileID = remotePath) is NetworkResult.Success
    }

    val address: String
        get() = protocol + alias

    fun composeConnectionToSynoUrl(): SynoURL? {
        return runCatching {
            val useSSL: Boolean = protocol.startsWith("https:")
            SynoURL.composeValidURL(alias, useSSL, 7894, 7894)
        }.getOrNull()
    }

    /**
     * Used for logging; when the URL cannot be composed, an empty non-SSL SynoURL still yields a
     * description.
     */
    fun getBeeDriveConnectionDetails(): String {
        val url = composeConnectionToSynoUrl() ?: SynoURL("", false)
        val connectionInfo = SyLogUtil.getConnectionInfo(url)
        return "address: ${connectionInfo.address}, type: ${connectionInfo.type}"
    }

    /**
     * Streams the picked content into a private cache file first because the upload body and
     * ThumbnailGenerator both need a real File. The cache file is deleted in finally, so it never
     * outlives the call, whether the upload succeeds or throws.
     */
    @Throws(IOException::class)
    suspend fun doBackupFileUploadQuickDrop(
        uri: Uri,
        destinationFolderID: String,
        uploadFileWay: UploadFileWay,
        beeProgressListener: SyRequestBody.ProgressListener?,
        onPreparingCallback: suspend () -> Unit,
    ): NetworkResult<FileModel> {
        val contentResolver: ContentResolver = context.contentResolver
        val srcFileName: String = getFileName(uri)
        // A random UUID name keeps concurrent uploads from overwriting each other's cache file.
        val fileId: String = UUID.randomUUID().toString()
        val cacheFile: File = File(context.cacheDir, fileId)
        // Read before copying, from the source uri, so the server receives the original timestamp
        // rather than the cache file's.
        val lastModified: Long = getLastModifiedTime(uri)

        return FileOutputStream(cacheFile).use { fileOutputStream ->
            (contentResolver.openInputStream(uri)
                ?: throw CancellationException("Canceled! The input stream is null after openInputStream()"))
            .use { inputStream ->
                onPreparingCallback.invoke()
                // The storage check runs after onPreparingCallback and before any bytes are
                // copied; a shortfall throws DeviceStorageUnavailableException, and the cache file
                // is not deleted on that path because it happens before the try.
                val inputStreamSize = uri.length(contentResolver)
                if (!Utils.isDeviceStorageAvailable(inputStreamSize)) {
                    throw DeviceStorageUnavailableException()
                }
                try {
                    inputStream.copyTo(fileOutputStream)

                    // Percent-encoded so the name is safe in the multipart header and in the
                    // "id:<folder>/<name>" path built by uploadFile.
                    val destinationFileName = srcFileName.toUtf8()
                    uploadFile(
                        file = cacheFile,
                        fileName = destinationFileName,
                        lastModified = lastModified,
                        uploadFileWay = uploadFileWay,
                        destinationFolderID = destinationFolderID,
                        progressListener = beeProgressListener,
                    )
                } finally {
                    cacheFile.delete()
                }
            }
        }
    }

    /**
     * Variant used by the quick-drop flow: it addresses the target by folder id and wraps the call
     * in safeApiCall.
     */
    private suspend fun uploadFile(
        file: File,
        fileName: String,
        lastModified: Long,
        uploadFileWay: UploadFileWay,
        destinationFolderID: String,
        progressListener: SyRequestBody.ProgressListener? = null,
    ): NetworkResult<FileModel> {
        val beeDriveService = getBeeDriveService(address)

        val body = createUploadFileRequestBody(file, progressListener)

        val filePart = MultipartBody.Part.createFormData(
            ImageSize.Original.sizeName,
            fileName,
            body
        )

        // Thumbnails come from the cached copy, which still exists here because the caller deletes
        // it only after this call returns.
        val thumbnails = ThumbnailGenerator(
            context,
            Utils.getFileExtension(fileName),
            Uri.fromFile(file).toString()
        ).generate()

        // Each size may be missing; createUploadThumbnailMultipartBody then returns null, and the
        // call object receives a null part.
        val thumb1 = createUploadThumbnailMultipartBody(thumbnails.s, ImageSize.Small.sizeName, fileName)
        val thumb2 = createUploadThumbnailMultipartBody(thumbnails.sm, ImageSize.SmallMedium.sizeName, fileName)
        val thumb3 = createUploadThumbnailMultipartBody(thumbnails.xl, ImageSize.Large.sizeName, fileName)

        // Reported size covers the original plus all generated thumbnails, e.g. a 5,000,000-byte
        // file with 120,000 thumbnail bytes gives 5,120,000.
        val totalSize = file.length() + thumbnails.totalSize

        // An empty folder id sends an empty path; otherwise the target is written as
        // "id:<folderId>/<encodedName>".
        val path = if (destinationFolderID.isEmpty()) {
            ""
        } else {
            "id:$destinationFolderID/$fileName"
        }

        return safeApiCall(
            UploadFileCall(
                uploadFileWay = uploadFileWay,
                repository = this,
                service = beeDriveService,
                fileName = fileName,
                lastModified = lastModified,
                totalSize = totalSize,
                filePath = path,
                fileMultipartBody = filePart,
                smallThumbnailMultipartBody = thumb1,
                smallMediumThumbnailMultipartBody = thumb2,
                largeThumbnailMultipartBody = thumb3,
            )::invoke
        )
    }

    /**
     * Backup variant: it sends an encoded file name and relative path plus a conflict strategy,
     * builds thumbnails from the ConvertFile's source uri and runs through unsafeApiCall.
     */
    private suspend fun uploadFile(
        convertFile: ConvertFile,
        file: File,
        fileName: String,
        lastModified: Long,
        uploadFileWay: UploadFileWay,
        relativePath: String = "",
        strategy: String,
        progressListener: SyRequestBody.ProgressListener? = null,
    ): NetworkResult<FileModel> {
        // Both the name and the relative path go through toUtf8, so spaces arrive as %20;
        // "2024/01" becomes "2024%2F01" because slashes are encoded too.
        val destName = fileName.toUtf8()
        val path = relativePath.toUtf8()
        val beeDriveService = getBeeDriveService(address)
        val body = createUploadFileRequestBody(file, progressListener)
        val filePart = MultipartBody.Part.createFormData(
            ImageSize.Original.sizeName,
            destName,
            body
        )

        val thumbnails = ThumbnailGenerator(context, convertFile.ext, convertFile.srcUri).generate()
        // The raw file name is passed here because createUploadThumbnailMultipartBody encodes it
        // itself.
        val thumb1 = createUploadThumbnailMultipartBody(thumbnails.s, ImageSize.Small.sizeName, fileName)
        val thumb2 = createUploadThumbnailMultipartBody(thumbnails.sm, ImageSize.SmallMedium.sizeName, fileName)
        val thumb3 = createUploadThumbnailMultipartBody(thumbnails.xl, ImageSize.Large.sizeName, fileName)

        val totalSize = file.length() + thumbnails.totalSize

        return unsafeApiCall(
            UploadFileEncodedCall(
                uploadFileWay = uploadFileWay,
                repository = this,
                service = beeDriveService,
                encodedFileName = destName,
                lastModified = lastModified,
                strategy = strategy,
                totalSize = totalSize,
                encodedRelativePath = path,
                fileMultipartBody = filePart,
                smallThumbnailMultipartBody = thumb1,
                smallMediumThumbnailMultipartBody = thumb2,
                largeThumbnailMultipartBody = thumb3,
            )::invoke
        )
    }

    private fun progressListenerForUpload(): SyRequestBody.ProgressListener = UploadProgressListener()

    /**
     * MIME type comes from the resolver's lookup for the file uri; when it is null or unparsable
     * the body is sent as application/octet-stream.
     */
    private fun createUploadFileRequestBody(
        file: File,
        progressListener: SyRequestBody.ProgressListener?
    ): SyRequestBody {
        val contentResolver = context.contentResolver
        val mimeType = contentResolver.getType(Uri.fromFile(file))
        val mediaType = mimeType?.toMediaTypeOrNull() ?: "application/octet-stream".toMediaTypeOrNull()
        return SyRequestBody.synoCreate(mediaType, file, progressListener)
    }

    /**
     * A null thumbnail means that size was not produced, and the part is simply omitted by
     * returning null.
     */
    private fun createUploadThumbnailMultipartBody(
        thumbnail: ThumbnailGenerator.Result.Thumbnail?,
        name: String,
        fileName: String,
    ): MultipartBody.Part? {
        thumbnail ?: return null
        val bitmap: Bitmap = thumbnail.bitmap
        val destFileName = fileName.toUtf8()
        val requestBody = createUploadThumbnailRequestBody(bitmap, Utils.getFileExtension(fileName))
        return MultipartBody.Part.createFormData(name, destFileName, requestBody)
    }

    /**
     * Chooses the bitmap compression format from the file extension and forwards to the overload
     * below; the default listener ignores progress.
     */
    @Suppress("SameParameterValue")
    private fun createUploadThumbnailRequestBody(
        bitmap: Bitmap,
        fileExtension: String,
        progressListener: SyRequestBody.ProgressListener = object : SyRequestBody.ProgressListener {
            override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {}
        },
    ): RequestBody {
        return createUploadThumbnailRequestBody(
            bitmap = bitmap,
            compressionType = BitmapCompressionType.fromExtension(fileExtension),
            progressListener = progressListener,
        )
    }

    /**
     * Compresses the whole bitmap into memory first, so the body length is known up front and can
     * be passed to synoCreate.
     */
    private fun createUploadThumbnailRequestBody(
        bitmap: Bitmap,
        compressionType: BitmapCompressionType = BitmapCompressionType.Jpeg,
        progressListener: SyRequestBody.ProgressListener?,
    ): RequestBody {
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(compressionType, outputStream)
        val array = outputStream.toByteArray()
        val byteSize = array.size.toLong()
        val requestBody: SyRequestBody = SyRequestBody.synoCreate(
            "application/octet-stream".toMediaTypeOrNull(), ByteArrayInputStream(array), byteSize, progressListener
        )
        return requestBody
    }

    /**
     * URLEncoder encodes spaces as '+', and a literal '+' has already become "%2B", so the replace
     * only touches spaces: "my photo+1.jpg" becomes "my%20photo%2B1.jpg".
     */
    private fun String.toUtf8(): String {
        return URLEncoder.encode(this, "UTF-8").replace("+", "%20")
    }

    /**
     * Returns an empty string when the query returns null or has no rows. DISPLAY_NAME is
     * preferred; when it is empty, TITLE plus the extension of DATA is used, and a name without a
     * dot gets the extension appended from DATA.
     */
    fun getFileName(uri: Uri): String = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        var result = ""
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE)
        val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
        cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
        cursor.getColumnIndex("last_modified")
        // Only the first row is read; a uri matching several rows still yields one name.
        if (cursor.moveToFirst()) {
            // first try nameIndex, then try titleIndex and dataIndex
            result = cursor.getString(nameIndex) ?: ""
            if (result.isEmpty() && titleIndex != -1 && dataIndex != -1) {
                val title = cursor.getString(titleIndex)!!
                val data = cursor.getString(dataIndex)!!
                result = generateName(title, data)
            }
            if (!result.contains(".") && result.isNotEmpty() && dataIndex != -1) {
                val data = cursor.getString(dataIndex)!!
                result = generateName(result, data)
            }
        }
        result
    } ?: ""

    /**
     * Copies the extension from the data path onto the title: title "IMG_1" and data
     * "/sdcard/IMG_1.jpg" give "IMG_1.jpg". Without a dot in data, the title is returned
     * unchanged.
     */
    private fun generateName(title: String, data: String): String {
        return if (data.contains(".")) {
            "$title${data.substring(data.lastIndexOf("."))}"
        } else {
            title
        }
    }

    /**
     * Supplies the root folder ids used by checkRootFolderId and the connectivity test in
     * checkConnectionFromBeeDrive.
     */
    suspend fun getRootFolderList(): NetworkResult<TeamFolderList> {
        val beeDriveService = getBeeDriveService(address)
        return safeApiCall { getRootFolderListResponse(beeDriveService) }
    }

    /**
     * Returns the column's long value from the first row, or 0 when the cursor is null, empty or
     * lacks the column, or when the query throws. The 0 acts as the "unknown" signal that
     * getLastModifiedTime falls back on.
     */
    private fun getLastModifiedTimeWithColumnName(
        context: Context,
        uri: Uri,
        columnName: String? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null
    ): Long {
        val projection = arrayOf(columnName)
        val resolver = context.contentResolver
        var cursor: Cursor? = null
        return try {
            cursor = resolver.query(uri, projection, selection, selectionArgs, null)
            val columnIndex = cursor?.getColumnIndex(columnName) ?: -1
            if (cursor != null && cursor.moveToFirst() && columnIndex != -1) {
                cursor.getLong(columnIndex)
            } else {
                0L
            }
        } catch (e: Throwable) {
            0L
        } finally {
            // Closes the cursor on every path, including when the query threw before assignment
            // and cursor is still null.
            IOUtils.closeSilently(cursor)
        }
    }

    /**
     * With year/month organisation enabled, the source folder is ignored. Otherwise only the last
     * folder name is kept, and DCIM subfolders are prefixed, e.g. a last folder "Camera" under a
     * DCIM path becomes "DCIM/Camera", while "DCIM" itself stays "DCIM".
     */
    fun getDestinationPath(backupTaskPath: String, backupTaskUri: Uri, backupTaskMTime: Long): String {
        if (configRepository.getBackupConfig().shouldAutoOrganizeYearMonthFolder) {
            return getYearMonthPath(backupTaskUri, backupTaskMTime)
        }
        var backupTaskDestPath = Utils.getLastFolderName(backupTaskPath)
        if (PBUtils.isDCIMPath(backupTaskPath) && backupTaskDestPath != "DCIM") {
            backupTaskDestPath = if (backupTaskDestPath.isEmpty()) {
                "DCIM"
            } else {
                "DCIM/$backupTaskDestPath"
            }
        }
        return backupTaskDestPath
    }

    /**
     * Prefers the EXIF capture time and falls back to mTime read as epoch seconds. The result is
     * formatted in the device's time zone as a four-digit year, a slash and a two-digit month.
     */
    private fun getYearMonthPath(srcUri: Uri, mTime: Long): String {
        val instant = Utils.getExifTakenTime(context, srcUri, true) ?: Instant.ofEpochSecond(mTime)
        val formatter = DateTimeFormatter.ofPattern("yyyy/MM", Locale.US)
            .withZone(ZoneId.systemDefault())
        return formatter.format(instant)
    }

    /**
     * Always uploads as PhotoBackup with the "autorename" strategy and the shared upload progress
     * listener.
     */
    suspend fun uploadFile(file: File, imageUri: Uri, destPath: String, lastModified: Long): NetworkResult<FileModel> {
        val convertFile = ConvertFile(file = file, uri = imageUri)

        return uploadFile(
            convertFile = convertFile,
            file = file,
            fileName = file.name,
            lastModified = lastModified,
            uploadFileWay = UploadFileWay.PhotoBackup,
            relativePath = destPath,
            strategy = "autorename",
            progressListener = progressListenerForUpload(),
        )
    }

    /**
     * The caller owns the returned cache file and must delete it; it is named exactly
     * cacheFileName, so reusing a name overwrites an earlier copy.
     */
    @Throws(OpenInputStreamNullException::class, IOException::class)
    fun copyCacheFile(cacheFileName: String, imageUri: Uri): File {
        val contentResolver: ContentResolver = context.contentResolver
        val cacheFile = File(context.cacheDir, cacheFileName)
        FileOutputStream(cacheFile).use { fileOutputStream ->
            (contentResolver.openInputStream(imageUri)
                ?: throw OpenInputStreamNullException())
            .use { inputStream ->
                val inputStreamSize = imageUri.length(contentResolver)
                if (!Utils.isDeviceStorageAvailable(inputStreamSize)) {
                    throw DeviceStorageUnavailableException()
                }
                inputStream.copyTo(fileOutputStream)
            }
        }
        return cacheFile
    }

    /**
     * Only the "stop" conflict strategy leads to a check; any other value returns at once without
     * a network call. Under "stop", a remote copy with the same MD4 hash throws
     * RemoteFileExistsException.
     */
    @Throws(RemoteFileExistsException::class)
    suspend fun checkRemoteFileExists(destPath: String, file: File) {
        val conflictFilesStrategy = configRepository.getBackupConfig().conflictFilesStrategy
        when (conflictFilesStrategy) {
            "stop" -> {
                // do nothing
            }

            else -> {
                return
            }
        }

        if (isRemoteFileExists(destPath, file)) {
            throw RemoteFileExistsException(destPath, file)
        }
    }

    /**
     * The remote path is root id, configured backup folder and destPath, joined by slashes; an
     * empty destPath checks the backup folder itself. A match requires the same name and a hash
     * equal to the local MD4 hash, with a null local hash compared as an empty string.
     */
    private suspend fun isRemoteFileExists(destPath: String, file: File): Boolean {
        val referencePath = configRepository.getRemoteBackupFolderPath()
        checkRootFolderId()
        val pathRef = "$rootFolderFileId/$referencePath"
        val remotePath = if (destPath.isEmpty()) pathRef else "$pathRef/$destPath"

        val result = getFileInfo(remotePath, file.name)
        if (result is NetworkResult.Success && result.data.hash == Utils.getMD4Hash(file).orEmpty()) {
            return true
        }

        return false
    }

    /**
     * Calls made with isCheckingOnDefault = false always refetch. A failed request, or a null or
     * empty first id, leaves the previous value, possibly "default", unchanged.
     */
    suspend fun checkRootFolderId(isCheckingOnDefault: Boolean = true) {
        // if rootFolderFileId is already set, return directly
        if (isCheckingOnDefault && rootFolderFileId != "default") {
            return
        }

        // else set the value as first rootFolderFileId in request
        val result = getRootFolderList()
        if (result is NetworkResult.Success) {
            result.data.firstRootFolderFileID?.let {
                if (it.isNotEmpty()) {
                    rootFolderFileId = it
                }
            }
        }
    }

    /**
     * Returns epoch seconds. Media-store DATE_MODIFIED is in seconds and is scaled to
     * milliseconds, e.g. 1,000 s becomes 1,000,000 ms; the "last_modified" column is taken as
     * milliseconds already. A zero is then replaced by the EXIF time and finally by the current
     * clock, and the result is divided back to seconds.
     */
    private fun getLastModifiedTime(srcUri: Uri): Long {
        var lastModifiedTime = when {
            Utils.isPhotoPickerUri(srcUri) -> {
                // Photo-picker uris carry the media id as their last path segment, so the lookup
                // runs against the images collection by _ID instead of the picker uri.
                val imageId = srcUri.pathSegments.last()
                getLastModifiedTimeWithColumnName(
                    context = context,
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    columnName = MediaStore.MediaColumns.DATE_MODIFIED,
                    selection = "${MediaStore.MediaColumns._ID}=?",
                    selectionArgs = arrayOf(imageId)
                ) * 1000L
            }
            srcUri.authority == "media" -> {
                getLastModifiedTimeWithColumnName(
                    context = context,
                    uri = srcUri,
                    columnName = MediaStore.MediaColumns.DATE_MODIFIED
                ) * 1000L
            }
            else -> {
                getLastModifiedTimeWithColumnName(
                    context = context,
                    uri = srcUri,
                    columnName = "last_modified"
                )
            }
        }

        if (lastModifiedTime == 0L) {
            Utils.getExifTakenTime(context, srcUri, false)?.let {
                // The EXIF time is converted with the current zone offset, not the offset in
                // effect when the photo was taken.
                lastModifiedTime = it.toEpochSecond(OffsetDateTime.now().offset) * 1000L
            }
        }

        if (lastModifiedTime == 0L) {
            lastModifiedTime = System.currentTimeMillis()
        }

        return lastModifiedTime / 1000L
    }

    /**
     * The service is resolved when createFolder is called, not when the flow is collected, so an
     * address change in between is not seen by this flow.
     */
    fun createFolder(folderId: String, path: String): Flow<NetworkResult<FileModel>> {
        val beeDriveService = getBeeDriveService(address)

        return flow {
            emit(
                safeApiCall {
                    createFolderRequest(
                        folderId = folderId,
                        path = path,
                        service = beeDriveService,
                    )
                }
            )
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Every alias change also passes the new full address to the certificate verifier, so both
     * stay in step.
     */
    private fun setAlias(alias: String) {
        this.alias = alias
        get<BeeDriveCertificateVerifier>().setUserInputAddress(address)
    }

    fun setAccessToken(accessToken: String) {
        this.accessToken = accessToken
    }

    /**
     * Clears all relay records first, so pairing resolves the address afresh; the token comes from
     * the stored QR result.
     */
    suspend fun genParing(): Flow<NetworkResult<GetPairingData>> {
        RelayUtil.clearAllRelayRecords()

        val token = qrCodeResultObj.token
        val deviceName = Utils.getDeviceName(context)

        val beeDriveService = getBeeDriveService(address)
        return flow {
            emit(
                safeApiCall {
                    genParingRequest(
                        service = beeDriveService,
                        name = deviceName,
                        token = token,
                    )
                }
            )
        }.flowOn(Dispatchers.IO)
    }

    suspend fun getServerInfo(): NetworkResult<ServerInfoData> {
        val beeDriveService = getBeeDriveService(address)
        return safeApiCall { getServerInfoResponse(beeDriveService) }
    }

    /**
     * On success, the returned destination, or the default backup path when it is null, is saved
     * as the remote backup folder before the result reaches the collector.
     */
    fun getBackupFolderPathFromSession(isBeeDrop: Boolean): Flow<NetworkResult<GetSessionData>> {
        val beeDriveService = getBeeDriveService(address)
        return flow {
            val result = safeApiCall {
                backupFolderPathFromSessionRequest(
                    isBeeDrop = isBeeDrop,
                    service = beeDriveService,
                )
            }
            emit(result)
        }.onEach {
            if (it is NetworkResult.Success) {
                configRepository.setRemoteBackupFolder(it.data.destination ?: getDefaultRemoteBackupPath())
            }
        }.flowOn(Dispatchers.IO)
    }

    fun createSession(destination: String, isBeeDrop: Boolean): Flow<NetworkResult<CreateSessionData>> {
        val beeDriveService = getBeeDriveService(address)
        return flow {
            emit(
                safeApiCall {
                    createSessionRequest(
                        isBeeDrop = isBeeDrop,
                        service = beeDriveService,
                        destination = destination,
                    )
                }
            )
        }.flowOn(Dispatchers.IO)
    }

    fun updateSession(destination: String, isBeeDrop: Boolean): Flow<NetworkResult<UpdateSessionData>> {
        val beeDriveService = getBeeDriveService(address)
        return flow {
            emit(
                safeApiCall {
                    updateSessionResponse(
                        isBeeDrop = isBeeDrop,
                        service = beeDriveService,
                        destination = destination,
                    )
                }
            )
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Wraps getFileList with the default sorting rule in a single-emission flow on the IO
     * dispatcher.
     */
    fun getFileListFlow(path: String): Flow<NetworkResult<FileListModel>> {
        return flow {
            emit(getFileList(path))
        }.flowOn(Dispatchers.IO)
    }

    suspend fun getFileList(path: String, sortingRule: SortingRule = SortingRule.default): NetworkResult<FileListModel> {
        val beeDriveService = getBeeDriveService(address)
        return safeApiCall {
            getFileListResponse(
                path = path,
                sortingRule = sortingRule,
                service = beeDriveService,
            )
        }
    }

    /**
     * Addresses the item as "id:<path>" or "id:<path>/<fileName>" and calls the service directly;
     * isRemoteFileExists uses it for name lookups inside a folder.
     */
    private suspend fun getFileInfo(path: String, fileName: String? = null): NetworkResult<FileModel> {
        val beeDriveService = getBeeDriveService(address)

        val additional = if (fileName != null) {
            "id:$path/$fileName"
        } else {
            "id:$path"
        }
        return safeApiCall { beeDriveService.fileInfo(path = additional, accessToken = this.accessToken, dsId = this.dsId) }
    }

    suspend fun getFileInfo(fileID: String): NetworkResult<FileModel> {
        val beeDriveService = getBeeDriveService(address)
        return safeApiCall {
            getFileInfoResponse(
                fileId = fileID,
                service = beeDriveService,
            )
        }
    }

    /**
     * Uses rootFolderFileId as currently set without calling checkRootFolderId, so callers must
     * resolve it beforehand.
     */
    private suspend fun getPhotoList(backupTaskDestPath: String, limit: Int): NetworkResult<PhotoListModel> {
        val beeDriveService = getBeeDriveService(address)
        return safeApiCall {
            beeDriveService.photoList(
                path = "id:$rootFolderFileId/$backupTaskDestPath",
                dsId = this.dsId,
                accessToken = this.accessToken,
                limit = limit,
            )
        }
    }

    /**
     * Not wrapped in safeApiCall, so transport exceptions reach the caller. The files argument is
     * a JSON array holding one "id:<fileId>" entry, and it uses the DownloadFile service type.
     */
    suspend fun doFileDownload(fileId: String): Response<ResponseBody> {
        val beeDriveService = getBeeDriveService(address, BeeDriveServiceType.DownloadFile)
        return beeDriveService.downloadFile(
            files = Gson().toJson(arrayOf("id:$fileId")),
            dsId = this.dsId,
            accessToken = this.accessToken,
        )
    }

    /**
     * Targets the address passed in rather than the current one, and sends the app's stored mobile
     * id, which genAndSaveUUID creates if needed.
     */
    fun doUnpair(address: String): Flow<Response<ResponseBody>> {
        val beeDriveService = getBeeDriveService(address)
        return flow {
            emit(
                beeDriveService.delete(
                    dsId = this@PSSDRepository.dsId,
                    accessToken = this@PSSDRepository.accessToken,
                    mobileId = Prefs.genAndSaveUUID(context),
                )
            )
        }.flowOn(Dispatchers.IO)
    }

    suspend fun getDeviceHealth(): Flow<NetworkResult<DeviceHealthData>> {
        val beeDriveService = getBeeDriveService(address)
        return flow {
            emit(
                safeApiCall {
                    deviceHealthRequest(
                        service = beeDriveService,
                    )
                }
            )
        }.flowOn(Dispatchers.IO)
    }

    /**
     * Wraps a one-shot device-info request in BeeDriveInfoFlow together with this repository.
     */
    suspend fun getBeeDriveInfo(): Flow<String> {
        val beeDriveService = getBeeDriveService(address)
        return BeeDriveInfoFlow(
            source = flow { emit(safeApiCall { beeDriveService.deviceInfoRequest() }) },
            repository = this,
        )
    }

    fun getImageThumbnail(fileId: String, size: ThumbnailUtil.GetThumbSize): Flow<InputStream?> {
        val beeDriveService = getBeeDriveService(address)
        return getImageThumbnailStream(fileId, size, beeDriveService).flowOn(Dispatchers.IO)
    }

    /**
     * Resolves the root id first, then targets the configured backup folder as
     * "id:<root>/<folder>".
     */
    suspend fun reorgMedia(): NetworkResult<ReorgMediaData> {
        checkRootFolderId()
        val beeDriveService = getBeeDriveService(address)

        val rootFolderFileId: String = rootFolderFileId
        val destination: String = configRepository.getRemoteBackupFolderPath()
        val path = "id:$rootFolderFileId/$destination"

        return safeApiCall {
            reorgMediaResponse(
                service = beeDriveService,
                path = path,
            )
        }
    }

    suspend fun getReorgStatus(taskId: String): NetworkResult<GetReorgStatusData> {
        val beeDriveService = getBeeDriveService(address)

        return safeApiCall {
            beeDriveService.getReorgStatus(
                dsId = dsId,
                accessToken = accessToken,
                taskId = taskId,
            )
        }
    }

    /*
    * Parse Redirect link only for no Google Service Device, (GMS - Google Mobile Service)
    * */
    fun parseRedirectLinkForNoGMS(url: String): String {
        // Runs a blocking request on the calling thread. Only a 302 response is accepted and its
        // Location header returned; any other status throws IllegalStateException.
        val okHttpClient = get<OkHttpClient>()
        okHttpClient.newCall(
            Request.Builder()
                .url(url)
                .build()
        )
        .execute()
        .use { response ->
            return if (response.code == 302) {
                response.header("location")!!
            } else {
                throw IllegalStateException("Redirect link failed")
            }
        }
    }

    /**
     * Loads alias, dsId and token from the saved connection config; the parameter shadows the
     * injected configRepository.
     */
    suspend fun setConfig(configRepository: ConfigRepository) {
        val configs = configRepository.getConnectionConfig()
        setAlias(configs.qcAlias)
        dsId = configs.dsId
        accessToken = configs.accessToken
    }

    /**
     * Sets alias and dsId from the QR result but leaves accessToken as it was; genParing later
     * reads the stored object's token.
     */
    fun setQRCodeResultObj(resultObj: QRCodeResultObj) {
        this.qrCodeResultObj = resultObj
        setAlias(this.qrCodeResultObj.qcAlias)
        dsId = this.qrCodeResultObj.dsId
    }

    /**
     * Uses the root folder listing as the probe: success counts only with at least one item, and
     * an API error returns whatever isErrorCodeDueToUnpaired reports for its code.
     */
    suspend fun checkConnectionFromBeeDrive(): Boolean {
        val result = getRootFolderList()
        return when (result) {
            is NetworkResult.Failure.HttpError -> false
            is NetworkResult.Failure.ApiError -> {
                result.webApiErrorCode.isErrorCodeDueToUnpaired()
            }
            is NetworkResult.Failure.Exception -> false
            is NetworkResult.Success -> result.data.items.isNotEmpty()
        }
    }

    /**
     * Releases the pooled service instance registered under the current address.
     */
    fun releaseRetrofit() {
        get<BeeDriveServicePool>().releaseBeeDriveService(address)
    }

    /**
     * Drops only the relay record keyed by the current alias, unlike genParing, which clears all
     * records.
     */
    fun clearResolvedAddress() {
        RelayUtil.clearRelayRecord(RelayRecordKey.getInstance(alias, true))
    }

    /**
     * Clears cached files and the stored device health snapshot together.
     */
    fun clearAllCache() {
        cacheFileManager.clearAllCache()
        Prefs.saveDeviceHealth(context, null)
    }

    fun saveDeviceHealthCache(data: DeviceHealthData) {
        Prefs.saveDeviceHealth(context, data)
    }

    fun getDeviceHealthCache(): DeviceHealthData? {
        return Prefs.getDeviceHealth(context)
    }

    /**
     * Maps each listed photo to a model and keeps the server's total; any failure yields null.
     */
    suspend fun getThumbnailsInfo(destination: String, limit: Int): ThumbnailsInfo? =
        when (val result = getPhotoList(destination, limit)) {
            is NetworkResult.Success -> {
                val photoListModel = result.data
                val list = photoListModel.items.map { photoItem ->
                    photoItem.toPhotoModel()
                }
                val total = photoListModel.total
                ThumbnailsInfo(list, total)
            }
            else -> null
        }

    /**
     * The Koin qualifier is the service type, and the address is passed as a definition parameter,
     * so instances differ per type and address.
     */
    private fun getBeeDriveService(address: String, beeDriveServiceType: BeeDriveServiceType = BeeDriveServiceType.Normal): BeeDriveService {
        val qualifier = named(beeDriveServiceType)
        return get(qualifier = qualifier) {
            parametersOf(address)
        }
    }

    /**
     * Requests at most one item because only the server's total matters; any failure counts as "no
     * media".
     */
    suspend fun hasPhotoOrVideoInBackupFolder(destination: String): Boolean {
        val beeDriveService = getBeeDriveService(address)

        val result = safeApiCall {
            beeDriveService.photoList(
                path = "id:$rootFolderFileId/$destination",
                dsId = this.dsId,
                accessToken = this.accessToken,
                limit = 1,
            )
        }

        return when(result) {
            is NetworkResult.Success -> (result.data.total > 0)
            else -> false
        }
    }
}
