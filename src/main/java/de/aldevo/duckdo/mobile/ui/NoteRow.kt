package de.aldevo.duckdo.mobile.ui

/**
 * Minimal view-model row for a note list.
 */
data class NoteRow(
    val id: String,
    val displayName: String,
    val preview: String? = null,
)
