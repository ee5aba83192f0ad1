package de.aldevo.duckdo.mobile.data

import de.aldevo.duckdo.mobile.core.NoteEntry
import de.aldevo.duckdo.mobile.core.NoteHash
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persists Markdown notes as plain files under [root]. One file per page id
 * ("main", "page/work", "page/a/deep", …), URL-encoded so nested ids stay flat
 * and any filename is safe. Writes go through a temp file and a rename.
 *
 * Display names live in a small index.json mapping id -> human title, kept out
 * of the note body so renaming never rewrites content.
 */
class NoteStore(private val root: File) {

    private val index = File(root, "index.json")

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    init { root.mkdirs() }

    /**
     * Encoding turns '/' into "%2F", so "page/work" is stored as "page%2Fwork.md" directly under
     * root.
     */
    private fun fileFor(id: String): File =
        File(root, URLEncoder.encode(id, "UTF-8") + ".md")

    private fun idFor(file: File): String? {
        val name = file.name
        // Skips index.json and leftover ".md.tmp" files, so neither is reported as a note.
        if (!name.endsWith(".md")) return null
        return runCatching {
            // Names that fail to decode yield null and are ignored instead of throwing.
            URLDecoder.decode(name.removeSuffix(".md"), "UTF-8")
        }.getOrNull()
    }

    private fun displayNames(): MutableMap<String, String> =
        runCatching {
            // A missing or malformed index reads as empty, so displayName falls back to its
            // defaults.
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), index.readText())
        }.getOrDefault(emptyMap()).toMutableMap()

    private fun saveDisplayNames(names: Map<String, String>) {
        index.writeText(json.encodeToString(MapSerializer(String.serializer(), String.serializer()), names))
    }

    /** Human title for a page id. Falls back to the last path segment. */
    fun displayName(id: String): String =
        displayNames()[id] ?: when (id) {
            "main" -> "Main"
            "page/work" -> "Arbeit"
            "page/private" -> "Privat"
            else -> id.substringAfterLast('/')
        }

    fun setDisplayName(id: String, name: String) {
        val names = displayNames()
        // Skips rewriting the index when the title is unchanged.
        if (names[id] == name) return
        names[id] = name
        saveDisplayNames(names)
    }

    fun exists(id: String): Boolean = fileFor(id).exists()

    fun read(id: String): String? = fileFor(id).takeIf { it.exists() }?.readText()

    /** Writes [text] for [id] via a temp file and a rename. */
    fun write(id: String, text: String) {
        val file = fileFor(id)
        // The temp file sits beside the target in root, so the rename stays within one directory.
        val tmp = File(root, file.name + ".tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) {
            // Rename failed; fall back to writing the note directly.
            file.writeText(text)
            tmp.delete()
        }
    }

    fun delete(id: String) {
        fileFor(id).delete()
        val names = displayNames()
        // The index is rewritten only when an entry was actually removed.
        if (names.remove(id) != null) saveDisplayNames(names)
    }

    /** All page ids that have a note. */
    fun ids(): List<String> =
        root.listFiles().orEmpty().mapNotNull(::idFor).sorted()

    /** Millisecond modification time of [id]'s note, 0 if it doesn't exist. */
    fun lastModified(id: String): Long =
        fileFor(id).takeIf { it.exists() }?.lastModified() ?: 0L

    /** Entries for all readable local notes, sorted by id. */
    fun manifest(): List<NoteEntry> {
        val names = displayNames()
        return root.listFiles().orEmpty().mapNotNull { file ->
            val id = idFor(file) ?: return@mapNotNull null
            // An unreadable file is dropped instead of failing the whole manifest.
            val text = runCatching { file.readText() }.getOrNull() ?: return@mapNotNull null
            // The modification time goes from milliseconds to seconds, e.g. 1500 becomes 1.5.
            NoteEntry(
                id,
                names[id] ?: displayName(id),
                NoteHash.hash(text),
                text.toByteArray(Charsets.UTF_8).size,
                // Unix seconds with fractional part.
                file.lastModified() / 1000.0,
            )
        }.sortedBy { it.id }
    }

    /** Hash of a note's current contents, or null if absent. */
    fun hash(id: String): String? = read(id)?.let(NoteHash::hash)
}
