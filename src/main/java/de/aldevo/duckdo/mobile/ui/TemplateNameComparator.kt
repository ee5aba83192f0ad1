package de.aldevo.duckdo.mobile.ui

/** Orders note rows by display name, ignoring case. */
class TemplateNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both names are lowercased, so names differing only by case compare equal.
        return compareValues(
            (a as NoteRow).displayName.lowercase(),
            (b as NoteRow).displayName.lowercase(),
        )
    }
}
