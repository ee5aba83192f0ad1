package de.aldevo.duckdo.mobile.core

/**
 * The catalogue of line markers: which glyphs mean what,
 * how to recognise one at the start of a line, and how to set or cycle it.
 */
object LineMarkers {
    /** Every glyph a user can pick for each role. */
    val options: Map<MarkerRole, List<String>> = mapOf(
        MarkerRole.BULLET to listOf("→", "•", "›", "»"),
        MarkerRole.QUESTION to listOf("?", "¿", "⁇"),
        MarkerRole.IMPORTANT to listOf("!!", "!", "★", "▲"),
        MarkerRole.DONE to listOf("✓", "✔", "☑"),
        MarkerRole.RESOLVED to listOf("⊙", "◆", "~", "✱"),
    )

    /** All glyphs in the catalogue, longest first, so the longest match wins ("!!" before "!"). */
    val allGlyphs: List<String> =
        MarkerRole.entries
            .flatMap { options[it].orEmpty() }
            .sortedByDescending { it.length }

    /**
     * Built in role order, so a glyph listed under two roles maps to the later one.
     */
    private val roles: Map<String, MarkerRole> =
        buildMap {
            for (role in MarkerRole.entries) {
                for (g in options[role].orEmpty()) put(g, role)
            }
        }

    /** The role a glyph is in the catalogue, or null for glyphs outside it. */
    fun roleOf(glyph: String): MarkerRole? = roles[glyph]

    /** A recognised marker at the start of a line: the glyph and how much leading indent precedes it. */
    data class Marker(val glyph: String, val offset: Int)

    /**
     * The marker at the start of [line], provided it stands alone as a glyph (followed by a space
     * or end-of-line). Returns null otherwise, so prose does not produce false positives.
     */
    fun marker(line: String): Marker? {
        /**
         * Only spaces and tabs count as indent; offset counts characters, so a tab adds one.
         */
        val indent = line.takeWhile { it == '\t' || it == ' ' }
        val rest = line.substring(indent.length)
        if (rest.isEmpty()) return null
        /**
         * Longest first: "!! x" matches "!!" before "!" is tried, and "!!!x" matches nothing.
         */
        for (glyph in allGlyphs) {
            if (rest.startsWith(glyph)) {
                val after = rest.substring(glyph.length)
                // Only a space or end-of-line may follow the glyph; a tab or letter rejects it.
                if (after.isEmpty() || after[0] == ' ') return Marker(glyph, indent.length)
            }
        }
        return null
    }

    /**
     * The glyph that follows [after] in the role cycle, taken from [set]
     * ([MarkerSet.standard] by default). The role of [after] is looked up in the catalogue;
     * glyphs outside it restart the cycle at the first role.
     */
    fun next(
        after: String,
        set: MarkerSet = MarkerSet.standard,
    ): String {
        val role = roleOf(after)
        // The role comes from the catalogue, not [set], so a custom glyph outside it restarts at
        // BULLET.
        if (role == null) return set[MarkerRole.entries[0]]
        val i = MarkerRole.entries.indexOf(role)
        // Wraps around: after "⊙" (RESOLVED, index 4) comes (4 + 1) % 5 = 0, the bullet.
        return set[MarkerRole.entries[(i + 1) % MarkerRole.entries.size]]
    }

    /** Whether [line] carries [role] as its leading marker. */
    fun has(
        role: MarkerRole,
        line: String,
    ): Boolean = marker(line)?.glyph?.let { roleOf(it) } == role

    /** Whether [line] carries the done marker. */
    fun isDone(line: String): Boolean = has(MarkerRole.DONE, line)

    /**
     * The completed role when [line] carries one — DONE or RESOLVED — else null.
     */
    fun completedRole(line: String): MarkerRole? = marker(line)?.glyph?.let { roleOf(it) }?.takeIf { it.isCompleted }

    /**
     * [line] with its leading marker set to [glyph], or the marker removed when [glyph] is
     * null. Lines without a marker get it attached after their indent; empty lines get nothing.
     */
    fun setting(
        glyph: String?,
        line: String,
    ): String {
        val indent = line.takeWhile { it == '\t' || it == ' ' }
        var rest = line.substring(indent.length)
        // marker uses the same indent rule, so its glyph starts at rest[0]; one following space
        // goes with it.
        marker(line)?.let {
            rest = rest.substring(it.glyph.length)
            if (rest.startsWith(" ")) rest = rest.substring(1)
        }
        if (glyph == null) return indent + rest
        // Covers empty lines and lines holding only a marker, which keep their old glyph.
        if (rest.isEmpty()) return line // bare markers do not exist in notes
        return "$indent$glyph $rest"
    }

    /** [line] with the marker for [role] removed when it carries one, else set to the glyph of [role] in [set]. */
    fun toggling(
        role: MarkerRole,
        line: String,
        set: MarkerSet = MarkerSet.standard,
    ): String = setting(if (has(role, line)) null else set[role], line)
}
