/*
 * Runtime permission helpers: permission sets chosen by API level, checks over arrays of
 * permissions, detection of Android 14 partial media access, persistable URI read grants, and a
 * two-case status type. Context extensions do the single checks, and a lifecycle effect refreshes
 * a MutablePermissionState when the screen comes back.
 */
package com.zalvono.pssd.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zalvono.pssd.ui.permission.MutablePermissionState

object PermissionUtil {
    val cameraPermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

    /**
     * A getter, so the array is rebuilt on every read. Android 13 and later split media access
     * into image and video permissions; older versions use the single storage permission.
     */
    val readExternalStoragePermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    /**
     * all on an empty map returns true, so no results counts as all granted.
     */
    fun areAllGranted(permissions: Map<String, Boolean>): Boolean = permissions.values.all { it }

    /**
     * Also true for an empty array.
     */
    fun hasPermission(context: Context, permissions: Array<String>): Boolean =
        permissions.all { context.checkPermission(it) }

    /**
     * Short-circuits below Android 14, where this permission doesn't exist, so no check is made
     * there.
     */
    fun hasReadMediaVisualUserSelectedPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            context.checkPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)

    /**
     * Android 14 partial access: the user picked some photos, so the full media permissions are not granted.
     */
    fun hasOnlyLimitedPhotoAccess(context: Context): Boolean =
        hasReadMediaVisualUserSelectedPermission(context) && !hasPermission(context, readExternalStoragePermissions)

    /**
     * Whether the system permission dialog can still appear, i.e. the user has not denied for good.
     */
    fun shouldShowSystemDialog(activity: Activity, permissions: Array<String>): Boolean =
        permissions.any { activity.shouldShowRationale(it) }

    /**
     * Each URI is handled on its own: a failure is swallowed by runCatching and the loop
     * continues.
     */
    fun grantPersistentReadPermissionForUris(context: Context, listUri: List<Uri>) {
        listUri.forEach { uri ->
            // Only document URIs offer a persistable grant; the others keep their temporary one.
            runCatching {
                // Asks only for a persistable read grant, never write.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }
}

/**
 * Sealed, so a when over the status is exhaustive with exactly two cases.
 */
sealed interface PermissionStatus {
    object Granted : PermissionStatus
    /**
     * shouldShowRationale carries the rationale flag from the denial.
     */
    data class Denied(val shouldShowRationale: Boolean) : PermissionStatus
}

/**
 * Compares with the single Granted object, so every Denied, whatever its flag, gives false.
 */
fun PermissionStatus.isGranted(): Boolean = this == PermissionStatus.Granted

fun Context.checkPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Activity.shouldShowRationale(permission: String): Boolean =
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)

/**
 * Walks the wrapper chain through baseContext until it finds an Activity; a chain that ends
 * without one, such as the application context, throws.
 */
fun Context.findActivity(): Activity {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    throw IllegalStateException("Permissions should be called in the context of an Activity")
}

/**
 * Refreshes the status when the user comes back, e.g. from the app settings.
 */
@Composable
fun PermissionLifecycleCheckerEffect(
    permissionState: MutablePermissionState,
    lifecycleEvent: Lifecycle.Event = Lifecycle.Event.ON_RESUME
) {
    // Keyed on permissionState, so a new state gets a new observer, and the DisposableEffect below
    // then swaps the registration.
    val observer = remember(permissionState) {
        // A status that is already Granted is never refreshed here, so the refresh runs only while
        // the permission is missing.
        LifecycleEventObserver { _, event ->
            if (event == lifecycleEvent && permissionState.status != PermissionStatus.Granted) {
                permissionState.refreshPermissionStatus()
            }
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // addObserver on a lifecycle that is already resumed replays the events up to the current
    // state, so an ON_RESUME check runs at once; onDispose stops the callbacks after leaving the
    // composition.
    DisposableEffect(lifecycle, observer) {
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}
