/*
 * Two theme wrappers. BeeTheme picks a Material 3 colour scheme from the dark and dynamic flags.
 * CustomSystemBarsStyleTheme sets the status and navigation bar icon appearance from one state
 * flag, then applies BeeTheme with its defaults.
 */
package com.zalvono.pssd.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.zalvono.pssd.ui.LightMode

@Composable
fun BeeTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour applies only on Android 12 and later; on older versions a true
        // dynamicColor falls through to the dark or app light scheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        // The stock dark scheme, with none of the app's colours; only the light branch sets
        // primary, background and surface.
        darkTheme -> darkColorScheme()
        else -> lightColorScheme(primary = LightMode.C20, background = LightMode.C18, surface = LightMode.C18)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Light status and navigation bar appearance (dark icons) while [isLightStatusBarsIcon] is true.
 */
@Composable
fun CustomSystemBarsStyleTheme(
    isLightStatusBarsIcon: MutableState<Boolean> = remember { mutableStateOf(true) },
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // isInEditMode is true in layout previews, which skip the window change.
    if (!view.isInEditMode) {
        // Read outside SideEffect so this composable observes the state and recomposes when it
        // changes; the SideEffect then applies the value after each successful composition.
        val isLight = isLightStatusBarsIcon.value
        SideEffect {
            // One flag drives both bars, so their icon appearance always matches.
            WindowCompat.getInsetsController((view.context as Activity).window, view).run {
                isAppearanceLightStatusBars = isLight
                isAppearanceLightNavigationBars = isLight
            }
        }
    }
    // Called with defaults, so this path is always light and without dynamic colour.
    BeeTheme(content = content)
}
