/*
 * Tracks device pairing as a three-state machine exposed through LiveData. On construction it asks
 * ConfigRepository whether a config exists, on the IO dispatcher, and posts Paired or NotPaired.
 * The notify methods then request moves, and a move is applied only if the transition table allows
 * it. Until that first state is set, every notify call is dropped.
 */
package com.zalvono.pssd.ui.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.extension.post
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

// This class maintains the state flow of the device pairing.
class PairStateManager(coroutineScope: CoroutineScope) : KoinComponent {

    /**
     * Source Status - Target Status (allow to change)
     * NotPaired         -            Paired,
     * Paired            -            NotPaired,
     *                                 RequestUnpair
     * RequestUnpair     -            NotPaired,
     *
     */
    @Suppress("unused")
    enum class State {
        NotPaired, Paired, RequestUnpair;

        companion object {
            /**
             * A state missing from the map, or a target missing from its set, is refused. For
             * example, NotPaired to RequestUnpair returns false.
             */
            private val moveStateRule: HashMap<State, HashSet<State>> = hashMapOf(
                NotPaired to hashSetOf(Paired),
                Paired to hashSetOf(NotPaired, RequestUnpair),
                RequestUnpair to hashSetOf(NotPaired)
            )

            fun canMoveTo(current: State, target: State): Boolean {
                return moveStateRule[current]?.contains(target) ?: false
            }
        }
    }

    private val configRepository: ConfigRepository by inject()

    private val pairingState = MutableLiveData<State>()
    /**
     * Observers see only real changes, so posting Paired twice emits once.
     */
    val stateLiveData: LiveData<State> = pairingState.distinctUntilChanged()

    init {
        // The config lookup runs off the main thread, and its result is delivered through post.
        coroutineScope.launch(Dispatchers.IO) {
            val haveConfig: Boolean = configRepository.haveConfig()
            pairingState.post(
                if (haveConfig) {
                    State.Paired
                } else {
                    State.NotPaired
                }
            )
        }
    }

    fun notifyPaired() {
        moveState(State.Paired)
    }

    fun notifyRequestUnpair() {
        moveState(State.RequestUnpair)
    }

    fun notifyReset() {
        moveState(State.NotPaired)
    }

    private fun moveState(newState: State) {
        // If no state has been set yet, the value is null and the request is silently ignored.
        pairingState.value?.let { current ->
            if (State.canMoveTo(current, newState)) {
                pairingState.post(newState)
            }
        }
    }
}
