package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

// Antwort zu einem Konflikt – ein Text samt seinem Hash.
@Serializable
data class ConflictResponse(
    val hash: String,
    val text: String,
)
