/*
 * Serializable manifest pairing a vault id with its note entries; the optional lists and daily
 * settings default to null when they are absent.
 */
package de.aldevo.duckdo.mobile.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The proto field is read and written under the key "protocol" and defaults to
 * SyncProtocol.VERSION.
 */
@Serializable
data class NoteManifest(
    @SerialName("protocol") val proto: Int = SyncProtocol.VERSION,
    val vaultId: String,
    val notes: List<NoteEntry>,
    val forceWins: List<String>? = null,
    val kinds: List<String>? = null,
    val dailyFrom: String? = null,
    val dailyFormat: String? = null
)
