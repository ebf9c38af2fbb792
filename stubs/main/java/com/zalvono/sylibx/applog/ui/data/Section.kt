// Plain stand-in for the maker's log-screen sections: titled rows that the log screen lists.
package com.zalvono.sylibx.applog.ui.data

import android.app.PendingIntent
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

abstract class Section : Parcelable {
    abstract val title: String
}

@Parcelize
class InfoSection(
    override val title: String,
    internal val keys: ArrayList<String> = ArrayList(),
    internal val values: ArrayList<String> = ArrayList(),
) : Section() {
    fun add(key: String, value: String) {
        keys += key
        values += value
    }
}

/** Rows that fire their PendingIntent when tapped. */
@Parcelize
class CustomSection(
    override val title: String,
    internal val labels: ArrayList<String> = ArrayList(),
    internal val intents: ArrayList<PendingIntent> = ArrayList(),
) : Section() {
    fun add(label: String, intent: PendingIntent) {
        labels += label
        intents += intent
    }
}
