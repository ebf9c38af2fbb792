/*
 * Stores a [BeeFile.OpenWay] in JSON as the runtime class name of the value and maps that name
 * back to the matching instance on read.
 */
package com.zalvono.pssd.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalvono.pssd.model.BeeFile

/**
 * Type Adapter that allow Gson to serializing and deserializing [BeeFile.OpenWay] into [String] in Json.
 */
class BeeFileOpenWayAdapter: TypeAdapter<BeeFile.OpenWay?>() {

  override fun write(out: JsonWriter, value: BeeFile.OpenWay?) {
    // A null value writes nothing.
    if (value != null) {
      out.value(value.javaClass.name) ?: BeeFile.OpenWay.ThirdParty.javaClass.name
    }
  }

  override fun read(reader: JsonReader): BeeFile.OpenWay {
    // Any string other than the three known class names decodes to ThirdParty.
    return when (reader.nextString()) {
          BeeFile.OpenWay.GoToFolder.javaClass.name -> BeeFile.OpenWay.GoToFolder
          BeeFile.OpenWay.Lightbox.javaClass.name -> BeeFile.OpenWay.Lightbox
          BeeFile.OpenWay.ThirdParty.javaClass.name -> BeeFile.OpenWay.ThirdParty
          else -> BeeFile.OpenWay.ThirdParty
        }
  }

}
