/*
 * Wraps NoteStore.displayName as a plain function from key to name.
 */
package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.data.NoteStore

private class NoteDisplayNameFunction(private val receiver: NoteStore) : (String) -> String {
    override fun invoke(key: String): String = receiver.displayName(key)
}
