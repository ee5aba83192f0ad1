/*
 * Keeps one SyncState in a JSON file, with an in-memory copy that load fills once and save
 * replaces. update reads through load, applies a transform and writes the result back.
 */
package de.aldevo.duckdo.mobile.data

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persists the full [SyncState] as a single JSON file, cached in memory.
 */
class SyncStateStore(private val file: File) {

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    @Volatile
    private var cached: SyncState? = null

    fun load(): SyncState {
        // After the first load or any save, the file is not reread.
        cached?.let { return it }
        val state = runCatching { json.decodeFromString<SyncState>(file.readText()) }
            .getOrElse {
                // Keep a copy of the unreadable file before falling back to defaults.
                if (file.exists()) {
                    runCatching {
                        // Each failure overwrites the previous .corrupt copy.
                        file.copyTo(File("${file.path}.corrupt"), overwrite = true)
                    }
                }
                SyncState()
            }
        cached = state
        // Creates the file on first run; an existing but unreadable file is left unchanged.
        if (!file.exists()) save(state)
        return state
    }

    fun save(state: SyncState) {
        cached = state
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json.encodeToString(state))
        // If renaming over the existing file fails, delete it and retry.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }

    fun update(transform: (SyncState) -> SyncState): SyncState {
        val next = transform(load())
        save(next)
        return next
    }

    /**
     * With no mac peer, the unchanged state is still saved.
     */
    fun updateMac(transform: (MacPeer) -> MacPeer): SyncState =
        update { state -> state.mac?.let { state.copy(mac = transform(it)) } ?: state }
}
