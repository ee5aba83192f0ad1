/*
 * Groups one note's board entries into open and completed lists.
 */
package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.core.MainBoard

/**
 * Every pile counts as existing unless the caller passes exists = false.
 */
data class BoardPile(
    val noteId: String,
    val name: String,
    val kind: PileKind,
    val open: List<MainBoard.Entry>,
    val completed: List<MainBoard.Entry>,
    val exists: Boolean = true,
)
