/*
 * Checks which BeeFileIcon a file name maps to: known kinds by extension, and the generic icon
 * otherwise. It runs as a plain JUnit test with no Android runner.
 */
package com.zalvono.pssd.libui

import com.zalvono.pssd.R
import com.zalvono.sylibx.bee.fileicon.BeeFileIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The icon as FileHelperRepository and ui/common/BeeFileIcon ask for it. */
class BeeFileIconTest {
    @Test
    fun iconByFileName() {
        assertSame(BeeFileIcon.image, BeeFileIcon.byFileName("IMG_0001.JPG"))
        assertSame(BeeFileIcon.video, BeeFileIcon.byFileName("clip.mp4"))
        // A name with several dots is judged by its last extension, here pdf.
        assertEquals(R.drawable.ic_file_pdf, BeeFileIcon.byFileName("report.v2.pdf").resourceId)
        // Only gz is read here, and it maps to the zip icon.
        assertEquals(R.drawable.ic_file_zip, BeeFileIcon.byFileName("backup.tar.gz").resourceId)
        // A name with no extension falls back to the generic icon.
        assertEquals(R.drawable.ic_file_other, BeeFileIcon.byFileName("README").resourceId)
        assertEquals(R.drawable.ic_file_other, BeeFileIcon.byFileName("data.unknownext").resourceId)
        assertEquals(R.drawable.ic_file_folder, BeeFileIcon.folder().resourceId)
    }
}
