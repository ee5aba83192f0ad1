package de.aldevo.duckdo.mobile.core

/** Note kinds; the declaration order is the index's sort order. */
enum class NoteKind { PAGE, PROJECT, SUBPAGE, DAILY, FILE }
