/*
 * Serializable push response body whose only field is a hash string.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class PutResponse(
    val hash: String,
)
