package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

/**
 * Serializable form of a single note.
 */
@Serializable
data class NotePayload(
    val id: String,
    val hash: String,
    val text: String,
)
