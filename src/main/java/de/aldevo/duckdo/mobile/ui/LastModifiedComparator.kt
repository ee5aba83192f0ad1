package de.aldevo.duckdo.mobile.ui

import de.aldevo.duckdo.mobile.core.IndexedNote
import de.aldevo.duckdo.mobile.data.NoteStore

/** Orders indexed notes by their stored modification time, most recent first. */
class LastModifiedComparator<T>(private val store: NoteStore) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b is passed first for newest-first order; the store is queried twice per comparison.
        return compareValues(
            store.lastModified((b as IndexedNote).id),
            store.lastModified((a as IndexedNote).id),
        )
    }
}
