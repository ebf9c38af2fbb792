/*
 * Checkbox preference whose checked state is seeded from UdcHelper.isEnabled when it is
 * constructed. On each bind it restyles the title and summary views and fills the title with
 * GDPRStrings text that names the app. It sets the summary to the text from buildDescription, in
 * which the privacy link text becomes a clickable URL span.
 */
package com.zalvono.pssd.old.settings.preference

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import com.zalvono.pssd.R
import com.zalvono.pssd.util.UdcHelper
import com.zalvono.sylibx.gdprhelper.GDPRStrings

class ShareAnalyticsPreference(context: Context, attrs: AttributeSet) : CheckBoxPreference(context, attrs) {
  init {
    isChecked = UdcHelper.isEnabled(context)
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)

    (holder.findViewById(android.R.id.title) as TextView).apply {
      setTextAppearance(R.style.LF6)
      setTextColor(ContextCompat.getColor(this@ShareAnalyticsPreference.context, R.color.c1))
      visibility = View.VISIBLE
      text = GDPRStrings.getUdcOptionTitle(this@ShareAnalyticsPreference.context, this@ShareAnalyticsPreference.context.getString(R.string.app_name))
    }

    val descriptionCharSeq = buildDescription(context)
    (holder.findViewById(android.R.id.summary) as TextView).apply {
      setTextAppearance(R.style.LF8)
      setTextColor(ContextCompat.getColor(this@ShareAnalyticsPreference.context, R.color.c2))
      visibility = View.VISIBLE
      text = descriptionCharSeq
      // LinkMovementMethod makes the summary's URLSpan respond to taps; without it the link would
      // show but not open.
      movementMethod = LinkMovementMethod.getInstance()
    }
  }

  private fun buildDescription(context: Context): SpannableStringBuilder {
    val helpCenterLink = context.getString(R.string.lib_gdpr_privacy_link)
    val descriptionStr = context.getString(R.string.lib_gdpr_udc_option_desc, context.getString(R.string.firebase_display_name), helpCenterLink)
    // Finds the link text inside the formatted description; if the string leaves it out, indexOf
    // gives -1 and no span is added. For example, a 10-character link found at index 40 is spanned
    // from 40 to 50.
    val textStartIdx = descriptionStr.indexOf(helpCenterLink)
    val linkEndIdx = textStartIdx + helpCenterLink.length
    return SpannableStringBuilder(descriptionStr).also {
      if (textStartIdx >= 0 && linkEndIdx >= 0) {
        it.setSpan(URLSpan(context.getString(R.string.privacy_url_global)), textStartIdx, linkEndIdx, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
      }
    }
  }
}
