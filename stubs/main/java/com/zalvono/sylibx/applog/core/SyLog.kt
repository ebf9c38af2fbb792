// Stand-in for the maker's app-log library: logs to logcat under the app's name and, once enabled,
// appends each line to a log file under filesDir/logs, which cleanUpLogFiles keeps within a size.
// The enabled switch is kept across launches.
package com.zalvono.sylibx.applog.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SyLog {
    private var tag = "SyLog"
    private var logDir: File? = null
    private var prefs: SharedPreferences? = null

    @Volatile
    var isEnabled = false
        private set

    @JvmStatic
    fun init(context: Context, appName: String) {
        tag = appName
        logDir = File(context.filesDir, "logs")
        prefs = context.getSharedPreferences("sylog", Context.MODE_PRIVATE).also { isEnabled = it.getBoolean("enabled", false) }
    }

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        prefs?.edit()?.putBoolean("enabled", enabled)?.apply()
    }

    /** The file that today's lines go to, or null before init. */
    @JvmStatic
    fun currentLogFile(): File? = logDir?.let { File(it, SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".log") }

    /** Deletes the oldest log files until all of them together take at most [maxBytes]. */
    @JvmStatic
    fun cleanUpLogFiles(maxBytes: Long) {
        val files = logDir?.listFiles()?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxBytes) break
            total -= file.length()
            file.delete()
        }
    }

    @JvmStatic fun d(msg: String) = write(Log.DEBUG, "D", msg, null)
    @JvmStatic fun i(msg: String) = write(Log.INFO, "I", msg, null)
    @JvmStatic @JvmOverloads fun w(msg: String, tr: Throwable? = null) = write(Log.WARN, "W", msg, tr)
    @JvmStatic @JvmOverloads fun e(msg: String, tr: Throwable? = null) = write(Log.ERROR, "E", msg, tr)

    @Synchronized
    private fun write(priority: Int, level: String, msg: String, tr: Throwable?) {
        val text = if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr)
        Log.println(priority, tag, text)
        if (!isEnabled) return
        val file = currentLogFile() ?: return
        runCatching {
            file.parentFile?.mkdirs()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            file.appendText("$time $level/$tag: $text\n")
        }
    }
}
