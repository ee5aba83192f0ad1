package de.aldevo.duckdo.mobile.data

import android.os.Build
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Everything the phone keeps about syncing: its own identity towards the Mac and the paired
 * Mac, if any. Built with no arguments it is a fresh device with a new id and its model as
 * name; [SyncStateStore.load] persists that on first load.
 */
@Serializable
data class SyncState(
    val deviceId: String = UUID.randomUUID().toString(),
    val deviceName: String = Build.MODEL,
    /** The paired Mac, or null while unpaired. */
    val mac: MacPeer? = null,
)
