package com.zalvono.pssd.start

import android.app.Activity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.zalvono.pssd.R
import org.robolectric.Shadows.shadowOf

/** The camera stand-in: the QR scanner's own barcode callback gets what the camera decoded. */
object Camera {
    /** Hands [text] to [scanner]'s barcode view as a decoded QR code, then lets the app work until [until] (at most 20 s). */
    fun scan(scanner: Activity, text: String, until: () -> Boolean = startedNext(scanner)) {
        val view = scanner.findViewById<BarcodeView>(R.id.zxing_barcode_surface)
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        val deadline = System.currentTimeMillis() + 20_000
        while (!until() && System.currentTimeMillis() < deadline) { Screens.idle(); Thread.sleep(20) }
        Screens.idle()
    }

    /** True once [from] has asked for another activity. */
    fun startedNext(from: Activity) = { shadowOf(from.application).peekNextStartedActivity() != null }
}
