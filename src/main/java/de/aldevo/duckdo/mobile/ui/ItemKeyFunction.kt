package de.aldevo.duckdo.mobile.ui

/** Maps a list position to the key that [key] gives for the item at that position. */
private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
