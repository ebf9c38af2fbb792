// What the backup notifications show: the app's name and small icon, and the screen a new media folder leads to.
package com.zalvono.syphotobackup.core

import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

abstract class NotificationConfig(@StringRes val appNameRes: Int, @DrawableRes val smallIconRes: Int) {
    abstract fun getOnNewSourceFoundIntent(): Intent
}
