package com.zalvono.pssd.ui.files

import kotlin.collections.ArrayDeque

/**
 * Stack helpers: the newest state sits at the end, and popping an empty stack returns null.
 */
private fun ArrayDeque<ViewModelState>.push(element: ViewModelState) = addLast(element)
private fun ArrayDeque<ViewModelState>.pop() = removeLastOrNull()

// Returns the first (root) state and drops every state stacked after it.
private fun ArrayDeque<ViewModelState>.getRootAndClearPreviousFolder() = removeFirstOrNull().also { clear() }
