// Working replacement: column converters of the relay record table (JSON for arrays and lists).
package com.zalvono.sylibx.syhttp3.relay.room

import com.google.gson.Gson
import java.net.URL

class RoomConverters {
    private val gson = Gson()

    fun fromStringArray(value: Array<String>?): String? = value?.let(gson::toJson)

    fun toStringArray(value: String?): Array<String>? = value?.let { gson.fromJson(it, Array<String>::class.java) }

    fun fromURL(value: URL?): String? = value?.toString()

    fun toURL(value: String?): URL? = value?.let { runCatching { URL(it) }.getOrNull() }

    fun fromStringList(value: List<String>?): String? = value?.let(gson::toJson)

    fun toStringList(value: String?): List<String>? = toStringArray(value)?.toList()
}
