/*
 * Defines the file record passed between screens and loaded from JSON. Gson maps the snake_case
 * keys onto the properties, and Android parceling flattens the record field by field.
 * writeToParcel and the private Parcel constructor must visit the twelve properties in the same
 * order, and CREATOR is what Android calls to rebuild a BeeFile. The two nested sealed
 * hierarchies, FileType and OpenWay, are made of singleton objects that parcel themselves as a
 * single int, so they can travel inside a BeeFile.
 */
package com.zalvono.pssd.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * As a data class, equality, hashCode and copy cover all twelve constructor properties, including
 * the nested FileType and OpenWay singletons.
 */
data class BeeFile(
    @SerializedName("prime_key")
    val primeKey: String,
    @SerializedName("file_id")
    val fileID: String,
    val name: String,
    val path: String,
    @SerializedName("create_time")
    val createTime: Long,
    @SerializedName("modified_time")
    val modifiedTime: Long,
    val size: Long,
    val hash: String,
    @SerializedName("version_id")
    val versionID: String,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("file_type")
    val fileType: FileType,
    @SerializedName("open_way")
    val openWay: OpenWay
) : Parcelable, Serializable {
    companion object {
        /**
         * Placeholder instance: every string is empty and all three Long fields are zero. It is
         * classed as a plain File opened by ThirdParty, which is the same pairing getOpenWay
         * produces for File.
         */
        val Empty: BeeFile = BeeFile("", "", "", "", 0, 0,0,"", "", "", FileType.File, OpenWay.ThirdParty)

        @JvmField
        val CREATOR: Parcelable.Creator<BeeFile> = object : Parcelable.Creator<BeeFile> {
            override fun createFromParcel(parcel: Parcel): BeeFile {
                // Delegates to the private constructor, which reads the fields back in the order
                // writeToParcel wrote them.
                return BeeFile(parcel)
            }

            override fun newArray(size: Int): Array<BeeFile?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Every subtype writes the same int, so that value does not identify the subtype.
     * Parcel.writeParcelable records the object's class name, and readParcelable uses it to find
     * that class's own CREATOR.
     */
    sealed class FileType : Parcelable, Serializable {
        object Folder : FileType() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Writes one int only so that the matching createFromParcel has something to
                // consume; it carries no data.
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Folder> = object : Parcelable.Creator<Folder> {
                override fun createFromParcel(parcel: Parcel): Folder? {
                    // Consumes the int written by writeToParcel so later reads in the enclosing
                    // parcel stay aligned. It returns the existing singleton rather than a new
                    // instance.
                    parcel.readInt()
                    return Folder
                }
                override fun newArray(size: Int): Array<Folder?> {
                    return arrayOfNulls(size)
                }
            }
        }
        /**
         * Uses the same one-int parcel protocol as Folder.
         */
        object File : FileType() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<File> = object : Parcelable.Creator<File> {
                override fun createFromParcel(parcel: Parcel): File? {
                    parcel.readInt()
                    return File
                }
                override fun newArray(size: Int): Array<File?> {
                    return arrayOfNulls(size)
                }
            }
        }
        object Apk : FileType() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Apk> = object : Parcelable.Creator<Apk> {
                override fun createFromParcel(parcel: Parcel): Apk? {
                    parcel.readInt()
                    return Apk
                }
                override fun newArray(size: Int): Array<Apk?> {
                    return arrayOfNulls(size)
                }
            }
        }
        object Image : FileType() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Image> = object : Parcelable.Creator<Image> {
                override fun createFromParcel(parcel: Parcel): Image? {
                    parcel.readInt()
                    return Image
                }
                override fun newArray(size: Int): Array<Image?> {
                    return arrayOfNulls(size)
                }
            }
        }
        object Video : FileType() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
                override fun createFromParcel(parcel: Parcel): Video? {
                    parcel.readInt()
                    return Video
                }
                override fun newArray(size: Int): Array<Video?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Mirrors FileType with three singletons using the same one-int parcel protocol. Which one a
     * BeeFile gets is decided by getOpenWay from its FileType.
     */
    sealed class OpenWay : Parcelable, Serializable {
        object GoToFolder : OpenWay() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<GoToFolder> = object : Parcelable.Creator<GoToFolder> {
                // Reads and discards the marker int before returning the singleton, keeping the
                // stream position in step with writeToParcel.
                override fun createFromParcel(parcel: Parcel): GoToFolder? {
                    parcel.readInt()
                    return GoToFolder
                }
                override fun newArray(size: Int): Array<GoToFolder?> {
                    return arrayOfNulls(size)
                }
            }
        }
        object Lightbox : OpenWay() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Lightbox> = object : Parcelable.Creator<Lightbox> {
                override fun createFromParcel(parcel: Parcel): Lightbox? {
                    parcel.readInt()
                    return Lightbox
                }
                override fun newArray(size: Int): Array<Lightbox?> {
                    return arrayOfNulls(size)
                }
            }
        }

        object ThirdParty : OpenWay() {
            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<ThirdParty> = object : Parcelable.Creator<ThirdParty> {
                override fun createFromParcel(parcel: Parcel): ThirdParty? {
                    parcel.readInt()
                    return ThirdParty
                }
                override fun newArray(size: Int): Array<ThirdParty?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Reads in exactly writeToParcel's order: four strings, three longs, three strings, then the
     * two nested parcelables. Reordering or adding a field on one side only shifts every later
     * read. A null string or missing nested object makes !! throw a NullPointerException.
     * BeeFile's class loader is used so the nested FileType and OpenWay classes can be resolved.
     */
    private constructor(parcel: Parcel) : this(
        primeKey = parcel.readString()!!,
        fileID = parcel.readString()!!,
        name = parcel.readString()!!,
        path = parcel.readString()!!,
        createTime = parcel.readLong(),
        modifiedTime = parcel.readLong(),
        size = parcel.readLong(),
        hash = parcel.readString()!!,
        versionID = parcel.readString()!!,
        mimeType = parcel.readString()!!,
        fileType = parcel.readParcelable<FileType>(BeeFile::class.java.classLoader)!!,
        openWay = parcel.readParcelable<OpenWay>(BeeFile::class.java.classLoader)!!
    )

    /**
     * No file descriptors are written, so no special contents are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(primeKey)
        parcel.writeString(fileID)
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeLong(createTime)
        parcel.writeLong(modifiedTime)
        parcel.writeLong(size)
        parcel.writeString(hash)
        parcel.writeString(versionID)
        parcel.writeString(mimeType)
        // Flags are passed through to the nested objects, which ignore them. The class name that
        // writeParcelable records here is what lets readParcelable pick the right subtype's
        // CREATOR.
        parcel.writeParcelable(fileType, flags)
        parcel.writeParcelable(openWay, flags)
    }
}
