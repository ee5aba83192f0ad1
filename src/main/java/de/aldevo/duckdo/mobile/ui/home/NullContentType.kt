/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.aldevo.duckdo.mobile.ui.home

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
