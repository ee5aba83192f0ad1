package de.aldevo.duckdo.mobile.core

/**
 * One note read into memory together with its source lines, so positions found during parsing
 * can be reported as line numbers.
 */
data class IndexedNote(
    val source: NoteSource,
    val lines: List<String>,
    /**
     * Tags taken from the note's properties.
     */
    val propertyTags: List<String> = emptyList(),
) {
    val id: String get() = source.id
    val title: String get() = source.title

    /** The line index of the `tags:` property within the frontmatter, or 0 if there is none. */
    internal val tagsLineIndex: Int
        get() = (0 until Frontmatter.lineCount(lines)).firstOrNull { lines[it].lowercase().startsWith("tags:") } ?: 0

    /**
     * Indices of the lines inside fenced code blocks. Computed lazily, and only scanned when a
     * fence marker appears in the note.
     */
    val codeLines: Set<Int> by lazy {
        if (lines.any { it.contains("```") || it.contains("~~~") }) {
            MarkdownBlocks.fencedLineIndices(lines)
        } else {
            emptySet()
        }
    }

    /**
     * Every line outside fenced code, with its true line index and its inline code blanked out.
     */
    val linkLines: List<Pair<Int, String>> by lazy {
        // Each kept line keeps its original index, so line numbers stay correct after code lines
        // are dropped.
        lines.mapIndexedNotNull { i, line ->
            if (i in codeLines) null else i to (if ('`' in line) stripInlineCode(line) else line)
        }
    }

    companion object {
        /**
         * Blanks inline-code spans out of [line] with spaces of the same length, so character positions stay aligned.
         */
        internal fun stripInlineCode(line: String): String {
            val ranges = inlineCodeRanges(line)
            if (ranges.isEmpty()) return line
            val sb = StringBuilder(line)
            for (r in ranges.asReversed()) sb.replace(r.start, r.end, " ".repeat(r.length))
            return sb.toString()
        }

        /**
         * The character ranges of every inline-code span on [line]: a backtick run closed by a later run
         * of the same length. Runs without a matching close are skipped.
         */
        internal fun inlineCodeRanges(line: String): List<TextSpan> {
            if ('`' !in line) return emptyList()
            val ranges = ArrayList<TextSpan>()
            var i = 0
            while (i < line.length) {
                if (line[i] != '`') {
                    i++
                    continue
                }
                var run = 0
                // Count the full opening run; only a closing run of exactly this length ends the
                // span.
                while (i + run < line.length && line[i + run] == '`') run++
                var j = i + run
                var found = -1
                while (j < line.length) {
                    if (line[j] != '`') {
                        j++
                        continue
                    }
                    var r = 0
                    while (j + r < line.length && line[j + r] == '`') r++
                    if (r == run) {
                        found = j
                        break
                    }
                    // Skip a whole run of another length, so its backticks are never read as a
                    // shorter closer.
                    j += r
                }
                if (found > i + run) {
                    // For "``a`b``" the opening run is 2, the single backtick is skipped, and the
                    // span is 0 until 7, including both fences.
                    ranges += TextSpan(i, found + run)
                    i = found + run
                } else {
                    // An unmatched run is skipped whole, so its backticks are never tried as a
                    // shorter opener.
                    i += run
                }
            }
            return ranges
        }
    }
}
