/*
 * Makes a composable clickable with no visual indication: indication is null and the interaction
 * source is NoRippleInteractionSource, while enabled, label and role pass straight through to
 * clickable.
 */
package com.zalvono.pssd.extension

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource

@Composable
fun Modifier.nonRippleClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit,
) = clickable(
    interactionSource = NoRippleInteractionSource(),
    indication = null,
    enabled = enabled,
    onClickLabel = onClickLabel,
    role = role,
    onClick = onClick
)
