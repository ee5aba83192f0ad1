/*
 * A half-open UTF-16 range, used by TextEdit for edit ranges and selections and by TextFold for
 * search hits.
 */
package de.aldevo.duckdo.mobile.core

/**
 * Ein Bereich im Text, UTF-16-Offsets, Ende exklusiv.
 */
data class TextSpan(val start: Int, val end: Int) {
    val length: Int get() = end - start

    /**
     * Touching spans such as 0..2 and 2..4 do not intersect, and an empty span intersects nothing.
     */
    fun intersects(other: TextSpan): Boolean = maxOf(start, other.start) < minOf(end, other.end)

    operator fun contains(offset: Int): Boolean = offset in start until end
}
