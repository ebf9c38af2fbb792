/*
 * Turns each battery broadcast into a whole percentage and posts it to a LiveData kept in the
 * companion object, so any observer can read the latest level without holding the receiver.
 */
package com.zalvono.pssd.ui.speed_mode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class BatteryLevelBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private val mBatteryLevelLiveData = MutableLiveData<Int>()

        val batteryLevelLiveData: LiveData<Int>
            get() = mBatteryLevelLiveData
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            // Level times 100 is computed as an Int before the float division, then truncated. For
            // example, level 45 and scale 50 give 4500 / 50.0 = 90.0, which becomes 90.
            mBatteryLevelLiveData.postValue((level * 100 / scale.toFloat()).toInt())
        }
    }
}
