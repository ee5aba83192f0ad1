package de.aldevo.duckdo.mobile.sync

/** Sync failed because the server did not authorize the request. */
class SyncUnauthorizedException(message: String) : SyncException(message)
