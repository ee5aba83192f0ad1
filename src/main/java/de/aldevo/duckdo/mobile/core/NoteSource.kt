/*
 * Note record that needs only id, title and kind; the other fields default to empty or null.
 */
package de.aldevo.duckdo.mobile.core

data class NoteSource(
    val id: String,
    val title: String,
    val kind: NoteKind,
    val text: String = "",
    val aliases: List<String> = emptyList(),
    val detail: String = "",
    val path: String? = null
)
