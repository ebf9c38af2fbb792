/*
 * Gson-mapped error part of a web API response, with predicates comparing the nullable code to
 * fixed values; a null code matches none.
 */
package com.zalvono.pssd.datasource.remote.base

import com.google.gson.annotations.SerializedName

/**
 * Error part of a web API response.
 */
data class WebApiError(
    @SerializedName(value = "code") val code: Int? = null,
    @SerializedName(value = "line") val line: Int? = null,
    @SerializedName(value = "message") val message: String? = null
) {
    fun isPathNameIssueErrorCode(): Boolean {
        // Includes isDriveErrorNameInvalid, so every name-invalid error also counts as a path-name
        // issue.
        return isDriveErrorNameInvalid() || code == 1035 || code == 1034
    }

    fun isNoAvailableStorage(): Boolean {
        return code == 1014
    }

    fun isDriveErrorNameInvalid(): Boolean {
        return code == 1032
    }

    fun isSessionAlreadyCreated(): Boolean {
        return code == 119
    }
}
