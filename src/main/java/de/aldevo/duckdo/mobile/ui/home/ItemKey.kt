/*
 * Maps a list index to its item's key via the wrapped lambda.
 */
package de.aldevo.duckdo.mobile.ui.home

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
