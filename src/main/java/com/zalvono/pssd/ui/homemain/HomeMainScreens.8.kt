package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.glide.GlideImage
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.LightMode

// Thumbnail composables: the photo thumbnail, the failure icon and
// the shadowed count label.
@Composable
private fun HomeThumbnail(photo: BeePhoto, width: Dp, height: Dp, index: Int, invisible: Boolean, options: RequestOptions) {
    // Keyed on photo so recomposition reuses the same model and Glide does not restart the load; a
    // new model is built only when the photo changes.
    val model = remember(photo) { BeePhotoImageModel(photo, ImageSize.Small) }
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        GlideImage(
            imageModel = { model },
            requestOptions = { options },
            clearTarget = true,
            failure = { ThumbnailFailureIcon() },
        )
        // Drawn after the image so the dimmed overlay and count label sit on top of the thumbnail.
        if (invisible) {
            ThumbnailShadow(HomeThumbnailUtils.getInvisibleThumbnailCountString(index))
        }
    }
}

@Composable
fun ThumbnailFailureIcon() {
    Box(
        modifier = Modifier.fillMaxSize()
            .background(LightMode.C14),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is decorative, so it has no content description.
        Image(
            painter = painterResource(id = R.drawable.ic_default_fail),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }
}

@Composable
private fun ThumbnailShadow(countString: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Centre alignment on the text overrides the box's TopStart, so the count sits in the
        // middle of the 50% black overlay.
        Text(countString, modifier = Modifier.align(Alignment.Center), color = Color.White)
    }
}
