package de.aldevo.duckdo.mobile.core

import kotlinx.serialization.Serializable

/**
 * The user's marker glyph set: one glyph per [MarkerRole], pre-filled with the standard
 * glyphs and changeable.
 */
@Serializable
data class MarkerSet(
    val bullet: String = "→",
    val question: String = "?",
    val important: String = "!!",
    val done: String = "✓",
    val resolved: String = "⊙",
) {
    /**
     * Exhaustive when: a new role will not compile until it gets a glyph here and in set.
     */
    operator fun get(role: MarkerRole): String =
        when (role) {
            MarkerRole.BULLET -> bullet
            MarkerRole.QUESTION -> question
            MarkerRole.IMPORTANT -> important
            MarkerRole.DONE -> done
            MarkerRole.RESOLVED -> resolved
        }

    /**
     * Returns a changed copy; any string is accepted, but LineMarkers recognises only catalogue
     * glyphs.
     */
    fun set(role: MarkerRole, glyph: String): MarkerSet =
        when (role) {
            MarkerRole.BULLET -> copy(bullet = glyph)
            MarkerRole.QUESTION -> copy(question = glyph)
            MarkerRole.IMPORTANT -> copy(important = glyph)
            MarkerRole.DONE -> copy(done = glyph)
            MarkerRole.RESOLVED -> copy(resolved = glyph)
        }

    /** The glyphs in role order, as the roles are defined. */
    val cycle: List<String> get() = MarkerRole.entries.map { get(it) }

    companion object {
        /** The standard set with every default glyph. */
        val standard = MarkerSet()
    }
}
