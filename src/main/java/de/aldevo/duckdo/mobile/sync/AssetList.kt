package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

/**
 * A list of asset names under an id.
 */
@Serializable
data class AssetList(
    val id: String,
    val names: List<String> = emptyList(),
)
