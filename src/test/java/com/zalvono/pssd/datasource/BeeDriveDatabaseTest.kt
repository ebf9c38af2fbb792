/*
 * Checks two Room DAOs against a database built with the migration the app registers. Download
 * tasks are returned in insertion order, both overall and per group. Photo-list rows are replaced
 * when the same file ID is inserted again, and they come back newest first for a folder. Each test
 * gets its own database instance, which is closed afterwards.
 */
package com.zalvono.pssd.datasource

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zalvono.pssd.model.AllPhotoEntity
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.DownloadFileTask
import com.zalvono.pssd.model.DownloadFileTaskEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The app class and its start come into the build with the start issue; until then the plain Application.
@Config(application = android.app.Application::class)
class BeeDriveDatabaseTest {
    // Built as di/DataSourceModule.kt builds it.
    private val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), BeeDriveDatabase::class.java, "beedrive-database")
        .addMigrations(BeeDriveDatabase.MIGRATION_1_TO_2)
        .build()

    @After
    fun close() = db.close()

    /**
     * Two calls with the same arguments build values that the read-back check expects to compare
     * equal. Only the ID and group vary between tasks.
     */
    private fun task(id: String, group: String) = DownloadFileTaskEntity(id, group, DownloadFileTask(id, group,
        BeeFile("k$id", "f$id", "$id.jpg", "/Photos/$id.jpg", 1, 2, 3, "hash", "v1", "image/jpeg", BeeFile.FileType.Image, BeeFile.OpenWay.Lightbox), 7))

    @Test
    fun downloadTasksAreStoredInQueueOrderAndReadBackWhole() = runBlocking {
        val dao = db.downloadFileTaskDAO()
        // The tasks are inserted as b, a, c, which is not alphabetical. A top task of "b"
        // therefore shows queue order rather than ID order.
        dao.insert(task("b", "g1"), task("a", "g1"), task("c", "g2"))

        assertEquals("b", dao.getTopTask()?.taskID)
        // The "c" task in group g2 is left out, and order within g1 is kept.
        assertEquals(listOf("b", "a"), dao.getTasks("g1").map { it.taskID })
        assertEquals(task("a", "g1"), dao.getTask("a"))
        // getCount is called on the IO dispatcher, off the test's own thread.
        assertEquals(3, withContext(Dispatchers.IO) { dao.getCount() })

        dao.delete(task("b", "g1"))
        // Deleting the head of the queue makes the next inserted task the top one.
        assertEquals("a", dao.getTopTask()?.taskID)
        dao.deleteAll()
        // An empty table gives null rather than throwing.
        assertNull(dao.getTopTask())
    }

    @Test
    fun photoListRowsAreFoundByFolderAndPathNewestFirst() = runBlocking {
        val dao = db.allPhotoListDAO()
        // All rows share the root and the "/Photos" folder. Only the ID and time differ.
        fun photo(id: String, time: Long) = AllPhotoEntity("root", "/Photos", 0, id, time, "$id.jpg", "image", "v", "p")
        dao.insert(arrayOf(photo("old", 1), photo("new", 5)))
        // Inserting the same ID "old" again with time 2 replaces the earlier row. The later
        // single() check relies on this.
        dao.insert(arrayOf(photo("old", 2)))

        // "new" (time 5) comes before "old" (time 2).
        assertEquals(listOf("new", "old"), dao.get("root", "/Photos").map { it.fileID })
        assertEquals(2L, dao.get("old").single().modifiedTime)
        // Deleting by folder removes every row in it.
        dao.delete("root", "/Photos")
        assertEquals(0, dao.getAll().size)
    }
}
