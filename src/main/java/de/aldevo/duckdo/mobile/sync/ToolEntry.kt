/*
 * Serializable record for one synced tool; keys absent from the input take the defaults below, and
 * files holds ToolFileEntry records.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class ToolEntry(
    val slug: String,
    val name: String,
    val icon: String = "",
    val description: String = "",
    val entry: String = "index.html",
    val kind: String = "tool",
    val permissions: List<String> = emptyList(),
    val files: List<ToolFileEntry> = emptyList(),
)
