package de.aldevo.duckdo.mobile.core

/** Die Wire-Konstanten des LAN-Syncs. Eine Änderung hier ist eine Protokoll-Änderung. */
object SyncProtocol {
    /** mDNS-/NSD-Servicetyp. */
    const val SERVICE_TYPE = "_duckdo-sync._tcp"

    /** TCP-Port des Sync-Servers. */
    const val DEFAULT_PORT: Int = 8787

    /** Protokoll-Version. */
    const val VERSION: Int = 1
}
