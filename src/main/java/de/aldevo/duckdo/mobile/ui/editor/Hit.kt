package de.aldevo.duckdo.mobile.ui.editor

/** Ein Treffer als Bereich von start bis end. */
data class Hit(val start: Int, val end: Int)
