package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

// Ein Konflikt aus App-Sicht – beide Texte samt ihren Hashes.
@Serializable
data class ConflictEntry(
    val id: String,
    val displayName: String,
    val senderText: String,
    val senderHash: String,
    val receiverText: String,
    val receiverHash: String,
)
