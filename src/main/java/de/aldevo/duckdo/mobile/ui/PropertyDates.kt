package de.aldevo.duckdo.mobile.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Property values that look like dates. */
object PropertyDates {
    /**
     * Day and month need two digits; a single-digit day or month fails here, so parse returns
     * null.
     */
    private val german: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** The date a value names, if it names one — ISO or German format, else null. */
    fun parse(text: String): LocalDate? =
        runCatching { LocalDate.parse(text.trim()) }.getOrNull()
            ?: runCatching { LocalDate.parse(text.trim(), german) }.getOrNull()

    /**
     * Day has no leading zero, and the month name is German abbreviated, whatever the device
     * locale.
     */
    fun label(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern("d. MMM yyyy", Locale.GERMANY))

    /** Property keys that are *about* a date. */
    fun isDateKey(key: String): Boolean =
        key.lowercase() in setOf("fällig", "faellig", "due", "datum", "date", "deadline")
}
