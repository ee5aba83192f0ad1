package de.aldevo.duckdo.mobile.core

/**
 * Translates moment-style date format strings into CLDR-style patterns.
 */
object MomentFormat {
    /**
     * Moment token -> CLDR fragment table. Longer tokens come before their
     * shorter prefixes, so the first match is the longest one.
     */
    private val tokens = listOf(
        "YYYY" to "yyyy",
        "YY" to "yy",
        "MMMM" to "MMMM",
        "MMM" to "MMM",
        "MM" to "MM",
        "M" to "M",
        "dddd" to "EEEE",
        "ddd" to "EEE",
        "Do" to "d.",
        "DD" to "dd",
        "D" to "d",
        "HH" to "HH",
        "H" to "H",
        "hh" to "hh",
        "h" to "h",
        "mm" to "mm",
        "m" to "m",
        "ss" to "ss",
        "s" to "s",
        "A" to "a",
        "ww" to "ww",
        "w" to "w",
        "E" to "e",
    )

    private val reserved = setOf('[', ']', '{', '}', '#')

    /**
     * Translate a moment-style format into a CLDR pattern. Moment tokens map to
     * CLDR fragments via [tokens]; moment's `[...]` escape (brackets stripped) and
     * unmatched letters become single-quoted literals with `'` doubled; a bare `'`
     * becomes `''`, reserved characters are quoted, other symbols pass through.
     */
    fun toPattern(moment: String): String {
        val out = StringBuilder()
        // Pending run of literal characters, quoted as one section at the next token or symbol, so
        // "[on]x" yields 'onx'.
        val lit = StringBuilder()
        var i = 0
        fun flush() {
            if (lit.isEmpty()) return
            out.append('\'')
            // Quotes inside a literal are doubled, so "[it's]" becomes 'it''s'.
            out.append(lit.toString().replace("'", "''"))
            out.append('\'')
            lit.setLength(0)
        }
        loop@ while (i < moment.length) {
            val c = moment[i]
            if (c == '[') {
                // An unclosed '[' is not an escape; it falls through and, being reserved, comes
                // out as '['.
                val close = moment.indexOf(']', startIndex = i + 1)
                if (close != -1) {
                    lit.append(moment, i + 1, close)
                    i = close + 1
                    continue
                }
            }
            // First match wins, so list order decides: "Do" is tried before "D", giving "d."
            // instead of d plus a literal o.
            for ((tok, cldr) in tokens) {
                if (moment.startsWith(tok, startIndex = i)) {
                    flush()
                    out.append(cldr)
                    i += tok.length
                    continue@loop
                }
            }
            if (c.isLetter()) {
                lit.append(c) // unmatched letter -> literal
            } else {
                flush()
                when {
                    c == '\'' -> out.append("''")
                    c in reserved -> out.append('\'').append(c).append('\'')
                    else -> out.append(c) // other symbols pass through
                }
            }
            i++
        }
        // Emit any literal run still open at the end of the input.
        flush()
        return out.toString()
    }

}
