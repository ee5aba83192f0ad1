package de.aldevo.duckdo.mobile.core

/**
 * Directed graph edge with its kind.
 */
data class GraphEdge(
    val from: String,
    val to: String,
    val kind: Kind,
) {
    /**
     * raw holds each kind's lowercase string, separate from the enum name.
     */
    enum class Kind(val raw: String) {
        LINK("link"),
        STRUCTURE("structure"),
        TAG("tag"),
    }
}
