package de.aldevo.duckdo.mobile.core

/**
 * Which render spans an editor should paint for a block of zettel markdown.
 *
 * Pure text analysis: it reads the markdown and returns ranges, never changing a character.
 *
 * - **Hide inactive syntax.** `**`, `*`, `==`, `~~`, heading marks and inline-code ticks are
 *   hidden outside the cursor's paragraph and kept faint on it, so the source stays editable
 *   under the caret.
 * - **Never style code or tables as inline markup.** Fenced code blocks, inline code and tables
 *   are excluded from the inline passes; they get their own block spans instead.
 */
object ZettelHighlight {
    enum class Kind {
        /** Syntax hidden from view. */
        HIDDEN,
        /** Syntax painted faint. */
        FAINT,
        BOLD,
        ITALIC,
        HIGHLIGHT,
        STRIKE,
        /** The words after the marker of a completed line. */
        COMPLETED_TEXT,
        /** The marker glyph of a completed line. */
        COMPLETED_BADGE,
        /** A muted line marker — never hidden. [Span.arg] carries the marker role. */
        MARKER,
        HEADING,
        HR,
        /** A `#page/<kind>` tag. */
        PAGE_TAG,
        /** The text before a `#page/<kind>` tag on its line; [Span.arg] carries the page kind. */
        PAGE_LINE,
        /** An inline `![[ ]]` embed. */
        EMBED,
        /** A `![[…]]` embed filling its whole line, off the cursor's line; [Span.arg] is its id. */
        EMBED_BLOCK,
        /** A section line led by `▸` / `▾`. */
        SECTION,
        /** The code inside an inline-code span. */
        INLINE_CODE,
        /** A fenced code block; [Span.arg] carries its language. */
        CODE_BLOCK,
        /** A fence line; [Span.arg] is `open` or `close`. */
        CODE_FENCE,
        /** A callout header line (`> [!type] …`). [Span.arg] carries the callout family. */
        CALLOUT,
        /** The title text of a callout header. */
        CALLOUT_TITLE,
        /** A callout body line. */
        CALLOUT_BODY,
        /** A table line; [Span.arg] is `header`, `separator` or `row`. */
        TABLE,
    }

    /** One decoration range [start, end). [arg] carries extra data such as a role, a heading
     *  level or a page kind. */
    data class Span(val kind: Kind, val start: Int, val end: Int, val arg: String = "")

    /** `**bold**` — the inner text and both double-star marks. */
    private val bold = Regex("""\*\*([^*\n]+)\*\*""")

    /** `*italic*` — single stars that are not part of a `**`. */
    private val italic = Regex("""(?<!\*)\*([^*\n]+)\*(?!\*)""")

    /** `==highlight==` */
    private val highlight = Regex("""==([^=\n]+)==""")

    /** `~~strikethrough~~` */
    private val strike = Regex("""~~([^~\n]+)~~""")

    /** A `![[embed]]`. */
    private val embed = Regex("""!\[\[([^\]\n]+)\]\]""")

    /** A section line: a tab indent, then ▸ or ▾, one space, the rest of the line. */
    private val section = Regex("""^\t*([▸▾]) .*$""", RegexOption.MULTILINE)

    /** A thematic break: a line of three or more `-`, optionally tab-indented. */
    private val hr = Regex("""^\t*-{3,}[ \t]*$""", RegexOption.MULTILINE)

    /** An ATX heading of levels 1-3; the `#` marks and their space are captured. */
    private val heading = Regex("""^\t*(#{1,3} ).*$""", RegexOption.MULTILINE)

    /** A typed page tag of one of the known kinds, anywhere in a line. */
    private val page = Regex("""#page/(pdp|index|collection|staticpage|other)""")

    /** A line marker glyph at the start of a line, followed by a space or the line end. */
    private val marker = Regex(
        "^[\\t ]*(" +
            LineMarkers.allGlyphs.joinToString("|") { Regex.escape(it) } +
            ")(?= |$)",
        RegexOption.MULTILINE,
    )

    /** The line the cursor sits on, as an end-exclusive range without its newline. */
    fun paragraphRange(text: String, cursor: Int): IntRange {
        val at = cursor.coerceIn(0, text.length)
        // When at is 0 the search starts at -1 and returns -1, so start becomes 0. A caret sitting
        // on a '\n' belongs to the line that the newline ends.
        val start = text.lastIndexOf('\n', at - 1) + 1
        val end = text.indexOf('\n', at).let { if (it == -1) text.length else it }
        // For example, "ab\ncd" with the cursor at 4 gives 3 until 5. An empty line gives an empty
        // range.
        return start until maxOf(start, end)
    }

    /**
     * The decorations for [text] with the caret at [cursor]. A negative cursor puts no line under
     * the caret, so every mark is hidden.
     */
    fun spans(text: String, cursor: Int): List<Span> {
        val out = mutableListOf<Span>()
        // A negative cursor gets a range no line can overlap.
        val cursorPar = if (cursor < 0) (-2 until -2) else paragraphRange(text, cursor)
        val blocks = blockLayout(text)

        inlineSpans(text, out, blocks, cursorPar, bold, 2, Kind.BOLD)
        inlineSpans(text, out, blocks, cursorPar, italic, 1, Kind.ITALIC)
        inlineSpans(text, out, blocks, cursorPar, highlight, 2, Kind.HIGHLIGHT)
        inlineSpans(text, out, blocks, cursorPar, strike, 2, Kind.STRIKE)

        for (m in marker.findAll(text)) {
            if (isExcluded(blocks, m.range.first)) continue
            val glyph = m.groups[1] ?: continue
            val role = LineMarkers.roleOf(glyph.value) ?: continue
            val glyphStart = glyph.range.first
            val glyphEnd = glyph.range.last + 1
            if (role.isCompleted) {
                out.add(Span(Kind.COMPLETED_BADGE, glyphStart, glyphEnd, role.name))
                val lineEnd = text.indexOf('\n', glyphEnd).let { if (it == -1) text.length else it }
                var end = glyphEnd
                // One space after the glyph is skipped so the completed text starts at the first
                // word.
                if (end < lineEnd && text[end] == ' ') end++
                if (end < lineEnd) out.add(Span(Kind.COMPLETED_TEXT, end, lineEnd, role.name))
            } else {
                out.add(Span(Kind.MARKER, glyphStart, glyphEnd, role.name))
            }
        }
        for (i in text.indices) {
            // Every '→' outside excluded regions is a bullet marker, wherever it sits in a line.
            if (text[i] == '→' && !isExcluded(blocks, i)) out.add(Span(Kind.MARKER, i, i + 1, "BULLET"))
        }

        for (m in heading.findAll(text)) {
            if (isExcluded(blocks, m.range.first)) continue
            val marks = m.groups[1]!!.range
            // The level counts the '#' marks without the trailing space. For "## " the marks range
            // is 0..2, so the level is 2.
            val level = (marks.last + 1 - marks.first - 1).toString()
            out.add(Span(Kind.HEADING, m.range.first, m.range.last + 1, level))
            // The `#` marks hide off the cursor's line and stay faint on it.
            out.add(Span(markerVisibility(cursorPar, m.range.first, m.range.last + 1), marks.first, marks.last + 1))
        }
        for (m in hr.findAll(text)) {
            if (isExcluded(blocks, m.range.first)) continue
            // On the cursor line the rule stays faint source instead of being drawn as a rule.
            if (isOnCursorLine(cursorPar, m.range.first, m.range.last + 1)) {
                out.add(Span(Kind.FAINT, m.range.first, m.range.last + 1))
            } else {
                out.add(Span(Kind.HR, m.range.first, m.range.last + 1))
            }
        }
        for (m in embed.findAll(text)) {
            if (isExcluded(blocks, m.range.first)) continue
            // An embed that fills its whole line becomes a block off the cursor's line; otherwise
            // it stays an inline mark.
            val para = paragraphRange(text, m.range.first)
            // The embed counts as a block only if the trimmed line equals the embed text exactly.
            val onWholeLine = text.substring(para.first, minOf(para.last + 1, text.length)).trim() == text.substring(m.range.first, m.range.last + 1)
            if (onWholeLine && !isOnCursorLine(cursorPar, m.range.first, m.range.last + 1)) {
                // Only the id before any `|` is kept.
                val id = m.groupValues.getOrElse(1) { "" }.substringBefore('|').trim()
                out.add(Span(Kind.EMBED_BLOCK, m.range.first, m.range.last + 1, id))
            } else {
                out.add(Span(Kind.EMBED, m.range.first, m.range.last + 1))
            }
        }
        // The whole section line is marked, its chevron painted faint.
        for (m in section.findAll(text)) {
            if (isExcluded(blocks, m.range.first)) continue
            val chevron = m.groups[1]!!.range
            out.add(Span(Kind.SECTION, m.range.first, m.range.last + 1))
            out.add(Span(Kind.FAINT, chevron.first, chevron.last + 1))
        }
        for (m in page.findAll(text)) {
            if (isExcluded(blocks, m.range.first)) continue
            val kind = m.groups[1]?.value ?: continue
            out.add(Span(Kind.PAGE_TAG, m.range.first, m.range.last + 1, arg = kind))
            val lineStart = text.lastIndexOf('\n', m.range.first - 1) + 1
            // The text before the tag is marked only when the tag does not open its line.
            if (m.range.first > lineStart) {
                out.add(Span(Kind.PAGE_LINE, lineStart, m.range.first, arg = kind))
            }
        }
        // Both lambdas capture cursorPar, so block spans follow the same cursor line rules as
        // inline spans.
        blockSpans(text, blocks, out, { s, e -> isOnCursorLine(cursorPar, s, e) }) { s, e -> markerVisibility(cursorPar, s, e) }
        return out
    }

    /** Does the line the cursor sits on overlap [start, end)? */
    private fun isOnCursorLine(cursorPar: IntRange, start: Int, end: Int): Boolean =
        start <= cursorPar.last + 1 && end > cursorPar.first

    /**
     * Syntax marks vanish off the cursor's line. On the cursor's line they stay faint so the
     * source remains locatable.
     */
    private fun markerVisibility(cursorPar: IntRange, start: Int, end: Int): Kind =
        if (isOnCursorLine(cursorPar, start, end)) Kind.FAINT else Kind.HIDDEN

    /**
     * Positions past the array count as not excluded. This covers the empty array from the fast
     * path.
     */
    private fun isExcluded(blocks: BlockLayout, pos: Int): Boolean =
        pos in blocks.excluded.indices && blocks.excluded[pos]

    private fun inlineSpans(
        text: String,
        out: MutableList<Span>,
        blocks: BlockLayout,
        cursorPar: IntRange,
        pattern: Regex,
        markerLength: Int,
        kind: Kind,
    ) {
        for (m in pattern.findAll(text)) {
            // Only the match start is tested against excluded regions.
            if (isExcluded(blocks, m.range.first)) continue
            out.add(Span(kind, m.range.first + markerLength, m.range.last + 1 - markerLength))
            val visibility = markerVisibility(cursorPar, m.range.first, m.range.last + 1)
            out.add(Span(visibility, m.range.first, m.range.first + markerLength))
            out.add(Span(visibility, m.range.last + 1 - markerLength, m.range.last + 1))
        }
    }

    /**
     * excluded is indexed by text offset. lineStarts and lines share the same line index.
     */
    private class BlockLayout(
        val lineStarts: IntArray,
        val lines: List<String>,
        val codes: List<MarkdownBlocks.CodeBlock>,
        val callouts: List<MarkdownBlocks.Callout>,
        val tables: List<MarkdownBlocks.Table>,
        val inlineCode: List<TextSpan>,
        val excluded: BooleanArray,
    )

    /** Find code blocks, callouts, tables and inline code in [text], and mark the characters that
     *  inline styling must skip. */
    private fun blockLayout(text: String): BlockLayout {
        val hasFence = "```" in text || "~~~" in text
        val hasQuote = '>' in text
        val hasPipe = '|' in text
        val hasTick = '`' in text
        /**
         * Without any fence, '>', '|' or backtick there can be no blocks or inline code, so the
         * layout is empty.
         */
        if (!hasFence && !hasQuote && !hasPipe && !hasTick) {
            return BlockLayout(IntArray(0), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), BooleanArray(0))
        }
        /**
         * split keeps a trailing empty string, so line i starts at lineStarts[i]. For "a\nb" the
         * starts are [0, 2].
         */
        val lines = text.split("\n")
        val lineStarts = IntArray(lines.size).also { starts ->
            var pos = 0
            lines.forEachIndexed { i, line ->
                starts[i] = pos
                pos += line.length + 1
            }
        }
        /**
         * The extra slot lets an exclusion include the newline after the last line. exclude clamps
         * to this size.
         */
        val excluded = BooleanArray(text.length + 1)
        fun exclude(from: Int, to: Int) {
            val end = minOf(to, excluded.size)
            for (i in from until end) excluded[i] = true
        }
        fun lineEnd(i: Int) = lineStarts[i] + lines[i].length
        val codeBlocks = if (hasFence) MarkdownBlocks.codeBlocks(lines) else emptyList()
        val codeLines = buildSet {
            for (block in codeBlocks) {
                for (i in block.start..block.end) add(i)
                // The exclusion reaches through the newline after the block's last line. maxOf
                // keeps at least one character excluded for an empty one-line block.
                exclude(lineStarts[block.start], maxOf(lineStarts[block.start] + 1, lineEnd(block.end) + 1))
            }
        }
        /**
         * Callouts and tables ignore lines inside code blocks.
         */
        val callouts = if (hasQuote) MarkdownBlocks.callouts(lines, codeLines) else emptyList()
        val tables = if (hasPipe) MarkdownBlocks.tables(lines, codeLines) else emptyList()
        /**
         * Tables are excluded before inline code is searched, so backticks inside a table produce
         * no inline code.
         */
        for (table in tables) exclude(lineStarts[table.start], lineEnd(table.end) + 1)
        // Inline code on lines outside code blocks; a span starting in an already excluded region
        // is skipped.
        val inlineCode: List<TextSpan> = if (!hasTick) emptyList() else buildList {
            lines.forEachIndexed { row, line ->
                if (row in codeLines || '`' !in line) return@forEachIndexed
                MarkdownBlocks.inlineCodeRanges(line).forEach { range ->
                    val span = TextSpan(lineStarts[row] + range.start, lineStarts[row] + range.end)
                    // Only the start is checked. Earlier spans on the same line have already
                    // excluded their characters.
                    if (!excluded[span.start]) {
                        add(span)
                        exclude(span.start, span.end)
                    }
                }
            }
        }
        return BlockLayout(lineStarts, lines, codeBlocks, callouts, tables, inlineCode, excluded)
    }

    private fun blockSpans(
        text: String,
        layout: BlockLayout,
        out: MutableList<Span>,
        onCursorLine: (Int, Int) -> Boolean,
        markerVisibility: (Int, Int) -> Kind,
    ) {
        val lineStarts = layout.lineStarts
        fun lineEnd(i: Int) = lineStarts[i] + layout.lines[i].length
        for (block in layout.codes) {
            val blockStart = lineStarts[block.start]
            val blockEnd = lineEnd(block.end)
            out.add(Span(Kind.CODE_BLOCK, blockStart, blockEnd, block.language))
            // The cursor anywhere inside the block reveals both fences, not only the fence line it
            // sits on.
            val fenceVisibility =
                if (onCursorLine(blockStart, blockEnd)) Kind.FAINT else Kind.HIDDEN
            val fences = buildList {
                add(block.start to "open")
                // An unclosed block has no close fence, and a one-line block is not counted twice.
                if (block.closed && block.end != block.start) add(block.end to "close")
            }
            for ((index, role) in fences) {
                // An empty fence line is skipped so no zero-length spans are added.
                if (layout.lines[index].isEmpty()) continue
                out.add(Span(Kind.CODE_FENCE, lineStarts[index], lineEnd(index), role))
                out.add(Span(fenceVisibility, lineStarts[index], lineEnd(index)))
            }
        }
        for (range in layout.inlineCode) {
            val raw = text.substring(range.start, range.end)
            // The tick count comes from the leading run and is used for both ends. For "``a``" the
            // count is 2 and the code span is 2 until 3.
            val tickCount = raw.takeWhile { it == '`' }.length
            out.add(Span(Kind.INLINE_CODE, range.start + tickCount, range.end - tickCount))
            val visibility = markerVisibility(range.start, range.end)
            out.add(Span(visibility, range.start, range.start + tickCount))
            out.add(Span(visibility, range.end - tickCount, range.end))
        }
        for (callout in layout.callouts) {
            val family = callout.family.raw
            for (i in callout.start..callout.end) {
                val line = layout.lines[i]
                val start = lineStarts[i]
                val end = lineEnd(i)
                val header = i == callout.start
                out.add(Span(if (header) Kind.CALLOUT else Kind.CALLOUT_BODY, start, end, family))
                var prefix = 0
                val close = line.indexOf(']')
                // The header prefix runs past the ']' and any fold sign or spaces. For "> [!note]-
                // Title", close is 8 and prefix ends at 11, so the title is "Title".
                if (header && close != -1) {
                    prefix = close + 1
                    while (prefix < line.length && line[prefix] in "+- ") prefix += 1
                } else {
                    // A body line's prefix is leading whitespace, then one '>', then one space.
                    while (prefix < line.length && line[prefix] in " \t") prefix += 1
                    if (prefix < line.length && line[prefix] == '>') prefix += 1
                    if (prefix < line.length && line[prefix] == ' ') prefix += 1
                }
                val cursorHere = onCursorLine(start, end)
                val visibility = if (cursorHere) Kind.FAINT else Kind.HIDDEN
                if (!header) {
                    if (prefix > 0) out.add(Span(visibility, start, start + prefix))
                } else {
                    val open = line.indexOf("[!")
                    // A header with no title, off the cursor line, shows only its type. For ">
                    // [!tip]" the type runs from open + 2 to close, which shows "tip", and
                    // everything around it is hidden.
                    if (prefix == line.length && !cursorHere && open != -1 && close > open) {
                        val typeStart = start + open + 2
                        val typeEnd = start + close
                        out.add(Span(Kind.HIDDEN, start, typeStart))
                        out.add(Span(Kind.CALLOUT_TITLE, typeStart, typeEnd, family))
                        out.add(Span(Kind.HIDDEN, typeEnd, start + prefix))
                    } else {
                        if (prefix > 0) out.add(Span(visibility, start, start + prefix))
                        if (prefix < line.length) out.add(Span(Kind.CALLOUT_TITLE, start + prefix, end, family))
                    }
                }
            }
        }
        for (table in layout.tables) {
            // The cursor on any line of the table shows the separator row faint instead of hidden.
            val cursorInTable = onCursorLine(lineStarts[table.start], lineEnd(table.end))
            for (i in table.start..table.end) {
                val start = lineStarts[i]
                val end = lineEnd(i)
                val role = when (i) {
                    table.start -> "header"
                    table.start + 1 -> "separator"
                    else -> "row"
                }
                out.add(Span(Kind.TABLE, start, end, role))
                // The separator row is hidden or faint as a whole. Other rows only get their
                // unescaped pipes painted faint.
                if (i == table.start + 1) {
                    out.add(Span(if (cursorInTable) Kind.FAINT else Kind.HIDDEN, start, end))
                } else {
                    val line = layout.lines[i]
                    var pos = 0
                    while (pos < line.length) {
                        when (line[pos]) {
                            '\\' -> pos += 2
                            '|' -> {
                                out.add(Span(Kind.FAINT, start + pos, start + pos + 1))
                                pos += 1
                            }
                            else -> pos += 1
                        }
                    }
                }
            }
        }
    }
}
