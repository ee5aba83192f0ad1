/*
 * Serializable record pairing one note's local and remote text and hashes, with its display name
 * and detection time.
 */
package de.aldevo.duckdo.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncConflict(
    val noteId: String,
    val displayName: String,
    val localText: String,
    val remoteText: String,
    val localHash: String,
    val remoteHash: String,
    val detectedAt: Long
)
