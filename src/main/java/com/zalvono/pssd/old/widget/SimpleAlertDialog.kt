/*
 * Builds alert dialogs as a retained DialogFragment whose whole setup lives in its arguments
 * Bundle: the companion factories fill that Bundle, and onCreateDialog reads it back to build a
 * list dialog, a progress dialog or a title/message/buttons dialog. Button taps, list picks and
 * cancels go to the hosting activity only if it implements Listener, tagged with the dialog id
 * given to the factory. showIfNotShowing and dismissIfShowing find the fragment by a tag derived
 * from that same id, so at most one shown dialog per id is looked up and removed. The fragment is
 * retained across configuration changes, and onDestroyView keeps its dialog open through that.
 */
package com.zalvono.pssd.old.widget

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zalvono.pssd.R

/**
 * DialogFragment that builds positive/negative, item list, progress or input alert dialogs.
 * Results are delivered to the hosting activity through [Listener].
 */
class SimpleAlertDialog : DialogFragment() {
    /**
     * Input field read by onSaveInstanceState, getExtraText and the text watcher set up in
     * getInputDialog; each of these checks for null before touching the view.
     */
    private var etInput: EditText? = null

    /**
     * dialogID is the id passed to the factory; result is a RESULT_* code, or the tapped row index
     * for list dialogs; extra carries optional data and is null for plain button and list results.
     */
    interface Listener {
        fun onDialogResult(dialogID: Int, result: Int, extra: Bundle?)
    }

    init {
        // Retain this fragment across configuration changes.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = requireArguments()

        // The list check comes first: factories other than createItemsDialog never store
        // KEY_ITEMS, so getInt returns the -1 default and falls through. If the progress flag is
        // also absent, every other factory (freeze album, certificate, input, backup rule) ends up
        // in the title/message/buttons branch.
        return if (b.getInt(KEY_ITEMS, -1) >= 0) {
            onCreateItemsDialog(b)
        } else {
            if (b.getBoolean(KEY_IS_PROGRESS, false)) {
                onCreateProgressDialog(b) // Create a progress dialog.
            } else {
                onCreatePositiveNegativeDialog(b) // Create a positive-negative dialog.
            }
        }
    }

    /**
     * items is passed to setItems as an array resource id; the listener is looked up once, when
     * the dialog is built, and a tap reports the zero-based row index, so the second row of a list
     * shown with id 7 gives onDialogResult(7, 1, null).
     */
    private fun onCreateItemsDialog(b: Bundle): Dialog {
        val id = b.getInt(KEY_ID)
        val items = b.getInt(KEY_ITEMS)
        val listener = getListener(requireActivity())

        return AlertDialog.Builder(requireActivity(), R.style.alertDialogTheme)
                .setItems(items) { _, which ->
                    listener?.onDialogResult(id, which, null)
                }
                .create()
    }

    private fun onCreatePositiveNegativeDialog(b: Bundle): Dialog {
        // KEY_CANCELABLE only governs cancel on outside touch here; the back key follows
        // isCancelable, which the factories set on the fragment.
        val cancelable = b.getBoolean(KEY_CANCELABLE)

        val dlg = getPositiveNegativeDialogBuilder(requireActivity(), b).create()
        dlg.setCanceledOnTouchOutside(cancelable)

        return dlg
    }

    private fun onCreateProgressDialog(b: Bundle): Dialog {
        val cancelable = b.getBoolean(KEY_CANCELABLE)
        // Outside touches never cancel a progress dialog, while the back key still cancels it when
        // cancelable is true.
        val dlg = ProgressDialog(activity, R.style.alertDialogTheme)
        dlg.setMessage(b.getString(KEY_MESSAGE))
        dlg.setCanceledOnTouchOutside(false) // Can't be canceled by touching outside.
        dlg.setCancelable(cancelable)

        return dlg
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Text and selection are saved under the STATE_* keys only when an input field exists;
        // otherwise the saved state holds just what the superclass writes.
        etInput?.let {
            outState.putString(STATE_INPUT_TEXT, etInput!!.text.toString())
            outState.putInt(STATE_SEL_START, etInput!!.selectionStart)
            outState.putInt(STATE_SEL_END, etInput!!.selectionEnd)
        }
    }

    /**
     * Reads every display value back from the arguments; a null message, positive or negative
     * label leaves that part out, so a dialog built with only a positive label shows one button.
     */
    private fun getPositiveNegativeDialogBuilder(activity: Activity, b: Bundle): AlertDialog.Builder {
        val id = b.getInt(KEY_ID)
        val icon = b.getInt(KEY_ICON)
        val title = b.getString(KEY_TITLE)
        val message = b.getString(KEY_MESSAGE)
        val positive = b.getString(KEY_POSITIVE)
        val negative = b.getString(KEY_NEGATIVE)
        val cancelable = b.getBoolean(KEY_CANCELABLE)

        val ab = AlertDialog.Builder(activity, R.style.alertDialogTheme)
        ab.setIcon(icon)
                .setTitle(title)

        message?.let { ab.setMessage(message) }

        val listener = getListener(activity)

        positive?.let {
            // The result codes are negative, so they can never collide with the row indexes of
            // zero and up that list dialogs report through the same callback.
            ab.setPositiveButton(positive) { _, _ ->
                listener?.onDialogResult(id, RESULT_POSITIVE, null)
            }
        }

        negative?.let {
            ab.setNegativeButton(negative) { _, _ ->
                listener?.onDialogResult(id, RESULT_NEGATIVE, null)
            }
        }

        ab.setCancelable(cancelable)

        return ab
    }

    /**
     * prev is the saved state: when it is null the keyboard is asked to show, and on a restore the
     * keyboard is left as it was. The positive button is enabled only while getExtraText returns
     * non-empty text, checked once on show and again after every edit.
     */
    private fun getInputDialog(builder: AlertDialog.Builder,
                               prev: Bundle?,
                               inputLayout: View,
                               isInputPassword: Boolean = false): Dialog {
        val dialog = builder.create()
        dialog.setView(inputLayout)

        if (prev == null) {
            showKeyboard(dialog.window!!)
        } else {
            keepKeyboardState(dialog.window!!)
        }

        etInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !getExtraText(isInputPassword).isNullOrEmpty()
            }
        })

        // AlertDialog creates its buttons only when shown, so the initial enabled state must be
        // set in the show listener rather than straight after create.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = !getExtraText(isInputPassword).isNullOrEmpty()
        }

        return dialog
    }

    /**
     * Password input is returned untouched, so spaces count as content; other input has characters
     * with codes up to 0x20 stripped from both ends. Example: "  ab c\n" moves left from 0 to 2 at
     * 'a', then right from 6 to 5 at 'c', giving subSequence(2, 6) = "ab c".
     */
    fun getExtraText(isInputPassword: Boolean): String? {
        val s = etInput?.text.toString()

        if (isInputPassword) {
            return s
        }

        var returnString: String? = null

        if (s != null) {
            var left = 0
            var right = s.length - 1
            var removeSpace = true

            // Two-phase scan: while removeSpace is true it advances left past leading blanks, then
            // it walks right back past trailing blanks. For all-blank text such as "   ", left
            // passes right, ending at left 3 and right 2, and the result is an empty string.
            while (left <= right) {
                val char = if (removeSpace) {
                    s[left]
                } else {
                    s[right]
                }

                val isSpaceChar = char.code <= 0x20

                if (removeSpace) {
                    if (!isSpaceChar) {
                        removeSpace = false
                        // continue re-tests left <= right and then reads from the right end,
                        // because removeSpace is now false.
                        continue
                    }

                    left++
                } else {
                    if (!isSpaceChar) {
                        break
                    }

                    right--
                }
            }

            // right is inclusive, so the exclusive end index is right + 1.
            returnString = s.subSequence(left, right + 1).toString()
        }

        return returnString
    }

    /**
     * Sends the value inside a Bundle under EXTRA_DEVICE_CONVERSION_VALUE as a positive result,
     * then removes this dialog's fragment by its tag.
     */
    private fun setupDeviceConversionResult(id: Int, value: String?) {
        val bundle = Bundle()
        bundle.putString(EXTRA_DEVICE_CONVERSION_VALUE, value)

        val listener = getListener(requireActivity())
        listener?.onDialogResult(id, RESULT_POSITIVE, bundle)

        dismissIfShowing(requireActivity().supportFragmentManager)
    }

    private fun showKeyboard(window: Window) {
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    private fun keepKeyboardState(window: Window) {
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED)
    }

    /**
     * Results are dropped without error when the host activity does not implement Listener, since
     * every caller uses a safe call on the returned value.
     */
    private fun getListener(activity: Activity): Listener? {
        return if (activity is Listener) activity else null
    }

    /**
     * Runs for back-key or outside-touch cancels; button taps dismiss the dialog without
     * cancelling, so they never reach this method.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        val id = requireArguments().getInt(KEY_ID)
        (activity as? Listener)?.onDialogResult(id, RESULT_CANCEL, null) // Notify the activity.
    }

    override fun onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed.
        if (dialog != null && retainInstance) {
            // Clearing the dismiss message stops the Dialog from reporting a dismiss to the
            // fragment when its window is torn down during recreation.
            dialog!!.setDismissMessage(null)
        }

        super.onDestroyView()
    }

    /**
     * Does nothing when arguments are missing or a fragment with this id's tag already exists.
     * Progress dialogs are committed with commitNow, so they are in the FragmentManager before
     * this method returns and a following dismissIfShowing can find them; other dialogs are
     * committed asynchronously. Both variants allow state loss, so they do not throw after the
     * activity has saved its state.
     */
    fun showIfNotShowing(fm: FragmentManager) {
        arguments?.let {
            val id = it.getInt(KEY_ID)

            if (fm.findFragmentByTag(createTag(id)) == null) {
                if (it.getBoolean(KEY_IS_PROGRESS)) {
                    fm.beginTransaction()
                            .add(this, createTag(id))
                            .commitNowAllowingStateLoss()
                } else {
                    fm.beginTransaction()
                            .add(this, createTag(id))
                            .commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Removes whatever fragment holds the tag for this id, which may be another SimpleAlertDialog
     * instance built with the same id.
     */
    fun dismissIfShowing(fm: FragmentManager) {
        val b = arguments

        b?.let {
            val id = it.getInt(KEY_ID)

            fm.findFragmentByTag(createTag(id))?.let { fragment ->
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }
    }

    /**
     * For id 12 the tag is "simple_dialog_12"; two dialogs with the same id share one tag.
     */
    private fun createTag(id: Int): String {
        return "simple_dialog_" + Integer.toString(id)
    }

    companion object {
        const val KEY_ID = "id"
        const val KEY_ICON = "icon"
        const val KEY_TITLE = "title"
        const val KEY_MESSAGE = "message"
        const val KEY_POSITIVE = "positive"
        const val KEY_NEGATIVE = "negative"
        const val KEY_ITEMS = "items"
        const val KEY_CANCELABLE = "cancelable"
        const val KEY_INPUT_TEXT = "input"
        const val KEY_MAX_LEN = "max_len"
        const val KEY_INPUT_HINT = "hint"

        /**
         * 0 for EMPTY as default.
         */
        private const val KEY_INPUT_TYPE = "input_type" // INPUT_TYPE_PASSWORD, INPUT_TYPE_OTP or INPUT_TYPE_FILE_SIZE

        /**
         * Picks the progress branch in onCreateDialog and the synchronous commit in
         * showIfNotShowing.
         */
        private const val KEY_IS_PROGRESS = "is_progress"
        private const val KEY_IS_NOT_YET_SHARED_ALBUM = "is_not_yet_shared_album"
        private const val KEY_IS_FREEZE_ALBUM = "is_freeze_album"
        private const val KEY_BACKUP_RULE = "backup_rule"

        /**
         * The STATE_* keys are written only by onSaveInstanceState, into the fragment's saved
         * state rather than its arguments.
         */
        private const val STATE_INPUT_TEXT = "state_input"
        private const val STATE_SEL_START = "sel_start"
        private const val STATE_SEL_END = "sel_end"

        /**
         * INPUT_TYPE values are stored under KEY_INPUT_TYPE by the password, OTP and file-size
         * factories.
         */
        const val INPUT_TYPE_OTP = 2
        const val INPUT_TYPE_PASSWORD = 1
        const val EXTRA_INPUT_TEXT = "extra_input"
        const val EXTRA_OTP_TRUST_DEVICE = "otp_trust_device"
        const val EXTRA_DONT_SHOW_AGAIN = "dont_show_again"
        const val EXTRA_ALBUM_INFO = "album_info"
        const val EXTRA_FILE_SIZE = "file_size"
        private const val KEY_DEVICE_CONVERSION = "device_conversion"
        private const val KEY_ILLEGAL_CERTIFICATION = "illegal_certification"
        const val EXTRA_DEVICE_CONVERSION_VALUE = "device_conversion_value"
        const val INPUT_FILE_SIZE_MAX_VALUE = 3_000

        const val INPUT_TYPE_FILE_SIZE = 3
        /**
         * RESULT_POSITIVE and RESULT_NEGATIVE equal DialogInterface.BUTTON_POSITIVE and
         * BUTTON_NEGATIVE.
         */
        const val RESULT_POSITIVE = -1
        const val RESULT_NEGATIVE = -2
        const val RESULT_CANCEL = -3
        const val RESULT_NEUTRAL = -4

        /**
         * Base factory that the input factories reuse and then add keys to. cancelable is stored
         * twice: in the Bundle, for the builder and outside touches, and as isCancelable, for the
         * back key.
         */
        fun createPositiveNegativeDialog(id: Int,
                                         icon: Int,
                                         title: String?,
                                         message: String?,
                                         positive: String?,
                                         negative: String?,
                                         cancelable: Boolean): SimpleAlertDialog {
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putInt(KEY_ICON, icon)
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, message)
            bundle.putString(KEY_POSITIVE, positive)
            bundle.putString(KEY_NEGATIVE, negative)
            bundle.putBoolean(KEY_CANCELABLE, cancelable)

            val dlg = SimpleAlertDialog()
            dlg.arguments = bundle
            dlg.retainInstance = true
            dlg.isCancelable = cancelable // Can be canceled, e.g. the back key.

            return dlg
        }

        /**
         * items must be an array resource id; any non-negative value makes onCreateDialog build
         * the list dialog.
         */
        fun createItemsDialog(id: Int, items: Int, cancelable: Boolean): SimpleAlertDialog {
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putInt(KEY_ITEMS, items)
            bundle.putBoolean(KEY_CANCELABLE, cancelable)

            val dlg = SimpleAlertDialog()
            dlg.arguments = bundle
            dlg.retainInstance = true
            dlg.isCancelable = cancelable // Can be canceled, e.g. the back key.

            return dlg
        }

        /**
         * Calls the base factory with icon 0 and cancelable true, then adds the input keys to its
         * Bundle; the initial text is stored only when it is non-null.
         */
        fun createInputDialog(id: Int,
                              title: String?,
                              message: String?,
                              text: String?,
                              hint: String?,
                              maxLength: Int,
                              positive: String,
                              negative: String): SimpleAlertDialog {
            val dlg = createPositiveNegativeDialog(id,
                    0,
                    title,
                    message,
                    positive,
                    negative,
                    true)

            dlg.arguments?.let {
                text?.let { text ->
                    it.putString(KEY_INPUT_TEXT, text)
                }

                it.putString(KEY_INPUT_HINT, hint)
                it.putInt(KEY_MAX_LEN, maxLength)

                it.putBoolean(KEY_CANCELABLE, true)
            }

            dlg.retainInstance = true

            return dlg
        }

        /**
         * Same setup as createInputDialog, and also marks the input type as INPUT_TYPE_PASSWORD.
         */
        fun createInputPasswordDialog(id: Int,
                                      title: String?,
                                      message: String?,
                                      password: String?,
                                      hint: String?,
                                      maxLength: Int,
                                      positive: String,
                                      negative: String): SimpleAlertDialog {
            val dlg = createPositiveNegativeDialog(id,
                    0,
                    title,
                    message,
                    positive,
                    negative,
                    true)

            dlg.arguments?.let {
                password?.let { password ->
                    it.putString(KEY_INPUT_TEXT, password)
                }

                it.putString(KEY_INPUT_HINT, hint)
                it.putInt(KEY_MAX_LEN, maxLength)

                it.putBoolean(KEY_CANCELABLE, true)
                it.putInt(KEY_INPUT_TYPE, INPUT_TYPE_PASSWORD)
            }

            dlg.retainInstance = true

            return dlg
        }

        /**
         * The base call passes cancelable false, so isCancelable is false and the back key does
         * not cancel; the Bundle's KEY_CANCELABLE is then overwritten to true, and
         * onCreatePositiveNegativeDialog reads that value for outside touches.
         */
        fun createInputOtpDialog(id: Int,
                                 title: String?,
                                 message: String?,
                                 hint: String?,
                                 maxLength: Int,
                                 positive: String,
                                 negative: String): SimpleAlertDialog {
            val dlg = createPositiveNegativeDialog(id,
                    0,
                    title,
                    message,
                    positive,
                    negative,
                    false)

            dlg.arguments?.let {
                it.putString(KEY_INPUT_HINT, hint)
                it.putInt(KEY_MAX_LEN, maxLength)

                it.putBoolean(KEY_CANCELABLE, true)
                it.putInt(KEY_INPUT_TYPE, INPUT_TYPE_OTP)
            }

            dlg.retainInstance = true

            return dlg
        }

        /**
         * The default size is stored as a Long under KEY_INPUT_TEXT, where the other input
         * factories store a String; a null default becomes 0L, and no message is set.
         */
        fun createInputFileSizeDialog(id: Int,
                                      title: String?,
                                      defaultSize: Long?,
                                      positive: String,
                                      negative: String): SimpleAlertDialog {
            val dlg = createPositiveNegativeDialog(id,
                    0,
                    title,
                    null,
                    positive,
                    negative,
                    true)

            dlg.arguments?.let {
                it.putLong(KEY_INPUT_TEXT, defaultSize ?: 0L)
                it.putBoolean(KEY_CANCELABLE, true)
                it.putInt(KEY_INPUT_TYPE, INPUT_TYPE_FILE_SIZE)
            }

            dlg.retainInstance = true

            return dlg
        }

        @JvmOverloads
        fun createProgressDialog(id: Int, message: String, cancelable: Boolean = true): SimpleAlertDialog {
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putBoolean(KEY_IS_PROGRESS, true)
            bundle.putString(KEY_MESSAGE, message)
            bundle.putBoolean(KEY_CANCELABLE, cancelable)

            val dlg = SimpleAlertDialog()
            dlg.arguments = bundle
            dlg.retainInstance = true
            dlg.isCancelable = cancelable // Can be canceled, e.g. the back key.

            return dlg
        }

        /**
         * No KEY_CANCELABLE is stored, so getBoolean returns false and outside touches do not
         * cancel; isCancelable false also blocks the back key, leaving the positive button as the
         * only way out.
         */
        fun createFreezeAlbumDialog(id: Int,
                                    title: String,
                                    message: String,
                                    positive: String): SimpleAlertDialog {
            val bundle = Bundle()
            bundle.putInt(KEY_ID, id)
            bundle.putBoolean(KEY_IS_FREEZE_ALBUM, true)
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, message)
            bundle.putString(KEY_POSITIVE, positive)

            val dialog = SimpleAlertDialog()
            dialog.arguments = bundle
            dialog.retainInstance = true
            dialog.isCancelable = false

            return dialog
        }

        /**
         * The caller's Bundle is nested under EXTRA_ALBUM_INFO inside the arguments; the dialog
         * cannot be cancelled with the back key.
         */
        fun getAlbumNotYetSharedDialog(id: Int, extra: Bundle?): SimpleAlertDialog {
            val b = Bundle()
            b.putInt(KEY_ID, id)
            b.putBoolean(KEY_IS_NOT_YET_SHARED_ALBUM, true)
            b.putBundle(EXTRA_ALBUM_INFO, extra)

            val dialog = SimpleAlertDialog()
            dialog.arguments = b
            dialog.retainInstance = true
            dialog.isCancelable = false

            return dialog
        }

        /**
         * isCancelable true lets the back key cancel this dialog, but without KEY_CANCELABLE in
         * the Bundle, outside touches do not.
         */
        fun createCertIllegalDialog(id: Int, title: String, message: String, positive: String): SimpleAlertDialog {
            val bundle = Bundle()
            bundle.putBoolean(KEY_ILLEGAL_CERTIFICATION, true)
            bundle.putInt(KEY_ID, id)
            bundle.putString(KEY_TITLE, title)
            bundle.putString(KEY_MESSAGE, message)
            bundle.putString(KEY_POSITIVE, positive)

            val dialog = SimpleAlertDialog()
            dialog.arguments = bundle
            dialog.retainInstance = true
            dialog.isCancelable = true

            return dialog
        }

        /**
         * Stores only the id and the backup-rule flag, so the title/message/buttons branch in
         * onCreateDialog finds no title, message or button labels.
         */
        fun createBackupRuleDialog(id: Int): SimpleAlertDialog {
            val bundle = Bundle()
            bundle.putBoolean(KEY_BACKUP_RULE, true)
            bundle.putInt(KEY_ID, id)

            val dialog = SimpleAlertDialog()
            dialog.arguments = bundle
            dialog.retainInstance = true
            dialog.isCancelable = true

            return dialog
        }
    }
}
