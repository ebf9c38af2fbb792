/*
 * Gathers stateless Android helpers used across the app: API-level checks, window size, path and
 * file-name string handling, file-size and version formatting, EXIF capture-time reading, MD4 file
 * hashing, network transport checks, and Intent builders that open other apps or system screens.
 * Everything sits in a singleton object with no mutable state, so calls can come in any order. The
 * Intent helpers differ in how they handle a missing target: some check resolveActivity first and
 * show a Toast or return false, while others call startActivity directly. The app-log launcher
 * assembles info sections and a developer section before opening the log settings screen.
 */
package com.zalvono.pssd.util

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.Settings
import android.util.Size
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.compose.ui.geometry.Offset
import androidx.core.content.pm.PackageInfoCompat
import androidx.exifinterface.media.ExifInterface
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.developer.DeveloperActivity
import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylib.util.IOUtils
import com.zalvono.sylibx.algorithm.md4.NativeMD4
import com.zalvono.sylibx.applog.syhttp3.SyLogUtil
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.data.CustomSection
import com.zalvono.sylibx.applog.ui.data.InfoSection
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.RoundingMode
import java.text.DecimalFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

object Utils {
    /**
     * Size of the chunk read per loop in getMD4HashFromStream; it limits memory per hash and has
     * no effect on the digest value.
     */
    private const val MD4_READ_BUFFER_SIZE = 10240

    /**
     * The comparison is inclusive, so on API 30 isSdk30 returns true and isSdk31 returns false.
     */
    private fun isSdkVersionAfter(versionCode: Int): Boolean = Build.VERSION.SDK_INT >= versionCode

    fun isSdk31(): Boolean = isSdkVersionAfter(Build.VERSION_CODES.S)

    fun isSdk30(): Boolean = isSdkVersionAfter(Build.VERSION_CODES.R)

    fun isSdk29(): Boolean = isSdkVersionAfter(Build.VERSION_CODES.Q)

    @Suppress("unused")
    fun isSdk28(): Boolean = isSdkVersionAfter(Build.VERSION_CODES.P)

    @Suppress("DEPRECATION")
    fun getWindowSize(context: Context?): Size {
        // A null context, or a service that is not a WindowManager, gives Size(0, 0), so callers
        // must allow for a zero size.
        val windowManager = getWindowManager(context) ?: return Size(0, 0)

        // API 30 and up reads the bounds of the current window metrics; older versions fall back
        // to the deprecated default-display size.
        return if (isSdk30()) {
            getWindowSizeForNewApi(windowManager)
        } else {
            getWindowSizeForOldApi(windowManager)
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getWindowSizeForNewApi(windowManager: WindowManager): Size {
        val windowMetrics = windowManager.currentWindowMetrics
        return Size(windowMetrics.bounds.width(), windowMetrics.bounds.height())
    }

    @Suppress("DEPRECATION")
    private fun getWindowSizeForOldApi(windowManager: WindowManager): Size {
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        return Size(point.x, point.y)
    }

    private fun getWindowManager(context: Context?): WindowManager? =
        context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager

    /**
     * Walks backward from the second-to-last slash segment and skips empty ones, e.g. "a/b//c.txt"
     * splits to [a, b, "", c.txt] and yields "b"; a path with no slash, such as "file.txt", yields
     * "".
     */
    fun getFolderName(filePath: String): String {
        val splitArray = filePath.split("/").toTypedArray()
        var i = splitArray.size - 2
        var resultString = ""
        while (i >= 0 && resultString.isEmpty()) {
            resultString = splitArray[i]
            i--
        }
        return resultString
    }

    /**
     * Both checks must pass: the authority must be exactly "media" and one path segment must name
     * the photo picker provider.
     */
    fun isPhotoPickerUri(uri: Uri): Boolean =
        uri.authority == "media" && uri.pathSegments.contains("com.android.providers.media.photopicker")

    /**
     * Reads DateTimeOriginal when isOriginal is true, otherwise DateTime, and returns null when
     * the tag is absent or anything fails, because every Throwable is swallowed.
     */
    fun getExifTakenTime(context: Context, fileUri: Uri, isOriginal: Boolean): LocalDateTime? {
        var takenTime: LocalDateTime? = null

        val exifTag = if (isOriginal) {
            ExifInterface.TAG_DATETIME_ORIGINAL
        } else {
            ExifInterface.TAG_DATETIME
        }

        var pfd: ParcelFileDescriptor? = null
        try {
            pfd = context.contentResolver.openFileDescriptor(fileUri, "r")
            if (pfd != null) {
                val exif = ExifInterface(pfd.fileDescriptor)
                val attribute = exif.getAttribute(exifTag)

                if (attribute != null) {
                    // EXIF date tags use colons in the date part, so the default ISO parser would
                    // reject them; a value that does not fit this pattern throws and ends in null.
                    val formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
                    takenTime = LocalDateTime.parse(attribute, formatter)
                }
            }
        } catch (_: Throwable) {
        } finally {
            // Closes the descriptor on every path, including after a parse failure, so no file
            // handle leaks.
            IOUtils.closeSilently(pfd)
        }

        return takenTime
    }

    @Suppress("unused")
    fun getUUID(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Builds a single-item send intent and shows it in a chooser titled by title; if no app can
     * receive it, a Toast with the no-share message appears instead.
     */
    fun startActivityForSend(context: Context, mimeType: String, uri: Uri, title: String = context.getString(
        R.string.file_action_send_a_copy
    )) {
        val intent = provideSendIntentWithType(uri, mimeType)
        val errMsg = context.getString(R.string.no_third_party_app_to_share)
        launchThirdPartyAppChooser(intent, context, title, errMsg)
    }

    fun startActivityForSend(context: Context, mimeType: String, uriList: List<Uri>, title: String = context.getString(
        R.string.file_action_send_a_copy
    )) {
        val intent = provideSendIntentWithType(uriList, mimeType)
        val errMsg = context.getString(R.string.no_third_party_app_to_share)
        launchThirdPartyAppChooser(intent, context, title, errMsg)
    }

    /**
     * Checks resolveActivity before starting, so a missing handler gives a Toast rather than an
     * ActivityNotFoundException.
     */
    private fun launchThirdPartyAppChooser(intent: Intent, context: Context, title: String, errMsg: String) {

        // Check availability of the intent
        if (intent.resolveActivity(context.packageManager) != null) {
            val chooser = Intent.createChooser(intent, title)
            context.startActivity(chooser)
        } else {
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun provideSendIntentWithType(uri: Uri, mimeType: String): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = mimeType
        // Putting the URI in ClipData as well as EXTRA_STREAM lets FLAG_GRANT_READ_URI_PERMISSION
        // reach the receiving app.
        intent.clipData = ClipData.newRawUri("", uri)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /**
     * The multi-item variant sets only EXTRA_STREAM as an ArrayList and no ClipData.
     */
    private fun provideSendIntentWithType(uriList: List<Uri>, mimeType: String): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uriList))
        intent.type = mimeType
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    fun removeLastQueryUrl(redirectUrl: String): String {
        val array = redirectUrl.split('/')
        val count = redirectUrl.count { it == '/' }
        return array.take(count).joinToString("/")
    }

    /**
     * A null size gives "-". Otherwise the value is scaled by powers of 1024 and rounded HALF_UP.
     * Number formatting follows the default locale, so the decimal separator can vary.
     */
    fun getFileSizeStringByBytes(sizeInBytes: Long?, dropFraction: Boolean = false): String {
        if (sizeInBytes == null) {
            return "-"
        }

        // Formats only the byte case, which never has a fraction; grouping is off, so 1023 prints
        // as "1023 B".
        val df = DecimalFormat().apply {
            roundingMode = RoundingMode.HALF_UP
            maximumFractionDigits = 0 // for non fractional part
            minimumFractionDigits = 0  //for non fractional part
            isGroupingUsed = false
        }

        // With two digits, 1536 bytes becomes 1536 / 1024.0 = 1.5, printed as "1.50 KB". With
        // dropFraction the same value rounds HALF_UP to "2 KB".
        val fractionDigit = if (dropFraction) 0 else 2
        val fmt = DecimalFormat().apply {
            roundingMode = RoundingMode.HALF_UP
            maximumFractionDigits = fractionDigit
            minimumFractionDigits = fractionDigit
            isGroupingUsed = false
        }

        // Each branch divides by the unit that makes the result at least 1; negative sizes fall
        // into the first branch, e.g. -5 gives "-5 B".
        return when {
            sizeInBytes < 1024L -> df.format(sizeInBytes) + " B" // B
            sizeInBytes < 1048576L -> fmt.format(sizeInBytes / 1024.0) + " KB" // KB
            sizeInBytes < 1073741824L -> fmt.format(sizeInBytes / 1048576.0) + " MB" // MB
            sizeInBytes < 1099511627776L -> fmt.format(sizeInBytes / 1073741824.0) + " GB" // GB
            sizeInBytes < 1125899906842624L -> fmt.format(sizeInBytes / 1099511627776.0) + " TB" // TB
            else -> fmt.format(sizeInBytes / 1125899906842624.0) + " PB" // PB
        }
    }

    /**
     * Looks for the dot only in the last path segment, so "dir.v2/file" gives "" and "a.tar.gz"
     * gives "gz". A name ending in "." also gives "".
     */
    fun getFileExtension(filePath: String): String {
        val lastDotIndex = getNameFromPath(filePath).lastIndexOf(".")
        return if (lastDotIndex == -1) "" else getNameFromPath(filePath).substring(lastDotIndex + 1)
    }

    /**
     * With no slash, lastIndexOf returns -1 and the whole path is returned.
     */
    fun getNameFromPath(path: String): String {
        return path.substring(path.lastIndexOf("/") + 1)
    }

    fun getPermissionSettingIntent(context: Context): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        return intent
    }

    fun openAppPermissionSetting(context: Context) {
        val intent = getPermissionSettingIntent(context)
        context.startActivity(intent)
    }

    fun createUploadPickerIntent(isUploadPhoto: Boolean = false): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        if (isUploadPhoto) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return intent
    }

    fun getDeviceName(context: Context): String {
        // device_name might be null when the user doesn't set it;
        // fall back to the bluetooth name, then to the model name.
        var deviceName = Settings.Global.getString(context.contentResolver, "device_name") ?: ""
        // A device name equal to the model is treated like an empty one, so a Bluetooth name is
        // preferred when it exists.
        if (deviceName.isEmpty() || deviceName == Build.MODEL) {
            val btName = Settings.Global.getString(context.contentResolver, "bluetooth_name")
            deviceName = if (btName.isNullOrEmpty()) {
                Build.MODEL
            } else {
                btName
            }
        }

        return deviceName
    }

    fun getDisplayAppVersion(context: Context?): String {
        if (context == null) return "-"

        try {
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (pkgInfo != null) {
                // The version code is zero-padded to three digits, e.g. name "1.2" with code 7
                // gives "1.2-007", while code 1234 gives "1.2-1234".
                return String.format(
                    Locale.getDefault(),
                    "%s-%03d",
                    pkgInfo.versionName,
                    PackageInfoCompat.getLongVersionCode(pkgInfo)
                )
            }
        } catch (_: PackageManager.NameNotFoundException) {
            // do nothing
        }

        return "-"
    }

    fun isDeviceStorageAvailable(fileLength: Long): Boolean {
        // A length of -1 skips the space check and reports that storage is available.
        if (fileLength == -1L) {
            return true
        }

        val availableSize: Long = StatFs(Environment.getExternalStorageDirectory().path).availableBytes
        // Requires strictly more free bytes than the file length on the external storage volume,
        // so an exact fit returns false.
        return availableSize > fileLength
    }

    fun openBrowserUrl(context: Context, url: String): Boolean {
        val uri = Uri.parse(url)
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            // CLEAR_TASK also clears any existing task of the target.
            if (context !is Activity) {
                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * Returns null if the file cannot be opened or hashing fails. The stream is closed both here
     * and inside getMD4HashFromStream.
     */
    fun getMD4Hash(inputFile: File): String? {
        try {
            FileInputStream(inputFile).use { fis ->
                return getMD4HashFromStream(fis)
            }
        } catch (e: Exception) {
            //do nothing
        }
        return null
    }

    fun getMD4HashFromStream(ipt: InputStream): String? {
        try {
            val digest = NativeMD4()

            var bytesRead: Int
            val buffer = ByteArray(MD4_READ_BUFFER_SIZE)

            // use closes the stream passed in by the caller, so the stream cannot be reused after
            // hashing.
            ipt.use { inputStream ->
                while ((inputStream.read(buffer, 0, buffer.size).also { bytesRead = it }) != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }

            val digestBytes = digest.digest()
            val sb = StringBuilder()
            for (b in digestBytes) {
                // Each digest byte becomes two lowercase hex digits; a negative byte is formatted
                // unsigned, e.g. -1 becomes "ff".
                sb.append(String.format(Locale.US, "%02x", b))
            }
            return sb.toString()
        } catch (e: Exception) {
            //do nothing
        }
        return null
    }

    /**
     * A character class matching any of < > : " / \ | ? * once.
     */
    private const val INVALID_FILE_NAME_REGEX = "[<>:\"/\\\\|?*]"

    /**
     * Reports each offending character once, in first-seen order, e.g. "a?b?c:" gives "? :"; a
     * clean name gives "".
     */
    fun findInvalidFileNameChar(source: String): String = INVALID_FILE_NAME_REGEX.toRegex()
        .findAll(source).map { it.value }
        .distinct()
        .joinToString(" ")

    fun filterOutInvalidFileNameChar(source: String): String {
        val result = source.replace(INVALID_FILE_NAME_REGEX.toRegex(), "")
        // After the invalid characters are removed, each run of CR/LF becomes a single space, e.g.
        // "a/b\r\nc" becomes "ab c".
        return result.replace("""[\r\n]+""".toRegex(), " ")
    }

    // Normalizes a remote path to single backslashes, prefixed with "BeeDrive:\"
    fun unifyRemoteDisplayPath(relatedPath: String): String {
        // Runs of backslashes collapse to one, e.g. "/a//b/" becomes "\a\b\", then the ends are
        // trimmed to "a\b" before the prefix is added.
        var result = relatedPath.replace("/", "\\")
        result = result.replace("""\\+""".toRegex(), "\\\\")

        if (result.startsWith('\\')) {
            result = result.substring(1)
        }
        if (result.endsWith('\\')) {
            result = result.dropLast(1)
        }
        // The prefix is checked after collapsing, so an input that already has it is not prefixed
        // twice; empty input results in the bare prefix.
        if (!result.startsWith("BeeDrive:\\")) {
            result = "BeeDrive:\\$result"
        }
        return result
    }

    /**
     * Returns the last non-empty slash segment after stripping invalid characters, e.g. "a/b/"
     * gives "b" and "a/b.txt" gives "b.txt".
     */
    @Suppress("unused")
    fun getLastFolderName(filePath: String): String {
        val split = filePath.split("/")
        for (i in split.lastIndex downTo 0) {
            if (split[i].isNotEmpty()) {
                return filterOutInvalidFileNameChar(split[i])
            }
        }
        return ""
    }

    fun getNetworkCapabilities(context: Context): NetworkCapabilities? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetwork is null and the capabilities lookup returns null;
        // the transport checks below then report false.
        return connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    }

    @Suppress("unused")
    fun hasNetworkFromWifi(context: Context): Boolean =
        getNetworkCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false

    /**
     * True when the active network uses either transport; other transports, such as Ethernet or
     * VPN-only, give false.
     */
    fun hasNetworkFromWifiOrCellular(context: Context): Boolean =
        getNetworkCapabilities(context)?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        } ?: false

    fun hasNetworkFromCellular(context: Context): Boolean =
        getNetworkCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false

    fun openWifiSetting(activity: Activity) {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        activity.startActivity(intent)
    }

    /**
     * The keep-screen-on flag only works while this window is visible, and clearing it lets the
     * normal screen timeout apply again.
     */
    @Suppress("SameParameterValue", "DEPRECATION")
    fun keepScreenLWakeUp(window: Window, isOpenLight: Boolean) {
        val bit = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        if (isOpenLight) {
            window.addFlags(bit)
        } else {
            window.clearFlags(bit)
        }
    }

    fun viewFile(context: Context, fileUri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Starts the viewer only after resolveActivity finds a handler, and reports whether it
        // did.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
            return true
        }

        return false
    }

    fun viewVideoByThirdParty(context: Context, uri: Uri) {
        val newIntent = Intent()
        newIntent.action = Intent.ACTION_VIEW
        // This starts the player without a resolve check, so a device with no video handler throws
        // ActivityNotFoundException to the caller.
        newIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        newIntent.setDataAndType(uri, "video/*")
        context.startActivity(newIntent)
    }

    @Suppress("unused")
    fun navigateToAppLogMainActivity(context: Context, synoURL: SynoURL?) {

        // The info sections are spread first and the developer section is passed last, which sets
        // their order on the log settings screen.
        val sections = getInfoSections(context, synoURL).toTypedArray()

        context.startActivity(
            SyLogUi.getLaunchSettingIntent(
                context,
                *sections,
                generateCustomSection(context)
            )
        )
    }

    private fun generateCustomSection(context: Context): CustomSection {
        val customSection = CustomSection("Developer")
        // FLAG_IMMUTABLE sets the required mutability on API 31 and up. With a fixed request code
        // and intent, each call updates the same PendingIntent instead of creating a new one.
        customSection.add("Developer tools", PendingIntent.getActivity(
            context, 0x1234, Intent(context, DeveloperActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        return customSection
    }

    private fun getInfoSections(context: Context, synoURL: SynoURL?): List<InfoSection> {
        val infoSectionList = mutableListOf<InfoSection>()

        val generalSection = InfoSection(context.getString(R.string.app_name)).apply {
            add(context.getString(R.string.version), getDisplayAppVersion(context))
        }
        infoSectionList.add(generalSection)

        // The general version section is always present; the connection section is added only when
        // synoURL is non-null.
        synoURL?.let {
            val connectionInfo = SyLogUtil.getConnectionInfo(synoURL)
            val connectionSection = InfoSection(context.getString(R.string.applog_str_connection)).apply {
                add(context.getString(R.string.applog_str_address), connectionInfo.address)
                add(context.getString(R.string.applog_str_type), connectionInfo.type)
            }
            infoSectionList.add(connectionSection)
        }

        return infoSectionList
    }

    fun openUrl(context: Context, url: String) {
        // There is no resolve check or catch, so a URL no app can open throws
        // ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun distance(p1: Offset, p2: Offset): Float {
        // Gives the Euclidean distance, e.g. (0,0) to (3,4) gives 5.
        return sqrt((p1.x - p2.x).pow(2) + (p1.y - p2.y).pow(2))
    }

    fun openDownloadManager(context: Context) {
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        // NEW_TASK lets this start from a context that is not an Activity; if no downloads app
        // resolves, a Toast appears instead.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val canOpen = intent.resolveActivity(context.packageManager) != null
        if (canOpen) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, R.string.no_download_manager_app_to_open, Toast.LENGTH_SHORT).show()
        }
    }
}
