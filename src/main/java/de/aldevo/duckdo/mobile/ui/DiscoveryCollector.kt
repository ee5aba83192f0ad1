package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.sync.DiscoveredMac
import kotlinx.coroutines.flow.FlowCollector

/** Adds each newly discovered Mac to the state unless one with the same host and port is already listed. */
private class DiscoveryCollector(private val model: AppViewModel) : FlowCollector<DiscoveredMac> {
    override suspend fun emit(value: DiscoveredMac) {
        // Duplicates are detected by host and port only, so the first entry seen is kept.
        val toAdd = model._state.value.discovered
            .none { it.host == value.host && it.port == value.port }
        // Appending keeps discovery order.
        if (toAdd) model._state.value = model._state.value.copy(
            discovered = model._state.value.discovered + value,
        )
    }
}
