package com.zalvono.pssd.ui.common

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.glide.GlideImage
import com.skydoves.landscapist.rememberDrawablePainter
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_file.BeeFileImageModel
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.LightMode
import com.zalvono.sylibx.bee.fileicon.BeeFileIcon

/**
 * Chooses the icon for one file row: folders always get the borderless folder icon and ignore
 * selected and showBorder, while every other file goes through FileIcon.
 */
@Composable
fun BeeFileIcon(
    beeFile: BeeFile,
    selected: Boolean = false,
    showBorder: Boolean = true
) {
    when (beeFile.fileType) {
        is BeeFile.FileType.Folder -> {
            FolderIcon()
        }
        else -> {
            // The icon is looked up from the file's name, not from fileType, so a file's icon
            // depends only on what its name resolves to.
            val beeFileIcon = BeeFileIcon.byFileName(beeFile.name)
            FileIcon(beeFile, beeFileIcon, selected, showBorder)
        }
    }
}

@Composable
private fun FileIcon(
    file: BeeFile,
    beeFileIcon: BeeFileIcon,
    selected: Boolean = false,
    showBorder: Boolean = true
) {
    // Keyless remember builds these Glide options once and reuses them on every recomposition of
    // this call site.
    val glideOptions = remember {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
    }
    // Keyed on file, so a new small-size image model is built only when a different file is passed
    // in.
    val imageModel = remember(file) {
        BeeFileImageModel(file, ImageSize.Small)
    }
    // TopStart alignment stacks the generic icon and the thumbnail in the same 32dp corner, so a
    // loaded thumbnail fully covers the icon.
    Box(contentAlignment = Alignment.TopStart) {
        // When selected, the check mark replaces both the file icon and any thumbnail.
        if (selected) {
            StaticSelectIcon(showBorder)
        } else {
            StaticFileIcon(beeFileIcon, showBorder)
            // Images and videos get a thumbnail drawn over the generic file icon
            when (file.fileType) {
                is BeeFile.FileType.Image,
                is BeeFile.FileType.Video -> {
                    // The failure slot is empty, so if loading fails the generic icon drawn
                    // beneath stays visible; success casts the loaded data to Drawable.
                    GlideImage(
                        imageModel = { imageModel },
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        requestOptions = { glideOptions },
                        success = { imageState ->
                            Image(painter = rememberDrawablePainter(imageState.data as Drawable), contentDescription = null)
                        },
                        failure = {}
                    )
                }
                else -> {}
            }
        }
    }
}

@Composable
private fun StaticFileIcon(beeFileIcon: BeeFileIcon, showBorder: Boolean = true) {
    // With showBorder false the plain Modifier is used, so the icon keeps its size and only the
    // 0.5dp outline is dropped.
    Box(
        modifier = if (showBorder) {
            Modifier.border(0.5.dp, LightMode.C11, RoundedCornerShape(4.dp))
        } else {
            Modifier
        },
        contentAlignment = Alignment.TopStart
    ) {
        // A 32dp box minus 4dp padding on each side leaves 24dp for the drawable.
        Image(
            painter = painterResource(id = beeFileIcon.resourceId),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier
                .size(32.dp)
                .padding(4.dp)
        )
    }
}

@Composable
private fun StaticSelectIcon(showBorder: Boolean = true) {
    Box(
        modifier = if (showBorder) {
            Modifier.border(0.5.dp, LightMode.C11, RoundedCornerShape(4.dp))
        } else {
            Modifier
        },
        contentAlignment = Alignment.TopStart
    ) {
        // Uses the same border and 32dp with 4dp padding as StaticFileIcon, so switching selection
        // does not shift the layout.
        Image(
            painter = painterResource(id = R.drawable.bt_check_on),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier
                .size(32.dp)
                .padding(4.dp)
        )
    }
}

@Composable
private fun FolderIcon() {
    Box(contentAlignment = Alignment.TopStart) {
        // Passes false for showBorder, which is why folder icons never get the outline.
        StaticFileIcon(BeeFileIcon.folder(), false)
    }
}
