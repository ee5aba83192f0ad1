/*
 * Removes the given observer from the owner's lifecycle when the Compose effect that added it is
 * disposed, so the observer stops receiving events.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposal(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
