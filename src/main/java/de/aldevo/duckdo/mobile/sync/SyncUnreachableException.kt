package de.aldevo.duckdo.mobile.sync

/**
 * Thrown when the device cannot reach the sync server.
 */
class SyncUnreachableException(
    message: String,
) : SyncException(message)
