/*
 * Unchecked exception with the fixed message "OpenInputStreamNull" and no arguments.
 */
package com.zalvono.pssd.exception

class OpenInputStreamNullException(
) : IllegalStateException("OpenInputStreamNull")
