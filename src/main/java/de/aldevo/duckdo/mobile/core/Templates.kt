/*
 * Expands placeholders in template text, merges an expanded template into a note, and converts
 * between LocalDate and yyyy-MM-dd day keys. expand rewrites every match of one regex, with each
 * match resolved on its own. appending relies on Frontmatter to split, parse and merge the headers
 * before it appends the template body. dayKey and dateFromKey share one strict formatter, so a key
 * produced by dayKey always parses back to the same date.
 */
package de.aldevo.duckdo.mobile.core

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale

/** Vorlagen: Expansion der Platzhalter `{{title}}`, `{{date}}`/`{{date:muster}}` und
 * `{{time}}`/`{{time:muster}}`, Anhängen einer Notiz an eine expandierte Vorlage sowie die
 * kanonischen Tages-Schlüssel (`yyyy-MM-dd`). */
object Templates {
    /** Der Vorlagen-Ordner. */
    const val FOLDER_NAME = "Vorlagen"

    /** Der Name der Tagesnotiz-Vorlage. */
    const val DAILY_TEMPLATE_NAME = "Tagesnotiz"

    /**
     * Matches title, date or time case-insensitively, allows whitespace, including Unicode
     * separators, just inside the braces, and captures an optional pattern after a colon that
     * cannot contain a closing brace; for example, {{ Date:DD.MM }} yields group 2 DD.MM.
     */
    private val placeholder = Regex(
        """\{\{[\s\p{Z}]*(title|date|time)(?::([^}]*))?[\s\p{Z}]*\}\}""",
        RegexOption.IGNORE_CASE,
    )

    /** strict: `MM=13` muss laut scheitern statt still in den nächsten Monat zu rutschen. */
    private val keyFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)

    /** Die kanonische Form eines Tages-Schlüssels; die Kalender-Gültigkeit prüft `keyFormat`. */
    private val canonicalKey = Regex("""\d{4}-\d{2}-\d{2}""")

    /** Expandiert die Platzhalter relativ zu [title] und [at]. */
    fun expand(text: String, title: String, at: LocalDateTime): String =
        placeholder.replace(text) { m ->
            val kind = m.groupValues[1].lowercase()
            // A missing pattern and a pattern of only spaces both end up empty and take the
            // defaults below.
            val pattern = m.groups[2]?.value?.let { Frontmatter.trimSpaces(it) }.orEmpty()
            if (kind == "title") return@replace title
            val format = if (pattern.isEmpty()) {
                if (kind == "time") "HH:mm" else "yyyy-MM-dd"
            } else {
                // Non-empty patterns are translated by MomentFormat before Java's formatter sees
                // them.
                MomentFormat.toPattern(pattern)
            }
            // The German locale decides month and weekday names; a malformed pattern or a field
            // the timestamp cannot supply leaves that one placeholder as written, while the others
            // still expand.
            try {
                DateTimeFormatter.ofPattern(format, Locale.GERMANY).format(at)
            } catch (e: IllegalArgumentException) {
                m.value // kaputtes Muster bleibt als Klartext stehen
            } catch (e: DateTimeException) {
                m.value
            }
        }

    /** Führt die Frontmatter der expandierten Vorlage mit [note] zusammen und hängt den Körper
     * der Vorlage an. */
    fun appending(expanded: String, note: String): String {
        val (head, body) = Frontmatter.split(expanded)
        var out = Frontmatter.merging(Frontmatter.parse(head), note)
        // Only line breaks at the edges of the template body are dropped; if nothing remains, the
        // merged note is returned unchanged.
        val addition = body.trimNewlines()
        if (addition.isEmpty()) return out
        // For a non-empty result, a final newline is ensured, and a blank line is added only when
        // the body after the frontmatter has visible text; for example, out "a" becomes "a\n\n"
        // before the addition.
        if (out.isNotEmpty()) {
            if (!out.endsWith("\n")) out += "\n"
            // Leerzeile zwischen vorhandenem Körper und Anhang
            if (!out.endsWith("\n\n") && Frontmatter.split(out).second.any { !it.isWhitespace() }) {
                out += "\n"
            }
        }
        return out + addition + "\n"
    }

    /** Der kanonische Schlüssel eines Kalendertages. */
    fun dayKey(date: LocalDate): String = keyFormat.format(date)

    /** Der Kalendertag zu einem Tages-Schlüssel, `null` bei ungültiger Form oder ungültigem Datum. */
    fun dateFromKey(key: String): LocalDate? {
        // The shape check admits only a four-digit year with two-digit month and day, and the
        // strict parser then rejects impossible dates such as 2026-02-30.
        if (!canonicalKey.matches(key)) return null
        return try {
            LocalDate.parse(key, keyFormat) // STRICT: 2026-13-01 wirft hier statt still zu rutschen
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /** Entfernt Zeilenumbrüche an den Rändern, innen bleibt alles unangetastet. */
    private fun String.trimNewlines(): String {
        var a = 0
        var b = length - 1
        // LF through CR, NEL and the Unicode line and paragraph separators count as breaks; a
        // string of only breaks makes the indices cross and yields an empty string.
        while (a <= b && this[a].code.let { it in 0x0A..0x0D || it == 0x85 || it == 0x2028 || it == 0x2029 }) a++
        while (b >= a && this[b].code.let { it in 0x0A..0x0D || it == 0x85 || it == 0x2028 || it == 0x2029 }) b--
        return substring(a, b + 1)
    }
}
