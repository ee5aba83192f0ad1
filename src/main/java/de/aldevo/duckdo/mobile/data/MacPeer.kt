/*
 * Holds one peer's connection details, token and vault, plus per-peer sync state: baselines,
 * conflicts, forced pushes, last sync time and daily format.
 */
package de.aldevo.duckdo.mobile.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from serialized input and then take those defaults.
 */
@Serializable
data class MacPeer(
    val deviceId: String,
    val deviceName: String,
    val host: String,
    val port: Int,
    val token: String,
    val vaultId: String,
    val baselines: Map<String, String> = mapOf(),
    val conflicts: List<SyncConflict> = listOf(),
    val forcePush: List<String> = listOf(),
    val lastSyncAt: Long? = null,
    /** Daily filename format, or null when none is set. */
    val dailyFormat: String? = null,
)
