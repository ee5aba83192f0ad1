package de.aldevo.duckdo.mobile.core

import kotlinx.serialization.Serializable

/**
 * Graph force tuning.
 */
@Serializable
data class GraphForces(
    val center: Double = 0.5,
    val repel: Double = 10.0,
    val link: Double = 1.0,
    val linkDistance: Double = 120.0,
)
