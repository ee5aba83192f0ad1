/*
 * Holds a Mac peer's name plus the host and port to reach it.
 */
package de.aldevo.duckdo.mobile.sync

data class DiscoveredMac(
    val name: String,
    val host: String,
    val port: Int,
)
