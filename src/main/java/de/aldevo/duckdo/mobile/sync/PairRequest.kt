/*
 * Serializable pairing input: a code plus the device's id and name.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(val code: String, val deviceId: String, val deviceName: String)
