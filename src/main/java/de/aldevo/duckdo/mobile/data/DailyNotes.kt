package de.aldevo.duckdo.mobile.data

import de.aldevo.duckdo.mobile.core.Capture
import de.aldevo.duckdo.mobile.core.NoteIds
import de.aldevo.duckdo.mobile.core.Templates
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Tagesnotizen: die ID-Konvention, das 30-Tage-Fenster und die Erzeugung aus
 * der Vorlage — als reine Logik über dem [NoteStore].
 */
class DailyNotes(
  private val store: NoteStore,
  private val fileFormat: () -> String,
) {
  /** ID der Tagesnotiz zum Datum. */
  fun id(date: LocalDate): String = NoteIds.dailyId(Templates.dayKey(date))

  /** Das Datum hinter einer Tages-ID, sonst null. */
  fun date(id: String): LocalDate? = NoteIds.dayKey(id)?.let(Templates::dateFromKey)

  /** 30 Tage in die Vergangenheit, Heute inklusive. */
  fun inWindow(date: LocalDate, today: LocalDate = LocalDate.now()): Boolean =
    !date.isBefore(today.minusDays(WINDOW_DAYS))

  /**
   * Dateiname des Tages nach dem konfigurierten Muster (Default
   * "yyyy-MM-dd", DateTimeFormatter-Tokens); ein leeres Muster oder eines mit "/"
   * wird durch das Default ersetzt, ein ungültiges Muster fällt auf den Tagesschlüssel zurück.
   */
  fun fileName(date: LocalDate): String {
    // A "/" would turn the name into a path with a subfolder, so such patterns fall back to the
    // default.
    val pattern = fileFormat()
      .takeUnless { it.isBlank() || it.contains('/') } ?: "yyyy-MM-dd"
    // ofPattern throws on an invalid pattern; runCatching turns that into the day key.
    // Locale.GERMANY sets the language of month and weekday names.
    return runCatching { date.format(DateTimeFormatter.ofPattern(pattern, Locale.GERMANY)) }
      .getOrDefault(Templates.dayKey(date))
  }

  /**
   * Die "Tagesnotiz"-Vorlage mit den Daten des Tages gefüllt; null wenn keine
   * Vorlage da ist.
   */
  fun template(date: LocalDate): String? =
    store.read(NoteIds.templateId(Templates.DAILY_TEMPLATE_NAME))?.let { raw ->
      Templates.expand(raw, fileName(date), LocalDateTime.of(date, LocalTime.now()))
    }

  /** Editortext einer Tagesnotiz: Bestand, sonst die gefüllte Vorlage, sonst leer. */
  fun textFor(date: LocalDate): String =
    store.read(id(date)) ?: template(date).orEmpty()

  /**
   * Schnelle Erfassung: hängt [input] an die Tagesnotiz des heutigen Tages an
   * (Datei aufgebaut wie der Editorstart: Rohdatei, sonst gefüllte Vorlage);
   * der Anzeigename folgt dem konfigurierten Dateinamensformat. Gibt die Anzahl
   * angehängter Zeilen zurück (0, wenn nichts angehängt wurde).
   */
  fun capture(input: String, today: LocalDate = LocalDate.now()): Int {
    val id = id(today)
    // A null result means nothing was appended, so the note stays unwritten and 0 is returned.
    val appended = Capture.toDaily(input, store.read(id), template(today)) ?: return 0
    store.write(id, appended)
    // Der Tag soll im Index den Dateinamen tragen (fileName), nicht die ID.
    store.setDisplayName(id, fileName(today))
    // The count refers to the lines of input, not to the whole note.
    return Capture.lineCount(input)
  }

  companion object {
    /**
     * Long because minusDays takes a long; today minus 30 days is still inside the window, minus
     * 31 is not.
     */
    const val WINDOW_DAYS = 30L
  }
}
