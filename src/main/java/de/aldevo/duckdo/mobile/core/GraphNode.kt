/*
 * Graph nodes carry a Kind that separates notes, each with a NoteKind, from tag nodes and
 * unresolved nodes.
 */
package de.aldevo.duckdo.mobile.core

/** One node of the vault graph. */
data class GraphNode(
    val id: String,
    val title: String,
    val kind: Kind,
    val path: String? = null,
    val tags: List<String> = emptyList(),
    val degree: Int = 0,
) {
    /**
     * Sealed, so a when over Kind can cover all three cases without an else branch.
     */
    sealed interface Kind {
        data class Note(val kind: NoteKind) : Kind
        data object Tag : Kind
        data object Unresolved : Kind
    }
}
