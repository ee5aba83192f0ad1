/*
 * Lists the selectable note layouts, each with a display label and a short description.
 */
package de.aldevo.duckdo.mobile.ui.editor

/** Die Layouts des Zettels zur Auswahl. */
enum class ZettelLayout(val label: String, val note: String) {
    COLUMN("Spalte", "Ohne Karte, Kopf mit „Zuletzt bearbeitet · offen · erledigt“."),
    PAPER("Papier", "Helles Blatt mit Fortschrittsbalken, Kreise vor jedem Punkt."),
    NOTEBOOK("Notizbuch", "Die Karte wie bisher, Zähler als Pillen."),
}
