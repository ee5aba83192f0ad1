/*
 * Turns the elapsed time between two millisecond timestamps into a German phrase. It picks the
 * largest unit from fixed second thresholds and truncates with integer division.
 */
package de.aldevo.duckdo.mobile.core

/** Relative Zeit auf Deutsch ("vor 3 Std."). */
object RelativeTime {
    fun german(thenMs: Long, nowMs: Long): String {
        // Future times give a negative s and show "gerade eben". Months count 30 days, so 45 days
        // gives "vor 1 Monat".
        val s = (nowMs - thenMs) / 1000
        return when {
            s < 60 -> "gerade eben"
            s < 3600 -> "vor ${s / 60} Min."
            s < 86400 -> "vor ${s / 3600} Std."
            s < 604800 -> { val d = s / 86400; if (d == 1L) "vor 1 Tag" else "vor $d Tagen" }
            s < 2592000 -> { val w = s / 604800; if (w == 1L) "vor 1 Woche" else "vor $w Wochen" }
            s < 31536000 -> { val m = s / 2592000; if (m == 1L) "vor 1 Monat" else "vor $m Monaten" }
            else -> { val y = s / 31536000; if (y == 1L) "vor 1 Jahr" else "vor $y Jahren" }
        }
    }
}
