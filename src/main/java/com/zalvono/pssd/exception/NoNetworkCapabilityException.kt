/*
 * Unchecked exception whose fixed message reports a missing network capability.
 */
package com.zalvono.pssd.exception

class NoNetworkCapabilityException(
) : IllegalStateException("No network capability")
