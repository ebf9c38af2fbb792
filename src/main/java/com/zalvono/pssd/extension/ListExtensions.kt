/*
 * Reports whether the string ends with any suffix in the collection; an empty collection gives
 * false.
 */
package com.zalvono.pssd.extension

fun String.endsWith(suffixList: Collection<String>, ignoreCase: Boolean = false): Boolean {
    var returnValue = false
    suffixList.forEach {
        if (endsWith(it, ignoreCase)) {
            returnValue = true
            return@forEach
        }
    }
    return returnValue
}
