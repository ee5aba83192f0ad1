/*
 * Serializable wrapper around a list of tool entries; a missing tools field decodes as an empty
 * list.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class ToolList(
    val tools: List<ToolEntry> = emptyList(),
)
