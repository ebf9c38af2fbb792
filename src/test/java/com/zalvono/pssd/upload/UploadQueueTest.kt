package com.zalvono.pssd.upload

import com.zalvono.pssd.R
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.upload.UploadQueueActivity
import android.app.Notification
import com.zalvono.pssd.upload.Uploads.click
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import devicestub.DeviceStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The upload queue shows progress and end states; cancel, pause, retry and clearing act on its tasks; the notification opens it. */
@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
    }

    @After
    fun stopDevice() = stub.stop()

    private fun drop(name: String) = File(stub.rootFolder(), "Drop/$name")

    @Test
    fun queueShowsProgressAndEndStatesAndItsButtonsActOnTheTasks() {
        Uploads.agree()
        Device.pair(stub)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Holding uploads keeps tasks from completing, so their waiting and in-flight states stay
        // on screen long enough to assert on.
        stub.holdUploads(true)
        val share = Uploads.share(Uploads.offered("one.txt", "one".toByteArray()), Uploads.offered("two.txt", "two".toByteArray()))
        Uploads.waitFor("the queue to open") { share.isFinishing }
        val queue = Screens.follow(share)!!
        // All four lines must be on screen at once; if any is missing, waitFor keeps looping until
        // its default limit and then fails.
        Uploads.waitFor("progress") { listOf("0/2", "one.txt", "two.txt", queue.getString(R.string.waiting)).all { it in Screens.lines() } }

        // The worker's foreground notification, as the system shows it; its action opens the queue.
        lateinit var notification: Notification
        Uploads.waitFor("the notification") {
            // nextStartedService takes started service intents one at a time, so the loop consumes
            // them until one carries a Notification under KEY_NOTIFICATION.
            shadowOf(app).nextStartedService?.getParcelableExtra<Notification>("KEY_NOTIFICATION")?.also { notification = it } != null
        }
        assertEquals(app.getString(R.string.beedrop_upload_files), notification.extras.getString(Notification.EXTRA_TITLE))
        val view = notification.actions.single()
        assertEquals(app.getString(R.string.notification_action_button_open_upload_queue), view.title.toString())
        val opened = shadowOf(view.actionIntent).savedIntent
        assertEquals(UploadQueueActivity::class.java.name, opened.component!!.className)

        Uploads.iconButtons().last().click() // the waiting task's remove button
        Uploads.waitFor("one task left") { "two.txt" !in Screens.lines() && "0/1" in Screens.lines() }
        // Index 1 is the pause/resume toggle: the same button switches back, and the waiting label
        // is shown only while paused.
        Uploads.iconButtons()[1].click() // pause
        Uploads.waitFor("paused") { queue.getString(R.string.waiting) in Screens.lines() }
        Uploads.iconButtons()[1].click() // resume
        Uploads.waitFor("resumed") { queue.getString(R.string.waiting) !in Screens.lines() }

        stub.setOnline(false) // the link drops while one.txt is on its way
        Uploads.waitFor("the failure") { listOf(R.string.failed_to_upload, R.string.failed_to_upload_some_files).all { queue.getString(it) in Screens.lines() } }
        stub.holdUploads(false)
        stub.setOnline(true)
        queue.finish()

        val fromNotification = Robolectric.buildActivity(UploadQueueActivity::class.java, opened).setup().get() // retries on open
        Uploads.waitFor("the retried upload") { File(stub.rootFolder(), "Drop/one.txt").isFile && queue.getString(R.string.completed) in Screens.lines() }
        assertEquals("one", File(stub.rootFolder(), "Drop/one.txt").readText())
        // two.txt was removed before it uploaded, so the retry sends only one.txt.
        assertFalse(File(stub.rootFolder(), "Drop/two.txt").exists())
        fromNotification.onBackPressedDispatcher.onBackPressed() // leaving clears the finished tasks
        assertTrue(fromNotification.isFinishing)
        // A fresh queue, started without the notification's intent, shows no tasks because the
        // back press cleared them.
        Robolectric.buildActivity(UploadQueueActivity::class.java).setup()
        Uploads.waitFor("an empty queue") { queue.getString(R.string.no_tasks) in Screens.lines() }

        stub.holdUploads(true)
        val third = Uploads.share(Uploads.offered("three.txt", "three".toByteArray()))
        Uploads.waitFor("the queue to open") { third.isFinishing }
        Screens.follow(third)
        Uploads.waitFor("three.txt on its way") { "0/1" in Screens.lines() }
        Uploads.iconButtons()[1].click() // pause
        Uploads.waitFor("paused") { queue.getString(R.string.waiting) in Screens.lines() }
        // Index 2 is used here as the clear-all button beside resume, and its dialog must be
        // showing before OK is pressed.
        Uploads.iconButtons()[2].click() // cancel all, beside resume
        assertTrue(queue.getString(R.string.clear_all_tasks_dialog_title) in Screens.lines())
        Screens.click(queue.getString(R.string.common_ok))
        Uploads.waitFor("the cleared queue") { "three.txt" !in Screens.lines() }
        assertTrue(Uploads.iconButtons().size == 1) // only "back" is left: no task, no pause or resume
        stub.holdUploads(false)
    }
}
