package de.aldevo.duckdo.mobile.sync

import de.aldevo.duckdo.mobile.core.Embeds
import de.aldevo.duckdo.mobile.core.NoteEntry
import de.aldevo.duckdo.mobile.core.NoteHash
import de.aldevo.duckdo.mobile.core.SyncAction
import de.aldevo.duckdo.mobile.core.SyncMerge
import de.aldevo.duckdo.mobile.core.SyncPlanner
import de.aldevo.duckdo.mobile.core.SyncScope
import de.aldevo.duckdo.mobile.data.AttachmentStore
import de.aldevo.duckdo.mobile.data.BaseStore
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.data.NoteStore
import de.aldevo.duckdo.mobile.data.SyncConflict
import de.aldevo.duckdo.mobile.data.SyncStateStore
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Eine Sync-Runde mit dem gekoppelten Mac: Manifest holen, Löschungen vom Mac übernehmen, je
 * Notiz planen ([SyncPlanner]), laden, senden oder zusammenführen ([SyncMerge]), Unlösbares als
 * [SyncConflict] vermerken; dazu die Anhänge der bewegten Notizen. Danach Zustand speichern,
 * Commit an den Mac und zuletzt die Tools ([ToolSyncRound]).
 */
class SyncRound(
    private val client: SyncClient,
    private val notes: NoteStore,
    private val state: SyncStateStore,
    private val attachments: AttachmentStore,
    private val bases: BaseStore,
    private val tools: ToolSyncRound,
) {
    /** Runden aus dem ViewModel und aus dem Hintergrund laufen nacheinander, nie zugleich. */
    private val lock = Mutex()

    /** Eine Runde; Fehler (auch [SyncUnauthorizedException]) gehen an den Aufrufer. */
    suspend fun run(): RoundSummary = lock.withLock {
        val peer = state.load().mac ?: throw SyncException("Kein Mac gekoppelt.")
        Pass(peer).run()
    }

    /** Der Ablauf einer Runde samt ihren Zählern. */
    private inner class Pass(private val peer: MacPeer) {
        private val baselines = peer.baselines.toMutableMap()
        private val conflicts = mutableListOf<SyncConflict>()

        /** Ids, deren alter Konflikt in dieser Runde erledigt ist. */
        private val settled = mutableSetOf<String>()

        /** Force-Pushes (aus dem ConflictResolver), die der Mac angenommen hat. */
        private val resolved = mutableListOf<String>()
        private val skipped = mutableListOf<String>()
        private var pulled = 0
        private var pushed = 0
        private var sent = 0
        private var received = 0

        suspend fun run(): RoundSummary {
            val manifest = client.manifest(peer)
            val covered = { e: NoteEntry -> SyncScope.covers(e.id, manifest.kinds, manifest.dailyFrom) }
            val remote = manifest.notes.filter(covered).associateBy { it.id }
            val local = notes.manifest().filter(covered)
            // Only notes unchanged since the baseline follow a deletion on the Mac.
            val deleted = SyncScope.deletedOnMac(local, remote.keys, baselines).toSet()
            for (id in deleted) {
                notes.delete(id)
                bases.delete(id)
                baselines -= id
                settled += id
            }
            val macWins = manifest.forceWins.orEmpty().toSet()
            val plan = SyncPlanner.plan(local.filterNot { it.id in deleted }, remote.values.toList(), baselines)
            for (action in plan) {
                val id = action.id
                // A conflict the user settled (ConflictResolver) goes up with force; a note the Mac
                // marks as winning comes down; everything else follows the plan.
                when {
                    action is SyncAction.InSync -> inSync(id, remote.getValue(id).hash)
                    action !is SyncAction.NewRemote && id in peer.forcePush -> push(id, force = true)
                    id in macWins && id in remote || action is SyncAction.NewRemote || action is SyncAction.Pull ->
                        pull(id, remote.getValue(id).displayName)
                    action is SyncAction.NewLocal || action is SyncAction.Push -> push(id, force = false)
                    else -> {
                        val mac = client.note(peer, id)
                        merge(id, notes.read(id).orEmpty(), mac.text, mac.hash)
                    }
                }
            }

            // The state of a Mac unpaired or replaced meanwhile is left alone, and so is the Mac.
            val fresh = conflicts.map { it.noteId }.toSet()
            val saved = state.updateMac { mac ->
                if (mac.token != peer.token) mac else mac.copy(
                    baselines = baselines,
                    conflicts = mac.conflicts.filterNot { it.noteId in settled || it.noteId in fresh } + conflicts,
                    forcePush = mac.forcePush - resolved.toSet(),
                    lastSyncAt = System.currentTimeMillis(),
                    dailyFormat = manifest.dailyFormat,
                )
            }.mac
            val summary = RoundSummary(pulled, pushed, conflicts.size, skipped, sent, received)
            if (saved == null || saved.token != peer.token) return summary
            client.commit(
                peer,
                CommitRequest(
                    roundId = UUID.randomUUID().toString(),
                    notes = baselines.map { (id, hash) -> BaselineEntry(id, hash) },
                    conflicts = saved.conflicts.map {
                        ConflictEntry(it.noteId, it.displayName, it.localText, it.localHash, it.remoteText, it.remoteHash)
                    },
                    resolved = resolved,
                ),
            )
            tools.run(peer)
            return summary
        }

        private fun inSync(id: String, hash: String) {
            // A new baseline brings its text along, as the base of later merges.
            if (peer.baselines[id] != hash) notes.read(id)?.let { bases.write(id, it) }
            baselines[id] = hash
            settled += id
            if (id in peer.forcePush) resolved += id
        }

        /** Beide Seiten tragen jetzt [text] mit dem Hash [hash]. */
        private fun agreed(id: String, text: String, hash: String) {
            bases.write(id, text)
            baselines[id] = hash
            settled += id
        }

        private suspend fun pull(id: String, displayName: String) {
            val note = client.note(peer, id)
            notes.write(id, note.text)
            notes.setDisplayName(id, displayName)
            agreed(id, note.text, note.hash)
            pulled++
            received += receiveAssets(id, note.text)
        }

        private suspend fun push(id: String, force: Boolean) {
            val text = notes.read(id) ?: return
            val request = PutRequest(id, text, baselines[id], force.takeIf { it })
            when (val outcome = client.put(peer, request)) {
                is PutOutcome.Written -> {
                    agreed(id, text, outcome.hash)
                    pushed++
                    if (force) resolved += id
                    sent += sendAssets(id, text)
                }
                // The Mac moved on since the manifest: merge with its current text.
                is PutOutcome.Conflict -> merge(id, text, outcome.text, outcome.hash)
                PutOutcome.UnknownNote -> skipped += id
            }
        }

        /**
         * Dreiwege-Merge über die Rohfassung der Baseline; ohne sie, oder wenn der Mac den
         * gemischten Text abweist, bleibt ein Konflikt für den Nutzer.
         */
        private suspend fun merge(id: String, local: String, macText: String, macHash: String) {
            val base = bases.read(id)?.takeIf { NoteHash.hash(it) == baselines[id] }
                ?: return conflict(id, local, macText, macHash)
            val merged = SyncMerge.merge(base, macText, local)
            if (merged != local) notes.write(id, merged)
            received += receiveAssets(id, merged)
            if (NoteHash.hash(merged) == macHash) {
                agreed(id, merged, macHash)
                pulled++
                return
            }
            when (val outcome = client.put(peer, PutRequest(id, merged, macHash))) {
                is PutOutcome.Written -> {
                    agreed(id, merged, outcome.hash)
                    pushed++
                    sent += sendAssets(id, merged)
                }
                is PutOutcome.Conflict -> conflict(id, merged, outcome.text, outcome.hash)
                PutOutcome.UnknownNote -> skipped += id
            }
        }

        private fun conflict(id: String, local: String, macText: String, macHash: String) {
            conflicts += SyncConflict(
                noteId = id,
                displayName = notes.displayName(id),
                localText = local,
                remoteText = macText,
                localHash = NoteHash.hash(local),
                remoteHash = macHash,
                detectedAt = System.currentTimeMillis(),
            )
        }

        /** Lädt die eingebetteten Anhänge, die hier fehlen und die der Mac hat. */
        private suspend fun receiveAssets(id: String, text: String): Int {
            val missing = Embeds.names(text).filter { Embeds.isSafeName(it) && !attachments.exists(it) }
            if (missing.isEmpty()) return 0
            val offered = client.assets(peer, id) ?: return 0
            return missing.filter { it in offered }.count { name ->
                client.getAsset(peer, id, name)?.let { attachments.write(name, it) } == true
            }
        }

        /** Sendet die eingebetteten Anhänge, die der Mac zu dieser Notiz noch nicht hat. */
        private suspend fun sendAssets(id: String, text: String): Int {
            val present = Embeds.names(text).filter { attachments.exists(it) }
            if (present.isEmpty()) return 0
            val known = client.assets(peer, id) ?: return 0
            return (present - known.toSet()).count { name ->
                attachments.read(name)?.let { client.putAsset(peer, id, name, it) } == true
            }
        }
    }
}
