/*
 * Stops the player and then clears its station-change callback when a Compose effect is disposed.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

import androidx.compose.runtime.DisposableEffectResult

class JazzPlayerDisposal(private val jazz: JazzPlayer) : DisposableEffectResult {
    override fun dispose() {
        jazz.stop()
        jazz.onStationChanged = null
    }
}
