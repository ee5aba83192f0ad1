/*
 * Lists the selectable window background gradients; each maps the palette accent to a pair of glow
 * colours (top, bottom right) that Modifier.windowBackground draws over the background.
 */
package de.aldevo.duckdo.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Hintergrund-FARBVERLAUF des Fensters. [colors] liefert das Farbpaar (oben, unten rechts);
 * [NONE] = aus.
 */
enum class WindowGradient(val label: String) {
    NONE("Aus"),
    ACCENT("Akzent"),
    OCEAN("Ozean"),
    SUNSET("Abend"),
    VIOLET("Violett"),
    ;
    /**
     * NONE returns null, which makes windowBackground draw only the plain background rect; ACCENT
     * is the only entry whose colours depend on the passed accent.
     */
    fun colors(accent: Color): Pair<Color, Color>? = when (this) {
        NONE -> null
        ACCENT -> accent to Color(0.27f, 0.37f, 0.75f)
        OCEAN -> Color(0.10f, 0.45f, 0.90f) to Color(0.05f, 0.65f, 0.60f)
        SUNSET -> Color(0.95f, 0.45f, 0.10f) to Color(0.80f, 0.20f, 0.55f)
        VIOLET -> Color(0.60f, 0.30f, 0.90f) to Color(0.20f, 0.35f, 0.90f)
    }
}
