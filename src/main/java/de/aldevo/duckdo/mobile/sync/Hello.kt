package de.aldevo.duckdo.mobile.sync

import de.aldevo.duckdo.mobile.core.SyncProtocol
import kotlinx.serialization.Serializable

/**
 * The Mac's answer to /v1/hello. Unknown keys are ignored, so only the protocol version is read.
 */
@Serializable
data class Hello(val protocol: Int = SyncProtocol.VERSION)
