/*
 * Pairs a still image with a MOV video that shares its parent, base name and modified time, and
 * replaces both with one LivePhoto. mergePhotos walks the list once. Each image or video first
 * looks for an unmatched partner in the opposite spare pool, so the pair merges in either order.
 * An unmatched file waits in its own pool and is kept in the result until a partner arrives. Other
 * files pass straight through under their fileID. Already merged photos count as images.
 */
package com.zalvono.pssd.ui.photos.merge

import com.zalvono.pssd.model.BeePhoto

class MergeLivePhotoHelper : BaseMergePhotoHelper() {

    /**
     * These three types alone build the key regex, so the empty MergePhoto extension never enters
     * it.
     */
    override fun getFileTypes(): List<FileType> {
        return listOf(
            LivePhotoFileType.Mov,
            LivePhotoFileType.Image.Jpg,
            LivePhotoFileType.Image.Heic,
        )
    }

    override fun mergePhotos(photoList: List<BeePhoto>): List<BeePhoto> {
        // Results are keyed by fileID in insertion order. The pools are keyed by createKey, and
        // both pools exist only for this call.
        val result = linkedMapOf<String, BeePhoto>()
        val imageSparePool = hashMapOf<String, BeePhoto>()
        val movSparePool = hashMapOf<String, BeePhoto>()
        photoList.forEach { photo ->
            when (val fileType = getFileType(photo)) {
                // A photo matching no listed type passes through unchanged.
                FileType.Others -> result[photo.fileID] = photo

                is LivePhotoFileType.Image -> {
                    mergeOrSpareImage(
                        image = photo,
                        key = createKey(photo),
                        result = result,
                        imageSparePool = imageSparePool,
                        movSparePool = movSparePool,
                    )
                }
                LivePhotoFileType.Mov -> {
                    mergeOrSpareMov(
                        mov = photo as BeePhoto.Photo,
                        key = createKey(photo),
                        result = result,
                        imageSparePool = imageSparePool,
                        movSparePool = movSparePool,
                    )
                }
            }
        }
        // For example, [a.MOV, a.HEIC] with equal parent and time gives one LivePhoto, while an
        // unmatched file stays as itself.
        return result.values.toList()
    }

    private fun mergeOrSpareImage(
        image: BeePhoto,
        key: String,
        result: LinkedHashMap<String, BeePhoto>,
        imageSparePool: HashMap<String, BeePhoto>,
        movSparePool: HashMap<String, BeePhoto>,
    ) {
        // A waiting video with the same key completes the pair. It is taken out of the pool so it
        // cannot pair twice.
        if (movSparePool.containsKey(key)) {
            // merge
            val mov = movSparePool.remove(key) as BeePhoto.Photo
            val livePhoto = BeePhoto.LivePhoto(image, mov)
            // The waiting video was already added to the result, so it is removed there before the
            // combined entry goes in.
            result.remove(mov.fileID)
            result[livePhoto.fileID] = livePhoto
            return
        }

        // If image and mov can't be merged, it means this image is a spare image.
        // Put it into the spare pool for future merge.
        imageSparePool[key] = image
        result[image.fileID] = image
    }

    private fun mergeOrSpareMov(
        mov: BeePhoto.Photo,
        key: String,
        result: LinkedHashMap<String, BeePhoto>,
        imageSparePool: HashMap<String, BeePhoto>,
        movSparePool: HashMap<String, BeePhoto>,
    ) {
        // Mirrors mergeOrSpareImage with the roles swapped. LivePhoto always takes the image first
        // and the video second.
        if (imageSparePool.containsKey(key)) {
            // merge
            val image = imageSparePool.remove(key)!!
            val livePhoto = BeePhoto.LivePhoto(image, mov)
            // The waiting image was already added to the result, so removing it leaves only the
            // combined entry.
            result.remove(image.fileID)
            result[livePhoto.fileID] = livePhoto
            return
        }

        // If image and mov can't be merged, it means this mov is a spare mov.
        // Put it into the spare pool for future merge.
        movSparePool[key] = mov
        result[mov.fileID] = mov
    }

    /**
     * A MergePhoto is classed as an image before any extension check, so it can still pair with a
     * video by its key.
     */
    override fun getFileType(photo: BeePhoto): FileType {
        return if (photo is BeePhoto.MergePhoto) {
            LivePhotoFileType.Image.MergePhoto
        } else {
            super.getFileType(photo)
        }
    }

    private sealed class LivePhotoFileType : FileType() {
        object Mov : LivePhotoFileType() {
            override val extension = "MOV"
            override val beePhotoFileType = BeePhoto.FileType.Video
        }

        sealed class Image : LivePhotoFileType() {
            // Already merged photos are treated as images.
            object MergePhoto : Image() {
                override val extension = ""
                override val beePhotoFileType = BeePhoto.FileType.Image
            }
            
            object Heic : Image() {
                override val extension = "HEIC"
                override val beePhotoFileType = BeePhoto.FileType.Image
            }

            object Jpg : Image() {
                override val extension = "JPG"
                override val beePhotoFileType = BeePhoto.FileType.Image
            }
        }
    }
}
