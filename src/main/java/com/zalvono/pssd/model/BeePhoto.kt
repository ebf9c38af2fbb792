/*
 * Models photos as a sealed hierarchy that can travel through Android Parcels. A plain Photo holds
 * its ids, name, modified time, file type and year, month and day group and label strings.
 * MergePhoto pairs two Photos, and LivePhoto pairs an image with a movie Photo; both report the
 * metadata of one inner Photo through delegating getters. Each subtype's writeToParcel and its
 * CREATOR must read and write fields in the same order. FileType tells images from videos as
 * parcelable singletons.
 */
package com.zalvono.pssd.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Being sealed lets a when over the subtypes cover every case with no else branch, as LivePhoto's
 * photo getter does.
 */
sealed class BeePhoto : Parcelable {
    abstract val fileID: String
    abstract val versionID: String
    abstract val parentID: String

    abstract val name: String
    abstract val modifiedTime: Long
    abstract val fileType: FileType
    abstract val yearGroup: String
    abstract val monthGroup: String
    abstract val dayGroup: String

    abstract val yearLabel: String
    abstract val monthLabel: String
    abstract val dayLabel: String

    data class Photo(
            override val fileID: String,
            override val versionID: String,
            override val parentID: String,

            override val name: String,
            override val modifiedTime: Long,
            override val fileType: FileType,
            override val yearGroup: String,
            override val monthGroup: String,
            override val dayGroup: String,

            override val yearLabel: String,
            override val monthLabel: String,
            override val dayLabel: String) : BeePhoto() {
        /**
         * Fills all six group and label fields with the placeholder constants from the outer
         * companion, for photos that have not been placed in a date group.
         */
        constructor(fileID: String,
                    versionID: String,
                    parentID: String,
                    name: String,
                    modifiedTime: Long,
                    fileType: FileType) : this(fileID, versionID, parentID, name, modifiedTime, fileType, NO_YEAR_GROUP, NO_MONTH_GROUP, NO_DAY_GROUP, NO_YEAR_LABEL, NO_MONTH_LABEL, NO_DAY_LABEL)

        override fun describeContents() = 0

        /**
         * The order here is the contract with createFromParcel below. fileType goes through
         * writeParcelable, which also records its class so the reader can pick the Image or Video
         * CREATOR.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                writeString(fileID)
                writeString(versionID)
                writeString(parentID)
                writeString(name)
                writeLong(modifiedTime)
                writeParcelable(fileType, flags)
                writeString(yearGroup)
                writeString(monthGroup)
                writeString(dayGroup)
                writeString(yearLabel)
                writeString(monthLabel)
                writeString(dayLabel)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Photo> = object : Parcelable.Creator<Photo> {
                // Arguments are evaluated left to right, so each read consumes the next value that
                // writeToParcel wrote. The non-null assertions rely on every string field having
                // been written as a non-null String.
                override fun createFromParcel(parcel: Parcel) = Photo(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readLong(),
                        parcel.readParcelable<FileType>(Photo::class.java.classLoader)!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<Photo>(size)
            }
        }
    }

    data class MergePhoto(
            val compatible: Photo,
            val original: Photo
    ) : BeePhoto() {
        /**
         * All overridden metadata comes from original; compatible is only carried along and
         * parcelled.
         */
        private val photo: Photo
            get() = original
        override val fileID get() = photo.fileID
        override val versionID get() = photo.versionID
        override val parentID get() = photo.parentID
        override val name get() = photo.name
        override val modifiedTime get() = photo.modifiedTime
        override val fileType get() = photo.fileType
        override val yearGroup get() = photo.yearGroup
        override val monthGroup get() = photo.monthGroup
        override val dayGroup get() = photo.dayGroup
        override val yearLabel get() = photo.yearLabel
        override val monthLabel get() = photo.monthLabel
        override val dayLabel get() = photo.dayLabel

        override fun describeContents() = 0

        /**
         * Both Photos are written directly with no class marker, because their type is fixed.
         * CREATOR reads them back in this order, so compatible must come first.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                compatible.writeToParcel(this, flags)
                original.writeToParcel(this, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<MergePhoto> = object : Parcelable.Creator<MergePhoto> {
                // The first read becomes compatible and the second becomes original, matching the
                // write order.
                override fun createFromParcel(parcel: Parcel) = MergePhoto(
                        Photo.CREATOR.createFromParcel(parcel),
                        Photo.CREATOR.createFromParcel(parcel))

                override fun newArray(size: Int) = arrayOfNulls<MergePhoto>(size)
            }
        }
    }

    /**
     * image may be any BeePhoto, while mov is always a plain Photo; the metadata getters read
     * image, never mov.
     */
    data class LivePhoto(
        val image: BeePhoto,
        val mov: Photo
    ) : BeePhoto() {

        // Resolved on each access, so a nested LivePhoto only fails when its metadata is read
        private val photo: Photo
            get() = when (image) {
                is Photo -> image
                is MergePhoto -> image.original
                is LivePhoto -> throw IllegalArgumentException("Can't merge LivePhoto to LivePhoto, image: $image")
            }

        override val fileID get() = photo.fileID
        override val versionID get() = photo.versionID
        override val parentID get() = photo.parentID
        override val name get() = photo.name
        override val modifiedTime get() = photo.modifiedTime
        override val fileType get() = photo.fileType
        override val yearGroup get() = photo.yearGroup
        override val monthGroup get() = photo.monthGroup
        override val dayGroup get() = photo.dayGroup
        override val yearLabel get() = photo.yearLabel
        override val monthLabel get() = photo.monthLabel
        override val dayLabel get() = photo.dayLabel

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.apply {
                // image uses writeParcelable because its concrete subtype varies, so the class has
                // to be recorded for readParcelable. mov follows as a plain Photo and is read back
                // with Photo.CREATOR.
                writeParcelable(image, flags)
                mov.writeToParcel(this, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LivePhoto> = object : Parcelable.Creator<LivePhoto> {
                override fun createFromParcel(parcel: Parcel) = LivePhoto(
                    parcel.readParcelable<BeePhoto>(LivePhoto::class.java.classLoader)!!,
                    Photo.CREATOR.createFromParcel(parcel))

                override fun newArray(size: Int) = arrayOfNulls<LivePhoto>(size)
            }
        }
    }

    /**
     * The two cases are object singletons, so a FileType can be compared by identity after it is
     * read back.
     */
    sealed class FileType: Parcelable {
        object Image: FileType() {
            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                // The written int does not tell the cases apart; Video writes the same value. The
                // case is identified by the class name that writeParcelable stores before this
                // call.
                dest.writeInt(1)
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<Image> {
                override fun createFromParcel(parcel: Parcel): Image {
                    // The int is read and discarded so that the parcel position lines up with the
                    // next field, such as yearGroup in a Photo.
                    parcel.readInt()
                    return Image
                }

                override fun newArray(size: Int) = arrayOfNulls<Image>(size)
            }
        }
        object Video: FileType() {
            override fun describeContents() = 0

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.writeInt(1)
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<Video> {
                override fun createFromParcel(parcel: Parcel): Video {
                    // This mirrors Image's reader: it consumes the placeholder int and returns the
                    // singleton.
                    parcel.readInt()
                    return Video
                }

                override fun newArray(size: Int) = arrayOfNulls<Video>(size)
            }
        }
    }

    /**
     * Placeholder group and label values are used only by Photo's short constructor.
     */
    companion object {
        private const val NO_YEAR_GROUP = "no_year_group"
        private const val NO_MONTH_GROUP = "no_month_group"
        private const val NO_DAY_GROUP = "no_day_group"
        private const val NO_YEAR_LABEL = "no_year_label"
        private const val NO_MONTH_LABEL = "no_month_label"
        private const val NO_DAY_LABEL = "no_day_label"
    }
}
