/*
 * Resolves one note's sync conflict with the Mac peer by applying the chosen text locally, then
 * removing the note's baseline and conflict from the sync state and queueing it for a forced push.
 * Returns without changes if no Mac peer is stored or that note has no open conflict.
 */
package de.aldevo.duckdo.mobile.sync

import de.aldevo.duckdo.mobile.data.NoteStore
import de.aldevo.duckdo.mobile.data.SyncStateStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Löst einen Sync-Konflikt mit dem Mac für eine einzelne Notiz auf.
class ConflictResolver(
    private val store: NoteStore,
    private val stateStore: SyncStateStore,
) {
    fun resolve(noteId: String, resolution: Resolution) {
        val peer = stateStore.load().mac ?: return
        val conflict = peer.conflicts.firstOrNull { it.noteId == noteId } ?: return

        when (resolution) {
            Resolution.MINE -> {
                // Handy behält seinen Text; der Force-Push unten überträgt ihn an den Mac
            }
            Resolution.THEIRS -> store.write(noteId, conflict.remoteText)
            Resolution.BOTH -> {
                // The stamp has only minute precision, so two BOTH resolutions of the same note
                // within one minute produce the same copy id.
                val stamp = SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.GERMANY)
                    .format(Date())
                val conflictId = "$noteId (Konflikt ${peer.deviceName} $stamp)"
                store.write(conflictId, conflict.remoteText)
                store.setDisplayName(conflictId, "${conflict.displayName} (Konflikt $stamp)")
            }
        }

        // This runs for every resolution, and distinct keeps the id listed only once, so the
        // note's local text is queued for a forced push even after THEIRS or BOTH.
        stateStore.updateMac { mac ->
            mac.copy(
                baselines = mac.baselines - noteId,
                conflicts = mac.conflicts.filterNot { it.noteId == noteId },
                forcePush = (mac.forcePush + noteId).distinct(),
            )
        }
    }
}
