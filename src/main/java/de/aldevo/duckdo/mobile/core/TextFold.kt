/*
 * Folds text for case- and accent-insensitive search and maps a folded match back to offsets in
 * the unfolded text. fold and find share foldCodePoint, so needle and haystack are always folded
 * the same way. find keeps two lists parallel to the folded text that store the source bounds of
 * each folded char.
 */
package de.aldevo.duckdo.mobile.core

import java.text.Normalizer

/** Faltet Text für die Suche: Kleinschreibung, diakritische Zeichen entfernt. */
object TextFold {
    private val marks = Regex("\\p{Mn}+")

    /** Faltet einen Kodepunkt: ASCII wird nur kleingeschrieben, sonst NFD, Marks raus, NFC, klein. */
    private fun foldCodePoint(cp: Int): String {
        val s = String(Character.toChars(cp))
        // ASCII skips normalization entirely, since lowercasing is all it needs.
        if (cp < 0x80) return s.lowercase()
        // Decomposing, removing nonspacing marks and recomposing turns é into e; one code point
        // may fold to several chars or to none.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(marks, "")
            .let { Normalizer.normalize(it, Normalizer.Form.NFC) }
            .lowercase()
    }

    fun fold(s: String): String = buildString {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            append(foldCodePoint(cp))
            i += Character.charCount(cp)
        }
    }

    /** Sucht [needle] gefaltet in [haystack]. Der Treffer kommt als UTF-16-[TextSpan] des
     * ungefalteten Textes zurück; jedes gefaltete Zeichen merkt sich dazu Anfang und Ende
     * seines Quell-Kodepunkts. */
    fun find(
        haystack: String,
        needle: String,
    ): TextSpan? {
        val n = fold(needle)
        // A needle that folds to nothing, such as one made only of combining marks, yields no
        // match instead of matching at offset 0.
        if (n.isEmpty()) return null
        val folded = StringBuilder(haystack.length)
        val start = ArrayList<Int>(haystack.length)
        val end = ArrayList<Int>(haystack.length)
        var i = 0
        while (i < haystack.length) {
            val cp = haystack.codePointAt(i)
            val next = i + Character.charCount(cp)
            // Every char produced for a code point records that code point's start and end, so a
            // match that begins or ends inside an expansion still maps to whole source code
            // points.
            foldCodePoint(cp).forEach { c ->
                folded.append(c)
                start.add(i)
                end.add(next)
            }
            i = next
        }
        val at = folded.indexOf(n)
        if (at < 0) return null
        // The start comes from the first matched folded char and the end from the last; in Café,
        // needle fe folds to a match at 2, giving span 2..4 over fé.
        return TextSpan(start[at], end[at + n.length - 1])
    }

    fun contains(
        haystack: String,
        needle: String,
    ): Boolean = find(haystack, needle) != null
}
