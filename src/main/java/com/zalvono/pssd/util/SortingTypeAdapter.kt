package com.zalvono.pssd.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalvono.pssd.model.SortingType

/** Stores a [SortingType] by its serialization value and reads it back through [SortingType.from]. */
class SortingTypeAdapter : TypeAdapter<SortingType?>() {

  override fun write(out: JsonWriter, value: SortingType?) {
    out.value(value?.serializationValue)
  }

  override fun read(reader: JsonReader): SortingType = SortingType.from(reader.nextString())
}
