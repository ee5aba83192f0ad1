package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.core.Frontmatter

/** A dialog / prompt the editor can open. */
internal sealed class EditorDialog {
    data object NewSubpage : EditorDialog()
    /**
     * Carries the entry the property prompt opens with, or null when none.
     */
    data class Property(val entry: Frontmatter.Entry?) : EditorDialog()
    data object Template : EditorDialog()
}
