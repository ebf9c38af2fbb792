/*
 * Sets an element only when the index exists; other indices are ignored.
 */
@file:JvmName("SelectionStateKt")

package com.zalvono.pssd.ui.common.selection

fun ArrayList<Boolean>.setValue(
    index: Int,
    value: Boolean,
) {
    if (this.indices.contains(index)) {
        this[index] = value
    }
}
