package de.aldevo.duckdo.mobile.core

/**
 * Collapsible-`<details>`-type sections. Authoring convention:
 *
 * ```
 * ▸ Einkaufsliste
 * \t- Milch
 * \t- Brot
 *
 * ▾ Arzt Termine
 * \t- 2026-06-12 Zahnarzt
 * ```
 *
 * - A section header is a line starting with `▸` (collapsed) or `▾` (expanded),
 *   optionally preceded by tabs.
 * - Every body line is indented with a tab. The body is the run of consecutive
 *   tab-indented lines right after the header line; a blank line — or any
 *   non-tab line — ends the section. Header markers inside a fenced code block
 *   are not sections.
 */
object Sections {

    /** One detected section. [body] is the collapsible character range starting at the
     *  first field line (right below the header), or null for an empty section. */
    data class Section(
        val headerStart: Int,
        val markerAt: Int,
        val collapsed: Boolean,
        val body: IntRange?,
    )

    /**
     * MULTILINE lets ^ and $ match per line and `.` stops at a newline, so each match is one
     * header line; the marker needs a trailing space.
     */
    private val header = Regex("""^\t*([▸▾]) .*$""", RegexOption.MULTILINE)

    fun sections(text: String): List<Section> {
        // Precompute fenced-line indices & a fast offset→lineIndex mapping,
        // so a fence check is a set lookup.
        val fenced = MarkdownBlocks.fencedLineIndices(text.split("\n"))
        /**
         * The split above also counts lines by '\n', so its indices agree with this mapping.
         */
        val lineOf = lineIndexer(text)
        return header.findAll(text).mapNotNull { m ->
            if (lineOf(m.range.first) in fenced) return@mapNotNull null
            val markerAt = m.groups[1]!!.range.first
            // Offset just past the header's newline; a header on the last line without one gets
            // text.length, so no body.
            val headerEnd = text.indexOf('\n', m.range.first).let {
                if (it == -1) text.length else it + 1
            }
            Section(
                headerStart = m.range.first,
                markerAt = markerAt,
                collapsed = text[markerAt] == '▸',
                body = bodyRange(text, headerEnd),
            )
        }.toList()
    }

    /** The run of tab-indented lines starting at [start], or null if there is none. */
    fun bodyRange(text: String, start: Int): IntRange? {
        var e = start
        // Each pass consumes one whole tab-led line with its newline; a blank or untabbed line
        // stops the run.
        while (e < text.length && text[e] == '\t') {
            val nl = text.indexOf('\n', e)
            e = if (nl == -1) text.length else nl + 1
        }
        return if (e > start) start..<e else null
    }

    /**
     * Flip the collapse marker of the header whose marker char is at [markerAt]
     * (▸→▾, ▾→▸). Returns the new text, or null if no marker was there.
     */
    fun toggled(text: String, markerAt: Int): String? {
        val cur = text.getOrNull(markerAt) ?: return null
        val next = when (cur) {
            '▸' -> '▾'
            '▾' -> '▸'
            else -> return null
        }
        // Both markers are single chars, so the length and every other section's offsets stay
        // unchanged.
        return text.substring(0, markerAt) + next + text.substring(markerAt + 1)
    }

    /** char offset → 0-based line index, via binary search over line starts. */
    private fun lineIndexer(text: String): (Int) -> Int {
        val starts = ArrayList<Int>().apply {
            add(0)
            for (i in text.indices) if (text[i] == '\n') add(i + 1)
        }
        return { offset ->
            val i = starts.binarySearch(offset)
            if (i >= 0) i else -i - 2
        }
    }
}
