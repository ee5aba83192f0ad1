/*
 * Groups reading settings into one immutable value and keeps a fixed catalog of them in the
 * companion object. Callers pick an entry from the list or resolve a stored id string back to an
 * entry through the lookup function.
 */
package de.aldevo.duckdo.mobile.data

import de.aldevo.duckdo.mobile.ui.theme.Appearance
import de.aldevo.duckdo.mobile.ui.theme.EditorFont
import de.aldevo.duckdo.mobile.ui.theme.PresetSurfaces
import de.aldevo.duckdo.mobile.ui.theme.WindowGradient

/**
 * Lesbedingungen als ganzheitliche Voreinstellung: Erscheinungsbild, Verlauf,
 * Schrift, Schriftgröße und Abstände.
 */
data class DesignPreset(
  val id: String,
  val label: String,
  val note: String,
  val appearance: Appearance,
  val gradient: WindowGradient,
  val font: EditorFont,
  val fontSize: Int,
  val letterSpacing: Float,
  val lineSpacing: Float,
  /** Flächenfarben des Presets; null = keine eigenen. */
  val surfaces: PresetSurfaces?,
) {
  companion object {
    /**
     * The catalog has four entries, in fixed order. Each id should stay unique, because the lookup
     * returns the first match. Only "dokument" brings its own surface colors; the other three pass
     * null.
     */
    val all: List<DesignPreset> = listOf(
      DesignPreset(
        id = "dokument", label = "Dokument",
        note = "Wie ein gesetztes Textdokument: weite Zeilen, ruhiges Grau.",
        appearance = Appearance.DARK, gradient = WindowGradient.NONE,
        font = EditorFont.SYSTEM, fontSize = 16, letterSpacing = 0f, lineSpacing = 1.6f,
        surfaces = PresetSurfaces("1E1E1E", "191919", "252527", "171718"),
      ),
      DesignPreset(
        id = "ruhig", label = "Ruhig",
        note = "Calm Dark: sehr dunkel, dichte Zeilen, leiser Verlauf.",
        appearance = Appearance.DARK, gradient = WindowGradient.ACCENT,
        font = EditorFont.SYSTEM, fontSize = 15, letterSpacing = 0f, lineSpacing = 1.35f,
        surfaces = null,
      ),
      DesignPreset(
        id = "papier", label = "Papier",
        note = "Warmes Creme statt Weiß, für langes Lesen bei Tageslicht.",
        appearance = Appearance.BEIGE, gradient = WindowGradient.NONE,
        font = EditorFont.SYSTEM, fontSize = 16, letterSpacing = 0f, lineSpacing = 1.6f,
        surfaces = null,
      ),
      DesignPreset(
        id = "fokus", label = "Fokus",
        note = "Große, maximal unterscheidbare Zeichen mit viel Luft.",
        appearance = Appearance.DARK, gradient = WindowGradient.NONE,
        font = EditorFont.ATKINSON, fontSize = 18, letterSpacing = 0.4f, lineSpacing = 1.75f,
        surfaces = null,
      ),
    )
    /**
     * Scans the list in order. A null or unknown id matches no entry and yields null, so callers
     * need their own fallback. For example, "fokus" returns the fourth entry.
     */
    fun byId(id: String?): DesignPreset? = all.firstOrNull { it.id == id }
  }
}
