/*
 * Draws a full-height vertical scrollbar for a lazy list, with an image thumb and an optional text
 * label. Scrollbar hands both adapters to VerticalScrollbar and supplies the thumb and label views
 * as lambdas that receive its visibility flag. Each time the label view composes, that flag is
 * passed to scrollbarState, and then onGetLabel is asked for the text. The thumb fades in while
 * the list scrolls or while the flag is set, and the label fades with the flag alone.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.scrollbar.VerticalScrollbar
import com.zalvono.pssd.ui.common.scrollbar.ScrollbarStyleDefaults
import com.zalvono.pssd.ui.common.scrollbar.adapter.ScrollbarAdapter
import com.zalvono.pssd.ui.common.scrollbar.adapter.SliderAdapter
import com.zalvono.pssd.ui.photos.ScrollbarState

@Composable
fun Scrollbar(
    modifier: Modifier,
    listState: LazyListState,
    scrollbarState: ScrollbarState,
    scrollbarAdapter: ScrollbarAdapter,
    sliderAdapter: SliderAdapter,
    onGetLabel: () -> String?,
) {
    VerticalScrollbar(
        modifier = modifier.fillMaxHeight(),
        adapter = scrollbarAdapter,
        sliderAdapter = sliderAdapter,
        style = ScrollbarStyleDefaults.scrollbarStyle(54.dp, 44.dp, 600),
        enabled = false,
        thumbView = { scrollbarVisible ->
            ScrollbarThumb(listState, scrollbarVisible)
        },
        labelView = { scrollbarVisible ->
            scrollbarState.setScrollingByScrollbar(scrollbarVisible)
            val label = onGetLabel()
            // Show the label only when there is text to display
            if (!label.isNullOrEmpty()) ScrollbarLabel(scrollbarVisible, label)
        },
    )
}

@Composable
private fun ScrollbarThumb(listState: LazyListState, targetShow: Boolean) {
    // Target is 1 while the list scrolls or targetShow is true, else 0; the 600 ms tween makes
    // changes fade rather than jump, e.g. when scrolling stops with targetShow false the thumb
    // fades out over 600 ms.
    val alpha by animateFloatAsState(
        if (listState.isScrollInProgress || targetShow) 1f else 0f,
        animationSpec = TweenSpec(600),
        label = "ScrollbarThumb"
    )
    Image(
        painter = painterResource(id = R.drawable.ic_scroller_thumb),
        contentDescription = null,
        modifier = Modifier
            .size(width = 44.dp, height = 54.dp)
            .alpha(alpha)
    )
}

@Composable
private fun ScrollbarLabel(scrollbarVisible: Boolean, label: String) {
    AnimatedVisibility(
        visible = scrollbarVisible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        ContentMarginBox(end = 8.dp, bottom = 2.dp) {
            Text(
                modifier = Modifier
                    .shadow(elevation = 2.dp, shape = RoundedCornerShape(18.dp))
                    .background(LightMode.C17)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                text = label
            )
        }
    }
}
