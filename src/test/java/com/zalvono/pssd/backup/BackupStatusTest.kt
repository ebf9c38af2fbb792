package com.zalvono.pssd.backup

import com.zalvono.pssd.R
import com.zalvono.pssd.files.FilesUi
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.backup.BackupSettingActivity
import org.junit.Test
import org.robolectric.Robolectric

/** The backup status page: why the backup waits, then what is left while the engine uploads, then done. */
class BackupStatusTest : BackupTestBase() {
    @Test
    fun statusShowsWhyTheBackupWaitsAndWhatIsLeft() {
        takePhoto("a.jpg", "photo a".toByteArray())
        takePhoto("b.jpg", "photo b".toByteArray())
        stub.holdUploads(true)
        val setting = Robolectric.buildActivity(BackupSettingActivity::class.java).setup()
        Screens.idle(1)
        toggle(app.getString(R.string.photo_backup))
        Screens.click(app.getString(R.string.photo_backup_config_all))
        Screens.click(app.getString(R.string.str_done)) // Wi-Fi only, and the phone is on mobile data
        FilesUi.waitFor { setting.get().isFinishing } // FilesUi's wait: the phone stays off Wi-Fi
        setting.pause().stop().destroy()

        Robolectric.buildActivity(BackupSettingActivity::class.java).setup() // opens on the status page
        FilesUi.waitFor { FilesUi.shows(app.getString(R.string.photo_backup_status_suspended)) && FilesUi.shows(app.getString(R.string.str_photo_backup_suspend_for_wifi_only)) }
        Screens.click(app.getString(R.string.retry))
        FilesUi.waitFor { FilesUi.shows(app.getString(R.string.use_cellular_title)) }
        Screens.click(app.getString(R.string.go_to))
        FilesUi.waitFor { FilesUi.shows(app.getString(R.string.backup_do_not_backup_videos)) }
        toggle(app.getString(R.string.photo_backup_config_use_cellular))
        toggle(app.getString(R.string.backup_do_not_backup_videos)) // the host's MediaStore lists every photo as a video too
        Screens.click(app.getString(R.string.str_done))
        waitFor("the first upload") { FilesUi.shows(app.getString(R.string.photo_backup_state_backing_up)) && FilesUi.shows(app.getString(R.string.pb_notification_remaining, 2)) }
        stub.holdUploads(false)
        waitFor("both uploaded") { FilesUi.shows(app.getString(R.string.photo_backup_completed)) && FilesUi.shows(app.getString(R.string.backup_uploaded_items, 2)) }
    }
}
