package com.zalvono.pssd.datasource.remote.base

/**
 * A generic class that contains data and status of a web api response.
 *
 * @param T Type of the data
 * @see success whether the request succeeded; check it together with [error]
 */
import com.google.gson.annotations.SerializedName

/**
 * Setters are private, so only Gson fills these fields. success stays false when the JSON omits
 * it.
 */
open class WebApiResponse<T> {
    @SerializedName(value = "data") var data: T? = null
        private set

    @SerializedName(value = "error") var error: WebApiError? = null
        private set

    @SerializedName(value = "success") var success = false
        private set
}
