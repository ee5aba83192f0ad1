package de.aldevo.duckdo.mobile.core

import java.util.Locale

/**
 * The parsed main board: its lines, split into an unnamed preamble and
 * `## ` sections, each holding the marker entries found in it.
 *
 * Nothing is reformatted on the way through: a tick swaps one marker
 * glyph in place and leaves every other line as it was.
 */
class MainBoard private constructor(
    val lines: List<String>,
    val sections: List<Section>,
) {

    /** One thing on the board. */
    data class Entry(
        /** The entry's own line index. */
        val lineIndex: Int,
        /** The exact line as it stands. */
        val line: String,
        /** Width of the leading tabs and spaces. */
        val indent: Int,
        val role: MarkerRole,
        /** The text, with the marker removed. */
        val text: String,
        /** Deeper-indented lines under the entry, with any marker removed. */
        val subLines: List<String>,
    ) {
        val isCompleted: Boolean get() = role.isCompleted
    }

    /** A `## ` block - the preamble included, it is simply unnamed. */
    data class Section(
        /** The heading text; empty for the preamble. */
        val name: String,
        val headingIndex: Int?,
        val lineStart: Int,
        val lineEnd: Int,
        val entries: List<Entry>,
    ) {
        /** Open entries, important ones first. */
        val open: List<Entry> get() {
            val open = entries.filterNot { it.isCompleted }
            // The two filters keep file order within the important group and within the rest.
            return open.filter { it.role == MarkerRole.IMPORTANT } + open.filter { it.role != MarkerRole.IMPORTANT }
        }

        val completed: List<Entry> get() = entries.filter { it.isCompleted }
    }

    /** The entries before the first `## `. */
    val preamble: Section? get() = sections.firstOrNull { it.headingIndex == null }

    /** Look a section up by what it is called. */
    fun section(named: String): Section? {
        val wanted = normalized(named)
        // The preamble is excluded, so looking up an empty name finds nothing.
        return sections.firstOrNull { it.headingIndex != null && normalized(it.name) == wanted }
    }

    /** The named sections other than [PRIVATE_NAME] and [WORK_NAME]. */
    val otherSections: List<Section> get() {
        val shown = listOf(PRIVATE_NAME, WORK_NAME).map(::normalized)
        return sections.filter { it.headingIndex != null && normalized(it.name) !in shown }
    }

    /**
     * The preamble's entries plus the important entries of every named
     * section, each line once, in file order.
     */
    val surfaced: List<Entry> get() {
        val seen = mutableSetOf<Int>()
        val result = mutableListOf<Entry>()
        for (entry in preamble?.entries.orEmpty()) {
            if (seen.add(entry.lineIndex)) result.add(entry)
        }
        for (section in sections) {
            if (section.headingIndex == null) continue
            for (entry in section.entries) {
                if (entry.role != MarkerRole.IMPORTANT) continue
                if (seen.add(entry.lineIndex)) result.add(entry)
            }
        }
        // Back into file order.
        return result.sortedBy { it.lineIndex }
    }

    /** Every entry, across all sections. */
    val allEntries: List<Entry> get() = sections.flatMap { it.entries }

    companion object {
        const val PRIVATE_NAME = "Privat"

        const val WORK_NAME = "Acme"

        /**
         * Parses a body into its sections.
         *
         * Only lines carrying a known marker are read as entries; lines
         * inside fenced code blocks are skipped.
         */
        fun parse(text: String): MainBoard {
            // The text is split on "\n" only, so a "\r" stays on its line. A trailing newline
            // yields a final empty line, which joinToString turns back into the same newline.
            val lines = text.split("\n")
            val offset = frontmatterEnd(lines)
            val fenced = MarkdownBlocks.fencedLineIndices(lines)

            // A heading inside frontmatter or a fenced block does not open a section.
            val headings = (offset until lines.size).filter { index ->
                index !in fenced && sectionName(lines[index]) != null
            }

            val sections = mutableListOf<Section>()

            val firstHeading = headings.firstOrNull() ?: lines.size
            if (firstHeading > offset) {
                val preambleEntries = parseEntries(lines, offset, firstHeading, fenced)
                // A preamble without entries is dropped, so [preamble] is null even when text
                // precedes the first heading.
                if (preambleEntries.isNotEmpty()) {
                    sections.add(
                        Section(
                            name = "",
                            headingIndex = null,
                            lineStart = offset,
                            lineEnd = firstHeading,
                            entries = preambleEntries,
                        )
                    )
                }
            }

            for (n in headings.indices) {
                val heading = headings[n]
                // A section runs up to the next heading, or to the end of the file for the last
                // one.
                val end = headings.getOrElse(n + 1) { lines.size }
                sections.add(
                    Section(
                        name = sectionName(lines[heading]) ?: "",
                        headingIndex = heading,
                        lineStart = heading,
                        lineEnd = end,
                        entries = parseEntries(lines, heading + 1, end, fenced),
                    )
                )
            }

            return MainBoard(lines, sections)
        }

        private class Draft(
            val lineIndex: Int,
            val line: String,
            val indent: Int,
            val role: MarkerRole,
            val text: String,
            val subLines: MutableList<String> = mutableListOf(),
        )

        private fun parseEntries(
            lines: List<String>,
            from: Int,
            to: Int,
            fenced: Set<Int>,
        ): List<Entry> {
            // Lines indented deeper than the last entry (or accordion header)
            // are claimed by it: sub-lines for an entry, nothing for a header.
            val drafts = mutableListOf<Draft>()
            /**
             * The indent of the last entry or accordion header, paired with that entry's draft
             * index, or with null for a header. Null means no line is currently being claimed.
             */
            var standing: Pair<Int, Int?>? = null // indent to draft index

            for (index in from until to) {
                // A fenced line, a blank line or a non-entry line ends the claim, so a deeper line
                // after any of them is not treated as a sub-line.
                if (index in fenced) { standing = null; continue }
                val line = lines[index]
                val indent = indentWidth(line)

                if (line.substring(indent).trimWs().isEmpty()) {
                    standing = null; continue
                }

                // Headers are checked before the claim, so a header nested under an entry starts
                // its own claim instead of becoming a sub-line.
                if (isAccordionHeader(line)) {
                    standing = indent to null; continue
                }

                val tied = standing
                // A deeper line under a header is skipped outright, so marker lines nested under
                // an accordion header are never read as entries.
                if (tied != null && indent > tied.first) {
                    val owner = tied.second
                    if (owner != null) {
                        val subLine = LineMarkers.setting(null, line).trimWs()
                        if (subLine.isNotEmpty()) drafts[owner].subLines.add(subLine)
                    }
                    continue
                }

                val marker = LineMarkers.marker(line)
                val role = marker?.let { LineMarkers.roleOf(it.glyph) }
                if (marker == null || role == null) {
                    standing = null; continue
                }
                val body = LineMarkers.setting(null, line).trimWs()
                // A marker with nothing after it is not an entry and ends any claim.
                if (body.isEmpty()) { standing = null; continue }

                drafts.add(Draft(index, line, indent, role, body))
                // The claim moves to this entry even if it is nested under an earlier one, so
                // deeper lines attach to the nearest entry above.
                standing = indent to (drafts.size - 1)
            }

            return drafts.map {
                Entry(
                    lineIndex = it.lineIndex,
                    line = it.line,
                    indent = it.indent,
                    role = it.role,
                    text = it.text,
                    subLines = it.subLines.toList(),
                )
            }
        }

        /**
         * Flips one entry's done-ness by swapping its marker in place.
         *
         * A done entry goes back to a bullet, a resolved one back to a
         * question, anything else becomes done.
         */
        fun toggleDone(
            text: String,
            lineIndex: Int,
            expecting: String,
            set: MarkerSet = MarkerSet.standard,
        ): String? {
            val lines = text.split("\n").toMutableList()
            // A line that no longer reads as expected is left alone.
            if (lineIndex !in lines.indices || lines[lineIndex] != expecting) return null
            // Only the exact line is rewritten. For example, a done entry gets the bullet back and
            // a plain bullet gets the done glyph.
            val glyph = when (LineMarkers.completedRole(expecting)) {
                MarkerRole.DONE -> set.bullet
                MarkerRole.RESOLVED -> set.question
                else -> set.done
            }
            lines[lineIndex] = LineMarkers.setting(glyph, expecting)
            return lines.joinToString("\n")
        }

        /**
         * Files [body] as a new bulleted entry under [sectionName], creating
         * the section when it is not there yet.
         */
        fun addTask(
            body: String,
            sectionName: String,
            text: String,
            set: MarkerSet = MarkerSet.standard,
        ): String {
            val line = formatBody(body, set.bullet) ?: return text
            return insertBlock(listOf(line), sectionName, text)
        }

        /**
         * Files [block] under [sectionName], creating the section when
         * it is not there yet.
         */
        fun insertBlock(block: List<String>, sectionName: String, text: String): String {
            // An empty block leaves the text as is; the section is not created either.
            if (block.isEmpty()) return text
            val withSection = ensureSection(sectionName, text)
            val lines = withSection.split("\n").toMutableList()
            // A name that is blank after trimming yields a heading line that never parses, so the
            // text is returned unchanged.
            val heading = headingIndex(sectionName, lines) ?: return text

            var end = lines.size
            for (index in heading + 1 until lines.size) {
                if (sectionName(lines[index]) != null) { end = index; break }
            }

            // After the section's last non-blank line.
            var insertAt = heading + 1
            // For example, with the heading at 4, "- a" at 5 and a blank line at 6, the block goes
            // in at 6. An empty section receives it right below the heading.
            for (index in (heading + 1) until end) {
                if (lines[index].trimWs().isNotEmpty()) insertAt = index + 1
            }
            lines.addAll(insertAt, block)
            return lines.joinToString("\n").withTrailingNewline()
        }

        /** Files [body] as a new bulleted entry in the preamble. */
        fun addToPreamble(
            body: String,
            text: String,
            set: MarkerSet = MarkerSet.standard,
        ): String {
            val line = formatBody(body, set.bullet) ?: return text
            return insertBlockIntoPreamble(listOf(line), text)
        }

        /**
         * Inserts [block] into the preamble: after its last marker line at
         * that line's indent, else after its last non-blank line.
         */
        fun insertBlockIntoPreamble(block: List<String>, text: String): String {
            if (block.isEmpty()) return text
            val lines = text.split("\n").toMutableList()
            val start = frontmatterEnd(lines)
            val fenced = MarkdownBlocks.fencedLineIndices(lines)

            var end = lines.size
            for (index in start until lines.size) {
                if (index in fenced) continue
                if (sectionName(lines[index]) != null) { end = index; break }
            }

            var insertAt = start
            var indent = ""
            var lastMarker: Int? = null
            for (index in start until end) {
                if (index in fenced) continue
                // Any marker counts here, whether or not its glyph has a known role.
                if (LineMarkers.marker(lines[index]) != null) lastMarker = index
            }
            if (lastMarker != null) {
                insertAt = lastMarker + 1
                // The last marker's leading whitespace is put in front of every block line, so new
                // lines sit at the same depth as that marker.
                indent = lines[lastMarker].takeWhile { it == ' ' || it == '\t' }
            } else {
                var lastContent: Int? = null
                for (index in start until end) {
                    if (lines[index].trimWs().isNotEmpty()) lastContent = index
                }
                // With no content at all, insertion happens at the frontmatter end, or at the top
                // of the file.
                if (lastContent != null) insertAt = lastContent + 1
            }

            lines.addAll(insertAt, block.map { "$indent$it" })
            return lines.joinToString("\n").withTrailingNewline()
        }

        /** Inserts [block] after the file's last non-blank line. */
        fun appendBlock(block: List<String>, text: String): String {
            if (block.isEmpty()) return text
            val lines = text.split("\n").toMutableList()
            // If every line is blank, the block goes at index 0.
            val lastContent = lines.indexOfLast { it.trimWs().isNotEmpty() }
            val insertAt = if (lastContent != -1) lastContent + 1 else 0
            lines.addAll(insertAt, block)
            return lines.joinToString("\n").withTrailingNewline()
        }

        /**
         * Lifts the entry out of the board and hands it back, leaving the
         * rest untouched.
         */
        fun extractEntry(text: String, lineIndex: Int, expecting: String): Extracted? {
            val lines = text.split("\n").toMutableList()
            if (lineIndex !in lines.indices || lines[lineIndex] != expecting) return null

            // Deeper-indented lines below the entry move with it.
            val base = indentWidth(expecting)
            var end = lineIndex + 1
            while (end < lines.size) {
                val line = lines[end]
                // A blank line ends the block, matching the parser, which also stops claiming
                // sub-lines at a blank.
                if (line.trimWs().isEmpty() || indentWidth(line) <= base) break
                end++
            }

            // The entry's own indent is removed from every block line. For example, with base 2, a
            // child at indent 4 keeps 2 spaces.
            val block = lines.subList(lineIndex, end).map { it.substring(minOf(base, indentWidth(it))) }
            repeat(end - lineIndex) { lines.removeAt(lineIndex) }

            // Collapse a double blank line left behind by the removal.
            if (lineIndex in 1 until lines.size &&
                lines[lineIndex - 1].trimWs().isEmpty() &&
                lines[lineIndex].trimWs().isEmpty()
            ) {
                lines.removeAt(lineIndex)
            }
            return Extracted(lines.joinToString("\n"), block)
        }

        /**
         * Returns [text] with a section of [name] present.
         *
         * A missing [PRIVATE_NAME] section goes under the `# ` title (after
         * any frontmatter); any other goes at the end.
         */
        fun ensureSection(name: String, text: String): String {
            val lines = text.split("\n").toMutableList()
            // An existing heading matches case-insensitively and ignoring surrounding whitespace;
            // the text comes back untouched.
            if (headingIndex(name, lines) != null) return text

            // The new heading keeps the name's own casing, only trimmed.
            val heading = "## ${name.trimWs()}"
            if (normalized(name) == normalized(PRIVATE_NAME)) {
                var at = frontmatterEnd(lines)
                // The title is honoured only as the first line after frontmatter. Blank lines
                // below it are skipped, so the heading lands directly above the first content
                // line.
                if (at < lines.size && lines[at].startsWith("# ")) {
                    at++
                    while (at < lines.size && lines[at].trimWs().isEmpty()) at++
                }
                if (text.isEmpty()) return "$heading\n"
                lines.add(at, heading)
                return lines.joinToString("\n").withTrailingNewline()
            }

            if (text.isEmpty()) return "$heading\n"
            var result = text
            if (!result.endsWith("\n")) result += "\n"
            // This ensures exactly one blank line before the heading. For example, "a" becomes
            // "a\n\n## X\n".
            if (!result.endsWith("\n\n")) result += "\n"
            return "$result$heading\n"
        }

        /** Emphasis, highlight and strike-through mark-up, unwrapped for display. */
        private val displayRegexes: List<Regex> = listOf(
            Regex("\\*\\*\\*([^*\\n]+)\\*\\*\\*"),
            Regex("(?<!\\*)\\*\\*([^*\\n]+)\\*\\*(?!\\*)"),
            Regex("(?<!\\*)\\*([^*\\n]+)\\*(?!\\*)"),
            Regex("==([^=\\n]+)=="),
            Regex("~~([^~\\n]+)~~"),
        )

        /** Strips wiki links and inline mark-up, for display only. */
        fun displayText(text: String): String {
            var out = WikiLinks.displayText(text)
            for (regex in displayRegexes) out = out.replace(regex, "$1")
            return out
        }

        /** `## Privat` -> `Privat`; null for any other line. */
        internal fun sectionName(line: String): String? {
            if (!line.startsWith("## ")) return null
            // "##Foo" and "### Foo" are not section headings, and "## " followed only by
            // whitespace yields null.
            return line.substring(3).trimWs().ifEmpty { null }
        }

        /** Whether the line opens with `▾` or `▸`, alone or followed by a space. */
        internal fun isAccordionHeader(line: String): Boolean {
            val body = line.substring(indentWidth(line))
            val first = body.firstOrNull() ?: return false
            if (first != '▾' && first != '▸') return false
            val next = body.substring(1)
            // A glyph directly followed by text, as in "▾x", is not a header.
            return next.isEmpty() || next[0] == ' '
        }

        /** Number of leading tabs and spaces. */
        internal fun indentWidth(line: String): Int = line.takeWhile { it == ' ' || it == '\t' }.length

        private fun isDelimiter(line: String): Boolean =
            line.startsWith("---") && line.trim() == "---"

        /** The index one past the closing `---`, or 0 with no frontmatter. */
        internal fun frontmatterEnd(lines: List<String>): Int {
            // Without a closing delimiter, nothing is treated as frontmatter and parsing starts at
            // 0.
            if (lines.firstOrNull()?.let(::isDelimiter) != true) return 0
            for (index in 1 until lines.size) {
                if (isDelimiter(lines[index])) return index + 1
            }
            return 0
        }

        /** The line index of the heading named [name], if there is one. */
        internal fun headingIndex(name: String, lines: List<String>): Int? {
            val wanted = normalized(name)
            return lines.indexOfFirst { sectionName(it)?.let(::normalized) == wanted }
                .takeIf { it >= 0 }
        }

        /**
         * Locale.ROOT keeps case-folding the same on every device locale.
         */
        internal fun normalized(name: String): String = name.trimWs().lowercase(Locale.ROOT)

        /**
         * Makes captured text a line of its own, under [bullet].
         *
         * A line that already carries a marker is kept as is; a leading
         * quote or dash is replaced by the bullet.
         */
        fun formatBody(body: String, bullet: String): String? {
            val line = body.trim()
            if (line.isEmpty()) return null
            // Text that already carries a marker is kept, trimmed, with no bullet added.
            if (LineMarkers.marker(line) != null) return line
            // "> " is checked before ">" so a single following space is consumed. For example, ">
            // milk" becomes the bullet, then a space, then "milk".
            if (line.startsWith("> ")) return "$bullet ${line.substring(2)}"
            if (line.startsWith(">")) return "$bullet ${line.substring(1)}"
            if (line.startsWith("- ")) return "$bullet ${line.substring(2)}"
            return "$bullet $line"
        }

        /** Trims whitespace other than line breaks. */
        private fun String.trimWs(): String = trim { c ->
            c.isWhitespace() && c != '\n' && c != '\r'
        }

        private fun String.withTrailingNewline(): String =
            if (endsWith("\n")) this else "$this\n"
    }

    /** The result of lifting an entry out: the rest, and the entry. */
    data class Extracted(
        /** What remains of the board. */
        val text: String,
        /** The entry's own block, its deeper lines included. */
        val block: List<String>,
    )
}
