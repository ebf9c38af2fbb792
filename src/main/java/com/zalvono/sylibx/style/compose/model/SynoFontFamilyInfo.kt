/*
 * Font resource IDs for each weight, with black optional and null when absent.
 */
package com.zalvono.sylibx.style.compose.model

data class SynoFontFamilyInfo(
    val regular: Int,
    val medium: Int,
    val bold: Int,
    val black: Int? = null
)
