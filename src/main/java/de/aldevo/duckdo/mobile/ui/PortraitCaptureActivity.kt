package de.aldevo.duckdo.mobile.ui

import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import de.aldevo.duckdo.mobile.R

/** The stock barcode scanner's activity, shown with the app's own capture layout. */
class PortraitCaptureActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.duckdo_capture)
        // The layout must hold a DecoratedBarcodeView under the library's own id, which
        // CaptureActivity expects.
        return findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner)
    }
}
