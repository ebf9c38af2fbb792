/*
 * Pairs a file with a requested size and acts as its own Glide cache key: an MD5 hash of file ID,
 * version ID, size and an online-convert flag that is off for HEIF names, so equal requests share
 * cached images.
 */
package com.zalvono.pssd.datasource.glide.bee_file

import com.bumptech.glide.load.Key
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.util.MediaTypeUtil
import com.zalvono.sylib.util.HashUtils
import java.security.MessageDigest

class BeeFileImageModel(
    val beeFile: BeeFile,
    val imageSize: ImageSize
) : Key {

    /**
     * Computed once on first use, then reused by the digest, equals and hashCode.
     */
    private val cacheKeyBytes by lazy {
        getCacheKey().toByteArray(Key.CHARSET)
    }

    fun isOnlineConvertEnable() = !MediaTypeUtil.isHeif(beeFile.name)

    private fun getCacheKey(): String = HashUtils.getMD5Hash(beeFile.fileID + beeFile.versionID + imageSize + isOnlineConvertEnable())

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheKeyBytes)
    }

    override fun equals(other: Any?): Boolean =
        other is BeeFileImageModel && cacheKeyBytes.contentEquals(other.cacheKeyBytes)

    override fun hashCode(): Int = cacheKeyBytes.contentHashCode()
}
