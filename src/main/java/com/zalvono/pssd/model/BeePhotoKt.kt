/*
 * Extension functions that read a BeePhoto's precomputed label or group string for a chosen time
 * unit, and build BeePhoto.Photo values from a PhotoModel or a BeeFile. getLabel and getGroup only
 * pick a field. toBeePhoto copies the identity fields and takes its group and label strings from
 * the caller. The two converters marked with regions pass no group or label arguments, so those
 * fields keep whatever defaults Photo declares.
 */
package com.zalvono.pssd.model

import com.zalvono.pssd.ui.photos.PhotosTimeUnit

/**
 * The when has no else branch, so it must cover every PhotosTimeUnit. A new unit needs a branch
 * here and in getGroup.
 */
fun BeePhoto.getLabel(timeUnit: PhotosTimeUnit): String {
    return when (timeUnit) {
        PhotosTimeUnit.Year -> yearLabel
        PhotosTimeUnit.Month -> monthLabel
        PhotosTimeUnit.Day -> dayLabel
    }
}

fun BeePhoto.getGroup(timeUnit: PhotosTimeUnit): String {
    return when (timeUnit) {
        PhotosTimeUnit.Year -> yearGroup
        PhotosTimeUnit.Month -> monthGroup
        PhotosTimeUnit.Day -> dayGroup
    }
}

fun PhotoModel.toBeePhoto(
    fileType: BeePhoto.FileType,
    yearGroup: String,
    monthGroup: String,
    dayGroup: String,
    yearLabel: String,
    monthLabel: String,
    dayLabel: String,
): BeePhoto.Photo {
    return BeePhoto.Photo(
        fileID = fileID,
        versionID = versionID,
        parentID = parentID,
        name = name,
        modifiedTime = modifiedTime,
        fileType = fileType,
        yearGroup = yearGroup,
        monthGroup = monthGroup,
        dayGroup = dayGroup,
        yearLabel = yearLabel,
        monthLabel = monthLabel,
        dayLabel = dayLabel,
    )
}

//region toNoTimelineBeePhoto
fun PhotoModel.toNoTimelineBeePhoto(): BeePhoto.Photo {
    // Only the exact, case-sensitive string "video" gives Video. Any other value, such as "Video"
    // or "gif", falls through to Image.
    val photoFlieType = if (this.fileType == "video") BeePhoto.FileType.Video else BeePhoto.FileType.Image
    return BeePhoto.Photo(
        fileID = fileID,
        versionID = versionID,
        parentID = parentID,
        name = name,
        modifiedTime = modifiedTime,
        fileType = photoFlieType,
    )
}
//endregion

//region toBeePhoto
fun BeeFile.toBeePhoto(): BeePhoto.Photo {
    // Only Image and Video are accepted; any other BeeFile.FileType throws
    // IllegalArgumentException, so callers should pass media files only.
    val fileType = when (fileType) {
        BeeFile.FileType.Image -> BeePhoto.FileType.Image
        BeeFile.FileType.Video -> BeePhoto.FileType.Video
        else -> throw IllegalArgumentException("Invalid file type: $fileType")
    }
    // parentID is the same fixed literal for every BeeFile converted here, so it cannot tell these
    // photos' parents apart.
    return BeePhoto.Photo(
        fileID = fileID,
        versionID = versionID,
        parentID = "no_parent_id",
        name = name,
        modifiedTime = modifiedTime,
        fileType = fileType,
    )
}
//endregion
