/*
 * Splits page text into slide chunks in one pass over its lines. Each line is either a break that
 * closes the collecting slide, or it is added to it. flush trims and dedents the collected lines
 * into a Slide and empties the shared buffer. A heading only forces a break when onlyHeadings says
 * the buffer already holds real content.
 */
package de.aldevo.duckdo.mobile.core

/** Splits a page into presentation slides. A slide ends at a horizontal rule (a line of 3+ dashes);
 * a heading starts a new slide too, unless the current slide holds only headings so far. */
object Slides {
    /** One slide: its markdown with the shared leading indentation stripped, titled by its first line. */
    data class Slide(val text: String) {
        /** The slide title: its first non-blank line, markdown markers (# / ▾ / ▸) stripped. */
        val title: String
            get() = text.lineSequence().firstOrNull { it.isNotBlank() }
                ?.trim()
                ?.replaceFirst(Regex("""^#{1,3} """), "")
                ?.replaceFirst(Regex("""^[▸▾] """), "")
                ?.let { LineMarkers.marker(it)?.let { m -> it.removePrefix(m.glyph).trimStart() } ?: it }
                ?: ""
    }

    /** Splits [text] into slides; with [fine], a blank line ends a slide as well. */
    fun split(text: String, fine: Boolean = false): List<Slide> {
        val slides = mutableListOf<Slide>()
        val current = mutableListOf<String>()
        text.split('\n').forEach { line ->
            if (line.matches(rule)) {
                flush(current, slides)
            } else if (line.matches(heading)) { // headings start a new slide.
                // For "# A", "## B", "text", "# C", the second heading joins the first, and only
                // "# C" flushes, giving two slides. An empty buffer also flushes here, which adds
                // nothing.
                if (!onlyHeadings(current)) flush(current, slides)
                current.add(line)
            } else if (line.isBlank() && fine) { // only the fine split breaks on a bare blank line
                flush(current, slides)
            } else {
                current.add(line)
            }
        }
        // Closes the last slide, since the text need not end with a rule.
        flush(current, slides)
        return slides
    }

    /**
     * Only tab indentation and unbroken dashes count, so "- - -" or a space-indented rule is
     * ordinary content.
     */
    private val rule = Regex("""^\t*-{3,}[ \t]*$""")
    private val heading = Regex("""^\t*(#{1,3} |[▸▾] ).*$""")

    private fun flush(current: MutableList<String>, slides: MutableList<Slide>) {
        val lines = current.toList()
        current.clear()
        // Trimming blank lines at both ends means rules surrounded by blank lines add no padding
        // to either slide.
        val slide = lines.dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
        // A void slide is just an empty section — drop it rather than pad the deck with blank slides.
        if (slide.all { it.isBlank() }) return
        slides.add(Slide(dedented(slide).joinToString("\n")))
    }

    // True when everything accumulated so far is just headings/blanks — the case a new heading can
    // extend instead of closing the slide, so a run of consecutive heading lines is one title slide.
    private fun onlyHeadings(current: List<String>): Boolean {
        val content = current.filter { it.isNotBlank() }
        // An empty or blank-only buffer returns false, so it never counts as a title slide to
        // extend.
        return content.isNotEmpty() && content.all { it.matches(heading) }
    }

    // Strips the common leading-tab indentation (smallest indent across non-blank lines), so content
    // nested in the outline doesn't indent the whole slide by one level.
    private fun dedented(lines: List<String>): List<String> {
        // Lines "\t\tA" and "\tB" give min 1 and become "\tA" and "B"; blank lines are normalised
        // to "". A line with no leading tab makes min 0, which leaves all lines unchanged.
        val min = lines.filter { it.isNotBlank() }.minOfOrNull { it.takeWhile { c -> c == '\t' }.length } ?: 0
        if (min == 0) return lines
        return lines.map { if (it.isBlank()) "" else it.drop(min) }
    }
}
