package de.aldevo.duckdo.mobile.core

/** A backlink or search hit. */
data class NoteHit(val note: IndexedNote, val lineIndex: Int, val line: String, val range: TextSpan?)
