/*
 * Computes a line-level diff of two texts and lays it out as rows for a two-column view. Texts are
 * split on "\n", common leading and trailing lines become Same ops, and only the differing middle
 * is filled into a longest-common-subsequence table. sideBySide then walks the ops once, buffering
 * Removed and Added lines until the next Same line or the end, and pairs them index by index into
 * numbered rows.
 */
package de.aldevo.duckdo.mobile.core

/**
 * Line-based diff + side-by-side alignment of two texts.
 */
object LineDiff {
    sealed class Op {
        abstract val text: String

        data class Same(override val text: String) : Op()

        data class Removed(override val text: String) : Op()

        data class Added(override val text: String) : Op()
    }

    /** LCS diff over lines. Oversized inputs fall back to a single whole-block replace. */
    const val MAX_LINES = 4000

    fun diff(oldText: String, newText: String): List<Op> =
        diff(oldText.split("\n"), newText.split("\n"))

    fun diff(old: List<String>, new: List<String>): List<Op> {
        // If either side exceeds the limit, every old line is Removed and every new line Added,
        // even identical ones, so no (old+1)×(new+1) table is built.
        if (old.size > MAX_LINES || new.size > MAX_LINES) {
            return old.map { Op.Removed(it) } + new.map { Op.Added(it) }
        }
        // Trim the common prefix/suffix so the LCS table only covers the changed middle.
        var start = 0
        while (start < old.size && start < new.size && old[start] == new[start]) start++
        var end = 0
        // Bounding by size minus start keeps the prefix and suffix from claiming the same line;
        // old ["a","a"] against new ["a"] gives start=1 and end=0, so the middle is one Removed
        // "a".
        while (end < old.size - start && end < new.size - start &&
            old[old.size - 1 - end] == new[new.size - 1 - end]
        ) {
            end++
        }
        val head = old.subList(0, start).map { Op.Same(it) }
        val tail = old.subList(old.size - end, old.size).map { Op.Same(it) }
        val middle = lcsOps(old.subList(start, old.size - end), new.subList(start, new.size - end))
        return head + middle + tail
    }

    private fun lcsOps(old: List<String>, new: List<String>): List<Op> {
        if (old.isEmpty()) return new.map { Op.Added(it) }
        if (new.isEmpty()) return old.map { Op.Removed(it) }
        // table[i][j] = LCS length of old[i..] and new[j..]
        val table = Array(old.size + 1) { IntArray(new.size + 1) }
        for (i in old.size - 1 downTo 0) {
            for (j in new.size - 1 downTo 0) {
                table[i][j] = if (old[i] == new[j]) {
                    table[i + 1][j + 1] + 1
                } else {
                    maxOf(table[i + 1][j], table[i][j + 1])
                }
            }
        }
        val ops = mutableListOf<Op>()
        var i = 0
        var j = 0
        while (i < old.size && j < new.size) {
            when {
                old[i] == new[j] -> {
                    ops += Op.Same(old[i]); i++; j++
                }
                // On a tie, removal is taken first, so a replaced line yields Removed before
                // Added; old ["x"] against new ["y"] gives Removed x, then Added y from the
                // trailing loop.
                table[i + 1][j] >= table[i][j + 1] -> {
                    ops += Op.Removed(old[i]); i++
                }
                else -> {
                    ops += Op.Added(new[j]); j++
                }
            }
        }
        while (i < old.size) ops += Op.Removed(old[i++])
        while (j < new.size) ops += Op.Added(new[j++])
        return ops
    }

    enum class RowKind { SAME, CHANGED, REMOVED, ADDED }

    data class SideBySideRow(
        val left: String?,
        val right: String?,
        val leftNumber: Int?,
        val rightNumber: Int?,
        val kind: RowKind,
    )

    /** Align diff ops side by side: a removed/added run becomes paired CHANGED rows. */
    fun sideBySide(ops: List<Op>): List<SideBySideRow> {
        val rows = mutableListOf<SideBySideRow>()
        val pendingLeft = mutableListOf<String>()
        val pendingRight = mutableListOf<String>()
        var leftNumber = 0
        var rightNumber = 0

        /**
         * The k-th pending removed line pairs with the k-th added line; the longer run's extra
         * lines get null on the other side. Only a present side's counter advances, so two removed
         * and one added give CHANGED (1,1) then REMOVED (2,null).
         */
        fun flush() {
            val pairs = maxOf(pendingLeft.size, pendingRight.size)
            for (index in 0 until pairs) {
                val left = pendingLeft.getOrNull(index)
                val right = pendingRight.getOrNull(index)
                if (left != null) leftNumber++
                if (right != null) rightNumber++
                rows += SideBySideRow(
                    left = left,
                    right = right,
                    leftNumber = if (left != null) leftNumber else null,
                    rightNumber = if (right != null) rightNumber else null,
                    kind = when {
                        left != null && right != null -> RowKind.CHANGED
                        left != null -> RowKind.REMOVED
                        else -> RowKind.ADDED
                    },
                )
            }
            pendingLeft.clear()
            pendingRight.clear()
        }
        for (op in ops) {
            when (op) {
                is Op.Same -> {
                    // Flushing first keeps rows in document order, so the Same row's numbers count
                    // every earlier line on each side.
                    flush()
                    leftNumber++
                    rightNumber++
                    rows += SideBySideRow(op.text, op.text, leftNumber, rightNumber, RowKind.SAME)
                }
                is Op.Removed -> pendingLeft += op.text
                is Op.Added -> pendingRight += op.text
            }
        }
        /**
         * Emits any run of changes left after the last Same op.
         */
        flush()
        return rows
    }

    /** Convenience: diff two raw texts and align them side by side. */
    fun sideBySide(oldText: String, newText: String): List<SideBySideRow> =
        sideBySide(diff(oldText, newText))
}
