/*
 * Serializable holder for a single required hash string; decoding fails when the hash field is
 * absent.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class ToolPutResponse(
    val hash: String,
)
