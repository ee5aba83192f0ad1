package de.aldevo.duckdo.mobile.ui

/** Orders note rows by display name, ignoring case. */
class SubpageNameComparator<T> : Comparator<T> {
    /**
     * Both names are lowercased, so names differing only by case compare equal.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as NoteRow).displayName.lowercase(),
            (b as NoteRow).displayName.lowercase(),
        )
    }
}
