package de.aldevo.duckdo.mobile.core

import kotlinx.serialization.Serializable

/**
 * Structured graph filters: a search string plus visibility flags.
 */
@Serializable
data class GraphFilter(
    val search: String = "",
    val showTags: Boolean = false,
    val showUnresolved: Boolean = true,
    val showOrphans: Boolean = true,
    val showDaily: Boolean = true,
    val showFiles: Boolean = true,
    val showStructure: Boolean = true,
)
