package de.aldevo.duckdo.mobile.sync

import de.aldevo.duckdo.mobile.core.ToolPaths
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.data.ToolStore

/** One pull+push pass of the tool snapshot against the Mac's tool registry. Nothing changes unless the remote fetch
 *  succeeds. The diff is a three-way hash merge against the stored baselines: pull a file unless only the local side
 *  moved; push a local edit and record the hash the Mac returns, so an untouched file is never pushed back. */
class ToolSyncRound(private val client: SyncClient, private val store: ToolStore) {

    /** Run one round and return how many files moved (pulled or pushed). 0 on a failed fetch. */
    suspend fun run(peer: MacPeer): Int {
        val remote = client.tools(peer) ?: return 0     // unreachable: change nothing this round
        var moved = 0
        // Changes collect in this copy and are saved only once, after every tool is processed.
        val baselines = store.getBaselines().toMutableMap()

        for (tool in remote.tools) {
            // Sanitise paths from the remote payload so a bad `path` can't escape the tool directory (the wire text
            // is interpolated into a file path).
            val remoteFiles = tool.files.filter { ToolPaths.isSafe(it.path) }.associateBy { it.path }
            for ((path, file) in remoteFiles) {
                val local = store.read(tool.slug, path)
                val localHash = local?.let { ToolStore.hash(it) }
                when {
                    localHash == file.hash ->
                        if (ToolPaths.isWritable(path)) baselines[store.baselineKey(tool.slug, path)] = file.hash
                    else -> {
                        val baseline = baselines[store.baselineKey(tool.slug, path)]
                        // Write-back scope: only writable paths are pushed. A local edit to any other file is
                        // ignored and overwritten by the remote pull.
                        val localEdited = ToolPaths.isWritable(path) && local != null &&
                            baseline == file.hash && localHash != baseline
                        // The pull wins unless the Mac is unchanged since the baseline. With no
                        // baseline, or with both sides changed, the remote copy overwrites the
                        // local edit.
                        if (localEdited) {
                            // The upload carries file.hash, which equals the baseline here. local
                            // is non-null because localEdited requires it.
                            val stored = client.putToolFile(peer, tool.slug, path, local!!, file.hash)
                            // On a failed push the baseline stays as it was, so the same edit is
                            // pushed again next round.
                            if (stored != null) { baselines[store.baselineKey(tool.slug, path)] = stored; moved++ }
                        } else {
                            // A failed download skips the file and leaves its baseline alone, so
                            // it is tried again next round.
                            val bytes = client.toolFile(peer, tool.slug, path) ?: continue
                            if (store.write(tool.slug, path, bytes)) {
                                // Pulled remote. Only writable paths get a baseline, taken from the bytes written.
                                if (ToolPaths.isWritable(path)) baselines[store.baselineKey(tool.slug, path)] = ToolStore.hash(bytes)
                                moved++
                            }
                        }
                    }
                }
            }
            // A local writable file the Mac doesn't list and that was never synced (no baseline): push it up. Any
            // other local-only file (read-only, or synced before and since removed on the Mac) is deleted locally.
            for (path in store.localPaths(tool.slug)) {
                if (path !in remoteFiles) {
                    val key = store.baselineKey(tool.slug, path)
                    if (ToolPaths.isWritable(path) && key !in baselines) {
                        val bytes = store.read(tool.slug, path) ?: continue
                        val stored = client.putToolFile(peer, tool.slug, path, bytes, null)
                        if (stored != null) { baselines[key] = stored; moved++ }
                    } else { store.delete(tool.slug, path); baselines.remove(key) }
                }
            }
        }
        // A tool that vanished from the registry removes its whole local directory, and its baselines are dropped
        // below; a brand-new one arrives via `remoteFiles` above.
        val remoteSlugs = remote.tools.map { it.slug }.toSet()
        // An empty tool list from the Mac deletes every local tool.
        store.tools().map { it.slug }.filter { it !in remoteSlugs }.forEach { store.deleteTool(it) }

        store.saveIndex(remote.tools)
        store.setBaselines(baselines.filterKeys { key -> remoteSlugs.any { key.startsWith("$it\u0001") } })
        return moved
    }
}
