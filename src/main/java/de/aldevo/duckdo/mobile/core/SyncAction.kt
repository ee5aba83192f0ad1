package de.aldevo.duckdo.mobile.core

/**
 * One decision per note id, as produced by SyncPlanner.plan; variants carry only the id, with no
 * content or hashes.
 */
sealed class SyncAction {
    abstract val id: String

    /** Already identical (or both absent). */
    data class InSync(override val id: String) : SyncAction()

    /** Only present locally. */
    data class NewLocal(override val id: String) : SyncAction()

    /** Only present remotely. */
    data class NewRemote(override val id: String) : SyncAction()

    /** Both changed since the last sync. */
    data class Conflict(override val id: String) : SyncAction()

    /** Only the remote side changed. */
    data class Pull(override val id: String) : SyncAction()

    /** Only the local side changed. */
    data class Push(override val id: String) : SyncAction()
}
