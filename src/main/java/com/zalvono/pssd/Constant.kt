/*
 * Holds compile-time constants shared across the app: a regex character class for rejecting file
 * names, byte sizes for caches, buffers and logs, selection and length limits, preference keys,
 * deep-link host parts, pairing keys and help-page addresses. Each is a const val in a companion
 * object, so callers read it as Constant.NAME without creating an instance.
 */
package com.zalvono.pssd

class Constant {
    companion object {
        /**
         * The Kotlin string yields the regex [<>:"/\\|?*], a class matching any one of < > : " / \
         * | ? *, where the doubled backslash in the regex matches a single backslash.
         */
        const val INVALID_FILE_NAME_CHAR_REGEX_PATTERN = "[<>:\"/\\\\|?*]"
        const val PRIVACY_URL = "https://www.vendor.example/company/legal/privacy"

        // For Glide
        const val KEY_THUMBNAIL_IMAGE_LOADER = "thumbImageLoader"
        /**
         * 250 * 1024 * 1024 gives 262,144,000 bytes.
         */
        const val GLIDE_DISK_CACHE_SIZE = 250 * 1024 * 1024L //250 MB

        const val MEDIA_MAX_PREPARING_TIME = 15000L
        const val FOLDER_FILE_SIZE = "-"
        const val MAX_SELECT_COUNT = 500

        /**
         * 1024 * 4 gives 4096 bytes.
         */
        const val STREAM_BUFFER_SIZE = 1024 * 4
        /**
         * 35 * 1024 * 1024 gives 36,700,160 bytes.
         */
        const val MAX_SY_LOG_SIZE = 35 * 1024 * 1024L

        const val default_ = "_default"
        const val KEY_SYNO_SETTINGS = "synoBackupSettings"
        /**
         * Joined at compile time into "synoBackupSettingsPefs". Changing either string changes the
         * key used for lookups.
         */
        const val KEY_SYNO_SETTINGS_PREFS = KEY_SYNO_SETTINGS + "Pefs"

        const val MAX_FILE_NAME_LENGTH = 247
        const val PRIMARY_VOLUME_NAME = "external_primary"
        /**
         * Each unit is 1024 times the one before, so SPACE_GB is 1,073,741,824. Long arithmetic is
         * required because SPACE_TB and SPACE_PB exceed the Int range.
         */
        const val SPACE_KB = 1024L
        const val SPACE_MB = SPACE_KB * 1024
        const val SPACE_GB = SPACE_MB * 1024
        const val SPACE_TB = SPACE_GB * 1024
        const val SPACE_PB = SPACE_TB * 1024

        const val DEFAULT_DOWNLOAD_CACHE_SIZE = 500 * 1024 * 1024L //500 MB

        const val appLinkDomain = "bdapp.vendor.example"
        const val dynamicLinkHost = "app-links.example"
        const val dynamicDeepLinkHost = "short.example"
        const val dynamicDeepLinkPath = "/bdapp/"

        const val https = "https"

        /**
         * The escaped literal is a single backslash character.
         */
        const val defaultRootFolderPath = "\\"
        const val HYPER_LINK_TAG = "hyper_link"
        const val learnMore = "Learn more"

        const val downloadCenterApkUrl = "https://short.example/beedriveapk"

        const val BEE_DRIVE_HELP_URL = "https://short.example/bdhelp"

        const val pairKeyQcAlias = "qc_alias"
        const val pairKeyToken = "token"
        const val pairKeyDsId = "ds_id"
        /**
         * Holds the same value as https above.
         */
        const val schemeHttps = "https"
        const val HEADER_NAME_CONTENT_DISPOSITION = "Content-Disposition"

        const val beeDriveFolderErrorHelp = "https://short.example/bdafoldererror"
        const val beeDriveFolderInvalidNamesLearnMore = "https://short.example/invaldnames"
        const val betaProgramLearnMoreUrl = "https://short.example/bdbetaprogram"
        const val connectBeeDriveLearnMore = "https://short.example/bdaconnectbeedrive"
        const val connectBeeDriveHealthWarning = "https://short.example/bdahealthwarning"
    }
}
