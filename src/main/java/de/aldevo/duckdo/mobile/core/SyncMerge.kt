/*
 * Merges three versions of a text line by line, with base as the common ancestor. merge returns
 * early when the sides agree or one side still equals the base. Otherwise hunks turns each side's
 * LineDiff output into Hunk replacements of base line ranges, tagged by side. merge then sorts
 * them, groups hunks touching the same base region, copies untouched base lines between groups and
 * renders each group through version.
 */
package de.aldevo.duckdo.mobile.core

import kotlin.math.max
import kotlin.math.min

/**
 * Three-way, line-based merge.
 *
 * Compares the [base] (last common version), the [mac] and the [phone]
 * versions. Non-overlapping edits from both sides are woven together; where
 * both sides touch the same region, the Mac version is kept and the phone's
 * lines that it doesn't already contain are appended.
 */
object SyncMerge {

    fun merge(base: String?, mac: String, phone: String): String {
        if (mac == phone) return mac
        // One side left the base untouched → the other side's version is it.
        if (base != null) {
            if (base == mac) return phone
            if (base == phone) return mac
        }

        // With no base, every line of both sides becomes an insertion at index 0, so everything
        // lands in one group.
        val b = base?.split("\n") ?: emptyList()
        val m = mac.split("\n")
        val p = phone.split("\n")

        val hunks = (hunks(b, m, true) + hunks(b, p, false))
            .sortedWith(compareBy({ it.start }, { it.end }))
        val out = mutableListOf<String>()
        var pos = 0
        var i = 0
        while (i < hunks.size) {
            val group = mutableListOf(hunks[i])
            var gs = hunks[i].start
            var ge = hunks[i].end
            i++
            while (i < hunks.size) {
                val h = hunks[i]
                // A hunk also joins the group when it overlaps an opposite-side hunk already in
                // it, even if it starts at or past ge.
                val crossesOpposite = group.any { it.mac != h.mac && overlaps(it, h) }
                if (h.start < ge || crossesOpposite) { group.add(h); gs = min(gs, h.start); ge = max(ge, h.end); i++ } else break
            }
            out.addAll(b.subList(pos, gs))
            val macH = group.filter { it.mac }
            val phoneH = group.filter { !it.mac }
            when {
                phoneH.isEmpty() -> out.addAll(version(b, gs, ge, macH))
                macH.isEmpty() -> out.addAll(version(b, gs, ge, phoneH))
                else -> {
                    val mv = version(b, gs, ge, macH)
                    val pv = version(b, gs, ge, phoneH)
                    out.addAll(mv)
                    if (pv != mv) {
                        // Phone lines are matched as a multiset against the Mac rendering plus the
                        // replaced base lines, and only unmatched lines are appended. Example:
                        // base region [a], Mac [a, X], phone [a, Y] gives counts a=2 and X=1, so
                        // phone's a is used up and the output is [a, X, Y].
                        val known = mv + b.subList(gs, ge)
                        val counts = known.groupingBy { it }.eachCount().toMutableMap()
                        for (l in pv) {
                            val c = counts[l] ?: 0
                            if (c > 0) counts[l] = c - 1 else out.add(l)
                        }
                    }
                }
            }
            pos = ge
        }
        out.addAll(b.subList(pos, b.size))
        return out.joinToString("\n")
    }

    private fun overlaps(a: Hunk, b: Hunk): Boolean {
        val ae = a.start == a.end
        val be = b.start == b.end
        return when {
            // Two pure insertions clash only at the same base index, and an insertion clashes with
            // a range only strictly inside it, not at its edges.
            ae && be -> a.start == b.start
            ae -> b.start < a.start && a.start < b.end
            be -> a.start < b.start && b.start < a.end
            else -> !(a.start >= b.end || b.start >= a.end)
        }
    }

    /** Render one side's hunks over `base[gs, ge)` spliced into one version. */
    private fun version(b: List<String>, gs: Int, ge: Int, hunks: List<Hunk>): List<String> {
        val out = mutableListOf<String>()
        var p = gs
        for (h in hunks.sortedBy { it.start }) {
            if (h.start > p) out.addAll(b.subList(p, h.start))
            out.addAll(h.lines)
            // max stops p from moving back when a hunk ends before one already rendered, so base
            // lines are not emitted twice.
            p = max(p, h.end)
        }
        if (p < ge) out.addAll(b.subList(p, ge))
        return out
    }

    data class Hunk(val start: Int, val end: Int, val lines: List<String>, val mac: Boolean)

    /** Turn one side's diff into hunks over the base line range. */
    internal fun hunks(base: List<String>, other: List<String>, mac: Boolean): List<Hunk> {
        val result = mutableListOf<Hunk>()
        var i = 0
        /**
         * start is -1 while no change run is open; i indexes base lines and advances on Same and
         * Removed but not on Added.
         */
        var start = -1
        val removed = mutableListOf<String>()
        val added = mutableListOf<String>()

        fun flush() {
            if (start >= 0) {
                val end = start + removed.size
                // Mixed runs are split so opposite-side edits on different lines can stay apart.
                // With 3 removed and 2 added, m=2 gives Hunk(s, s+1, [added0]) and then Hunk(s+1,
                // s+3, [added1]).
                if (removed.size == 1 && added.size == 1) {
                    result.add(Hunk(start, end, added.toList(), mac))
                } else if (removed.size >= 1 && added.size >= 1) {
                    val m = min(removed.size, added.size)
                    for (k in 0 until m - 1) {
                        result.add(Hunk(start + k, start + k + 1, listOf(added[k]), mac))
                    }
                    result.add(Hunk(start + m - 1, end, added.subList(m - 1, added.size).toList(), mac))
                } else {
                    result.add(Hunk(start, end, added.toList(), mac))
                }
                start = -1
                removed.clear()
                added.clear()
            }
        }
        for (op in LineDiff.diff(base, other)) {
            when (op) {
                is LineDiff.Op.Same -> { flush(); i += 1 }
                is LineDiff.Op.Removed -> { if (start < 0) start = i; removed.add(op.text); i += 1 }
                is LineDiff.Op.Added -> { if (start < 0) start = i; added.add(op.text) }
            }
        }
        /**
         * Flushes a change run that reaches the end of the diff.
         */
        flush()
        return result
    }
}
