/*
 * A queued download job that pairs a BeeFile with task and group IDs and an enqueue timestamp.
 * Gson reads and writes it under the snake_case keys from SerializedName. It also implements
 * Parcelable by hand for passing through Android parcels.
 */
package com.zalvono.pssd.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DownloadFileTask(
    @SerializedName("task_id") val taskID: String,
    @SerializedName("group_id") val groupID: String,
    @SerializedName("bee_file") val beeFile: BeeFile,
    @SerializedName("enqueued_time") val enqueuedTime: Long
) : Parcelable, Serializable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must mirror createFromParcel exactly: taskID, groupID, the BeeFile's own parcel
     * data, then enqueuedTime. Changing one side alone misreads every later field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(taskID)
        parcel.writeString(groupID)
        beeFile.writeToParcel(parcel, flags)
        parcel.writeLong(enqueuedTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadFileTask> = object : Parcelable.Creator<DownloadFileTask> {
            override fun createFromParcel(source: Parcel): DownloadFileTask {
                // The !! calls throw NullPointerException if a null string was parcelled.
                // BeeFile.CREATOR must consume exactly what beeFile.writeToParcel wrote, or
                // enqueuedTime is read from the wrong offset.
                return DownloadFileTask(
                    taskID = source.readString()!!,
                    groupID = source.readString()!!,
                    beeFile = BeeFile.CREATOR.createFromParcel(source),
                    enqueuedTime = source.readLong(),
                )
            }

            override fun newArray(size: Int): Array<DownloadFileTask?> {
                return arrayOfNulls(size)
            }
        }
    }
}
