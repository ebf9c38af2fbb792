/*
 * Pairs a photo with a requested size and acts as its own Glide cache key: an MD5 hash of file ID,
 * version ID, size and an online-convert flag that is off for HEIF names, so equal requests share
 * cached images.
 */
package com.zalvono.pssd.datasource.glide.bee_photo

import com.bumptech.glide.load.Key
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.util.MediaTypeUtil
import com.zalvono.sylib.util.HashUtils
import java.security.MessageDigest

class BeePhotoImageModel(
    beePhoto: BeePhoto,
    val imageSize: ImageSize
) : BaseBeePhotoImageModel(beePhoto), Key {

    /**
     * Computed once on first use, then reused by the digest, equals and hashCode.
     */
    private val cacheKeyBytes by lazy {
        getCacheKey().toByteArray(Key.CHARSET)
    }

    fun isOnlineConvertEnable() = !MediaTypeUtil.isHeif(getBeePhoto().name)

    /**
     * Values come from getBeePhoto, so a live or merged photo is keyed by its displayed still
     * image.
     */
    private fun getCacheKey(): String = HashUtils.getMD5Hash(getBeePhoto().fileID + getBeePhoto().versionID + imageSize + isOnlineConvertEnable())

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheKeyBytes)
    }

    override fun equals(other: Any?): Boolean =
        other is BeePhotoImageModel && cacheKeyBytes.contentEquals(other.cacheKeyBytes)

    override fun hashCode(): Int = cacheKeyBytes.contentHashCode()
}
