package de.aldevo.duckdo.mobile.core

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Leerlauf-Sicht „Fällige Termine": Notizen mit Termin
 * (`fällig:`-Frontmatter). Ohne Erledigt-Status im Frontmatter
 * wird nichts „verborgen": jeder Eintrag mit Datum ist fällig.
 */
object DueItems {

    val keys: List<String> = listOf("fällig", "faellig", "due")

    /** ISO `2026-07-15` und de-Datum `15.07.2026`. */
    fun parseDate(raw: String): LocalDate? {
        // Quoted frontmatter values such as "2026-07-15" or '15.07.2026' are accepted.
        val s = raw.trim().trim('"', '\'')
        for (pattern in listOf("yyyy-MM-dd", "dd.MM.yyyy")) {
            // Both patterns are ten characters long, so this only skips strings of another length.
            // Those that fit are tried by each pattern in turn.
            if (s.length != pattern.length) continue
            try {
                return LocalDate.parse(
                    s, DateTimeFormatter.ofPattern(pattern))
            } catch (_: Throwable) { /* nächstes Format */ }
        }
        return null
    }

    /** Fälligkeitsdatum aus dem Text, null wenn keines vorhanden. */
    fun dueDate(text: String): LocalDate? {
        // Key order sets priority. A key whose value does not parse as a date falls through to the
        // next key.
        for (key in keys) {
            val raw = Frontmatter.value(key, text)
            if (raw is Frontmatter.Value.Text) {
                val date = parseDate(raw.text)
                if (date != null) return date
            }
        }
        return null
    }

    data class Item(
        val noteId: String,
        val title: String,
        val date: LocalDate,
        val daysLeft: Long,
    )

    /**
     * Fällige Items relativ zu [today], optional auf [withinDays] Vorschau
     * begrenzt. Sortiert nach Frist, dann alphabetisch.
     */
    fun collect(
        notes: List<Triple<String, String, String>>, // id, title, text
        today: LocalDate,
        withinDays: Long?,
    ): List<Item> = notes
        .filter { (_, _, text) -> text.startsWith("---") }
        .mapNotNull { (id, title, text) ->
            val date = dueDate(text) ?: return@mapNotNull null
            // Negative when overdue. For example, today 2026-07-10 and a date of 2026-07-15 gives
            // 5, while 2026-07-08 gives -2.
            val diff = ChronoUnit.DAYS.between(today, date)
            // A null limit keeps everything. Overdue items pass any non-negative limit, and the
            // sort puts them first.
            if (withinDays != null && diff > withinDays) return@mapNotNull null
            Item(id, title, date, diff)
        }
        .sortedWith(compareBy({ it.daysLeft }, { it.title }))
}
