/*
 * Builds a table from lowercase file extension to BeeFileIcon once, when the object is
 * initialized. Each BeeFileIcon value in init is called like a function through the private invoke
 * operator, which registers every listed extension for that icon. An extension listed twice, even
 * in different case, fails require and so breaks the object's initialization. Lookups into iconMap
 * need lowercase keys to match.
 */
package com.zalvono.sylibx.bee.fileicon.internal

import com.zalvono.sylibx.bee.fileicon.BeeFileIcon

object BeeFileIconMapping {
    /**
     * Filled only by invoke during init; every key is lowercase and maps to exactly one icon.
     */
    internal val iconMap = hashMapOf<String, BeeFileIcon>()

    /**
     * The order of these calls doesn't change the result, because duplicates are rejected rather
     * than overwritten. To move an extension to another icon, remove it from its old list first.
     */
    init {
        BeeFileIcon.acc(
            "acc",
            "ade",
            "adp",
            "adn",
            "accdr",
            "accdb",
            "accdt",
            "mdb",
            "mda",
            "mdn",
            "mdt",
            "mdw",
            "mdf",
            "mde",
            "accde",
            "mam",
            "maq",
            "mar",
            "mat",
            "maf",
        )
        BeeFileIcon.ai("ai")
        BeeFileIcon.audio(
            "aac",
            "flac",
            "m4a",
            "m4b",
            "aif",
            "ogg",
            "pcm",
            "wav",
            "cda",
            "mid",
            "mp2",
            "mka",
            "mpc",
            "ape",
            "ra",
            "ac3",
            "dts",
            "mp3",
            "wma",
            "m3u",
            "wpl",
            "aiff",
            "aa",
            "m4p",
            "m4r",
            "aifc",
        )
        BeeFileIcon.code(
            "css",
            "actproj",
            "ad",
            "akp",
            "applescript",
            "as",
            "asax",
            "asc",
            "ascx",
            "asm",
            "asmx",
            "asp",
            "aspx",
            "asr",
            "c",
            "cc",
            "php",
            "jsx",
            "xml",
            "xhtml",
            "mhtml",
            "cpp",
            "cs",
            "cxx",
            "js",
        )
        BeeFileIcon.doc("doc", "docx", "wri", "rtf")
        BeeFileIcon.exe("exe")
        BeeFileIcon.fla("fla")
        BeeFileIcon.htm("htm", "html")
        BeeFileIcon.idn("indd")
        BeeFileIcon.image(
            "ico",
            "tif",
            "tiff",
            "ufo",
            "raw",
            "arw",
            "srf",
            "sr2",
            "dcr",
            "k25",
            "kdc",
            "cr2",
            "crw",
            "nef",
            "mrw",
            "ptx",
            "pef",
            "raf",
            "3fr",
            "erf",
            "mef",
            "mos",
            "orf",
            "rw2",
            "dng",
            "x3f",
            "jpe",
            "jpeg",
            "png",
            "gif",
            "jpg",
            "bmp",
            "heic",
            "heif",
        )
        // Generic extensions such as bin and img are claimed here, so they can't be listed under
        // any other icon.
        BeeFileIcon.iso("iso", "bin", "img", "mds", "nrg", "daa")

        BeeFileIcon.key("key")
        BeeFileIcon.numbers("numbers")
        BeeFileIcon.pages("pages")

        // Adobe Acrobat
        BeeFileIcon.pdf("pdf")

        BeeFileIcon.ppt("ppt", "pptx", "pps", "ppsx")
        BeeFileIcon.psd("psd")
        BeeFileIcon.swf("swf", "flv", "f4v")
        BeeFileIcon.synodoc("odoc")
        BeeFileIcon.synosheet("osheet")
        BeeFileIcon.synoslide("oslides")
        BeeFileIcon.ttf("ttf", "ttc", "otf")
        BeeFileIcon.txt("txt")
        // Every extension here, including dat and amr, is claimed by video and can't also appear
        // under audio or any other icon.
        BeeFileIcon.video(
            "3gp",
            "3g2",
            "asf",
            "dat",
            "divx",
            "dvr-ms",
            "m2t",
            "m2ts",
            "m4v",
            "mkv",
            "mp4",
            "mts",
            "mov",
            "qt",
            "tp",
            "trp",
            "ts",
            "vob",
            "wmv",
            "xvid",
            "amr",
            "rm",
            "rmvb",
            "ifo",
            "mpeg",
            "mpg",
            "mpe",
            "m1v",
            "m2v",
            "mpeg1",
            "mpeg2",
            "mpeg4",
            "ogv",
            "webm",
            "avi",
        )
        BeeFileIcon.xls(
            "xls",
            "xla",
            "xlb",
            "xlc",
            "xld",
            "xlk",
            "xll",
            "xlm",
            "xlt",
            "xlv",
            "xlw",
            "xlsx",
            "xlsm",
            "xlsb",
            "xltm",
            "xlam",
        )
        BeeFileIcon.zip("zip", "7z", "bz2", "gz", "tar", "tgz", "tbz", "rar")
    }

    /**
     * Lowercases each extension before both the duplicate check and the insert, so JPG and jpg
     * collide; require then throws IllegalArgumentException naming the extension as written.
     */
    private operator fun BeeFileIcon.invoke(vararg extensions: String) = extensions.forEach {
        require(!iconMap.containsKey(it.lowercase())) {
            "Duplicated extension mapping : $it"
        }
        iconMap[it.lowercase()] = this
    }
}
