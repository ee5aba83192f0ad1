/*
 * Wraps NoteStore.read as a function from key to content.
 */
package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.data.NoteStore

private class NoteReadFunction(private val receiver: NoteStore) : (String) -> String {
    /**
     * When read returns null, the result is an empty string.
     */
    override fun invoke(key: String): String = receiver.read(key).orEmpty()
}
