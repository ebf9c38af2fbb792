package com.zalvono.pssd.datasource

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

// Coroutine scope for the login session; init() creates a new job after unpair() has cancelled it
object AppLoginScope : CoroutineScope {
    private var mJob: CompletableJob = SupervisorJob()
    /**
     * Read on every access, so coroutines launched after init() attach to the fresh job.
     */
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main.immediate
    fun init() {
        mJob = SupervisorJob()
    }

    fun unpair() {
        // Cancels the current job; later launches start cancelled until init() replaces it.
        cancel()
    }
}
