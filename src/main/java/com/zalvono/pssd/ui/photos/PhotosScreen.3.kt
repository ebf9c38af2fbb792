package com.zalvono.pssd.ui.photos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.home.navigateToNavItemScreen
import com.zalvono.pssd.ui.navigation.PhotosNavItem

private val PHOTOS_NAVIGATION_HEIGHT_DP = 48.dp

@Composable
private fun PhotosNavigation(
    navController: NavHostController,
    alpha: Float = 1f,
    onEditModeDisable: () -> Unit,
) {
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // Zero elevation means no shadow is drawn, so the divider line is the only visible border.
        BottomNavigation(
            modifier = Modifier.height(PHOTOS_NAVIGATION_HEIGHT_DP),
            backgroundColor = LightMode.C18,
            contentColor = LightMode.C1,
            elevation = 0.dp,
        ) {
            // Reading the back stack as state recomposes this bar whenever the destination
            // changes, so the selection follows navigation made from anywhere.
            val navBackStack by navController.currentBackStackEntryAsState()
            // Null when the back stack is empty, which leaves every item unselected.
            val currentRoute = navBackStack?.destination?.route
            PhotosNavItem.navigationItems.forEach { item ->
                PhotosNavigationItem(
                    controller = navController,
                    selected = currentRoute == item.screenRoute,
                    alpha = alpha,
                    item = item,
                    onEditModeDisable = onEditModeDisable
                )
            }
        }
        // Placed after the navigation bar in the Box, so it is drawn on top of the bar's bottom
        // edge.
        DividerLine(
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

@Composable
private fun RowScope.PhotosNavigationItem(
    controller: NavHostController,
    selected: Boolean,
    alpha: Float,
    item: PhotosNavItem,
    onEditModeDisable: () -> Unit,
) {
    // A click first navigates to the item's screen and then turns edit mode off.
    BottomNavigationItem(
        selected = selected,
        onClick = {
            navigateToNavItemScreen(controller, item)
            onEditModeDisable()
        },
        icon = {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The alpha is applied only to the title, so the selection indicator stays fully
                // opaque.
                Text(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .alpha(alpha),
                    text = stringResource(id = item.title),
                    style = BeeFont.LF5,
                )
                // Selection comes from comparing the current route with the item's route, so only
                // the matching item draws the indicator.
                if (selected) {
                    PhotosNavItemIndicator()
                }
            }
        },
        selectedContentColor = LightMode.C1,
        unselectedContentColor = LightMode.C2
    )
}

// Thin bar with rounded top corners drawn at the bottom of the selected item.
@Composable
private fun BoxScope.PhotosNavItemIndicator() {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(
                color = LightMode.C20,
                shape = RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp)
            )
            .align(Alignment.BottomCenter)
    )
}
