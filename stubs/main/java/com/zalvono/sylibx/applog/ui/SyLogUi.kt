// Plain stand-in for the maker's log settings UI: the log switch and a small screen listing the
// given sections and the current log file's text.
package com.zalvono.sylibx.applog.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.IntentCompat
import com.zalvono.pssd.R
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.data.CustomSection
import com.zalvono.sylibx.applog.ui.data.InfoSection
import com.zalvono.sylibx.applog.ui.data.Section

object SyLogUi {
    internal const val EXTRA_SECTIONS = "sections"

    fun isLogSettingEnabled() = SyLog.isEnabled

    fun setSettingEnabled(enabled: Boolean) = SyLog.setEnabled(enabled)

    fun getLaunchSettingIntent(context: Context, vararg sections: Section): Intent =
        Intent(context, SyLogActivity::class.java).putParcelableArrayListExtra(EXTRA_SECTIONS, arrayListOf(*sections))
}

class SyLogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        fun row(text: String, bold: Boolean = false) = TextView(this).apply {
            this.text = text
            setPadding(0, 16, 0, 16)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            list.addView(this)
        }
        IntentCompat.getParcelableArrayListExtra(intent, SyLogUi.EXTRA_SECTIONS, Section::class.java)?.forEach { section ->
            row(section.title, bold = true)
            when (section) {
                is InfoSection -> section.keys.zip(section.values).forEach { (key, value) -> row("$key: $value") }
                is CustomSection -> section.labels.zip(section.intents).forEach { (label, pending) ->
                    row(label).setOnClickListener { pending.send() }
                }
            }
        }
        row(getString(R.string.applog_str_logs), bold = true)
        row(SyLog.currentLogFile()?.takeIf { it.exists() }?.readText()?.takeLast(64 * 1024).orEmpty()).typeface = Typeface.MONOSPACE
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
