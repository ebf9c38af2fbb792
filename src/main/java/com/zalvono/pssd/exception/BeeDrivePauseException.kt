/*
 * Unchecked exception with the fixed message "BeeDrivePause" and no constructor arguments.
 */
package com.zalvono.pssd.exception

class BeeDrivePauseException(
) : IllegalStateException("BeeDrivePause")
