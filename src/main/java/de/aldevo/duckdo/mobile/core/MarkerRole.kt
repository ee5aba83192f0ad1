package de.aldevo.duckdo.mobile.core

/**
 * The marker vocabulary: what glyphs mean in the notes. The user picks their own glyph
 * for each role (via [MarkerSet]).
 */
enum class MarkerRole {
    /** A plain bullet ("→"): an ordinary entry. */
    BULLET,

    /** A question ("?"). */
    QUESTION,

    /** Something that matters ("!!"). */
    IMPORTANT,

    /** Done ("✓"). */
    DONE,

    /** Resolved ("⊙"). */
    RESOLVED,
    /**
     * Entry order defines the cycle used by LineMarkers.next and MarkerSet.cycle; reordering
     * changes both.
     */
    ;

    /** DONE and RESOLVED count as completed. */
    val isCompleted: Boolean get() = this == DONE || this == RESOLVED
}
