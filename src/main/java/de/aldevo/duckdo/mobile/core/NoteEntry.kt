/*
 * Immutable record of one note entry, with value equality from the data class.
 */
package de.aldevo.duckdo.mobile.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's encoder and decoder from its constructor fields.
 */
@Serializable
data class NoteEntry(
    val id: String,
    val displayName: String,
    val hash: String,
    val size: Int,
    val mtime: Double,
)
