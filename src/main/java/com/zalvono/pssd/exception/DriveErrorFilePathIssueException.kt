/*
 * Unchecked exception with the fixed message "DriveErrorFilePathIssue" and no arguments.
 */
package com.zalvono.pssd.exception

class DriveErrorFilePathIssueException(
) : IllegalStateException("DriveErrorFilePathIssue")
