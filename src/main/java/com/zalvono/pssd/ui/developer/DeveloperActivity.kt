/*
 * Shows developer tools behind a password prompt: on first creation it either opens the
 * preferences fragment directly or asks for a password. A correct entry opens the fragment, while
 * a wrong entry or cancel backs out of the screen. The companion flag noNeedAuthAgain lasts for
 * the process, so after one correct entry later launches skip the prompt. The lookup by fragment
 * tag means a recreated activity, whose fragment the fragment manager restores, neither prompts
 * again nor adds a second fragment.
 */
package com.zalvono.pssd.ui.developer

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zalvono.pssd.R
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import kotlin.math.roundToInt

/**
 * @description Activity for developer tools, guarded by a password dialog
 */
class DeveloperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer_layout)
        setupView()
    }

    private fun setupView() {
        // setup toolbar
        findViewById<Toolbar>(R.id.toolbar)?.apply {
            setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
            // Pads the toolbar top by the system-bar inset so it sits below the status bar,
            // keeping the other three paddings as they are.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(
                    v.paddingLeft,
                    statusBarInsets.top,
                    v.paddingRight,
                    v.paddingBottom
                )
                // Returning the insets unconsumed lets child and sibling views still receive them.
                insets
            }
        }

        val fragmentManager = supportFragmentManager
        // Skipping when the tagged fragment already exists avoids stacking a second copy after
        // recreation.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            if (noNeedAuthAgain) {
                showPrefsFragment()
            } else {
                showPasswordDialog()
            }
        }
    }

    private fun showPasswordDialog() {
        val pwdInputEditText = EditText(this).apply {
            // The password variation masks the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        // With setCancelable(false) the back key and outside touches can't dismiss the dialog, so
        // only the two buttons end it. Both failure paths call back press, and the activity closes
        // without showing the tools.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Enter password")
            .setView(pwdInputEditText.wrapWithContainer())
            .setPositiveButton(R.string.str_ok) { dialog, which ->
                val input = pwdInputEditText.text.toString()
                if (BEE_DRIVE == input) {
                    // Set before showing the fragment so that later instances of this activity in
                    // the same process skip the dialog.
                    noNeedAuthAgain = true
                    showPrefsFragment()
                } else {
                    Toast.makeText(this, "Wrong password", Toast.LENGTH_SHORT).show()
                    onBackPressedDispatcher.onBackPressed()
                }
            }
            .setNegativeButton(R.string.str_cancel) { dialog, which ->
                onBackPressedDispatcher.onBackPressed()
            }
            .show()
    }

    private fun showPrefsFragment() {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction().apply {
            // The tag used here is what setupView looks up to detect an already-added fragment.
            replace(R.id.container, DeveloperFragment(), FRAGMENT_TAG)
            commit()
        }
    }

    /**
     * Puts the receiver in a new FrameLayout at full width with horizontal and vertical margins
     * converted to pixels, and returns the container for setView.
     */
    private fun View.wrapWithContainer(): View {
        return FrameLayout(this@DeveloperActivity).apply {
            addView(
                this@wrapWithContainer,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(
                        dp2px(MARGIN_HORIZONTAL),
                        dp2px(MARGIN_VERTICAL),
                        dp2px(MARGIN_HORIZONTAL),
                        dp2px(MARGIN_VERTICAL)
                    )
                })
        }
    }

    /**
     * Converts dp to pixels with the app context's display density and rounds to the nearest
     * integer, e.g. at density 2.0, 20f becomes 40 and 4f becomes 8.
     */
    private fun dp2px(dpValue: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            SynoContextProvider.get().resources.displayMetrics
        ).roundToInt()
    }

    companion object {
        private const val TAG = "DeveloperActivity"
        private const val FRAGMENT_TAG = "fragment_prefs"
        /**
         * Lives in the companion, so it is shared by all instances and resets only when the
         * process ends.
         */
        private var noNeedAuthAgain = false

        private const val BEE_DRIVE = "BeeDrive"
        private const val MARGIN_HORIZONTAL = 20f
        private const val MARGIN_VERTICAL = 4f

        const val REQUEST_CODE = 0x1234
    }
}
