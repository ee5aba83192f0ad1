package de.aldevo.duckdo.mobile.sync

/** User choice for resolving a push conflict. */
enum class Resolution {
    MINE,

    THEIRS,

    BOTH,
}
