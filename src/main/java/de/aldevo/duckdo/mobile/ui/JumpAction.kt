package de.aldevo.duckdo.mobile.ui

/** Calls [onJump] with the bound item index. */
private class JumpAction(
    private val onJump: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Passes the index captured at construction, even if the list changes afterwards.
        onJump(index)
    }
}
