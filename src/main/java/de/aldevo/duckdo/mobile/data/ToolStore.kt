package de.aldevo.duckdo.mobile.data

import de.aldevo.duckdo.mobile.core.ToolPaths
import de.aldevo.duckdo.mobile.sync.ToolEntry
import java.io.File
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * A sandbox of tool files.
 *
 * Each tool lives in `<root>/t-<slug>/<relative path>`. Writes are staged to a
 * `.tmp` sibling and renamed into place so a reader doesn't see a
 * partially-written file.
 */
class ToolStore(private val root: File) {
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val index = File(root, "index.json")
    private val state = File(root, "state.json")

    init { root.mkdirs() }

    // ---- index -----------------------------------------------------------
    fun tools(): List<ToolEntry> = runCatching {
        // A missing or unparsable index reads as an empty list.
        json.decodeFromString(ListSerializer(ToolEntry.serializer()), index.readText())
    }.getOrDefault(emptyList())

    fun tool(slug: String): ToolEntry? = tools().find { it.slug == slug }

    fun saveIndex(tools: List<ToolEntry>) {
        index.writeText(json.encodeToString(ListSerializer(ToolEntry.serializer()), tools))
    }

    // ---- paths -----------------------------------------------------------
    fun folder(slug: String): File = File(root, "t-${URLEncoder.encode(slug, "UTF-8")}")

    fun file(slug: String, path: String): File? =
        if (ToolPaths.isSafe(path)) File(folder(slug), path) else null

    /** Raw bytes of a file, or null if absent. */
    fun read(slug: String, path: String): ByteArray? = file(slug, path)?.takeIf { it.isFile }?.readBytes()

    /** Stage to <file>.tmp then rename; falls back to a direct write if the rename fails. */
    @Throws(FileNotFoundException::class)
    fun write(slug: String, path: String, bytes: ByteArray): Boolean {
        // Returns false without writing when ToolPaths.isSafe rejects the path.
        val f = file(slug, path) ?: return false
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeBytes(bytes)
        // If the rename fails, the bytes are written in place and the staged copy removed.
        if (!tmp.renameTo(f)) { f.writeBytes(bytes); tmp.delete() }
        return true
    }

    fun delete(slug: String, path: String) { file(slug, path)?.delete() }

    fun deleteTool(slug: String) {
        folder(slug).deleteRecursively()
        setBaselines(getBaselines().filterKeys { !it.startsWith("$slug\u0001") })
    }

    /** All file paths currently on disk for a tool (relative to the folder). */
    fun localPaths(slug: String): List<String> {
        val dir = folder(slug)
        return dir.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".tmp") }
            .map { it.relativeTo(dir).invariantSeparatorsPath }
            .toList()
    }

    // ---- baselines (keyed by [baselineKey]) ------------------------------
    fun getBaselines(): Map<String, String> = runCatching {
        // A missing or unparsable state file yields no baselines.
        json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), state.readText())
    }.getOrDefault(emptyMap())

    fun setBaselines(value: Map<String, String>) {
        state.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), value))
    }

    fun baselineKey(slug: String, path: String) = "$slug\u0001$path"

    companion object {
        /** Lowercase hex SHA-256 digest of [bytes]. */
        fun hash(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
