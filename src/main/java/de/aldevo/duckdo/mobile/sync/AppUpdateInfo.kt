package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

/**
 * Metadata for an app update.
 */
@Serializable
data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val file: String? = null,
    val notes: String? = null,
)
