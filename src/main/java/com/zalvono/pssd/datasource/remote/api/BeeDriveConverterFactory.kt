/*
 * Tells Retrofit how to turn request parameters into strings. Values are JSON-encoded with Gson,
 * unless the parameter carries NoJsonString, in which case its plain toString text is used.
 */
package com.zalvono.pssd.datasource.remote.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type
import retrofit2.Converter
import retrofit2.Retrofit

class BeeDriveConverterFactory : Converter.Factory() {
    private val gson = GsonBuilder().create()
    private val noJsonConvert = NoGsonParameterConverter()
    private val jsonConvert = GsonParameterConverter(gson)
    override fun stringConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<*, String>? {
        if (annotations.filterIsInstance(NoJsonString::class.java).isNotEmpty()) {
            return noJsonConvert
        } else {
            return jsonConvert
        }
    }

    class NoGsonParameterConverter : Converter<Any?, String> {
        /**
         * A null value becomes an empty string, not the text null.
         */
        override fun convert(value: Any?) = value?.toString().orEmpty()
    }

    class GsonParameterConverter(val gson: Gson) :
        Converter<Any?, String> {
        /**
         * A null value is written as the JSON literal null.
         */
        override fun convert(value: Any?): String = this.gson.toJson(value)
    }
}
