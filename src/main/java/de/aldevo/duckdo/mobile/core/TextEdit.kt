/*
 * Describes one edit as a replaced UTF-16 range, its replacement text and the selection that
 * follows it. applied performs only the text replacement and leaves it to the caller to set the
 * selection. moveCursor builds the one kind of edit for which isSelectionOnly is true.
 */
package de.aldevo.duckdo.mobile.core

/**
 * Ein Text-Edit: ersetzt [range] durch [replacement] und setzt danach [selection].
 */
data class TextEdit(
    /** Der ersetzte Bereich, UTF-16-Offsets. */
    val range: TextSpan,
    /** Der einzusetzende Text; leer für reines Löschen. */
    val replacement: String,
    /** Der Cursor/Bereich nach dem Edit. */
    val selection: TextSpan,
) {

    /** Ein reiner Cursor-Sprung ohne Text-Änderung. */
    val isSelectionOnly: Boolean
        get() = range.length == 0 && replacement.isEmpty()

    /** Wendet den Edit auf [text] an. */
    fun applied(text: String): String =
        text.replaceRange(range.start, range.end, replacement)

    /**
     * moveCursor(5) replaces the empty range 5..5 with nothing, so applied returns the text
     * unchanged and only the caret moves to 5.
     */
    companion object {
        /** Ein bloßer Cursor-Sprung ohne Text-Änderung. */
        fun moveCursor(location: Int) = TextEdit(
            range = TextSpan(location, location),
            replacement = "",
            selection = TextSpan(location, location),
        )
    }
}
