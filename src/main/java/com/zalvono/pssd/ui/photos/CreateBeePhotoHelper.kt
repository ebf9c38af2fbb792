package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.PhotoModel
import com.zalvono.pssd.model.toBeePhoto
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.util.DateUtil
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class CreateBeePhotoHelper(
    private val fileHelperRepository: FileHelperRepository,
    private val resourceRepository: ResourceRepository,
) {

    /**
     * Maps models to photos newest first, attaching the year, month and day titles used for
     * grouping and jump labels.
     */
    fun createBeePhotoList(photoModelList: List<PhotoModel>): List<BeePhoto.Photo> {
        // Descending order makes each title change only at a boundary, so comparing with the
        // previous item is enough.
        val sortedList = photoModelList
            .sortedByDescending { it.modifiedTime }

        // Group titles are kept from the previous item until year, month or day changes.
        var lastZonedDateTime: ZonedDateTime? = null
        var groupingYearTitle = ""
        var jumpDateMonth = ""
        var jumpDateDay = ""
        var jumpYear = ""
        var jumpMonth = ""
        var groupingMonthTitle = ""
        return sortedList.map {
            val fileType = getFileType(fileType = it.fileType, fileName = it.name)
            // modifiedTime is in epoch seconds; multiplying by 1000 gives milliseconds, e.g.
            // 1700000000 becomes 1700000000000.
            val instant = Instant.ofEpochMilli(it.modifiedTime * 1000)
            val defaultZonaDateTime = instant.atZone(ZoneId.systemDefault())

            val lastOne = lastZonedDateTime
            // The first item always gets all three titles, since nothing precedes it.
            val showJumpYear = lastOne == null || lastOne.year != defaultZonaDateTime.year
            val showJumpMonth = lastOne == null || lastOne.monthValue != defaultZonaDateTime.monthValue
            val showJumpDay = lastOne == null || lastOne.dayOfMonth != defaultZonaDateTime.dayOfMonth

            if (showJumpYear) {
                groupingYearTitle = defaultZonaDateTime.year.toString()
                jumpYear = DateUtil.getDateString(it.modifiedTime, "yyyy")
            }
            // A new year also refreshes the month titles, even when the month number matches the
            // previous item.
            if (showJumpYear || showJumpMonth) {
                jumpMonth = DateUtil.getDateString(it.modifiedTime, "yyyy MMM")
                // Months in the current year drop the year; older ones keep the "yyyy MMM" form.
                jumpDateMonth = if (DateUtil.isThisYear(instant)) {
                    DateUtil.getDateString(it.modifiedTime, "MMM")
                } else {
                    jumpMonth
                }
                groupingMonthTitle = jumpMonth
            }
            // Only the day of month is compared, so year and month changes are OR'd in; the 5th of
            // two different months still starts a new day.
            if (showJumpYear || showJumpMonth || showJumpDay) {
                jumpDateDay = getDayString(it.modifiedTime)
            }
            val photo = it.toBeePhoto(
                fileType,
                groupingYearTitle,
                jumpDateMonth,
                jumpDateDay,
                jumpYear,
                jumpMonth,
                groupingMonthTitle,
            )
            // Set after mapping so the next item compares against this one.
            lastZonedDateTime = defaultZonaDateTime
            photo
        }
    }

    /**
     * Determines the file type (Image or Video) of a photo or video based on the provided file type string and file name.
     *
     * @param fileType The file type as a string. This can be "photo" for images, "video" for videos, or another value.
     * @param fileName The name of the file. This is used to determine the file type if the [fileType] is not "photo" or "video".
     *
     * @return The file type as a [BeePhoto.FileType] enum value. This can be [BeePhoto.FileType.Image] for images or
     * [BeePhoto.FileType.Video] for videos. If the file type cannot be determined, this will default to [BeePhoto.FileType.Image].
     */
    private fun getFileType(
        fileType: String,
        fileName: String
    ): BeePhoto.FileType {
        if (fileType == "photo") return BeePhoto.FileType.Image
        if (fileType == "video") return BeePhoto.FileType.Video
        // Unrecognised type strings fall back to the file name, and then to Image.
        if (fileHelperRepository.isImage(fileName)) return BeePhoto.FileType.Image
        if (fileHelperRepository.isVideo(fileName)) return BeePhoto.FileType.Video
        return BeePhoto.FileType.Image
    }

    /**
     * Takes epoch seconds, like modifiedTime; today and yesterday use string resources instead of
     * a formatted date.
     */
    private fun getDayString(epochSecond: Long): String {
        val instant = Instant.ofEpochSecond(epochSecond)
        return when {
            DateUtil.isToday(instant) -> {
                resourceRepository.getString(R.string.photo_list_item_group_today)
            }
            DateUtil.isYesterday(instant) -> {
                resourceRepository.getString(R.string.photo_list_item_group_yesterday)
            }
            else -> {
                // The year is included only for dates outside the current year.
                DateUtil.getDateString(
                    epochSecond,
                    if (DateUtil.isThisYear(instant)) {
                        "MMM, d"
                    } else {
                        "yyyyMMM, d"
                    }
                )
            }
        }
    }
}
