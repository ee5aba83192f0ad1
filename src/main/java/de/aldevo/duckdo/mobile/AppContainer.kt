/*
 * Builds every store and sync service once from the app's private files directory and wires them
 * together, so sync, tool sync and app updates share one SyncClient. SyncRound receives the note,
 * sync-state, attachment and base stores plus a ToolSyncRound over the tool store. The conflict
 * resolver works on the same note and sync-state stores. Background syncs run in a coroutine scope
 * that the container owns.
 */
package de.aldevo.duckdo.mobile

import android.content.Context
import de.aldevo.duckdo.mobile.data.AttachmentStore
import de.aldevo.duckdo.mobile.data.BaseStore
import de.aldevo.duckdo.mobile.data.DailyNotes
import de.aldevo.duckdo.mobile.data.DesignSettings
import de.aldevo.duckdo.mobile.data.HiddenProjects
import de.aldevo.duckdo.mobile.data.NoteStore
import de.aldevo.duckdo.mobile.data.SyncStateStore
import de.aldevo.duckdo.mobile.data.ToolStore
import de.aldevo.duckdo.mobile.sync.ConflictResolver
import de.aldevo.duckdo.mobile.sync.Discovery
import de.aldevo.duckdo.mobile.sync.SyncClient
import de.aldevo.duckdo.mobile.sync.SyncRound
import de.aldevo.duckdo.mobile.sync.ToolSyncRound
import de.aldevo.duckdo.mobile.update.AppUpdater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Einfacher App-weiter Service-Container.
 */
class AppContainer(context: Context) {
    val designSettings = DesignSettings(context)
    val noteStore = NoteStore(File(context.filesDir, "notes"))
    /**
     * This file is loaded again on each syncInBackground call and each time DailyNotes evaluates
     * its format lambda, so a new pairing takes effect without rebuilding the container; with no
     * paired Mac the format is empty.
     */
    val syncStateStore = SyncStateStore(File(context.filesDir, "sync-state.json"))

    val attachmentStore = AttachmentStore(File(context.filesDir, "attachments"))

    /** Ein einziger SyncClient für Sync, Tool-Sync und Updates. */
    val syncClient = SyncClient()
    val baseStore = BaseStore(File(context.filesDir, "sync-bases"))
    val toolStore = ToolStore(File(context.filesDir, "tools"))
    val syncRound = SyncRound(
        syncClient,
        noteStore,
        syncStateStore,
        attachmentStore,
        baseStore,
        ToolSyncRound(syncClient, toolStore),
    )
    val conflictResolver = ConflictResolver(noteStore, syncStateStore)
    val discovery = Discovery(context)

    /** Auf Mobil ausgeblendete Projekte. */
    val hiddenProjects = HiddenProjects(context)

    /** App-Updates über den Sync-Kanal. */
    val appUpdater = AppUpdater(context, syncClient)

    /** Tagesnotizen im Tagesformat des gekoppelten Macs. */
    val dailyNotes = DailyNotes(noteStore) { syncStateStore.load().mac?.dailyFormat.orEmpty() }

    /**
     * SupervisorJob stops one failed child from cancelling the scope, so later syncs can still
     * launch, and Dispatchers.IO keeps rounds off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stößt im Hintergrund einen Sync an, sofern ein Mac gekoppelt ist.
     * Fehler der Sync-Runde werden verschluckt.
     */
    fun syncInBackground() {
        // Without a paired Mac there is no peer to sync with, so no coroutine is started.
        if (syncStateStore.load().mac == null)
            return
        appScope.launch {
            // runCatching discards any exception from the round, so callers never learn whether it
            // succeeded.
            runCatching { syncRound.run() }
        }
    }
}
