/*
 * Serializable payload pairing a round id with notes, conflicts and resolved lists.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class CommitRequest(
    val roundId: String,
    val notes: List<BaselineEntry>,
    val conflicts: List<ConflictEntry>,
    val resolved: List<String>,
)
