/*
 * Three time granularities, declared from Day up to Year.
 */
package com.zalvono.pssd.ui.photos

enum class PhotosTimeUnit {
   Day,
   Month,
   Year,
}
