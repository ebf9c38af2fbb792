package com.zalvono.pssd.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalvono.pssd.model.SortingDirection

/** Stores a [SortingDirection] by its serialization value and reads it back through [SortingDirection.from]. */
class SortingDirectionAdapter : TypeAdapter<SortingDirection?>() {

  override fun write(out: JsonWriter, value: SortingDirection?) {
    out.value(value?.serializationValue)
  }

  override fun read(reader: JsonReader): SortingDirection = SortingDirection.from(reader.nextString())
}
