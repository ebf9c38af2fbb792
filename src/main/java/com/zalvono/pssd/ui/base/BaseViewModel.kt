/*
 * Launches coroutines in viewModelScope on a chosen dispatcher and names each one after the
 * calling subclass method, file and source line. It also keeps delayed timers by key in a
 * ConcurrentHashMap. Starting a timer under a key that is already in use cancels the older job
 * first.
 */
package com.zalvono.pssd.ui.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseViewModel(private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) : ViewModel() {
    /**
     * A concurrent map is used because entries are written from IO coroutines but can be removed
     * from whichever thread calls cancelTimer.
     */
    private val timerJobs = ConcurrentHashMap<String, Job>()

    /** main (UI) thread
      */
    internal fun launchOnMain(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ) = launch(Dispatchers.Main, start, block)

    /**
     * Uses the constructor's dispatcher, which is Dispatchers.IO unless a subclass passes another.
     */
    protected fun launchOnIO(
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
    ) = launch(ioDispatcher, start, block)

    private fun launch(
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit,
    ): Job {
        // The name and dispatcher are merged into one context; when no caller frame is found, only
        // the dispatcher is used.
        val coroutineName = getCoroutineName()?.let { it + dispatcher } ?: dispatcher
        return viewModelScope.launch(coroutineName, start, block)
    }

    // Names the coroutine after the first caller outside BaseViewModel
    private fun getCoroutineName(): CoroutineName? {
        // Frames before the first BaseViewModel frame are dropped, and then the first frame
        // outside the class is taken as the caller. For example, AppViewModel.openFile calling
        // launchOnIO yields the runtime class name plus .openFile and its file and line.
        Thread.currentThread().stackTrace
            .dropWhile { !isFromBaseViewModel(it) }
            .firstOrNull {
                !isFromBaseViewModel(it)
            }?.let { element ->
                return CoroutineName(
                    "${javaClass.name}.${element.methodName}(${element.fileName}:${element.lineNumber})"
                )
            }

        return null
    }

    private fun isFromBaseViewModel(stackTraceElement: StackTraceElement): Boolean {
        val name = BaseViewModel::class.java.name
        // Nested and lambda classes of BaseViewModel have names that begin with its name plus $,
        // so they count as inside the class too.
        return stackTraceElement.className == name || stackTraceElement.className.startsWith(
            "${name}$"
        )
    }

    protected fun startTimer(key: String, timeMillis: Long, block: suspend CoroutineScope.() -> Unit) {
        // Cancelling the old job and registering the new one happen inside an IO coroutine, so
        // both take effect only after startTimer returns.
        launchOnIO {
            cancelTimer(key)
            timerJobs[key] = launchOnIO {
                delay(timeMillis)
                block.invoke(this)
            }
        }
    }

    protected fun cancelTimer(key: String) {
        // Does nothing for a key with no timer.
        timerJobs[key]?.cancel()
        timerJobs.remove(key)
    }

    protected fun cancelTimers() {
        launchOnIO {
            // The values are copied first, so the loop does not iterate the live map while it is
            // cleared.
            timerJobs.values.toList().forEach { it.cancel() }
            timerJobs.clear()
        }
    }
}
