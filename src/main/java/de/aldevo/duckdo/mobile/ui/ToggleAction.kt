package de.aldevo.duckdo.mobile.ui

/** Calls [onToggle] with the bound item index. */
private class ToggleAction(
    private val onToggle: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Passes the index captured at construction, even if the list changes afterwards.
        onToggle(index)
    }
}
