/*
 * One tool file's path, hash and size; all three are required when decoding.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class ToolFileEntry(
    val path: String,
    val hash: String,
    val size: Int,
)
