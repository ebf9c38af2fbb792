package com.zalvono.pssd.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvono.pssd.model.BeeFile

/** Base of the Room column converters: one [Gson] that also writes and reads a [BeeFile]'s type and open way. */
open class GsonConverter {
    protected val gson: Gson = GsonBuilder()
        .registerTypeHierarchyAdapter(BeeFile.FileType::class.java, BeeFileTypeAdapter())
        .registerTypeHierarchyAdapter(BeeFile.OpenWay::class.java, BeeFileOpenWayAdapter())
        .create()
}
