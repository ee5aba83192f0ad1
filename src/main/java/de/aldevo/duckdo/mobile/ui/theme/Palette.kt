package de.aldevo.duckdo.mobile.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Eine auf [accent] und [appearance] gemappte Palette. Hauptscreen-Farben. Liegt an
 * [DuckDo.palette].
 */
data class Palette(
    val appearance: Appearance = Appearance.DARK,
    val accent: Color = defaultAccent,
    /** Hintergrund-Farbverlauf des Fensters. */
    val gradient: WindowGradient = WindowGradient.NONE,
    /** Flächenfarben dieses Themes als Hex (null = Appearance-Fallback). Wenn gesetzt, ersetzen
     * sie content/sidebar/panel/inset des Appearance-Fallbacks. */
    val surfaces: PresetSurfaces? = null,
) {
    // [surfaces] hat Vorrang; ohne liegen die Werte im Appearance-Fallback.

    val background: Color = surfaces?.content?.let { hexColor(it) }
        ?: when (appearance) { Appearance.DARK -> Color(0xFF0E0F12); Appearance.LIGHT -> Color(0xFFF5F5F8); Appearance.BEIGE -> Color(0xFFF0E9DB) } // content
    /**
     * Surfaces are resolved once, when the Palette is built, so a malformed hex string fails at
     * construction. Note the name mapping: panel feeds surface and sidebar feeds bar.
     */
    val surface: Color = surfaces?.panel?.let { hexColor(it) }
        ?: when (appearance) { Appearance.DARK -> Color(0xFF17181C); Appearance.LIGHT -> Color(0xFFFFFFFF); Appearance.BEIGE -> Color(0xFFF8F3E9) } // panel
    val bar: Color = surfaces?.sidebar?.let { hexColor(it) }
        ?: when (appearance) { Appearance.DARK -> Color(0xFF15161A); Appearance.LIGHT -> Color(0xFFECECF0); Appearance.BEIGE -> Color(0xFFE7DECD) } // sidebar
    val inset: Color = surfaces?.inset?.let { hexColor(it) }
        ?: when (appearance) { Appearance.DARK -> Color(0xFF0B0C0E); Appearance.LIGHT -> Color(0xFFE8E8ED); Appearance.BEIGE -> Color(0xFFE2D8C5) } // inset

    // Tinte (Text, Haarlinien) folgt dem Appearance: hell auf Dunkel, DUNKEL
    // auf dem hellen Hintergrund, warm-dunkel auf Beige.
    private val inkBase: Color = when (appearance) {
        Appearance.DARK -> Color.White
        Appearance.LIGHT -> Color.Black
        Appearance.BEIGE -> Color(0xFF372B1E)
    }
    /**
     * The given alpha replaces the base alpha rather than multiplying it. Every base is opaque, so
     * ink(0.55f) is exactly 55% opacity.
     */
    fun ink(alpha: Float): Color = inkBase.copy(alpha = alpha)

    /**
     * These are getters, so they are recomputed on each read. They depend only on appearance.
     */
    val textPrimary: Color get() = ink(0.92f)
    val textSecondary: Color get() = ink(0.55f)
    val textTertiary: Color get() = ink(0.30f)
    val hairline: Color get() = ink(0.08f)

    companion object {
        val defaultAccent = Color(0xFFE8200D)
    }
}
