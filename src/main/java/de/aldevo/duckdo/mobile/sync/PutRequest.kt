/*
 * Serializable push body: note id, text, nullable base hash, optional force flag.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class PutRequest(
    val id: String,
    val text: String,
    val baseHash: String?,
    val force: Boolean? = null,
)
