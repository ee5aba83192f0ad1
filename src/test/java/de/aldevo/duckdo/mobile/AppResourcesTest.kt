/*
 * Launches PortraitCaptureActivity under Robolectric and checks that ZXing's capture layout
 * inflates from the app's packaged resources. The barcode view's viewfinder must be the app's own
 * DuckDoViewfinderView rather than whatever else the layout could supply.
 */
package de.aldevo.duckdo.mobile

import com.journeyapps.barcodescanner.DecoratedBarcodeView
import de.aldevo.duckdo.mobile.ui.PortraitCaptureActivity
import de.aldevo.duckdo.mobile.ui.scan.DuckDoViewfinderView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's packaged resources, as an Activity of the app loads them. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun scannerActivityInflatesCaptureLayout() {
        val activity = Robolectric.buildActivity(PortraitCaptureActivity::class.java).create().get()
        val scanner = activity.findViewById<DecoratedBarcodeView>(
            com.google.zxing.client.android.R.id.zxing_barcode_scanner
        )
        assertNotNull(scanner)
        // The `is` check fails whenever the inflated viewfinder is any class other than
        // DuckDoViewfinderView.
        assertTrue(scanner.viewFinder is DuckDoViewfinderView)
    }
}
