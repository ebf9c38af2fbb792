/*
 * Stores a [BeeFile.FileType] in JSON as the runtime class name of the value and turns that name
 * back into the matching instance on read.
 */
package com.zalvono.pssd.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalvono.pssd.model.BeeFile

/**
 * Type Adapter that allow Gson to serializing and deserializing [BeeFile.FileType] into [String] in Json.
 */
class BeeFileTypeAdapter: TypeAdapter<BeeFile.FileType?>() {

  override fun write(out: JsonWriter, value: BeeFile.FileType?) {
    // A null value writes nothing.
    if (value != null) {
      out.value(value.javaClass.name) ?: BeeFile.FileType.File.javaClass.name
    }
  }

  override fun read(reader: JsonReader): BeeFile.FileType {
    // Each of the five known class names maps to its own instance; any other string reads as File.
    return when (reader.nextString()) {
          BeeFile.FileType.Folder.javaClass.name -> BeeFile.FileType.Folder
          BeeFile.FileType.File.javaClass.name -> BeeFile.FileType.File
          BeeFile.FileType.Image.javaClass.name -> BeeFile.FileType.Image
          BeeFile.FileType.Video.javaClass.name -> BeeFile.FileType.Video
          BeeFile.FileType.Apk.javaClass.name -> BeeFile.FileType.Apk
          else -> BeeFile.FileType.File
        }
  }

}
