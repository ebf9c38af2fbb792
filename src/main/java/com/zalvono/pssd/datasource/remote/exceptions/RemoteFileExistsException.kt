/*
 * Checked exception for an upload target that already exists; destPath and uploadFile survive only
 * in its message.
 */
package com.zalvono.pssd.datasource.remote.exceptions

import java.io.File

class RemoteFileExistsException(destPath: String, uploadFile: File) :
    Exception("The remote file already exists, destPath: $destPath uploadFile: $uploadFile")
