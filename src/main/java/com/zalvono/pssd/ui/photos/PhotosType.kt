/*
 * A two-valued choice, All or Backup, where All has ordinal 0.
 */
package com.zalvono.pssd.ui.photos

enum class PhotosType {
    All,
    Backup,
}
