package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.core.DueItems
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.data.SyncConflict
import de.aldevo.duckdo.mobile.sync.AppUpdateInfo
import de.aldevo.duckdo.mobile.sync.DiscoveredMac
import de.aldevo.duckdo.mobile.sync.ToolEntry

/** Everything the screen shows, as one immutable value. */
data class UiState(
    val paired: MacPeer? = null,
    val notes: List<NoteRow> = emptyList(),
    val board: List<BoardPile> = emptyList(),
    val openCount: Int = 0,
    val doneCount: Int = 0,
    val conflicts: List<SyncConflict> = emptyList(),
    val hiddenNotes: List<NoteRow> = emptyList(),
    val syncing: Boolean = false,
    val message: String? = null,
    val discovered: List<DiscoveredMac> = emptyList(),
    val pairing: Boolean = false,
    val installedVersion: String = "",
    val update: AppUpdateInfo? = null,
    val updateProgress: Float? = null,
    val checkingUpdate: Boolean = false,
    val today: BoardPile? = null,
    val dailies: List<NoteRow> = emptyList(),
    val templates: List<NoteRow> = emptyList(),
    val subpages: Map<String, List<NoteRow>> = emptyMap(),
    val tools: List<ToolEntry> = emptyList(),
    val indexVersion: Int = 0,
    val due: List<DueItems.Item> = emptyList(),
    val recent: List<NoteRow> = emptyList(),
)
