/*
 * Converts two source models into BeeFile. Each conversion picks a FileType from the name through
 * FileHelperRepository, derives the OpenWay from that type with getOpenWay, and fills the
 * remaining fields, using fixed placeholder text where a photo lacks data.
 */
@file:JvmName("BeeFileKt")

package com.zalvono.pssd.model

import com.zalvono.pssd.datasource.repo.FileHelperRepository

/**
 * The type checks run in order and the first match wins: a directory is a Folder regardless of its
 * name, then come the image, video and APK tests, falling back to File. primeKey concatenates
 * fileId and permanentLink, so id "a1" with link "x" gives "a1x".
 */
fun FileModel.toBeeFile(fileHelperRepository: FileHelperRepository): BeeFile {
    val mimeType = fileHelperRepository.getMimeTypeByFileName(name)

    val fileType = when {
        isDir -> BeeFile.FileType.Folder
        fileHelperRepository.isImage(name) -> BeeFile.FileType.Image
        fileHelperRepository.isVideo(name) -> BeeFile.FileType.Video
        else -> {
            if (fileHelperRepository.isApk(name)) {
                BeeFile.FileType.Apk
            } else {
                BeeFile.FileType.File
            }
        }
    }
    val openWay = getOpenWay(fileType)

    return BeeFile(
        primeKey = fileId + permanentLink,
        fileID = fileId,
        name = name,
        path = path,
        createTime = createdTime,
        modifiedTime = modifiedTime,
        size =  size,
        hash = hash,
        versionID = versionId,
        mimeType = mimeType,
        fileType = fileType,
        openWay = openWay
    )
}

/**
 * Photos become only Video or Image, with no Apk or File case. The creation time comes from the
 * repository rather than the photo, size is 0, and path, hash and version carry fixed placeholder
 * text.
 */
fun BeePhoto.toBeeFile(fileHelperRepository: FileHelperRepository): BeeFile {
    val mimeType = fileHelperRepository.getMimeTypeByFileName(name)

    val fileType: BeeFile.FileType = if (fileHelperRepository.isVideo(name)) {
        BeeFile.FileType.Video
    } else {
        BeeFile.FileType.Image
    }
    val openWay = getOpenWay(fileType)

    return BeeFile(
        primeKey = fileID + "no_permanent_link",
        fileID = fileID,
        name = name,
        path = "no_path",
        createTime = fileHelperRepository.getCreateTime(),
        modifiedTime = modifiedTime,
        size =  0,
        hash = "no_hash",
        versionID = "no_version_id",
        mimeType = mimeType,
        fileType = fileType,
        openWay = openWay
    )
}

/**
 * The when has no else branch, so adding a FileType subtype stops compilation here until it is
 * mapped to an OpenWay.
 */
private fun getOpenWay(fileType: BeeFile.FileType): BeeFile.OpenWay {
    return when (fileType) {
        BeeFile.FileType.Folder -> BeeFile.OpenWay.GoToFolder
        BeeFile.FileType.File, BeeFile.FileType.Apk -> BeeFile.OpenWay.ThirdParty
        BeeFile.FileType.Image, BeeFile.FileType.Video -> BeeFile.OpenWay.Lightbox
    }
}
