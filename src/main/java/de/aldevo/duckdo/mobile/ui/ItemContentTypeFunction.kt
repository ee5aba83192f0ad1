package de.aldevo.duckdo.mobile.ui

/** Default content type: reads the item at the position and gives no type. */
private class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check: an index outside 0 until items.size throws here.
        items[index]
        return null
    }
}
