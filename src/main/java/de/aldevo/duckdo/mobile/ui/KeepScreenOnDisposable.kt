/*
 * Clears the view's keep-screen-on flag when the Compose effect owning it is disposed.
 */
package de.aldevo.duckdo.mobile.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
