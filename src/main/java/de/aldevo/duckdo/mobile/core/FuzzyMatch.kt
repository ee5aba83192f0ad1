package de.aldevo.duckdo.mobile.core

import kotlin.math.max
import kotlin.math.min

/**
 * Subsequence fuzzy matching. Both query and candidate are normalized via [WikiLinks.key]. An
 * empty query matches everything; otherwise all query characters must appear in order in the
 * candidate, scored so prefix-, word-, and consecutive-hits win.
 */
object FuzzyMatch {

    /** Null = no match (not all query characters appear in order). Higher score = better hit. */
    fun score(query: String, candidate: String): Int? {
        val q = WikiLinks.key(query).codePoints().toArray()
        if (q.isEmpty()) return 0
        val c = WikiLinks.key(candidate).codePoints().toArray()
        var score = 0
        var qi = 0
        // Starts at -2 so the first hit gets neither the consecutive bonus nor a gap penalty.
        var lastMatch = -2
        for (ci in c.indices) {
            // Matching is greedy: each query code point takes its earliest hit after the previous
            // one.
            if (qi >= q.size) break
            if (c[ci] == q[qi]) {
                // Keys "ab" against "ab": 10+15, then 10+8, plus the 40 prefix bonus, scoring 83.
                score += 10
                // Word starts are hits one can see at a glance (matches after spaces, dashes,
                // slashes, parens, …).
                val atWordStart = ci == 0 || (WORD_BREAKS.indexOf(c[ci - 1].toChar()) >= 0 &&
                    c[ci - 1] < 128)
                if (atWordStart) score += 15
                if (lastMatch == ci - 1) score += 8 // consecutive run
                else if (lastMatch >= 0) score -= min(ci - lastMatch - 1, 10) // gaps cost a little
                lastMatch = ci
                qi++
            }
        }
        if (qi != q.size) return null
        // Tiebreak: a whole-string prefix match wins outright.
        if (c.size >= q.size && q.indices.all { c[it] == q[it] }) score += 40
        // Shorter candidates are the tighter match, all else equal.
        return score - (max(0, c.size - q.size) / 4)
    }

    /** Filter + sort: empty query keeps [items] order; otherwise best score wins (ties keep order). */
    fun <T> rank(items: List<T>, query: String, text: (T) -> String): List<T> {
        // A whitespace-only query also returns items unfiltered.
        if (WikiLinks.trimSpaces(query).isEmpty()) return items
        return items.withIndex()
            .mapNotNull { (i, item) -> score(query, text(item))?.let { Triple(i, item, it) } }
            .sortedWith(compareByDescending<Triple<Int, T, Int>> { it.third }.thenBy { it.first })
            .map { it.second }
    }

    /**
     * ASCII only; the < 128 check stops toChar truncation from letting a code point above U+FFFF
     * alias one of these.
     */
    private const val WORD_BREAKS = " -_/.()"
}
