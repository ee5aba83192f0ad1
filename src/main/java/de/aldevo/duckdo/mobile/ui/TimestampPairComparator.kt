package de.aldevo.duckdo.mobile.ui

/** Orders (id, timestamp) pairs by timestamp, most recent first. */
class TimestampPairComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b is passed first, so larger timestamps sort earlier.
        return compareValues(
            (b as Pair<*, Long>).second,
            (a as Pair<*, Long>).second,
        )
    }
}
