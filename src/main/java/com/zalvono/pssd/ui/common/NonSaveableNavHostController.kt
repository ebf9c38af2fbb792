/*
 * Builds a NavHostController that is kept only with remember, without a saver, so its back stack
 * is not restored after recreation. Every controller starts with Compose and dialog navigators.
 * Callers can add more through the vararg.
 */
package com.zalvono.pssd.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.DialogNavigator

@Composable
fun rememberNonSaveableNavController(
    vararg navigators: Navigator<out NavDestination>
): NavHostController {
    val context = LocalContext.current
    val navController = remember { createNavController(context) }

    // This runs on every recomposition, not only the first, so the given navigators are passed to
    // the provider each time.
    navigators.forEach {
        navController.navigatorProvider.addNavigator(it)
    }

    return navController
}

/**
 * Adding both navigators up front lets composable and dialog destinations resolve without extra
 * setup by the caller.
 */
private fun createNavController(context: Context): NavHostController {
    return NavHostController(context).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        navigatorProvider.addNavigator(DialogNavigator())
    }
}
