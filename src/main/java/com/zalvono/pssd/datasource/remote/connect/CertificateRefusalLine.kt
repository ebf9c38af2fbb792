package com.zalvono.pssd.datasource.remote.connect

import com.zalvono.pssd.datasource.remote.base.describeForLog

/** Number of leading characters of a fingerprint shown in log lines. */
private const val SHORT_FINGERPRINT_LENGTH = 8

/**
 * null prints "none"; values shorter than eight characters are kept whole.
 */
private fun String?.shortened(): String = this?.take(SHORT_FINGERPRINT_LENGTH) ?: "none"

/**
 * Builds the diagnostic line for a refused certificate, with shortened fingerprints.
 * [connectivity] is logged as "unresolved" when null.
 */
fun certificateRefusalLine(
    clientName: String,
    requestedPath: String,
    connectivity: Int?,
    presented: String?,
    expected: List<String>,
    standardValidation: Boolean,
    downgraded: Boolean,
    throwable: Throwable,
): String {
    // Compared on full fingerprints before shortening, so two sharing the first eight characters
    // do not match.
    val match = presented != null && expected.contains(presented)
    return "$CERTIFICATE_LOG_TAG: [$clientName] $requestedPath refused the certificate: " +
        "connectivity=${connectivity ?: "unresolved"}, " +
        "presented=${presented.shortened()}, " +
        "expected=${expected.map { it.shortened() }}, match=$match, " +
        "standardValidation=$standardValidation, " +
        "downgraded=$downgraded, " +
        "exception=${throwable.describeForLog()}"
}
