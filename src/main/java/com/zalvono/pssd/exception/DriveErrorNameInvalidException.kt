/*
 * Unchecked exception with the fixed message "DriveErrorNameInvalid" and no arguments.
 */
package com.zalvono.pssd.exception

class DriveErrorNameInvalidException(
) : IllegalStateException("DriveErrorNameInvalid")
