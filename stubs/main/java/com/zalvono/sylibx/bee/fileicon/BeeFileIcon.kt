// Working replacement for the maker's file-icon enum: picks a file type's icon by the name's extension.
package com.zalvono.sylibx.bee.fileicon

import androidx.annotation.DrawableRes
import com.zalvono.pssd.R
import com.zalvono.sylibx.bee.fileicon.internal.BeeFileIconMapping

@Suppress("EnumEntryName")
enum class BeeFileIcon(@DrawableRes val resourceId: Int) {
    acc(R.drawable.ic_file_acc),
    ai(R.drawable.ic_file_ai),
    audio(R.drawable.ic_file_audio),
    code(R.drawable.ic_file_code),
    doc(R.drawable.ic_file_doc),
    exe(R.drawable.ic_file_exe),
    fla(R.drawable.ic_file_fla),
    htm(R.drawable.ic_file_htm),
    idn(R.drawable.ic_file_idn),
    image(R.drawable.ic_file_image),
    iso(R.drawable.ic_file_iso),
    key(R.drawable.ic_file_key),
    numbers(R.drawable.ic_file_numbers),
    pages(R.drawable.ic_file_pages),
    pdf(R.drawable.ic_file_pdf),
    ppt(R.drawable.ic_file_ppt),
    psd(R.drawable.ic_file_psd),
    swf(R.drawable.ic_file_swf),
    synodoc(R.drawable.ic_file_synodoc),
    synosheet(R.drawable.ic_file_synosheet),
    synoslide(R.drawable.ic_file_synoslide),
    ttf(R.drawable.ic_file_ttf),
    txt(R.drawable.ic_file_txt),
    video(R.drawable.ic_file_video),
    xls(R.drawable.ic_file_xls),
    zip(R.drawable.ic_file_zip),
    other(R.drawable.ic_file_other),
    directory(R.drawable.ic_file_folder);

    companion object {
        fun folder() = directory

        fun byFileName(name: String): BeeFileIcon =
            BeeFileIconMapping.iconMap[name.substringAfterLast('.', "").lowercase()] ?: other
    }
}
