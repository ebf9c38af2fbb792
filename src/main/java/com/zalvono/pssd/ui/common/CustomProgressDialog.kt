/*
 * Shows a progress dialog built from an AlertDialog.Builder, either as a spinner with a message or
 * as a horizontal bar with count and percent text. The setters either store options or pass them
 * to the builder, and they return the instance so calls can be chained. show() then inflates the
 * layout for the chosen style, binds the view fields and creates the dialog. Changes to progress
 * and the format strings go through updatePercent(), which writes only to views bound by the last
 * show(). Before that, such changes are just stored.
 */
package com.zalvono.pssd.ui.common

import android.app.Activity
import android.content.DialogInterface
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import com.zalvono.pssd.R

class CustomProgressDialog(
    private val activity: Activity,
    @StyleRes themeResId: Int,
) {
    private val builder: AlertDialog.Builder = AlertDialog.Builder(activity, themeResId)
    private var progressNumber: TextView? = null
    private var progressPercent: TextView? = null
    private var progressBar: ProgressBar? = null
    private var mStyle: Style = Style.SPINNER
    private var messageView: TextView? = null
    private var message: String = ""
    private var mDialog: AlertDialog? = null
    private var mCancelOnTouchOutside = true

    /**
     * Divisor for the percent and second argument of the count text. Setting it does not refresh
     * the views until progress or a format next changes.
     */
    var max = 1

    var progressFormat: String = DEFAULT_PROGRESS_FORMAT
        set(value) {
            field = value
            updatePercent()
        }

    var percentFormat: String = DEFAULT_PERCENT_FORMAT
        set(value) {
            field = value
            updatePercent()
        }

    var progress: Int = 0
        set(value) {
            field = value
            updatePercent()
        }

    private var mIsIndeterminate = false

    /**
     * Stays false until show() has created a dialog.
     */
    val isShowing: Boolean get() = mDialog?.isShowing ?: false

    enum class Style {
        SPINNER, HORIZONTAL
    }

    private fun updatePercent() {
        val progress = this.progress
        // Float math, so progress 30 with max 120 gives 30 / 120 * 100 = 25.0. A max of zero
        // yields an infinite or NaN value rather than throwing.
        val percent = progress * 1.0f / max * PERCENT

        progressBar?.progress = progress

        progressNumber?.let {
            // With the default format, progress 30 and max 120 render as "30 / 120".
            val text = String.format(
                progressFormat,
                this.progress,
                max
            )
            it.text = text
        }

        progressPercent?.let {
            // The percent is truncated, so 25.9 shows as "25 %". The doubled percent sign prints a
            // literal one.
            val text = String.format(
                percentFormat,
                percent.toInt()
            )
            it.text = text
        }
    }

    fun show() {
        // Returns without creating anything when the activity is going away, so isShowing stays
        // false.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }
        if (mStyle == Style.HORIZONTAL) {
            // In this style the message becomes the dialog title and messageView is not bound, so
            // updateMessage() has no effect here.
            val root = activity.layoutInflater.inflate(R.layout.custom_dialog_progress_horizon, null, false)
            progressBar = root.findViewById<ProgressBar>(R.id.progress)?.apply {
                isIndeterminate = mIsIndeterminate
            }
            progressNumber = root.findViewById(R.id.progress_number)
            progressPercent = root.findViewById(R.id.progress_percent)
            builder.setView(root)
            builder.setTitle(message)
        } else {
            // Only messageView is bound here, so progress updates change no visible text in this
            // style.
            val root = activity.layoutInflater.inflate(R.layout.custom_dialog_progress, null, false)
            messageView = root.findViewById<TextView>(R.id.message)?.apply {
                text = message
            }
            builder.setView(root)
        }

        // Each call builds a new dialog from the same builder and replaces mDialog, so dismiss()
        // acts only on the latest one.
        mDialog = builder.create().apply {
            // Applied to the created dialog because the flag is stored here rather than on the
            // builder.
            setCanceledOnTouchOutside(mCancelOnTouchOutside)
            show()
        }
    }

    fun dismiss() {
        mDialog?.dismiss()
    }

    fun setProgressStyle(style: Style): CustomProgressDialog {
        mStyle = style
        return this
    }

    /**
     * Changes only the visible text and leaves the stored message as it was, so the next show()
     * uses the old message.
     */
    fun updateMessage(msgRes: Int) {
        messageView?.let {
            it.text = activity.getString(msgRes)
        }
    }

    fun setMessage(msgRes: Int): CustomProgressDialog {
        message = activity.getString(msgRes)
        return this
    }

    fun setMessage(msg: String): CustomProgressDialog {
        message = msg
        return this
    }

    fun setPositiveButton(
        textRes: Int, listener: DialogInterface.OnClickListener
    ): CustomProgressDialog {
        builder.setPositiveButton(textRes, listener)
        return this
    }

    fun setNegativeButton(
        textRes: Int, listener: DialogInterface.OnClickListener
    ): CustomProgressDialog {
        builder.setNegativeButton(textRes, listener)
        return this
    }

    fun setPositiveButton(
        text: String, listener: DialogInterface.OnClickListener
    ): CustomProgressDialog {
        builder.setPositiveButton(text, listener)
        return this
    }

    fun setNegativeButton(
        text: String, listener: DialogInterface.OnClickListener
    ): CustomProgressDialog {
        builder.setNegativeButton(text, listener)
        return this
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener): CustomProgressDialog {
        builder.setOnCancelListener(listener)
        return this
    }

    fun setCanceledOnTouchOutside(enable: Boolean): CustomProgressDialog {
        mCancelOnTouchOutside = enable
        return this
    }

    fun setCancelable(enable: Boolean): CustomProgressDialog {
        builder.setCancelable(enable)
        return this
    }

    /**
     * Read only in show() for the horizontal bar, so it must be set before that call.
     */
    fun setIndeterminate(indeterminate: Boolean): CustomProgressDialog {
        mIsIndeterminate = indeterminate
        return this
    }

    companion object {
        private const val PERCENT = 100

        private const val DEFAULT_PROGRESS_FORMAT = "%d / %d"

        private const val DEFAULT_PERCENT_FORMAT = "%d %%"
    }
}
