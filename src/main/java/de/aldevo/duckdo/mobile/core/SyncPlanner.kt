package de.aldevo.duckdo.mobile.core

/**
 * Decides, per note, what to do by comparing the content hash now stored
 * locally ([local], keyed by id) and remotely ([remote]) against the hash seen
 * at the last sync ([base]). Pure decision logic.
 */
object SyncPlanner {

    fun plan(
        local: List<NoteEntry>,
        remote: List<NoteEntry>,
        base: Map<String, String>,
    ): List<SyncAction> {
        val localBy = local.associate { it.id to it.hash }
        val remoteBy = remote.associate { it.id to it.hash }
        // Ids from either side are sorted, so the plan is ordered by id. A duplicate id within one
        // list keeps its last hash.
        return (localBy.keys + remoteBy.keys).sorted().map { id ->
            action(id, localBy[id], remoteBy[id], base[id])
        }
    }

    private fun action(
        id: String,
        local: String?,
        remote: String?,
        base: String?,
    ): SyncAction = when {
        local == null && remote == null -> SyncAction.InSync(id)
        remote == null -> SyncAction.NewLocal(id)
        local == null -> SyncAction.NewRemote(id)
        // Equal hashes win over the base. With no base, differing hashes become Conflict.
        local == remote -> SyncAction.InSync(id)
        base == local -> SyncAction.Pull(id)
        base == remote -> SyncAction.Push(id)
        else -> SyncAction.Conflict(id)
    }
}
