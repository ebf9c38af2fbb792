/*
 * Scans QR and Code 39 barcodes with the camera, sends each new decoded text to the view model for
 * pairing, and reacts to the pairing result. onCreate sets up, in order, the Compose snackbar
 * host, the scanner view and the LiveData observer. The scanner callback feeds processScanResult,
 * which pauses scanning, shows progress and calls pairBeeDrive. On success the observer starts
 * WizardBackupActivity and closes this screen; on failure it resumes scanning and shows a
 * snackbar. _lastResultText is shared state that stops the same text from being handled twice
 * until a failure or a dialog dismissal clears it.
 */
package com.zalvono.pssd.old.pair

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.SnackbarHostState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.zalvono.pssd.R
import com.zalvono.pssd.databinding.ActivityQrCodeScannerBinding
import com.zalvono.pssd.datasource.AppLoginScope
import com.zalvono.pssd.di.httpModule
import com.zalvono.pssd.old.pair.QRCodeScannerViewModel.PairStatus
import com.zalvono.pssd.ui.app.BeeDriveSnackbarHost
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.wizard.WizardBackupActivity
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.GlobalContext

class QRCodeScannerActivity : BaseBeeDriveActivity() {

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, QRCodeScannerActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var binding: ActivityQrCodeScannerBinding
    private val qrCodeScannerViewModel by viewModel<QRCodeScannerViewModel>()
    private val snackbarHostState by lazy { SnackbarHostState() }

    /**
     * Text last sent for pairing. Reset after a failure or when the manual-input dialog is
     * dismissed, so the same code can be tried again.
     */
    private var _lastResultText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrCodeScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSnackbar()
        setupBarcodeScanner()
        observeViewModel()
        enableManualInputForDebug()
    }

    private fun setupSnackbar() {
        binding.qrCodeScannerComposeView.setContent {
            Box(Modifier.fillMaxSize().systemBarsPadding()) {
                BeeDriveSnackbarHost(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    snackbarHostState = snackbarHostState,
                    onSnacnbarVisibilityChanged = {}) {}
            }
        }
    }

    private fun setupBarcodeScanner() {
        // The decoder only reports these two formats; any other barcode is ignored.
        val formats = listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39)

        with(binding.qrCodeScannerBarcodeView) {
            barcodeView.decoderFactory = DefaultDecoderFactory(formats)
            this.initializeFromIntent(intent)
            this.setStatusText("")
            // The !! throws if the scanner layout lacks any of these view ids.
            val surface = findViewById<BarcodeView>(R.id.zxing_barcode_surface)!!
            surface.setMarginFraction(0.0)
            val frame = findViewById<ImageView>(R.id.ic_qr_frame)!!
            frame.setImageLevel(2500)
            val closeButton = findViewById<Button>(R.id.btn_close)!!
            closeButton.setOnClickListener {
                finish()
            }
            // Read once, before any insets arrive, so every insets pass adds the status bar height
            // to the original margin instead of stacking it: 16 + 24 gives 40 each time, never 64
            // on a second pass.
            val topMargin = (
                (closeButton.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                )
            // Keep the close button below the system bars
            ViewCompat.setOnApplyWindowInsetsListener(closeButton) { view, insets ->
                view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    val statusBarHeight =
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                    this.topMargin = topMargin + statusBarHeight
                }
                // The insets are returned unconsumed, so other views still receive them.
                insets
            }
        }

        // Continuous decoding reports a result on every decoded frame, so repeats of the same code
        // are filtered in processScanResult.
        binding.qrCodeScannerBarcodeView.decodeContinuous(_barcodeViewCallback)
    }

    private fun observeViewModel() {
        qrCodeScannerViewModel.uiStatusLiveData.observe(this) { pairStatus ->
            binding.progressBarFrame.visibility = View.INVISIBLE
            when (pairStatus) {
                is PairStatus.Success -> {
                    AppLoginScope.init()
                    WizardBackupActivity.startActivity(this@QRCodeScannerActivity)
                    finish()
                }

                is PairStatus.Failure -> {
                    binding.qrCodeScannerBarcodeView.resume()
                    _lastResultText = ""
                    // Unloading and then reloading httpModule drops its existing Koin instances,
                    // so the next pairing attempt builds fresh ones.
                    GlobalContext.unloadKoinModules(httpModule)
                    GlobalContext.loadKoinModules(httpModule)
                    showPairingFailureMessage(pairStatus)
                }
            }
        }
    }

    private var toast: Toast? = null

    private fun showToast(message: String) {
        // The toast is kept so that cancelToast can hide it before a failure snackbar appears.
        toast = Toast.makeText(
            this,
            message,
            Toast.LENGTH_SHORT
        )
        toast?.show()
    }

    private fun cancelToast() {
        toast?.cancel()
        toast = null
    }

    private fun showPairingFailureMessage(pairStatus: PairStatus.Failure) {
        cancelToast()
        // showSnackbar is a suspend call that waits until the snackbar is dismissed, so it runs in
        // lifecycleScope and is cancelled with the activity.
        lifecycleScope.launch {
            snackbarHostState.showSnackbar(getPairingFailureMessage(pairStatus))
        }
    }

    private fun getPairingFailureMessage(pairStatus: PairStatus.Failure): String {
        // The when covers each Failure subtype. The last two show the failure's own message text
        // instead of a string resource.
        return when (pairStatus) {
            is PairStatus.Failure.ParseQrCodeError -> {
                getString(R.string.error_invalid_qrcode)
            }

            is PairStatus.Failure.QRCodeExpiredError -> {
                getString(R.string.error_qrcode_expired)
            }

            is PairStatus.Failure.NetworkResultError -> {
                getString(R.string.error_pairing_failed_connect_beedrive_failed)
            }

            is PairStatus.Failure.ResolveDynamicLinkError -> {
                pairStatus.message
            }

            is PairStatus.Failure.UnexpectedError -> {
                pairStatus.message
            }
        }
    }

    private val _barcodeViewCallback = object : BarcodeCallback {
        override fun barcodeResult(barcodeResult: BarcodeResult?) {
            // A null result gives null text, which processScanResult ignores.
            val scanResult = barcodeResult?.text
            processScanResult(scanResult)
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint?>?) {
            // do nothing
        }
    }

    private fun processScanResult(scanResult: String?) {
        // Continuous decoding reports the same code again while a pairing is still running; this
        // check keeps it from being sent twice.
        if (scanResult == null || scanResult == _lastResultText) {
            return
        }

        _lastResultText = scanResult

        // Scanning stays paused until a failure resumes it, or until success finishes the
        // activity.
        binding.qrCodeScannerBarcodeView.pause()

        binding.progressBarFrame.visibility = View.VISIBLE
        // The pairing toast is shown only when no snackbar is visible, so the two messages don't
        // overlap.
        if (snackbarHostState.currentSnackbarData == null) {
            showToast(getString(R.string.device_pairing))
        }
        qrCodeScannerViewModel.pairBeeDrive(_lastResultText)
    }

    /**
     * A long press on the scanner label opens a dialog for typing a pair link. The typed text goes
     * through processScanResult, the same path as a scanned code.
     */
    private fun setupInputPairUrlDialog(qrCodeCustomView: View) {
        val textQrCodeScanner = qrCodeCustomView.findViewById<TextView>(R.id.tx_code_scanner)!!
        textQrCodeScanner.setOnLongClickListener {
            val input = EditText(this@QRCodeScannerActivity)
            AlertDialog.Builder(this@QRCodeScannerActivity)
                .setTitle(R.string.welcome_pair_with_link_drive)
                .setView(input)
                .setPositiveButton(R.string.str_ok) { _, _ ->
                    processScanResult(input.text.toString())
                }
                .setOnCancelListener {
                    // Only cancelling resumes the camera. After OK, the pairing result decides
                    // whether scanning resumes.
                    binding.qrCodeScannerBarcodeView.resume()
                }
                .setOnDismissListener {
                    // The dismiss listener runs after OK as well as after cancel, so
                    // _lastResultText is cleared in both cases.
                    _lastResultText = ""
                }
                .show()
            // Scanning is paused while the dialog is open, so camera results don't compete with
            // typed input.
            binding.qrCodeScannerBarcodeView.pause()
            true
        }
    }

    private fun enableManualInputForDebug() {
    }

    override fun onResume() {
        super.onResume()
        // The camera runs only while the activity is in the foreground.
        binding.qrCodeScannerBarcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        binding.qrCodeScannerBarcodeView.pause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The scanner view handles key events first; the default handling runs only if it returns
        // false.
        return binding.qrCodeScannerBarcodeView.onKeyDown(keyCode, event) ||
            super.onKeyDown(keyCode, event)
    }

    override fun detectNetworkChange(hasNetwork: Boolean) {
        super.detectNetworkChange(hasNetwork)
        // Pairing can't go on without a network, so the screen shows a message and closes.
        if (!hasNetwork) {
            showToast(getString(R.string.error_no_network_for_pairing))
            finish()
        }
    }
}
