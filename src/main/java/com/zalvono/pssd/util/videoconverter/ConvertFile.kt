/*
 * Captures a file's name, its extension from Utils.getFileExtension and the Uri's string form
 * once, at construction.
 */
package com.zalvono.pssd.util.videoconverter

import android.net.Uri
import com.zalvono.pssd.util.Utils
import java.io.File

class ConvertFile(file: File, uri: Uri) {

    var fileName: String = ""
    var srcUri: String = ""
    var ext: String = ""

    init {
        fileName = file.name
        srcUri = uri.toString()
        ext = Utils.getFileExtension(fileName)
    }
}
