/*
 * Returns RxJava's IO scheduler and Android's main-thread scheduler from one object, so callers
 * pick their threads in one place.
 */
package com.zalvono.pssd.util

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object SchedulerProvider {
    fun io(): Scheduler = Schedulers.io()
    fun ui(): Scheduler = AndroidSchedulers.mainThread()
}
