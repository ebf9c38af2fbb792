package com.zalvono.pssd.util

import com.google.gson.reflect.TypeToken
import com.zalvono.pssd.model.BeeFile

/**
 * A converter to convert list of [BeeFile] to string, and vice-versa.
 */
class BeeFileListConverter() : GsonConverter() {

  fun stringToBeeFileList(s: String?): List<BeeFile> {
    return try {
      // Any parse failure returns an empty list, so bad data looks the same as an empty list.
      gson.fromJson(s, object : TypeToken<List<BeeFile>>() {}.type)
    } catch (e: Exception) {
      emptyList()
    }
  }

  fun beeFileListToString(beeFile: List<BeeFile>): String? {
    return try {
      gson.toJson(beeFile)
    } catch (e: Exception) {
      // Returns null instead of throwing when serialization fails.
      null
    }
  }

}
