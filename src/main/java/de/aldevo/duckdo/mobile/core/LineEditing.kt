package de.aldevo.duckdo.mobile.core

import kotlin.math.max
import kotlin.math.min

/**
 * Plain-text editing rules for the rich editor: list-aware Enter and Backspace, and line moves.
 */
object LineEditing {

    /** A line as a span plus its text and leading indentation (tabs and spaces). */
    internal data class Line(
        val start: Int, val contentsEnd: Int, val end: Int,
        val text: String, val indent: String,
    ) {
        val indentLength get() = indent.length
        val rest get() = text.substring(indent.length)
        val contentRange get() = TextSpan(start, contentsEnd)
    }

    internal fun line(text: String, location: Int): Line? {
        // location may equal text.length, so a caret at the end still resolves a line.
        if (location !in 0..text.length) return null
        // With location 0, the search starts at -1, finds nothing, and start becomes 0. A caret
        // just after a newline finds that newline and starts its own line.
        val start = text.lastIndexOf('\n', location - 1) + 1
        val nl = text.indexOf('\n', location)
        val end = if (nl == -1) text.length else nl + 1
        val contentsEnd = (if (nl == -1) text.length else nl).let {
            // CRLF: keep the \n as terminator (length-preserving) but exclude the \r from the text.
            if (nl != -1 && it > start && text[it - 1] == '\r') it - 1 else it
        }
        val content = text.substring(start, contentsEnd)
        val indentLen = content.takeWhile { it == '\t' || it == ' ' }.length
        return Line(start, contentsEnd, end, content, content.substring(0, indentLen))
    }

    /** Whole-line block covering `range`, including the trailing newline if there is one. */
    internal fun lineRange(text: String, range: TextSpan): TextSpan {
        val start = text.lastIndexOf('\n', range.start - 1) + 1
        // For a non-empty range, the newline search starts at end - 1. A selection that ends just
        // after a newline therefore doesn't pull in the following line: "a\nb" with range 0..2
        // gives "a\n".
        val last = if (range.length > 0) range.end - 1 else range.start
        val nl = text.indexOf('\n', last)
        val end = if (nl == -1) text.length else nl + 1
        return TextSpan(start, max(start, end))
    }

    private fun caret(at: Int) = TextSpan(at, at)

    /**
     * This removes one tab or four spaces. Otherwise only the leading spaces are stripped, so
     * fewer than four spaces outdent to nothing.
     */
    internal fun outdented(indent: String) = when {
        indent.startsWith("\t") -> indent.substring(1)
        indent.startsWith("    ") -> indent.substring(4)
        else -> indent.dropWhile { it == ' ' }
    }

    internal fun isDivider(rest: String): Boolean {
        // A divider is at least three hyphens once spaces and tabs are trimmed.
        val t = rest.trim(' ', '\t'); return t.length >= 3 && t.all { it == '-' }
    }

    /**
     * Returns the edit for Enter/Return, or null to keep the editor's default newline insertion.
     */
    fun newline(text: String, selection: TextSpan, set: MarkerSet = MarkerSet.standard): TextEdit? {
        if (selection.end > text.length) return null
        val line = line(text, selection.start) ?: return null
        val rest = line.rest

        // Block lookup splits the whole text, so only do it when a fence, callout or table may apply.
        val hasFence = text.contains("```") || text.contains("~~~")
        if (hasFence || rest.startsWith(">") || rest.startsWith("|")) {
            val lines = text.split("\n")
            val index = MarkdownBlocks.lineIndex(text, selection.start)
            when (MarkdownBlocks.kind(index, lines)) {
                MarkdownBlocks.BlockKind.CODE ->     // Inside code, keep the line's indent.
                    return insert("\n" + line.indent, selection)
                // Continue the quote with the line's indentation.
                MarkdownBlocks.BlockKind.CALLOUT -> {
                    val markerPrefix = rest.takeWhile { it == '>' || it == ' ' }
                    val trailing = rest.substring(markerPrefix.length).trim(' ', '\t')
                    // An empty quote line that isn't a callout header ends the quote.
                    if (trailing.isEmpty() && selection.length == 0 && MarkdownBlocks.calloutHeader(line.text) == null)
                        // The line's contents are reduced to its indent, which ends the quote.
                        return TextEdit(line.contentRange, line.indent, caret(line.start + line.indentLength))
                    return insert("\n" + line.indent + "> ", selection)
                }
                MarkdownBlocks.BlockKind.TABLE -> {     // New row matching the column count; blank row ends the table.
                    val cols = MarkdownBlocks.cells(line.text)
                    val table = MarkdownBlocks.tables(lines).first { it.start <= index && index <= it.end }
                    // An all-empty row only ends the table below its header and separator rows.
                    if (cols.all { it.isEmpty() } && selection.length == 0 && index - table.start > 1)
                        return TextEdit(line.contentRange, "", caret(line.start))
                    val row = line.indent + "|" + "  |".repeat(max(1, cols.size))
                    return TextEdit(
                        caret(line.contentsEnd),
                        "\n" + row,
                        caret(line.contentsEnd + 1 + line.indentLength + 2),
                    )
                }
                null -> Unit
            }
        }

        val structure = rest.startsWith("#") || isDivider(rest)
        // Headings and dividers keep the default newline.
        if (structure) return null

        // Toggle lines continue with an indented bullet child.
        if (rest.startsWith("▸") || rest.startsWith("▾")) {
            return insert("\n" + line.indent + "\t" + set.bullet + " ", selection)
        }

        val marker = LineMarkers.marker(line.text)

        if (marker == null) {
            if (line.indent.isEmpty()) return null                  // plain default insert-newline
            if (rest.isEmpty() && selection.length == 0) {          // empty indented line -> outdent a level
                val newIndent = outdented(line.indent)
                return TextEdit(line.contentRange, newIndent, caret(line.start + newIndent.length))
            }
            return insert("\n" + line.indent, selection)           // keep the indent on the next line
        }

        val markerEnd = line.start + line.indentLength + marker.glyph.length
        val afterMarker = rest.substring(marker.glyph.length)
        val contentStart = markerEnd + if (afterMarker.startsWith(" ")) 1 else 0
        val markerOnly = afterMarker.all { it == ' ' || it == '\t' }
        if (markerOnly && selection.length == 0) {                 // empty marker -> convert / outdent
            // An empty marker without indent is removed, leaving an empty line. An indented one is
            // outdented a level and keeps its marker.
            if (line.indent.isEmpty()) return TextEdit(line.contentRange, "", caret(line.start))
            val replacement = outdented(line.indent) + marker.glyph + " "
            return TextEdit(line.contentRange, replacement, caret(line.start + replacement.length))
        }
        // Completed list entries continue with the configured bullet; other markers repeat verbatim.
        val role = LineMarkers.roleOf(marker.glyph)
        val inherited = if (role?.isCompleted == true) set.bullet else marker.glyph
        val prefix = line.indent + inherited + " "
        if (selection.length == 0 && selection.start < contentStart) {  // before content: insert an empty item above
            val inserted = prefix + "\n"
            return TextEdit(
                caret(line.start),
                inserted,
                caret(selection.start + inserted.length),
            )
        }
        var replacementEnd = selection.end
        // Spaces after the selection are swallowed so the new item doesn't start with extra blanks
        // after "glyph ".
        while (replacementEnd < line.contentsEnd && text[replacementEnd] == ' ') replacementEnd += 1
        return insert("\n" + prefix, TextSpan(selection.start, replacementEnd))
    }

    private fun insert(replacement: String, range: TextSpan) =
        TextEdit(range, replacement, caret(range.start + replacement.length))

    /** Backspace right after a list marker (or its separating space) removes the marker; not inside code fences. */
    fun deleteBackward(
        text: String,
        selection: TextSpan,
    ): TextEdit? {
        if (selection.length != 0) return null
        val hasFence = text.contains("```") || text.contains("~~~")
        // Inside a fenced block, Backspace falls back to the editor default.
        if (hasFence && MarkdownBlocks.lineIndex(text, selection.start) in MarkdownBlocks.fencedLineIndices(text.split("\n"))) {
            return null
        }
        val line = line(text, selection.start) ?: return null
        val marker = LineMarkers.marker(line.text) ?: return null
        val lead = line.start + line.indentLength
        val markerEnd = lead + marker.glyph.length
        // Backspace counts only with the caret right after the space that follows the marker, or
        // right after a bare marker at line end. The marker and that space are removed and the
        // indent is kept.
        val hitsSeparator = selection.start == markerEnd + 1 && markerEnd < line.contentsEnd && text[markerEnd] == ' '
        val hitsBareMarker = selection.start == markerEnd && markerEnd == line.contentsEnd
        if (!hitsSeparator && !hitsBareMarker) return null
        return TextEdit(TextSpan(lead, selection.start), "", caret(lead))
    }

    /** Move the whole-line block one line up/down, keeping a trailing newline on the content. */
    fun moveLines(text: String, selection: TextSpan, up: Boolean): TextEdit? {
        if (selection.end > text.length) return null
        val block = lineRange(text, selection)
        if (block.length <= 0) return null
        var blockText = text.substring(block.start, block.end)
        if (up) {
            // The first line can't move up, and a block that reaches the end can't move down.
            if (block.start <= 0) return null
            val prev = lineRange(text, caret(block.start - 1))
            var prevText = text.substring(prev.start, prev.end)
            // Moving the final line up when it has no trailing newline: the newline moves onto the
            // block and is dropped from the line above, so the length stays the same. For example,
            // "a\nb" with "b" selected becomes "b\na".
            if (!blockText.endsWith("\n")) { blockText += "\n"; prevText = prevText.dropLast(1) }
            val range = TextSpan(prev.start, block.end)
            return TextEdit(
                range,
                blockText + prevText,
                TextSpan(selection.start - prev.length, selection.end - prev.length),
            )
        } else {
            if (block.end >= text.length) return null
            val next = lineRange(text, caret(block.end))
            var nextText = text.substring(next.start, next.end)
            // This mirrors moving up. When the next line is the last one and has no newline, it
            // gains one and the block loses its own, so the text still ends without a newline.
            if (!nextText.endsWith("\n")) { nextText += "\n"; blockText = blockText.dropLast(1) }
            val range = TextSpan(block.start, next.end)
            val replacement = nextText + blockText
            val delta = nextText.length
            // Clamped to the end of the replacement, because the block may have lost its newline
            // and the shifted selection end could run past the edited range.
            val newEnd = min(selection.end + delta, range.start + replacement.length)
            return TextEdit(
                range,
                replacement,
                TextSpan(selection.start + delta, max(selection.start + delta, newEnd)),
            )
        }
    }
}
