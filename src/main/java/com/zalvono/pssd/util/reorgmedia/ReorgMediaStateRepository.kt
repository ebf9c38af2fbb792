/*
 * Stores the reorganization work id and state as strings in the app's preferences DataStore and
 * reads them back, either as a Flow or as one-off reads. Writes go through edit, and the blocking
 * checks read the newest stored state once.
 */
package com.zalvono.pssd.util.reorgmedia

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.repo.dataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class ReorgMediaStateRepository(private val context: Context) {

    private val workId = context.dataStore.data.map {
        it[Prefs.REORG_WORK_ID] ?: ""
    }

    val state: Flow<String> = context.dataStore.data.map {
        it[Prefs.REORG_MEDIA_STATE] ?: ReorgMediaState.IDLE.name
    }

    suspend fun saveWorkId(workId: String) {
        context.dataStore.edit {
            it[Prefs.REORG_WORK_ID] = workId
        }
    }

    suspend fun getWorkId(): String = workId.first()

    suspend fun saveState(state: ReorgMediaState) {
        context.dataStore.edit {
            it[Prefs.REORG_MEDIA_STATE] = state.name
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no ReorgMediaState
     * constant; an unset key reads as IDLE.
     */
    private suspend fun getState(): ReorgMediaState = ReorgMediaState.valueOf(state.first())

    /**
     * runBlocking holds the calling thread until the DataStore read finishes.
     */
    fun isOrganizing(): Boolean =
        runBlocking {
            getState() == ReorgMediaState.ORGANIZING
        }

    fun isError(): Boolean =
        runBlocking {
            getState() == ReorgMediaState.ERROR
        }
}
