package de.aldevo.duckdo.mobile.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import de.aldevo.duckdo.mobile.ui.editor.ZettelLayout

/**
 * Geteilter App-Zustand: Erscheinungsbild, Typografie und Einstellungen.
 */
object DuckDo {

    // Typografie.
    var lineSpacing by mutableStateOf(1.35f)
    /**
     * Every var here is Compose state, so composables that read one recompose when it is assigned.
     */
    var letterSpacing by mutableStateOf(0f)

    /** Das Erscheinungsbild — liefert Grund, Flächen, Akzent und Tinten. */
    var palette by mutableStateOf(Palette())

    /** Der Akzent der aktuellen Palette. */
    val accent: Color
        get() = palette.accent

    /** Die gewählte Editor-Schrift. */
    var editorFont by mutableStateOf(EditorFont.LEXEND)

    /** Schriftgröße des Editors. */
    var editorFontSize by mutableStateOf(16)

    /** Ob die Markierungsleiste angezeigt wird. */
    var showMarkerBar by mutableStateOf(true)

    /** Nur-Lesen-Modus. */
    var viewOnly by mutableStateOf(false)

    /** Zoom im Lesemodus (1,0 = normal). */
    var viewZoom by mutableStateOf(1f)

    /** Ton im Bildschirmschoner. */
    var screensaverSound by mutableStateOf(SaverSound.JAZZ)

    /** Der Bildschirmschoner-Ton ist aus. */
    var screensaverMuted by mutableStateOf(false)

    /** Der Name für die Begrüßung. */
    var greetingName by mutableStateOf("")

    /** Anordnung der Zettel. */
    var zettelLayout by mutableStateOf(ZettelLayout.COLUMN)

    /** Ob die Formatleiste angezeigt wird. */
    var showFormatPill by mutableStateOf(true)

    // Markierungsfarben: Frage, Wichtig, Erledigt, Geklärt.
    val question = Color(0xFF4B9EFF)
    /**
     * Marker colours are fixed and do not follow the palette.
     */
    val important = Color(0xFFFF9F0A)
    val done = Color(0xFF32D74B)
    /**
     * Same value as important.
     */
    val resolved = Color(0xFFFF9F0A)

    /** Die wählbaren Akzentfarben. */
    val accentChoices = listOf(
        Color(0xFFE8200D), // Rot
        Color(0xFFE86A0D), // Orange
        Color(0xFF0DA84C), // Grün
        Color(0xFF0D6AE8), // Blau
        Color(0xFF7A0DE8), // Violett
        Color(0xFFE80D6A), // Pink
    )

    /**
     * These getters read palette on every access, so they follow a newly assigned palette and
     * count as state reads inside composition.
     */
    val background: Color get() = palette.background
    val surface: Color get() = palette.surface
    val surfaceInset: Color get() = palette.inset

    val bar: Color get() = palette.bar

    /** Tinte mit der gegebenen Deckkraft. */
    fun ink(alpha: Float): Color = palette.ink(alpha)

    /**
     * Text colours also come from the current palette on each read.
     */
    val textPrimary: Color get() = palette.textPrimary

    val textSecondary: Color get() = palette.textSecondary

    val textTertiary: Color get() = palette.textTertiary
}
