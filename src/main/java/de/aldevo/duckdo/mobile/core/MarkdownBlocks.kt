package de.aldevo.duckdo.mobile.core

import java.text.BreakIterator
import java.util.regex.Pattern

/**
 * Block-level Markdown parsing: fenced code blocks, callouts, pipe tables and headings,
 * located by 0-based line index. Invalid or partial blocks degrade to plain text.
 */
object MarkdownBlocks {
    private val calloutHead = Pattern.compile(
        """^[ \t]*>[ \t]*\[!([A-Za-z]+)\][+-]?[ \t]*(.*)$""",
    )

    enum class BlockKind { CODE, CALLOUT, TABLE }

    enum class Alignment { LEFT, CENTER, RIGHT }

    /** A fenced code block. `start`/`end` are 0-based line indices. Unclosed fences run to the end. */
    data class CodeBlock(
        val start: Int,
        val end: Int,
        /** First info-string word, e.g. "kotlin"; empty when none. */
        val language: String,
        val closed: Boolean,
    )

    /** A callout `> [!type] Title` with its quoted continuation lines. */
    data class Callout(
        val start: Int,
        val end: Int,
        val type: String, // lowercased
        val title: String, // may be empty
    ) {
        val family: CalloutFamily get() = MarkdownBlocks.family(type)
    }

    enum class CalloutFamily(val raw: String) {
        NOTE("note"), TIP("tip"), QUESTION("question"), WARNING("warning"),
        DANGER("danger"), QUOTE("quote"),
    }

    data class CalloutHeader(val type: String, val title: String)

    /** A GFM pipe table. `rows` are the body rows only; `alignments` from the separator. */
    data class Table(
        val start: Int,
        val end: Int,
        val header: List<String>, // raw cell text
        val alignments: List<Alignment>,
        val rows: List<List<String>>,
    ) {
        /**
         * Column count follows the widest of the header and body rows. Missing alignments fall
         * back to LEFT.
         */
        val columnCount: Int get() = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)

        /** Deterministically aligned pipe rows (header, separator, body). */
        fun formatted(): List<String> {
            val n = columnCount
            val all = listOf(formatCells(n, header)) + rows.map { formatCells(n, it) }
            val widths = (0 until n).map { c ->
                maxOf(3, all.maxOfOrNull { graphemes(it[c]) } ?: 0)
            }
            val sep = "| " + (0 until n).joinToString(" | ") { c ->
                val w = widths[c]
                when (formatAlign(c)) {
                    Alignment.LEFT -> "-".repeat(w)
                    Alignment.RIGHT -> "-".repeat(w - 1) + ":"
                    Alignment.CENTER -> ":" + "-".repeat(w - 2) + ":"
                }
            } + " |"
            return listOf(formatRow(n, widths, all[0]), sep) + all.drop(1).map { formatRow(n, widths, it) }
        }

        private fun formatCells(n: Int, r: List<String>): List<String> =
            (0 until n).map { if (it < r.size) r[it] else "" }

        private fun formatAlign(c: Int): Alignment =
            if (c < alignments.size) alignments[c] else Alignment.LEFT

        private fun formatPad(widths: List<Int>, c: Int, s: String): String {
            val gap = widths[c] - graphemes(s)
            return when (formatAlign(c)) {
                Alignment.LEFT -> s + " ".repeat(gap)
                Alignment.RIGHT -> " ".repeat(gap) + s
                Alignment.CENTER -> {
                    // Odd padding puts the extra space on the right, e.g. gap 5 gives 2 spaces
                    // left and 3 right.
                    val l = gap / 2; " ".repeat(l) + s + " ".repeat(gap - l)
                }
            }
        }

        private fun formatRow(n: Int, widths: List<Int>, r: List<String>): String =
            "| " + (0 until n).joinToString(" | ") { formatPad(widths, it, r[it]) } + " |"
    }

    private data class Fence(val char: Char, val count: Int, val info: String)

    private fun fence(line: String): Fence? {
        val trimmed = line.trimStart(' ', '\t')
        val ch = trimmed.firstOrNull() ?: return null
        if (ch != '`' && ch != '~') return null
        val count = trimmed.takeWhile { it == ch }.length
        if (count < 3) return null
        val info = trimmed.drop(count).trimWs()
        // A backtick fence's info string may not contain backticks (CommonMark); tildes allow any char.
        if (ch == '`' && info.contains('`')) return null
        return Fence(ch, count, info)
    }

    fun codeBlocks(lines: List<String>): List<CodeBlock> {
        val blocks = mutableListOf<CodeBlock>()
        var i = 0
        while (i < lines.size) {
            val open = fence(lines[i])
            if (open == null) {
                i++; continue
            }
            var j = i + 1
            var closed = false
            while (j < lines.size) {
                val close = fence(lines[j])
                // A closing fence must use the same character, be at least as long as the opening
                // fence and carry no info string.
                if (close != null && close.char == open.char
                    && close.count >= open.count && close.info.isEmpty()
                ) {
                    closed = true
                    break
                }
                j++
            }
            // An unclosed fence swallows every remaining line.
            val end = if (closed) j else lines.size - 1 // unclosed extends to EOF
            blocks += CodeBlock(
                start = i,
                end = end,
                language = open.info.split(' ').firstOrNull { it.isNotEmpty() } ?: "",
                closed = closed,
            )
            // Scanning resumes after the block, so fence-like lines inside a block never open a
            // new one.
            i = end + 1
        }
        return blocks
    }

    /** Every line inside a code block (incl. both fence lines). */
    fun fencedLineIndices(lines: List<String>): Set<Int> =
        codeBlocks(lines).flatMapTo(sortedSetOf<Int>()) { it.start..maxOf(it.start, it.end) }

    /**
     * Backtick code spans in a line as [start, end) ranges; an opening run closes only
     * on a run of the same length, unmatched runs stay plain text.
     */
    fun inlineCodeRanges(line: String): List<TextSpan> {
        if (!line.contains('`')) return emptyList()
        val ranges = mutableListOf<TextSpan>()
        var i = 0
        while (i < line.length) {
            if (line[i] != '`') {
                i++; continue
            }
            val run = line.takeWhileFrom(i, '`').length
            val close = findRun(line, from = i + run, run)
            if (close != -1 && close > i + run) {
                // The range includes both delimiter runs, e.g. "a `b` c" gives 2..5.
                ranges += TextSpan(i, close + run)
                i = close + run
            } else {
                i += run // unmatched run — plain text
            }
        }
        return ranges
    }

    private fun findRun(s: String, from: Int, run: Int): Int {
        var j = from
        while (j < s.length) {
            if (s[j] != '`') {
                j++; continue
            }
            val len = s.takeWhileFrom(j, '`').length
            // Only a run of exactly the same length closes the span, e.g. an opening `` is not
            // closed by ` or ```.
            if (len == run) return j
            j += len
        }
        return -1
    }

    fun family(type: String): CalloutFamily = when (type.lowercase()) {
        "tip", "success", "important", "hint", "check", "done" -> CalloutFamily.TIP
        "question", "help", "faq" -> CalloutFamily.QUESTION
        "warning", "caution", "attention" -> CalloutFamily.WARNING
        "danger", "error", "failure", "fail", "bug", "missing" -> CalloutFamily.DANGER
        "quote", "cite", "example" -> CalloutFamily.QUOTE
        else -> CalloutFamily.NOTE
    }

    /** `> [!warning] Title` → (type, title). Null for an ordinary quote line. */
    fun calloutHeader(line: String): CalloutHeader? {
        val m = calloutHead.matcher(line)
        if (!m.find()) return null
        // The type is lowercased, and any +/- after the brackets is dropped by the pattern.
        val type = m.group(1).orEmpty().lowercase()
        val title = m.group(2).orEmpty().trimWs()
        return CalloutHeader(type, title)
    }

    internal fun isQuoteLine(line: String): Boolean {
        val l = line.trimStart(' ', '\t')
        return l.firstOrNull() == '>'
    }

    fun callouts(lines: List<String>, excluding: Set<Int>? = null): List<Callout> {
        // Callers that already hold the fenced indices can pass them in to avoid a second scan.
        val code = excluding ?: fencedLineIndices(lines)
        val result = mutableListOf<Callout>()
        var i = 0
        while (i < lines.size) {
            val head = if (code.contains(i)) null else calloutHeader(lines[i])
            if (head == null) {
                i++; continue
            }
            var j = i + 1
            // A callout takes the following quote lines and stops at a non-quote line, a fenced
            // line or another callout header, which then starts its own callout.
            while (j < lines.size && !code.contains(j) && isQuoteLine(lines[j])
                && calloutHeader(lines[j]) == null
            ) j++
            result += Callout(start = i, end = j - 1, type = head.type, title = head.title)
            i = j
        }
        return result
    }

    internal fun isTableRow(line: String): Boolean {
        val t = line.trimWs()
        // A lone "|" is not a row; at least two characters are required.
        return t.startsWith("|") && graphemes(t) >= 2
    }

    /**
     * Split a pipe row into trimmed raw cell contents. A backslash escapes the next
     * character and is kept in the cell.
     */
    fun cells(line: String): List<String> {
        var t = line.trimWs()
        if (t.startsWith("|")) t = t.substring(1)
        if (t.endsWith("|") && !t.endsWith("\\|")) t = t.dropLast(1)
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var escaped = false
        for (ch in t) when {
            escaped -> {
                cur.append(ch); escaped = false
            }

            ch == '\\' -> {
                // The backslash stays in the cell and the escaped character is appended unsplit,
                // so "\|" stays inside one cell.
                escaped = true; cur.append(ch)
            } // keep `\|` intact

            ch == '|' -> {
                out += cur.toString().trimWs(); cur.setLength(0)
            }

            else -> cur.append(ch)
        }
        out += cur.toString().trimWs()
        return out
    }

    /**
     * A valid alignment separator row (any column count ≥ 1), or null.
     */
    internal fun separatorAlignments(line: String): List<Alignment>? {
        if (!isTableRow(line)) return null
        val parts = cells(line)
        if (parts.isEmpty()) return null
        return parts.map { p ->
            if (p.isEmpty() || !p.all { it == '-' || it == ':' } || !p.contains('-')) return null
            when {
                p.startsWith(":") && p.endsWith(":") -> Alignment.CENTER
                p.endsWith(":") -> Alignment.RIGHT
                else -> Alignment.LEFT
            }
        }
    }

    fun tables(lines: List<String>, excluding: Set<Int>? = null): List<Table> {
        val code = excluding ?: fencedLineIndices(lines)
        val result = mutableListOf<Table>()
        var i = 0
        while (i + 1 < lines.size) {
            // A table starts only where a pipe row is directly followed by a valid separator.
            // Header and separator column counts are not compared.
            val align = if (!code.contains(i) && isTableRow(lines[i])) separatorAlignments(lines[i + 1]) else null
            if (align == null) {
                i++; continue
            }
            var j = i + 2
            val rows = mutableListOf<List<String>>()
            // The body ends at the first line that is not a pipe row or that sits inside a code
            // block.
            while (j < lines.size && !code.contains(j) && isTableRow(lines[j])) {
                rows += cells(lines[j]); j++
            }
            result += Table(start = i, end = j - 1, header = cells(lines[i]),
                alignments = align, rows = rows)
            i = j
        }
        return result
    }

    /** Which block (if any) a board line belongs to. */
    fun kind(ofLine: Int, lines: List<String>): BlockKind? {
        // Fenced lines are checked first, so a line inside code is never reported as a callout or
        // a table.
        val code = fencedLineIndices(lines)
        if (code.contains(ofLine)) return BlockKind.CODE
        if (ofLine !in lines.indices) return null
        val line = lines[ofLine]
        if (isQuoteLine(line) && callouts(lines, code).any { it.start <= ofLine && ofLine <= it.end }) {
            return BlockKind.CALLOUT
        }
        if (isTableRow(line) && tables(lines, code).any { it.start <= ofLine && ofLine <= it.end }) {
            return BlockKind.TABLE
        }
        return null
    }

    /** The 0-based board line containing a UTF-16 offset. */
    fun lineIndex(text: String, location: Int): Int {
        var count = 0
        // Offsets past the end are clamped. The result is the number of newlines before the
        // offset.
        val end = minOf(location, text.length)
        for (i in 0 until end) if (text[i] == '\n') count++
        return count
    }

    /**
     * Next/previous table cell around a caret offset: the cell's content range, or
     * null at the table edge. The separator row counts as the header row.
     */
    fun tableCell(text: String, from: Int, forward: Boolean): TextSpan? {
        val lines = text.split("\n")
        val index = lineIndex(text, from)
        if (kind(index, lines) != BlockKind.TABLE) return null
        val table = tables(lines).firstOrNull { it.start <= index && index <= it.end } ?: return null

        // Offset of each line's first character in the text.
        val starts = IntArray(lines.size)
        var pos = 0
        for (k in lines.indices) {
            // The +1 accounts for the '\n' that split removed, so starts[k] matches offsets in the
            // original text.
            starts[k] = pos; pos += lines[k].length + 1
        }

        fun cellRanges(row: Int): List<TextSpan> {
            val line = lines[row]
            val pipes = mutableListOf<Int>() // line-local, escaped pipes skipped
            var i = 0
            while (i < line.length) {
                val c = line[i]
                // A backslash skips the next character, so an escaped pipe never counts as a cell
                // boundary.
                if (c == '\\') {
                    i += 2; continue
                }
                if (c == '|') pipes += i
                i++
            }
            // A row without a closing pipe ends its last cell at the line's end, as cells() does.
            val end = line.trimEnd().length
            if (pipes.lastOrNull() != end - 1) pipes += end
            if (pipes.size < 2) return emptyList()
            return pipes.zipWithNext().map { (l, r) ->
                var a = l + 1
                var b = r
                while (a < b && line[a] == ' ') a++
                while (b > a && line[b - 1] == ' ') b--
                if (a == b) {
                    // An empty or all-space cell gets a zero-width range just after "| ", clamped
                    // to the right pipe. For "||" with l=0 and r=1 this gives 1..1.
                    a = minOf(l + 2, r); b = a
                }
                TextSpan(starts[row] + a, starts[row] + b)
            }
        }

        // Row order for navigation is the header line, then the body lines from start+2 to end;
        // the separator is left out. The filter drops the clamped range when there is no body,
        // e.g. start=4, end=5 gives [4], while start=4, end=7 gives [4, 6, 7].
        val rows = listOf(table.start) +
            (table.start + 2..maxOf(table.start + 2, table.end)).filter { it <= table.end }
        val rowPos = rows.indexOf(index).let {
            // A caret on the separator line counts as row position 0, the header; any other line
            // outside the rows gives null.
            if (it >= 0) it else if (index == table.start + 1) 0 else return null
        }

        // The separator line has no cells of its own, so the header's cells are used in its place.
        val cells = cellRanges(if (index == table.start + 1) table.start else index)
        // The current cell is the first one on the caret's own line whose end+1 reaches the caret,
        // so a caret on the pipe just after a cell still counts as that cell; on the separator its
        // own pipes stand for the header's columns. A caret past every cell falls back to the
        // last cell.
        val current = cellRanges(index).indexOfFirst { from <= it.end + 1 }.let { if (it >= 0) it else maxOf(0, cells.size - 1) }
        return if (forward) {
            // Past the last cell, moving forward goes to the first cell of the next row, and
            // moving back from the first cell goes to the last cell of the previous row. At either
            // end of the table the result is null.
            if (current + 1 < cells.size) cells[current + 1]
            else if (rowPos + 1 < rows.size) cellRanges(rows[rowPos + 1]).firstOrNull() else null
        } else {
            if (current > 0 && current - 1 < cells.size) cells[current - 1]
            else if (rowPos > 0) cellRanges(rows[rowPos - 1]).lastOrNull() else null
        }
    }

    /**
     * ATX headings of levels 1–3 — headings inside a code fence are content, not structure.
     */
    data class Heading(val level: Int, val text: String, val line: Int)

    fun headings(lines: List<String>): List<Heading> {
        val code = fencedLineIndices(lines)
        val result = mutableListOf<Heading>()
        for ((i, raw) in lines.withIndex()) {
            if (code.contains(i)) continue
            // Only leading tabs are removed, so a line that starts with a space is not a heading.
            // Levels above 3 and "#x" without a space are skipped.
            val line = raw.trimStart('\t')
            val level = line.takeWhile { it == '#' }.length
            if (level !in 1..3) continue
            if (line.getOrNull(level) != ' ') continue
            val text = line.substring(level + 1).trimWs()
            if (text.isNotEmpty()) {
                result += Heading(level, MainBoard.displayText(WikiLinks.displayText(text)), i)
            }
        }
        return result
    }

    /**
     * Trims tabs and Unicode space separators only; newlines and other control characters stay.
     */
    private fun String.trimWs() = trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }

    /** Character (grapheme) count — cell padding counts visible characters. */
    internal fun graphemes(s: String): Int {
        // Fast path: below U+0300 there are no combining marks, so each char is one grapheme.
        if (s.all { it < '\u0300' }) return s.length
        val iter = BreakIterator.getCharacterInstance()
        iter.setText(s)
        var n = 0
        while (iter.next() != BreakIterator.DONE) n++
        return n
    }
}

private fun String.takeWhileFrom(from: Int, ch: Char): String {
    var i = from
    while (i < length && this[i] == ch) i++
    return substring(from, i)
}
