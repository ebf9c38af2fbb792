// Plain stand-in for the maker's pass-code observer: no lock screen, it only reports the app's
// real foreground and background changes (ProcessLifecycleOwner) to the registered callback.
package com.zalvono.sylibx.passcode

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class PassCodeObserver private constructor() {

    interface AppCallback {
        fun onForeground()
        fun onBackground()
    }

    // There is no lock screen to skip.
    fun setSkipPassCode(skip: Boolean) {}

    companion object {
        private val instance = PassCodeObserver()
        internal lateinit var app: Application

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun register(application: Application, callback: AppCallback) {
            app = application
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = callback.onForeground()
                override fun onStop(owner: LifecycleOwner) = callback.onBackground()
            })
        }
    }
}
