package de.aldevo.duckdo.mobile.sync

/** Error raised by the sync protocol. */
open class SyncException(message: String) : Exception(message)
