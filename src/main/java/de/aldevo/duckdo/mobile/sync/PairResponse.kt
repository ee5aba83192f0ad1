/*
 * Serializable pairing result: a token, a device id and name, and a vault id.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class PairResponse(val token: String, val deviceId: String, val deviceName: String, val vaultId: String)
