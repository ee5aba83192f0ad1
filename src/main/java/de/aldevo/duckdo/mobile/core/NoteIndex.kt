package de.aldevo.duckdo.mobile.core

import java.util.Locale

/**
 * The workspace as navigable notes: wiki-link resolution, backlinks, search
 * and tags.
 *
 * Read-only: nothing here writes text or owns a file.
 *
 * **Title index**: every note is reachable by the key of its title first,
 * then of its aliases.
 */
class NoteIndex(notes: List<IndexedNote>) {
    /** Sorted by kind order; the original order is kept within a kind. */
    val notes: List<IndexedNote> = notes.sortedBy { it.source.kind.ordinal }

    /** Title/alias key → position; first-in-kind-order wins a collision. */
    private val byKey = HashMap<String, Int>()

    /** id → position. */
    private val byId = HashMap<String, Int>()

    init {
        // sortedBy is stable, so among equal kinds the earlier input note wins a key collision.
        for ((i, note) in this.notes.withIndex()) {
            val k = WikiLinks.key(note.title)
            if (k.isNotEmpty() && k !in byKey) byKey[k] = i
        }
        // a second pass keeps aliases from stealing titles owned by others
        for ((i, note) in this.notes.withIndex()) {
            for (alias in note.source.aliases) {
                val k = WikiLinks.key(alias)
                if (k.isNotEmpty() && k !in byKey) byKey[k] = i
            }
        }
        for ((i, note) in this.notes.withIndex()) {
            // With duplicate ids, only the first position in sorted order is reachable.
            if (note.id !in byId) byId[note.id] = i
        }
    }

    /** Resolve a wiki-link target: exact title/alias key, then the basename
     *  fallback. A trailing `.md` is dropped first. */
    fun resolve(target: String): IndexedNote? {
        val folded = WikiLinks.trimSpaces(target).let {
            // The suffix check ignores case, so "Foo.MD" resolves as "Foo".
            if (it.lowercase(Locale.ROOT).endsWith(".md")) it.dropLast(3) else it
        }
        byKey[WikiLinks.key(folded)]?.let { return notes[it] }
        // qualified targets fall back to their last non-empty segment
        val base = folded.split('/').lastOrNull { it.isNotEmpty() }
        // With no shorter base, the target has no slash to strip, and a second lookup would repeat
        // the first.
        if (base != null && base.length < folded.length) {
            byKey[WikiLinks.key(base)]?.let { return notes[it] }
        }
        return null
    }

    /** The note with this id. */
    fun note(withId: String): IndexedNote? = byId[withId]?.let { notes[it] }

    /** Backlinks to [to]: every other note line bearing a `[[wiki-link]]`
     *  that resolves to it. */
    fun backlinks(to: IndexedNote): List<NoteHit> {
        val hits = mutableListOf<NoteHit>()
        for (other in notes) {
            if (other.id == to.id) continue
            for ((i, line) in other.linkLines) {
                if ("[[" !in line) continue
                // At most one hit per line: the first link that resolves to the target.
                val link = WikiLinks.links(line).firstOrNull { resolve(it.target)?.id == to.id }
                // Indices from linkLines must be valid positions in lines.
                if (link != null) hits.add(NoteHit(other, i, other.lines[i], link.range))
            }
        }
        return hits
    }

    fun backlinks(id: String): List<NoteHit> = note(id)?.let(::backlinks) ?: emptyList()

    /** Workspace search: a `#tag` query matches tags (hierarchy roll-up —
     *  `#place` finds `#place/home`), anything else is a normalized
     *  substring scan. */
    fun search(query: String, limit: Int = 300): List<NoteHit> {
        val needle = WikiLinks.trimSpaces(query)
        if (needle.isEmpty()) return emptyList()
        val hits = mutableListOf<NoteHit>()
        // A '#' query containing a space is scanned as plain text instead.
        if (needle.startsWith("#") && " " !in needle) {
            val wanted = WikiLinks.key(needle.drop(1))
            // A bare "#" matches nothing.
            if (wanted.isEmpty()) return emptyList()
            for (note in notes) {
                if (note.propertyTags.any { searchFits(wanted, it) }) {
                    // Frontmatter tags give a single hit per note, at the tags line.
                    val i = note.tagsLineIndex
                    hits.add(NoteHit(note, i, note.lines[i], null))
                    if (hits.size >= limit) return hits
                }
                for ((i, line) in note.linkLines) {
                    if ('#' !in line) continue
                    val tag = WikiLinks.tags(line).firstOrNull { searchFits(wanted, it.name) }
                    if (tag != null) {
                        hits.add(NoteHit(note, i, note.lines[i], tag.range))
                        if (hits.size >= limit) return hits
                    }
                }
            }
            return hits
        }
        // terms joined by any whitespace (incl. nbsp): ALL must appear on the line
        val terms = needle.split(Regex("[\\s\\p{Z}]+")).filter { it.isNotEmpty() }
        for (note in notes) {
            for ((i, line) in note.lines.withIndex()) {
                if (terms.all { TextFold.contains(line, it) }) {
                    // Only the first term's match is returned as the highlight range.
                    hits.add(NoteHit(note, i, line, TextFold.find(line, terms[0])))
                    if (hits.size >= limit) return hits
                }
            }
        }
        return hits
    }

    /** Hierarchy roll-up: the wanted tag and its children match, nothing else. */
    private fun searchFits(wanted: String, name: String): Boolean =
        WikiLinks.key(name).let { it == wanted || it.startsWith("$wanted/") }

    /** Every tag in the workspace with occurrence counts, sorted by use. */
    fun allTags(): List<TagCount> {
        val counts = LinkedHashMap<String, TagCount>()
        fun count(name: String) {
            val k = WikiLinks.key(name)
            val e = counts[k]
            // Counts merge by key, and the first spelling seen is kept as the display name.
            // "#Work" then "#work" gives ("Work", 2).
            counts[k] = TagCount(e?.name ?: name, (e?.count ?: 0) + 1)
        }
        for (note in notes) {
            for (tag in note.propertyTags) count(tag)
            for ((_, line) in note.linkLines) {
                if ('#' !in line) continue
                for (tag in WikiLinks.tags(line)) count(tag.name)
            }
        }
        // Equal counts are ordered by name, so the output does not depend on the order of the
        // notes.
        return counts.values.sortedWith(compareByDescending<TagCount> { it.count }.thenBy { it.name })
    }

    companion object {
        val empty = NoteIndex(emptyList())

        /** Parse every source once and index it. An empty project simply
         *  yields an empty index. */
        fun build(sources: List<NoteSource>): NoteIndex = NoteIndex(sources.map { source ->
            val lines = source.text.split("\n")
            IndexedNote(
                source = source,
                lines = lines,
                propertyTags = Frontmatter.tags(source.text),
            )
        })
    }
}
