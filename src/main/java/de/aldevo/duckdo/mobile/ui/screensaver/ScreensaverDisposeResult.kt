/*
 * Returned from a Compose DisposableEffect, so Compose calls dispose when the effect leaves
 * composition or restarts, undoing the screensaver's window changes.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Zeigt die Systemleisten wieder und erlaubt dem Bildschirm das Abdunkeln. */
class ScreensaverDisposeResult(
    private val controller: WindowInsetsControllerCompat?,
    private val view: View
) : DisposableEffectResult
{
    override fun dispose() {
        // A null controller leaves the bars as they are, but the flag below is still cleared.
        controller?.show(WindowInsetsCompat.Type.systemBars())
        view.keepScreenOn = false
    }
}
