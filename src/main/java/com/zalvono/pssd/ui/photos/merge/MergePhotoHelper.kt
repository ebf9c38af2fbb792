/*
 * Collapses each JPG and HEIC that share a key into one merged photo and keeps every other photo
 * as it is. mergePhotos classifies each photo and puts non-JPG/HEIC photos straight into an
 * insertion-ordered result keyed by fileID. JPGs and HEICs go to two mirror-image helpers, which
 * check the other type's pool of unmatched photos.
 */
package com.zalvono.pssd.ui.photos.merge

import com.zalvono.pssd.model.BeePhoto

class MergePhotoHelper : BaseMergePhotoHelper() {

    override fun getFileTypes(): List<FileType> = listOf(MergePhotoFileType.Jpg, MergePhotoFileType.Heic)

    /**
     * Pairs a JPG and a HEIC that share the same key into one MergePhoto; other photos are kept as they are.
     */
    override fun mergePhotos(photoList: List<BeePhoto>): List<BeePhoto> {
        // Insertion order sets the output order, and a merged entry lands where its second member
        // arrived: [J(a), X, H(a)] yields [X, merged].
        val result = LinkedHashMap<String, BeePhoto>()
        // Unmatched photos wait here by key for their counterpart. A second JPG with the same key
        // replaces the first here, so the first stays single in result.
        val jpgSparePool = HashMap<String, BeePhoto>()
        val heicSparePool = HashMap<String, BeePhoto>()

        for (photo in photoList) {
            val fileType = getFileType(photo)

            if (fileType == FileType.Others) {
                result[photo.fileID] = photo
                continue
            }

            val key = createKey(photo)
            if (fileType == MergePhotoFileType.Jpg) {
                // The cast expects every JPG or HEIC to arrive as BeePhoto.Photo and throws for
                // anything else.
                mergeOrSpareJpg(photo as BeePhoto.Photo, key, result, jpgSparePool, heicSparePool)
            } else {
                mergeOrSpareHeic(photo as BeePhoto.Photo, key, result, jpgSparePool, heicSparePool)
            }
        }
        return result.values.toList()
    }

    private fun mergeOrSpareJpg(jpg: BeePhoto.Photo, key: String, result: LinkedHashMap<String, BeePhoto>, jpgSparePool: HashMap<String, BeePhoto>, heicSparePool: HashMap<String, BeePhoto>) {
        if (heicSparePool.containsKey(key)) {
            val heic = heicSparePool.remove(key) as BeePhoto.Photo
            val mergePhoto = BeePhoto.MergePhoto(jpg, heic)
            // Drops the single HEIC entry added earlier so the pair appears only once.
            result.remove(heic.fileID)
            result[mergePhoto.fileID] = mergePhoto
        } else {
            jpgSparePool[key] = jpg
            // Added to result now so an unmatched JPG still appears if no HEIC follows.
            result[jpg.fileID] = jpg
        }
    }

    private fun mergeOrSpareHeic(heic: BeePhoto.Photo, key: String, result: LinkedHashMap<String, BeePhoto>, jpgSparePool: HashMap<String, BeePhoto>, heicSparePool: HashMap<String, BeePhoto>) {
        if (jpgSparePool.containsKey(key)) {
            val jpg = jpgSparePool.remove(key) as BeePhoto.Photo
            val mergePhoto = BeePhoto.MergePhoto(jpg, heic)
            result.remove(jpg.fileID)
            result[mergePhoto.fileID] = mergePhoto
        } else {
            heicSparePool[key] = heic
            result[heic.fileID] = heic
        }
    }

    private sealed class MergePhotoFileType : FileType() {

        object Jpg : MergePhotoFileType() {
            override val extension: String
                get() = "JPG"

            override val beePhotoFileType: BeePhoto.FileType
                get() = BeePhoto.FileType.Image
        }

        object Heic : MergePhotoFileType() {
            override val extension: String
                get() = "HEIC"

            override val beePhotoFileType: BeePhoto.FileType
                get() = BeePhoto.FileType.Image
        }
    }
}
