package de.aldevo.duckdo.mobile.core

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Kleine Hilfsklasse für die Weltzeit-Anzeige.
 *
 * IANA-Zeitzonennamen (statt fester UTC-Offsets): "New York" wechselt im Laufe
 * des Jahres zwischen EST (-5) und EDT (-4), abhängig davon, ob gerade
 * Sommerzeit gilt.
 */
object WorldClocks {
    data class City(val name: String, val country: String, val zoneId: String) {
        /**
         * ZoneId.of runs on every access and throws for an unknown zone id.
         */
        val zone: ZoneId get() = ZoneId.of(zoneId)
    }

    val cities: List<City> = listOf(
        City(name = "New York", country = "USA", zoneId = "America/New_York"),
        City(name = "Berlin", country = "Deutschland", zoneId = "Europe/Berlin"),
        City(name = "Bangkok", country = "Thailand", zoneId = "Asia/Bangkok"),
    )

    data class Parts(
        val hour: String,
        val minute: String,
        val second: String,
        val date: String,
        val hour24: Int,
    )

    /**
     * Weekday and month are spelled out in German, and the year is left out.
     */
    private val dateFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMANY)

    /** Uhrzeit- und Datumsteile in [zone] zum Zeitpunkt [at]. */
    fun parts(zone: ZoneId, at: Instant): Parts {
        val zoned = ZonedDateTime.ofInstant(at, zone)
        return Parts(
            hour = "%02d".format(zoned.hour),
            minute = "%02d".format(zoned.minute),
            second = "%02d".format(zoned.second),
            date = dateFormat.format(zoned),
            hour24 = zoned.hour,
        )
    }

    /** "+1 h"/"+5:30 h"/"−5 h"/"gleiche Zeit". */
    fun offsetLabel(zone: ZoneId, at: Instant, local: ZoneId): String {
        // Both offsets are taken at the same instant, so daylight saving on either side is
        // included. For example, +05:30 remote against +01:00 local gives 270 minutes, shown as
        // "+4:30 h".
        val remoteOffsetMinutes = (zone.rules.getOffset(at).totalSeconds - local.rules.getOffset(at).totalSeconds) / 60
        if (remoteOffsetMinutes == 0) return "gleiche Zeit"
        // Uses the Unicode minus sign (U+2212), not a hyphen.
        val sign = if (remoteOffsetMinutes > 0) "+" else "−"
        val total = Math.abs(remoteOffsetMinutes)
        val h = total / 60
        val m = total % 60
        val core = if (m == 0) "$h" else "$h:" + "%02d".format(m)
        return "$sign$core h"
    }

    enum class Sky { NIGHT, DAWN, DAY, DUSK }

    // Tageszeit-Phase zu einer Stunde; Werte außerhalb 0..23 werden umgebrochen.
    fun sky(hour: Int): Sky {
        // The double modulo maps negatives into 0..23, e.g. -1 becomes 23 (NIGHT) and 25 becomes
        // 1.
        val h = ((hour % 24) + 24) % 24
        return when {
            // Phases are 5–7 dawn, 8–16 day and 17–19 dusk; every other hour (20–4) is night.
            h in 5..7 -> Sky.DAWN
            h in 8..16 -> Sky.DAY
            h in 17..19 -> Sky.DUSK
            else -> Sky.NIGHT
        }
    }
}
